// Stand-in for the Minecraft 26.1 server's internals (not the real server): one data slot of an
// entity type and the kind of value it holds.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
