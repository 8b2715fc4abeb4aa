// Stand-in for Minecraft's ContainerUser: whoever opens a container (the mod's chest counts its openers).
package net.minecraft.world.entity;

/** An entity that can have a container open; every living entity here can. */
public interface ContainerUser {
}
