// Stand-in for the Paper API (not the real server): a stack of one material with its meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
        this.meta = type == Material.FILLED_MAP ? new MapMeta.Impl() : new ItemMeta.Impl();
    }

    public Material getType() {
        return type;
    }

    /** A copy of the meta; changes apply once it is set back. */
    public ItemMeta getItemMeta() {
        return meta.clone();
    }

    /**
     * This always returns true here, whereas Bukkit returns false when the meta does not suit the
     * material.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta.clone();
        return true;
    }
}
