// Stand-in for Minecraft's net.minecraft.client.Options (the real game is not available here).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.settings.KeyConflictContext;

/** The client settings at their defaults: F5 perspective key, first person, all particles; mods add key mappings. */
public class Options {
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", KeyConflictContext.IN_GAME,
            new InputConstants.Key("F5"), "key.categories.misc");
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(keyTogglePerspective));
    public boolean hideGui;
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType cameraType) { this.cameraType = cameraType; }

    public OptionInstance<ParticleStatus> particles() { return particles; }
}
