/*
 * Boots the server-side test host and checks, through its console's list commands, what the mod
 * registered at start: twelve skill lines, five intrinsics and five payloads in fixed order, six
 * races in the mod's namespace and twelve event subscribers; it then runs twenty ticks. Each run
 * call also fails the test if the output contains error:.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** S1-S3: the mod loads, its holders resolve, its subscribers and payloads are registered. */
class StartTest {
    /**
     * String.lines drops the final line terminator, so a trailing newline adds no empty entry to
     * the counts.
     */
    private static List<String> lines(String text) { return text.lines().toList(); }

    @Test
    void modStartsWithEveryHolderSubscriberAndPayload() throws Exception {
        TestHost host = TestHost.server();
        assertEquals(12, lines(host.run("list skills")).size());
        assertEquals(List.of("worldvoice_skills:undead_constitution", "worldvoice_skills:devils_protection",
                "worldvoice_skills:soul_reinforcement", "worldvoice_skills:battle_reconstruction",
                "worldvoice_skills:soul_anchor"), lines(host.run("list intrinsics")));
        // Other namespaces may list races too, so only the mod's are counted.
        assertEquals(6, lines(host.run("list races")).stream().filter(race -> race.startsWith("worldvoice_skills:")).count());
        assertEquals(List.of("WorldVoiceSkillEvents", "WorldVoiceTickEvents", "ability.HollowCrownState",
                "ability.IncarnateBody", "ability.MilimVisuals", "ability.ScapegoatDeathward",
                "deathman.DeathmanDevilProtection", "deathman.DeathmanEvents", "deathward.DeathwardSync",
                "hud.WorldVoiceHudSync", "incarnate.IncarnateFormSync", "vfx.WorldVoiceVfx"),
                lines(host.run("list subscribers").replace("com.jalsavo.worldvoice.skills.", "")));
        assertEquals(List.of("worldvoice_skills:deathman", "worldvoice_skills:deathward", "worldvoice_skills:incarnate_form",
                "worldvoice_skills:combat_hud", "worldvoice_skills:vfx"), lines(host.run("list payloads")));
        assertEquals("ticked 20 (game time 20)\n", host.run("tick 20"));
    }
}
