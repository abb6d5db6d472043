// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (the real game is not available here).
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A player with a game mode (survival, creative or spectator), a main arm and chat. */
public abstract class Player extends LivingEntity {
    private final String name;
    private boolean creative;
    private boolean spectator;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;

    protected Player(Level level, String name) {
        super(level, 0.6F, 1.8F, 20.0);
        this.name = name;
        getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE).setBaseValue(1.0);
    }

    public String getScoreboardName() { return name; }
    public boolean isCreative() { return creative; }
    @Override public boolean isSpectator() { return spectator; }
    public void setGameMode(boolean creative, boolean spectator) {
        this.creative = creative;
        this.spectator = spectator;
    }
    public HumanoidArm getMainArm() { return mainArm; }
    public void setMainArm(HumanoidArm arm) { this.mainArm = arm; }

    /** Players may hurt each other only where the server allows pvp. */
    public boolean canHarmPlayer(Player other) { return level().isPvpAllowed(); }

    /** Creative players take only damage that bypasses invulnerability. */
    @Override
    public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) {
        return super.isInvulnerableTo(source)
                || creative && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override protected void onDeath() { }

    public abstract void displayClientMessage(Component message, boolean actionBar);
}
