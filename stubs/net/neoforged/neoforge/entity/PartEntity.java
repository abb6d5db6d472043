// Stand-in for NeoForge's net.neoforged.neoforge.entity.PartEntity (the real mod loader is not available here).
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

/** One part of a multi-part entity; hits on it stand for hits on its parent. */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    protected PartEntity(T parent, float width, float height) {
        super(parent.level(), width, height);
        this.parent = parent;
    }

    public T getParent() { return parent; }
}
