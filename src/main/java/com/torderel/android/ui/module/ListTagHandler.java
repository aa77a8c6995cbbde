package com.torderel.android.ui.module;

import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;

import org.htmlcleaner.TagNode;

public class ListTagHandler extends TagNodeHandler {

    /**
     * Helper method to count the number of &lt;li&gt; tags this node's parent
     * has, before this node.
     * Thus, if it returns 1, we should print the sequence number "1" for this
     * node. Returns -1 if the node has no parent or is not found in it.
     */
    private int getItemIndex(TagNode node) {

        if (node.getParent() == null) {
            return -1;
        }

        // Counting starts at 1, so the first li gets 1 and the third gets 3. Siblings that are not
        // li are skipped.
        int count = 1;

        for (Object childNode : node.getParent().getAllChildren()) {

            if (childNode == node) {
                return count;
            }

            if (childNode instanceof TagNode) {
                TagNode element = (TagNode) childNode;

                if ("li".equals(element.getName())) {
                    count++;
                }

            }
        }

        return -1;
    }

    /**
     * Returns the name of the tag that is the parent of this node.
     * If this node is root, and has no parent, null will be returned.
     */
    private String getParentTagName(TagNode node) {
        return node.getParent() == null ? null : node.getParent().getName();
    }


    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start,
                     int end, SpanStack spanner) {

        // Each item starts on its own line. No newline is added when the builder is still empty.
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n') {
            builder.append("\n");
        }

        if ("ol".equals(getParentTagName(node))) {
            // A list whose ol sits directly inside an li is numbered with letters instead of
            // digits.
            if(node.getParent().getParent().getName().equals("li"))
                spanner.pushSpan(new OrderedListSpan(getItemIndex(node),true), start, end);
            else
                spanner.pushSpan(new OrderedListSpan(getItemIndex(node)), start, end);
        } else if ("ul".equals(getParentTagName(node))) {
            spanner.pushSpan(new net.nightwhistler.htmlspanner.spans.ListItemSpan(), start, end);
        }
    }
}
