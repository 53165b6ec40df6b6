// Stand-in for the Minecraft 26.1 server's internals (not the real server): an entity's synced
// data, here only the value sent for one data slot.
package net.minecraft.network.syncher;

public class SynchedEntityData {

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {

        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            return new DataValue<>(accessor.id(), accessor.serializer(), value);
        }
    }
}
