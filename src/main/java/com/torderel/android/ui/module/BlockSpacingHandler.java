package com.torderel.android.ui.module;

import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.c.j;
import net.nightwhistler.htmlspanner.d.a_2;
import net.nightwhistler.htmlspanner.d.c_2;

import org.a.ac;

/**
 * div, and p with class email-p-spacing, become block elements with zero-em spacing values. Any
 * other p renders inline.
 */
public class BlockSpacingHandler extends j {
    private boolean blockSpacing;

    public BlockSpacingHandler(final a_2 baseStyle) {
        super(baseStyle);
    }

    @Override
    public void a(ac node, SpannableStringBuilder builder, SpanStack spanner) {
        // The flag is set for this node before super runs, since the style returned by a() depends
        // on it.
        updateBlockSpacing(node);

        super.a(node, builder, spanner);
    }

    private void updateBlockSpacing(final ac node){
        blockSpacing = (node.f().equals("p") && node.a("class")!=null && node.a("class").contains("email-p-spacing")) || node.f().equals("div");
    }

    @Override
    public void a(ac node, SpannableStringBuilder builder,int start, int end, a_2 currentStyle, SpanStack spanner) {

        updateBlockSpacing(node);

        super.a(node, builder, start, end, currentStyle, spanner);
    }

    @Override
    public a_2 a() {
        if(blockSpacing){
            return super.a()
                    .a(a_2.b_2.BLOCK)
                    .c(new c_2(0.0F, c_2.a_2.EM))
                    .b(new c_2(0.0F, c_2.a_2.EM));
        }else{
            return new a_2().a(a_2.b_2.INLINE);
        }
    }
}
