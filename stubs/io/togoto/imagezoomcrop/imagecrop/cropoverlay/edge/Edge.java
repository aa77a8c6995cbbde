// Stand-in for the image-zoom-crop library (io.togoto.imagezoomcrop, not served on Maven Central):
// the four edges of the crop area, shared by CropOverlayView (which sets them) and its users
// (which read them to crop).
package io.togoto.imagezoomcrop.imagecrop.cropoverlay.edge;

public enum Edge {
    LEFT, TOP, RIGHT, BOTTOM;

    /**
     * In view pixels: x for LEFT and RIGHT, y for TOP and BOTTOM.
     */
    private float coordinate;

    public float getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(float coordinate) {
        this.coordinate = coordinate;
    }

    /**
     * Width of the crop area.
     */
    public static float getWidth() {
        return RIGHT.getCoordinate() - LEFT.getCoordinate();
    }

    /**
     * Height of the crop area.
     */
    public static float getHeight() {
        return BOTTOM.getCoordinate() - TOP.getCoordinate();
    }
}
