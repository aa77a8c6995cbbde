// Stand-in for HtmlSpanner (net.nightwhistler.htmlspanner), which is not served: a small
// working replacement written from the app's calls, parsing with htmlcleaner. (TextUtil is the
// decompiled code's net.nightwhistler.htmlspanner.h.)
package net.nightwhistler.htmlspanner;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {

    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");
    private static final Map<String, String> NAMED = new HashMap<>();

    static {
        NAMED.put("amp", "&");
        NAMED.put("lt", "<");
        NAMED.put("gt", ">");
        NAMED.put("quot", "\"");
        NAMED.put("apos", "'");
        NAMED.put("nbsp", "\u00A0");
        NAMED.put("copy", "\u00A9");
        NAMED.put("reg", "\u00AE");
        NAMED.put("trade", "\u2122");
        NAMED.put("hellip", "\u2026");
        NAMED.put("mdash", "\u2014");
        NAMED.put("ndash", "\u2013");
        NAMED.put("lsquo", "\u2018");
        NAMED.put("rsquo", "\u2019");
        NAMED.put("ldquo", "\u201C");
        NAMED.put("rdquo", "\u201D");
        NAMED.put("bull", "\u2022");
        NAMED.put("euro", "\u20AC");
    }

    /**
     * Replaces HTML entities (named ones and &amp;#NN; / &amp;#xNN;) by their characters. Unless
     * preFormatted, runs of white space become one space.
     */
    public static String replaceHtmlEntities(String text, boolean preFormatted) {
        if (!preFormatted) {
            text = text.replaceAll("\\s+", " ");
        }
        Matcher matcher = ENTITY.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String entity = matcher.group(1);
            String replacement = matcher.group();
            try {
                if (entity.startsWith("#x") || entity.startsWith("#X")) {
                    replacement = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
                } else if (entity.startsWith("#")) {
                    replacement = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
                } else if (NAMED.containsKey(entity)) {
                    replacement = NAMED.get(entity);
                }
            } catch (IllegalArgumentException e) {
                // Not a valid code point: the entity stays as written.
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
