// Stand-in for the Paper server (not the real one): an item display that keeps its settings.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps its item and transform in plain fields; setItemStack stores the given stack itself,
 * whereas Paper stores a copy.
 */
public class CraftItemDisplay extends CraftDisplay implements ItemDisplay {
    private ItemStack item;
    private ItemDisplayTransform transform = ItemDisplayTransform.NONE;

    public CraftItemDisplay(CraftServer server, Location location) {
        super(server, location);
    }

    @Override public ItemStack getItemStack() { return item; }
    @Override public void setItemStack(ItemStack item) { this.item = item; }
    @Override public ItemDisplayTransform getItemDisplayTransform() { return transform; }
    @Override public void setItemDisplayTransform(ItemDisplayTransform transform) { this.transform = transform; }
}
