// Stand-in for HtmlSpanner (net.nightwhistler.htmlspanner), which is not served: a small
// working replacement written from the app's calls. (NewLineHandler is the
// decompiled code's net.nightwhistler.htmlspanner.c.g.)
package net.nightwhistler.htmlspanner.handlers;

import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;

import org.htmlcleaner.TagNode;

/** Adds the given number of line breaks after what the wrapped handler renders. */
public class NewLineHandler extends WrappingHandler {

    private final int numberOfBreaks;

    public NewLineHandler(int howMany, TagNodeHandler wrappedHandler) {
        super(wrappedHandler);
        this.numberOfBreaks = howMany;
    }

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end,
                              SpanStack spanStack) {
        super.handleTagNode(node, builder, start, end, spanStack);
        for (int i = 0; i < numberOfBreaks; i++) {
            builder.append('\n');
        }
    }
}
