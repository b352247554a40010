/*
 * Holds a native ad's width and height in pixels, which can change after construction. No range is
 * checked, so zero or negative values are kept as given.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * The size of a native ad in pixels.
 */
class AdSize {

    private int width;
    private int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    int getWidth() {
        return width;
    }

    void setWidth(int width) {
        this.width = width;
    }

    int getHeight() {
        return height;
    }

    void setHeight(int height) {
        this.height = height;
    }
}
