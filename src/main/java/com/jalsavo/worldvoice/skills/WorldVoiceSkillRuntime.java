/*
 * Sends a player a death message picked at random from a fixed list of taunts, through the shared
 * feedback channel.
 */
package com.jalsavo.worldvoice.skills;

import com.jalsavo.worldvoice.skills.ability.WorldVoiceFeedback;

import net.minecraft.server.level.ServerPlayer;

public final class WorldVoiceSkillRuntime {
    private WorldVoiceSkillRuntime() {
    }

    /**
     * Called from the death event handler for server players only; the message is chosen fresh on
     * every call.
     */
    public static void sendDeathTaunt(ServerPlayer player) {
        WorldVoiceFeedback.death(player, randomDeathTaunt());
    }

    /**
     * The array is built anew on each call and holds 24 entries.
     */
    private static String randomDeathTaunt() {
        String[] taunts = {
                "HAHAHA. Have you tried not dying?",
                "You know the health bar is supposed to stay above zero, right?",
                "Have you tried being good? The World Voice recommends it.",
                "Do you need a hand... or two? At this rate, maybe a whole party.",
                "A tragic performance. The Great Ones are clapping very slowly.",
                "Your body has filed a complaint against your decision-making.",
                "Another heroic defeat. Very inspiring. Very dead.",
                "The World Voice observed your strategy and gently wept.",
                "Skill issue detected. Resurrection paperwork has been submitted.",
                "You fought bravely. Briefly, but bravely.",
                "That enemy did not defeat you. Your choices did.",
                "The floor accepts your offering.",
                "Your HP reached zero. Astounding discovery.",
                "The Great Ones ask that you dodge next time. Bold idea, I know.",
                "Your survival instincts have been marked absent.",
                "Death has granted you a moment to reconsider everything.",
                "A magnificent display of turning confidence into a corpse.",
                "The World Voice suggests armor, healing, or humility. Preferably all three.",
                "You have been returned to the loading screen of shame.",
                "Next time, try hitting them while avoiding being hit. Ancient technique.",
                "Your enemies thank you for the free demonstration.",
                "The Great Ones have reviewed the footage. No notes. Just laughter.",
                "You were very close to surviving, except for the dying part.",
                "The World Voice has diagnosed the cause: terminal optimism."
        };
        // Math.random() returns a value in [0, 1), so the product lies in [0, 24), and the cast
        // truncates it to an index from 0 to 23. For example, 0.999 gives 23.976, which becomes
        // 23, the last taunt. The result can never reach 24.
        return taunts[(int) (Math.random() * taunts.length)];
    }
}
