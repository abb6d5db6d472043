// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack (the real game is not available here).
package net.minecraft.commands;

/** Who runs a command; the client's commands read nothing from it. */
public class CommandSourceStack {
}
