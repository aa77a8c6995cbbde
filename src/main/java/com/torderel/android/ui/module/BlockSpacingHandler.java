/*
 * Styles p and div nodes as either zero-margin blocks or plain inline text. One flag, shared
 * across nodes, holds the choice. It is recomputed from the current node before the children are
 * handled and again at the closing tag, and getStyle reads it.
 */
package com.torderel.android.ui.module;

import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.handlers.StyledTextHandler;
import net.nightwhistler.htmlspanner.style.Style;
import net.nightwhistler.htmlspanner.style.StyleValue;

import org.htmlcleaner.TagNode;

public class BlockSpacingHandler extends StyledTextHandler {
    private boolean blockSpacing;

    public BlockSpacingHandler(final Style baseStyle) {
        super(baseStyle);
    }

    @Override
    public void beforeChildren(TagNode node, SpannableStringBuilder builder, SpanStack spanner) {
        // The flag is set for this node before super runs, since the style returned by getStyle() depends
        // on it.
        updateBlockSpacing(node);

        super.beforeChildren(node, builder, spanner);
    }

    private void updateBlockSpacing(final TagNode node){
        // True for any div, and for a p whose class contains email-p-spacing, e.g. class="note
        // email-p-spacing"; false for a p with no class.
        blockSpacing = (node.getName().equals("p") && node.getAttributeByName("class")!=null && node.getAttributeByName("class").contains("email-p-spacing")) || node.getName().equals("div");
    }

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder,int start, int end, Style currentStyle, SpanStack spanner) {

        // Nested p or div children handled since beforeChildren may have overwritten the shared
        // flag, so it is set again for this node.
        updateBlockSpacing(node);

        super.handleTagNode(node, builder, start, end, currentStyle, spanner);
    }

    @Override
    public Style getStyle() {
        if(blockSpacing){
            return super.getStyle()
                    .setDisplayStyle(Style.DisplayStyle.BLOCK)
                    .setMarginBottom(new StyleValue(0.0F, StyleValue.Unit.EM))
                    .setMarginTop(new StyleValue(0.0F, StyleValue.Unit.EM));
        }else{
            // The base style given to the constructor plays no part here.
            return new Style().setDisplayStyle(Style.DisplayStyle.INLINE);
        }
    }
}
