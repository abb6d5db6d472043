// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.IConfigScreenFactory (the real mod loader is not available here).
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.IExtensionPoint;
import net.neoforged.fml.ModContainer;

/** Makes the screen the mods list opens from a mod's Config button; the parent is the screen to return to. */
@FunctionalInterface
public interface IConfigScreenFactory extends IExtensionPoint {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
