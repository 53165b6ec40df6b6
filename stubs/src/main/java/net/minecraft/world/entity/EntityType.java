// Stand-in for the Minecraft 26.1 server's internals (not the real server): an entity type, here
// only the display types sent as packets.
package net.minecraft.world.entity;

public final class EntityType<T> {
    public static final EntityType<?> TEXT_DISPLAY = new EntityType<>();
    public static final EntityType<?> BLOCK_DISPLAY = new EntityType<>();

    private EntityType() {}
}
