// Stand-in for the Paper API (not the real server): a pig.
package org.bukkit.entity;

public interface Pig extends LivingEntity {
}
