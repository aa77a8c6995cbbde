// Stand-in for HtmlSpanner (net.nightwhistler.htmlspanner), which is not served: a small
// working replacement written from the app's calls, parsing with htmlcleaner. (TagNodeHandler is the
// decompiled code's net.nightwhistler.htmlspanner.g.)
package net.nightwhistler.htmlspanner;

import android.text.SpannableStringBuilder;

import org.htmlcleaner.TagNode;

/** Renders one kind of tag; registered on an HtmlSpanner by tag name. */
public abstract class TagNodeHandler {

    private HtmlSpanner spanner;

    public void setSpanner(HtmlSpanner spanner) {
        this.spanner = spanner;
    }

    public HtmlSpanner getSpanner() {
        return spanner;
    }

    /** Called before the children of the node are rendered. */
    public void beforeChildren(TagNode node, SpannableStringBuilder builder, SpanStack spanStack) {
    }

    /** True when the handler renders the node's children itself, so the spanner skips them. */
    public boolean rendersContent() {
        return false;
    }

    /**
     * Called after the children were rendered; start and end enclose the text they added.
     */
    public abstract void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end,
                                       SpanStack spanStack);

    /** Appends a newline unless the text already ends in two. */
    protected boolean appendNewLine(SpannableStringBuilder builder) {
        int len = builder.length();
        if (len >= 2 && builder.charAt(len - 1) == '\n' && builder.charAt(len - 2) == '\n') {
            return false;
        }
        builder.append('\n');
        return true;
    }
}
