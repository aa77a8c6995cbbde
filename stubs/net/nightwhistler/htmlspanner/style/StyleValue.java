// Stand-in for HtmlSpanner (net.nightwhistler.htmlspanner), which is not served: a small
// working replacement written from the app's calls. (StyleValue is the decompiled
// code's net.nightwhistler.htmlspanner.d.c_2, its Unit d.c_2.a_2.)
package net.nightwhistler.htmlspanner.style;

/** A CSS length: a number and its unit. */
public class StyleValue {

    public enum Unit { PX, EM, PERCENTAGE }

    private final float value;
    private final Unit unit;

    public StyleValue(float value, Unit unit) {
        this.value = value;
        this.unit = unit;
    }

    public float getFloatValue() {
        return value;
    }

    public Unit getUnit() {
        return unit;
    }

    /** The length in pixels, for text of the given size (EM) or a container of that width (%). */
    public int toPixels(float reference) {
        switch (unit) {
            case EM:
                return Math.round(value * reference);
            case PERCENTAGE:
                return Math.round(value * reference / 100f);
            default:
                return Math.round(value);
        }
    }
}
