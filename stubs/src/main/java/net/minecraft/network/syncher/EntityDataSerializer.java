// Stand-in for the Minecraft 26.1 server's internals (not the real server): the kind of value a
// data slot holds. Nothing is encoded, as there is no network.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
