// Stand-in for HtmlSpanner (net.nightwhistler.htmlspanner), which is not served: a small
// working replacement written from the app's calls. (Style is the decompiled
// code's net.nightwhistler.htmlspanner.d.a_2, its DisplayStyle d.a_2.b_2.)
package net.nightwhistler.htmlspanner.style;

/**
 * How a tag's text looks. Unset values are null. Every setter returns a changed copy, so a
 * handler's base style is never altered.
 */
public class Style {

    public enum DisplayStyle { BLOCK, INLINE }

    public enum TextAlignment { LEFT, CENTER, RIGHT }

    public enum FontWeight { NORMAL, BOLD }

    public enum FontStyle { NORMAL, ITALIC }

    /**
     * This stub keeps only these fields, whereas HtmlSpanner's Style also holds values such as
     * font size and background color.
     */
    private DisplayStyle displayStyle;
    private TextAlignment textAlignment;
    private FontWeight fontWeight;
    private FontStyle fontStyle;
    private String fontFamily;
    private Integer color;
    /**
     * This stub keeps the border as a single on/off flag, unlike HtmlSpanner's Style, which keeps
     * a border style, width and color.
     */
    private boolean border;
    private StyleValue marginLeft;
    private StyleValue marginTop;
    private StyleValue marginBottom;

    public Style() {
    }

    private Style copy() {
        Style style = new Style();
        style.displayStyle = displayStyle;
        style.textAlignment = textAlignment;
        style.fontWeight = fontWeight;
        style.fontStyle = fontStyle;
        style.fontFamily = fontFamily;
        style.color = color;
        style.border = border;
        style.marginLeft = marginLeft;
        style.marginTop = marginTop;
        style.marginBottom = marginBottom;
        return style;
    }

    public Style setDisplayStyle(DisplayStyle displayStyle) {
        Style style = copy();
        style.displayStyle = displayStyle;
        return style;
    }

    public Style setTextAlignment(TextAlignment textAlignment) {
        Style style = copy();
        style.textAlignment = textAlignment;
        return style;
    }

    public Style setFontWeight(FontWeight fontWeight) {
        Style style = copy();
        style.fontWeight = fontWeight;
        return style;
    }

    public Style setFontStyle(FontStyle fontStyle) {
        Style style = copy();
        style.fontStyle = fontStyle;
        return style;
    }

    public Style setFontFamily(String fontFamily) {
        Style style = copy();
        style.fontFamily = fontFamily;
        return style;
    }

    public Style setColor(Integer color) {
        Style style = copy();
        style.color = color;
        return style;
    }

    public Style setBorder(boolean border) {
        Style style = copy();
        style.border = border;
        return style;
    }

    public Style setMarginLeft(StyleValue marginLeft) {
        Style style = copy();
        style.marginLeft = marginLeft;
        return style;
    }

    public Style setMarginTop(StyleValue marginTop) {
        Style style = copy();
        style.marginTop = marginTop;
        return style;
    }

    public Style setMarginBottom(StyleValue marginBottom) {
        Style style = copy();
        style.marginBottom = marginBottom;
        return style;
    }

    public DisplayStyle getDisplayStyle() {
        return displayStyle;
    }

    public TextAlignment getTextAlignment() {
        return textAlignment;
    }

    public FontWeight getFontWeight() {
        return fontWeight;
    }

    public FontStyle getFontStyle() {
        return fontStyle;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public Integer getColor() {
        return color;
    }

    public boolean hasBorder() {
        return border;
    }

    public StyleValue getMarginLeft() {
        return marginLeft;
    }

    public StyleValue getMarginTop() {
        return marginTop;
    }

    public StyleValue getMarginBottom() {
        return marginBottom;
    }
}
