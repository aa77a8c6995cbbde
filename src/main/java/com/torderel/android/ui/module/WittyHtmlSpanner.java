package com.torderel.android.ui.module;

import android.content.Context;

import com.equiis.collaborator.R;
import com.torderel.android.detail.MessageDetail;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.c.j;

public class WittyHtmlSpanner extends HtmlSpanner {
    Context context = null;

    public WittyHtmlSpanner(Context context, final ImageHandler.ImageReadyListener listener, int imgMaxSize, String userMagicWord, final MessageDetail messageDetail) {
        this.context = context;
        TableTagHandler tableHandler = new TableTagHandler(context, imgMaxSize, context.getResources().getDimension(R.dimen.DV_TABLE_FONT_SIZE));
        a("img", new ImageHandler(context, listener, imgMaxSize, userMagicWord, messageDetail));
        a("a", new LinkHandler(context));
        // span tags go through LinkHandler too, so class-based styling such as highlighter and
        // hashtags applies to them.
        a("span",new LinkHandler(context));
        a("table", tableHandler);
        j blockTagHandler = wrapInBlockHandler(new j());
        net.nightwhistler.htmlspanner.c.g breakHandler = new net.nightwhistler.htmlspanner.c.g(1, blockTagHandler);
        a("br", breakHandler);
        j blockQuoteHandler = new j(new net.nightwhistler.htmlspanner.d.a_2()
                .d(new net.nightwhistler.htmlspanner.d.c_2(0.4F, net.nightwhistler.htmlspanner.d.c_2.a_2.EM))
                .a(net.nightwhistler.htmlspanner.d.a_2.b_2.BLOCK));
        a("blockquote", blockQuoteHandler);
        // ul and ol share the blockquote handler, so lists get the same 0.4em block style.
        a("ul", blockQuoteHandler);
        a("ol", blockQuoteHandler);
        // Numbers or bullets for each item come from ListTagHandler.
        a("li", new ListTagHandler());
        net.nightwhistler.htmlspanner.d.a_2 inlineStyle = new net.nightwhistler.htmlspanner.d.a_2()
                .a(net.nightwhistler.htmlspanner.d.a_2.b_2.INLINE);

        net.nightwhistler.htmlspanner.c.a.b_2 divTagHandler =
                new net.nightwhistler.htmlspanner.c.a.b_2(wrapInBlockHandler(new BlockSpacingHandler(inlineStyle)));
        a("div", divTagHandler);
        a("p", divTagHandler);

        net.nightwhistler.htmlspanner.c.a_2 fontTag = new net.nightwhistler.htmlspanner.c.a_2();
        a("font", fontTag);
    }

    private static j wrapInBlockHandler(j handler) {
        return new net.nightwhistler.htmlspanner.c.a.c_2(new net.nightwhistler.htmlspanner.c.a.a_2(handler));
    }
}
