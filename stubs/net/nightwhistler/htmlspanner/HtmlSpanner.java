// Stand-in for HtmlSpanner (net.nightwhistler.htmlspanner), which is not served: a small
// working replacement written from the app's calls, parsing with htmlcleaner. (HtmlSpanner is the
// decompiled code's net.nightwhistler.htmlspanner.c_2.)
package net.nightwhistler.htmlspanner;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.handlers.NewLineHandler;
import net.nightwhistler.htmlspanner.handlers.StyledTextHandler;
import net.nightwhistler.htmlspanner.handlers.attributes.AlignmentAttributeHandler;
import net.nightwhistler.htmlspanner.handlers.attributes.StyleAttributeHandler;
import net.nightwhistler.htmlspanner.style.Style;
import net.nightwhistler.htmlspanner.style.StyleValue;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns HTML into a Spannable: each tag is handed to the TagNodeHandler registered for its name
 * (a plain StyledTextHandler for unknown tags), text is appended, and the spans the handlers
 * pushed are applied at the end.
 */
public class HtmlSpanner {

    /** Lets a caller stop a long conversion. */
    public interface CancellationCallback {
        boolean isCancelled();
    }

    private final Map<String, TagNodeHandler> handlers = new HashMap<>();
    private final HtmlCleaner htmlCleaner;

    public HtmlSpanner() {
        this(createHtmlCleaner());
    }

    public HtmlSpanner(HtmlCleaner cleaner) {
        this.htmlCleaner = cleaner;
        registerBuiltInHandlers();
    }

    public static HtmlCleaner createHtmlCleaner() {
        HtmlCleaner result = new HtmlCleaner();
        CleanerProperties properties = result.getProperties();
        properties.setAdvancedXmlEscape(true);
        properties.setOmitXmlDeclaration(true);
        properties.setOmitComments(true);
        properties.setTranslateSpecialEntities(true);
        properties.setTransResCharsToNCR(true);
        properties.setRecognizeUnicodeChars(true);
        properties.setIgnoreQuestAndExclam(true);
        properties.setUseEmptyElementTags(false);
        properties.setPruneTags("script,title,style");
        return result;
    }

    public HtmlCleaner getHtmlCleaner() {
        return htmlCleaner;
    }

    public void registerHandler(String tagName, TagNodeHandler handler) {
        handlers.put(tagName, handler);
        handler.setSpanner(this);
    }

    public TagNodeHandler getHandlerFor(String tagName) {
        return handlers.get(tagName);
    }

    public Spannable fromHtml(String html) {
        return fromTagNode(htmlCleaner.clean(html), null);
    }

    public Spannable fromTagNode(TagNode node, CancellationCallback cancellationCallback) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        SpanStack stack = new SpanStack();
        applySpan(result, node, stack, cancellationCallback);
        stack.applySpans(this, result);
        return result;
    }

    private void applySpan(SpannableStringBuilder builder, TagNode node, SpanStack stack,
                           CancellationCallback cancellationCallback) {
        checkForCancellation(cancellationCallback);
        TagNodeHandler handler = handlers.get(node.getName());
        if (handler == null) {
            handler = new StyledTextHandler();
            handler.setSpanner(this);
        }

        int lengthBefore = builder.length();
        handler.beforeChildren(node, builder, stack);

        if (!handler.rendersContent()) {
            for (Object child : node.getAllChildren()) {
                if (child instanceof ContentNode) {
                    handleContent(builder, (ContentNode) child, cancellationCallback);
                } else if (child instanceof TagNode) {
                    applySpan(builder, (TagNode) child, stack, cancellationCallback);
                }
            }
        }

        handler.handleTagNode(node, builder, lengthBefore, builder.length(), stack);
    }

    /** Appends text with its white space collapsed, as a browser shows it. */
    private void handleContent(SpannableStringBuilder builder, ContentNode node,
                               CancellationCallback cancellationCallback) {
        checkForCancellation(cancellationCallback);
        String text = TextUtil.replaceHtmlEntities(node.getContent(), false);
        if (builder.length() == 0 || Character.isWhitespace(builder.charAt(builder.length() - 1))) {
            int i = 0;
            while (i < text.length() && text.charAt(i) == ' ') {
                i++;
            }
            text = text.substring(i);
        }
        builder.append(text);
    }

    private void checkForCancellation(CancellationCallback cancellationCallback) {
        if (cancellationCallback != null && cancellationCallback.isCancelled()) {
            throw new IllegalStateException("Task cancelled");
        }
    }

    /**
     * Registers handlers only for b, strong, i, em, br, p and div. The library's HtmlSpanner also
     * registers handlers for many more tags, such as headings, lists, links and images. Here those
     * tags fall to the plain StyledTextHandler that applySpan makes for any unregistered name, so
     * their text is appended with no formatting.
     */
    private void registerBuiltInHandlers() {
        StyledTextHandler bold = new StyledTextHandler(new Style().setFontWeight(Style.FontWeight.BOLD));
        registerHandler("b", bold);
        registerHandler("strong", bold);

        StyledTextHandler italic = new StyledTextHandler(new Style().setFontStyle(Style.FontStyle.ITALIC));
        registerHandler("i", italic);
        registerHandler("em", italic);

        registerHandler("br", new NewLineHandler(1, new StyledTextHandler()));

        StyledTextHandler paragraph = new StyleAttributeHandler(new AlignmentAttributeHandler(
                new StyledTextHandler(new Style().setDisplayStyle(Style.DisplayStyle.BLOCK)
                        .setMarginBottom(new StyleValue(1.0f, StyleValue.Unit.EM)))));
        registerHandler("p", paragraph);
        registerHandler("div", paragraph);
    }
}
