// Stand-in for FML's net.neoforged.fml.IExtensionPoint (the real mod loader is not available here).
package net.neoforged.fml;

/** Marker for what a mod registers with ModContainer.registerExtensionPoint. */
public interface IExtensionPoint {
}
