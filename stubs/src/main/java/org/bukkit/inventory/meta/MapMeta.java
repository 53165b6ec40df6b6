// Stand-in for the Paper API (not the real server): the meta of a filled map.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
    MapView getMapView();
    void setMapView(MapView view);

    class Impl extends ItemMeta.Impl implements MapMeta {
        private MapView view;

        @Override
        public MapView getMapView() {
            return view;
        }

        @Override
        public void setMapView(MapView view) {
            this.view = view;
        }

        @Override
        public MapMeta.Impl clone() {
            return (MapMeta.Impl) super.clone();
        }
    }
}
