// Stand-in for the Minecraft 26.1 server's internals (not the real server): the kinds of data
// values that displays use. Text is carried as the Adventure component and a block as the Bukkit
// block data, in place of the server's own text and block-state types.
package net.minecraft.network.syncher;

import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Component> COMPONENT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<BlockData> BLOCK_STATE = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Vector3f> VECTOR3 = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Quaternionf> QUATERNION = new EntityDataSerializer<>() {};

    private EntityDataSerializers() {}
}
