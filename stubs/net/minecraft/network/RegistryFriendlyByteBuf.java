// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf (the real game is not available here).
package net.minecraft.network;

/** The play-phase buffer; the stand-in host has no registry access to attach. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
