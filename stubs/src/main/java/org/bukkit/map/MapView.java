// Stand-in for the Paper API (not the real server): one map id with its renderers.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.Player;

public final class MapView {
    public enum Scale { CLOSEST, CLOSE, NORMAL, FAR, FARTHEST }

    private final int id;
    private final World world;
    private final List<MapRenderer> renderers = new ArrayList<>();
    private final MapCanvas canvas = new MapCanvas(this);
    private Scale scale = Scale.NORMAL;
    private boolean trackingPosition = true;
    private boolean unlimitedTracking;

    public MapView(int id, World world, MapRenderer defaultRenderer) {
        this.id = id;
        this.world = world;
        renderers.add(defaultRenderer);
    }

    public int getId() { return id; }
    public World getWorld() { return world; }
    public Scale getScale() { return scale; }
    public void setScale(Scale scale) { this.scale = scale; }
    public boolean isTrackingPosition() { return trackingPosition; }
    public void setTrackingPosition(boolean trackingPosition) { this.trackingPosition = trackingPosition; }
    public boolean isUnlimitedTracking() { return unlimitedTracking; }
    public void setUnlimitedTracking(boolean unlimitedTracking) { this.unlimitedTracking = unlimitedTracking; }

    public List<MapRenderer> getRenderers() {
        return new ArrayList<>(renderers);
    }

    public void addRenderer(MapRenderer renderer) {
        if (!renderers.contains(renderer)) renderers.add(renderer);
    }

    public boolean removeRenderer(MapRenderer renderer) {
        return renderers.remove(renderer);
    }

    /** Runs every renderer for the player and returns the canvas that the player is sent. */
    public MapCanvas render(Player player) {
        // Every renderer and player share one canvas here, and isContextual is ignored, whereas
        // CraftBukkit gives each renderer its own canvas, one per player when it is contextual.
        for (MapRenderer r : renderers) r.render(this, canvas, player);
        return canvas;
    }
}
