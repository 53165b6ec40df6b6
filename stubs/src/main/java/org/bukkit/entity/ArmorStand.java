// Stand-in for the Paper API (not the real server): an armor stand.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
}
