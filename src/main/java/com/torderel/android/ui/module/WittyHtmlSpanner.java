/*
 * An HtmlSpanner set up with the app's own handlers for images, links and spans, tables, line
 * breaks, quotes and lists, and p, div and font tags. The constructor's listener, magic word and
 * message detail go only to the image handler. The image width cap is also given to the table
 * handler.
 */
package com.torderel.android.ui.module;

import android.content.Context;

import com.equiis.collaborator.R;
import com.torderel.android.detail.MessageDetail;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.handlers.FontHandler;
import net.nightwhistler.htmlspanner.handlers.NewLineHandler;
import net.nightwhistler.htmlspanner.handlers.StyledTextHandler;
import net.nightwhistler.htmlspanner.handlers.attributes.AlignmentAttributeHandler;
import net.nightwhistler.htmlspanner.handlers.attributes.BorderAttributeHandler;
import net.nightwhistler.htmlspanner.handlers.attributes.StyleAttributeHandler;
import net.nightwhistler.htmlspanner.style.Style;
import net.nightwhistler.htmlspanner.style.StyleValue;

public class WittyHtmlSpanner extends HtmlSpanner {
    Context context = null;

    public WittyHtmlSpanner(Context context, final ImageHandler.ImageReadyListener listener, int imgMaxSize, String userMagicWord, final MessageDetail messageDetail) {
        this.context = context;
        TableTagHandler tableHandler = new TableTagHandler(context, imgMaxSize, context.getResources().getDimension(R.dimen.DV_TABLE_FONT_SIZE));
        registerHandler("img", new ImageHandler(context, listener, imgMaxSize, userMagicWord, messageDetail));
        registerHandler("a", new LinkHandler(context));
        // span gets its own LinkHandler instance, which reads the class attribute for fonts,
        // highlights and hashtags.
        registerHandler("span",new LinkHandler(context));
        registerHandler("table", tableHandler);
        StyledTextHandler blockTagHandler = wrapInBlockHandler(new StyledTextHandler());
        // Break handler with a count of 1, built around the block handler.
        NewLineHandler breakHandler = new NewLineHandler(1, blockTagHandler);
        registerHandler("br", breakHandler);
        StyledTextHandler blockQuoteHandler = new StyledTextHandler(new Style()
                .setMarginLeft(new StyleValue(0.4F, StyleValue.Unit.EM))
                .setDisplayStyle(Style.DisplayStyle.BLOCK));
        registerHandler("blockquote", blockQuoteHandler);
        // blockquote, ul and ol share one handler: block display indented 0.4 em on the left.
        registerHandler("ul", blockQuoteHandler);
        registerHandler("ol", blockQuoteHandler);
        registerHandler("li", new ListTagHandler());
        Style inlineStyle = new Style()
                .setDisplayStyle(Style.DisplayStyle.INLINE);

        BorderAttributeHandler divTagHandler =
                new BorderAttributeHandler(wrapInBlockHandler(new BlockSpacingHandler(inlineStyle)));
        registerHandler("div", divTagHandler);
        registerHandler("p", divTagHandler);

        FontHandler fontTag = new FontHandler();
        registerHandler("font", fontTag);
    }

    /**
     * Layers style-attribute and alignment-attribute handling around the given handler, style
     * outermost.
     */
    private static StyledTextHandler wrapInBlockHandler(StyledTextHandler handler) {
        return new StyleAttributeHandler(new AlignmentAttributeHandler(handler));
    }
}
