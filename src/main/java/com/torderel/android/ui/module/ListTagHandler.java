package com.torderel.android.ui.module;

import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;

import org.a.ac;

public class ListTagHandler extends TagNodeHandler {

    /**
     * Helper method to count the number of &lt;li&gt; tags this node's parent
     * has, before this node.
     * Thus, if it returns 1, we should print the sequence number "1" for this
     * node. Returns -1 if the node has no parent or is not found in it.
     */
    private int getItemIndex(ac node) {

        if (node.c() == null) {
            return -1;
        }

        // Counting starts at 1, so the first li gets 1 and the third gets 3. Siblings that are not
        // li are skipped.
        int count = 1;

        for (Object childNode : node.c().j()) {

            if (childNode == node) {
                return count;
            }

            if (childNode instanceof ac) {
                ac element = (ac) childNode;

                if ("li".equals(element.f())) {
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
    private String getParentTagName(ac node) {
        return node.c() == null ? null : node.c().f();
    }


    @Override
    public void a(ac node, SpannableStringBuilder builder, int start,
                     int end, SpanStack spanner) {

        // Each item starts on its own line. No newline is added when the builder is still empty.
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n') {
            builder.append("\n");
        }

        if ("ol".equals(getParentTagName(node))) {
            // A list whose ol sits directly inside an li is numbered with letters instead of
            // digits.
            if(node.c().c().f().equals("li"))
                spanner.a(new OrderedListSpan(getItemIndex(node),true), start, end);
            else
                spanner.a(new OrderedListSpan(getItemIndex(node)), start, end);
        } else if ("ul".equals(getParentTagName(node))) {
            spanner.a(new net.nightwhistler.htmlspanner.spans.e_2(), start, end);
        }
    }
}
