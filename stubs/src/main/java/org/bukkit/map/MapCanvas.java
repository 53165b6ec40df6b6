// Stand-in for the Paper API (not the real server): the 128x128 pixels of one map.
package org.bukkit.map;

import java.awt.Color;

public final class MapCanvas {
    public static final int SIZE = 128;
    private final MapView view;
    private final Color[] pixels = new Color[SIZE * SIZE];

    public MapCanvas(MapView view) {
        this.view = view;
    }

    public MapView getMapView() {
        return view;
    }

    /** A null colour leaves the pixel transparent. */
    public void setPixelColor(int x, int y, Color color) {
        if (x < 0 || y < 0 || x >= SIZE || y >= SIZE) return;
        pixels[y * SIZE + x] = color;
    }

    public Color getPixelColor(int x, int y) {
        if (x < 0 || y < 0 || x >= SIZE || y >= SIZE) return null;
        return pixels[y * SIZE + x];
    }
}
