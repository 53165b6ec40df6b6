// Stand-in for the Paper API (not the real server): an item's meta data.
package org.bukkit.inventory.meta;

public interface ItemMeta extends Cloneable {
    ItemMeta clone();

    class Impl implements ItemMeta {
        @Override
        public Impl clone() {
            try {
                return (Impl) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
