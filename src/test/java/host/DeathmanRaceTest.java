package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** D2-D9: the Deathman race line, played through the example's race, evolve, ability and show commands. */
class DeathmanRaceTest {
    private static Set<String> skills(String shown) {
        Matcher m = Pattern.compile("skill (\\S+)").matcher(shown);
        return m.results().map(r -> r.group(1).replaceFirst("^(worldvoice_skills|tensura):", "")).collect(Collectors.toSet());
    }

    private static void contains(String text, String... parts) {
        for (String part : parts) assertTrue(text.contains(part), () -> part + " not in " + text);
    }

    @Test
    void d2ProgressAndEvolutionToTheNextStage() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "race alice corpseborn", "magicules alice 20000 20000");
        // EP is complete (60 of 100); no reconstruction mastery yet (the other 40).
        contains(host.run("show alice"), "evolution to worldvoice_skills:gravebound 60%\n");
        contains(host.run("evolve alice"), "alice cannot evolve yet");
        for (int i = 0; i < 4; i++) host.run("hurt alice generic 5", "ability alice", "tick 1200");
        contains(host.run("show alice"), "gravebound 92%\n", "mastery 4");
        host.run("hurt alice generic 5", "ability alice");
        contains(host.run("show alice"), "gravebound 100%\n", "window 80 guard true");
        contains(host.run("evolve alice"), "alice evolved into worldvoice_skills:gravebound");
        String shown = host.run("show alice");
        // Gravebound's stats, its magic resistance, energy refilled (never below what it had); the mastery is kept, the open window is not.
        contains(shown, "max_health=40 ", "attack_damage=4 ", "knockback_resistance=0.10 ", "skill tensura:magic_resistance",
                "evolution to worldvoice_skills:deathman ", "deathman stage 1 gravebound window 0 guard false barrier 0 devil 0 mastery 5");
        contains(shown, "magicules 20000/20000 ");
        // Awakened Deathman weighs EP 50, mastery 30 and awakening 20.
        host.run("spawn player bob", "race bob greater_deathman", "magicules bob 1000000 1000000");
        contains(host.run("show bob"), "evolution to worldvoice_skills:awakened_deathman 50%\n");
        host.run("awaken bob");
        contains(host.run("show bob"), "awakened_deathman 70%\n");
        contains(host.run("evolve bob"), "bob cannot evolve yet");
    }

    @Test
    void d3IntrinsicsOfAStageUsableFromTheirStage() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "race alice deathman");
        assertEquals(Set.of("undead_constitution", "poison_resistance", "devils_protection", "magic_resistance",
                "physical_attack_resistance"), skills(host.run("show alice")));
        host.run("race alice death_sovereign");
        assertEquals(Set.of("undead_constitution", "poison_resistance", "devils_protection", "magic_resistance",
                "physical_attack_nullification", "soul_reinforcement", "battle_reconstruction", "soul_anchor"),
                skills(host.run("show alice")));
        host.run("race alice tensura:human");
        assertEquals(Set.of(), skills(host.run("show alice")));
        // An intrinsic learned outside its race works only from its stage on.
        host.run("learn alice soul_anchor");
        contains(host.run("show alice"), "soul_anchor off unusable");
        host.run("race alice awakened_deathman");
        String awakened = host.run("show alice");
        contains(awakened, "soul_anchor off unusable", "battle_reconstruction off mode");
        host.run("race alice death_sovereign");
        assertFalse(host.run("show alice").contains("unusable"));
    }

    @Test
    void d4ReconstitutionCostHealAndGuard() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "race alice corpseborn", "magicules alice 10000 10000", "hurt alice generic 10");
        contains(host.run("ability alice"), "[alice action bar] Your body reconstitutes.");
        // 10% of max magicules; 8% of max health healed; 80-tick window with a 25% guard; 60 s cooldown.
        contains(host.run("show alice"), "alice health 11.92/24", "magicules 9000/10000", "cooldown 60 ",
                "window 80 guard true barrier 0 devil 0 mastery 1");
        contains(host.run("hurt alice generic 10"), "alice took 7.50, health 4.42");
        contains(host.run("ability alice"), "alice cannot use the race ability (cooldown 60s)");
        // Too few magicules: nothing is spent, no window, no cooldown, no message.
        host.run("spawn player bob 3 64 0", "race bob corpseborn", "magicules bob 999 10000", "hurt bob generic 5");
        assertFalse(host.run("ability bob").contains("[bob"));
        contains(host.run("show bob"), "magicules 999/10000", "cooldown 0 ", "window 0 guard false");
        // A non-Deathman race's ability does nothing of the Deathman's.
        host.run("spawn player carol 6 64 0", "race carol tensura:human", "hurt carol generic 5");
        assertFalse(host.run("ability carol").contains("[carol"));
        assertFalse(host.run("show carol").contains("deathman"));
    }

    @Test
    void d4MasteryOnlyFromUsefulCastsCheaperFromAwakenedAttackEndsGuardBelowIt() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "spawn mob zombie 0.5 64 2", "race alice awakened_deathman", "magicules alice 650000 650000",
                "kill alice", "respawn alice");
        // Full health and out of combat: the cast costs 8% and teaches nothing.
        contains(host.run("ability alice"), "Your body reconstitutes.");
        host.run("attack alice zombie");
        contains(host.run("show alice"), "magicules 598000/650000", "guard true", "mastery 0");
        host.run("spawn player bob 3 64 0", "race bob greater_deathman", "magicules bob 300000 300000", "hurt bob generic 5",
                "ability bob", "attack bob zombie");
        contains(host.run("show bob"), "magicules 270000/300000", "window 80 guard false", "mastery 1");
    }

    @Test
    void d5PulseHealsAndPassiveRegenerationOutOfCombat() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "race alice corpseborn", "magicules alice 10000 10000", "hurt alice generic 10", "ability alice");
        contains(host.run("tick 20", "show alice"), "health 12.64/24", "window 60");
        // Pulses of 3% at 40, 60 and 80, then the window ends.
        contains(host.run("tick 60", "show alice"), "health 14.80/24", "window 0 guard false");
        // In combat until 200 ticks after the hit: no regeneration.
        contains(host.run("tick 119", "show alice"), "health 14.80/24", "magicules 9000/10000");
        // Then 0.5% of max health every 40 ticks for 0.2% of max magicules.
        contains(host.run("tick 1", "show alice"), "health 14.92/24", "magicules 8980/10000");
        contains(host.run("tick 40", "show alice"), "health 15.04/24", "magicules 8960/10000");
        // Paying must leave 20% of max magicules.
        host.run("magicules alice 2019");
        contains(host.run("tick 40", "show alice"), "health 15.04/24", "magicules 2019/10000");
        host.run("magicules alice 2020");
        contains(host.run("tick 40", "show alice"), "health 15.16/24", "magicules 2000/10000");
    }

    @Test
    void d6DevilsProtectionBelow35PercentCancelsDamageForItsWindow() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "race alice deathman", "kill alice", "respawn alice");
        assertFalse(host.run("hurt alice generic 70").contains("Devil"));
        String trigger = host.run("hurt alice generic 10");
        contains(trigger, "[alice action bar] Devil's Protection shields you!", "health 58");
        contains(host.run("hurt alice generic 50"), "alice took no damage, health 58");
        contains(host.run("show alice"), "devil 80");
        // Heals 2.5% each second, then damage lands again and the 1800-tick cooldown holds off a second window.
        contains(host.run("tick 80", "show alice"), "health 70/120", "devil 0");
        contains(host.run("hurt alice generic 20"), "alice took 20, health 50");
        String again = host.run("hurt alice generic 20");
        assertFalse(again.contains("Devil"), again);
        contains(again, "health 30");
        // Gravebound (stage 1) has no Devil's Protection.
        host.run("spawn player bob 3 64 0", "race bob gravebound", "kill bob", "respawn bob");
        String gravebound = host.run("hurt bob generic 30");
        assertFalse(gravebound.contains("Devil"), gravebound);
        contains(gravebound, "health 10");
    }

    @Test
    void d7GuardBloodLossAndBarrierCutDamage() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "spawn mob zombie 0.5 64 2", "race alice greater_deathman", "magicules alice 300000 300000",
                "kill alice", "respawn alice", "ability alice");
        // At full health the 20% heal becomes barrier; 100 is halved by the guard and the barrier takes 48.
        contains(host.run("show alice"), "window 80 guard true barrier 48 ");
        contains(host.run("hurt alice generic 100"), "alice took 2, health 238");
        // Blood loss (a type tagged by the test data pack) is halved, then guarded.
        contains(host.run("hurt alice worldvoice_test:bleeding 20"), "alice took 5, health 233");
        host.run("attack alice zombie");
        contains(host.run("hurt alice generic 10"), "alice took 10, health 223");
        // Pulse overflow refills the barrier, which outlasts the window.
        contains(host.run("tick 80", "show alice"), "health 240/240", "window 0 guard false barrier 31 ");
        contains(host.run("hurt alice generic 10"), "alice took 0, health 240");
        // The barrier is capped at a quarter of max health and ends 240 ticks after the cast.
        host.run("spawn player bob 3 64 0", "race bob greater_deathman", "magicules bob 300000 300000", "kill bob", "respawn bob",
                "ability bob");
        contains(host.run("tick 80", "show bob"), "barrier 60 ");
        contains(host.run("tick 80", "show bob"), "barrier 60 ");
        contains(host.run("tick 80", "show bob"), "barrier 0 ");
    }

    @Test
    void d8SoulAnchorCancelsADeathSovereignsDeathOnce() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "race alice death_sovereign", "magicules alice 2000000 2000000");
        // Death refused for 35% of max magicules: health 1, then the reconstitution heal of 25%.
        contains(host.run("hurt alice generic 100000"), "[alice action bar] Your soul anchor holds. Death is refused!", "health 181");
        contains(host.run("show alice"), "magicules 1300000/2000000", "WorldVoiceSoulAnchorSeconds:300", "window 80 guard true");
        contains(host.run("tick 100", "hurt alice generic 100000"), "health 0");
        contains(host.run("show alice"), "(dead)", "WorldVoiceSoulAnchorSeconds:295");
        // Too few magicules, damage that bypasses invulnerability, or a stage below Death Sovereign: the death goes through.
        host.run("spawn player bob 3 64 0", "race bob death_sovereign", "magicules bob 699999 2000000",
                "spawn player carol 6 64 0", "race carol death_sovereign", "magicules carol 2000000 2000000",
                "spawn player dave 9 64 0", "race dave awakened_deathman", "magicules dave 650000 650000");
        contains(host.run("hurt bob generic 100000"), "bob took 20, health 0");
        contains(host.run("kill carol"), "carol died");
        contains(host.run("hurt dave generic 100000"), "health 0");
        contains(host.run("show bob"), "magicules 699999/2000000");
    }

    @Test
    void d9DeathRespawnDimensionAndRaceChangeClearTheWindow() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "spawn player bob 3 64 0", "spawn player carol 300 64 0");
        for (String who : new String[] {"alice", "bob"}) {
            host.run("race " + who + " corpseborn", "magicules " + who + " 10000 10000", "hurt " + who + " generic 5", "ability " + who);
        }
        contains(host.run("list sent"), "alice <- worldvoice_skills:deathman", "bob <- worldvoice_skills:deathman");
        assertFalse(host.run("list sent").contains("carol <- worldvoice_skills:deathman"));
        host.run("kill alice");
        String dead = host.run("show alice");
        assertFalse(dead.contains("WorldVoiceDeathmanWindow"), dead);
        contains(dead, "window 0", "mastery 1");
        contains(host.run("respawn alice", "show alice"), "health 24/24", "window 0");
        host.run("dimension bob nether");
        contains(host.run("show bob"), "window 0 guard false");
        host.run("race bob corpseborn");
        contains(host.run("show bob"), "tag null", "window 0 guard false barrier 0 devil 0 mastery 0");
        host.run("hurt bob generic 5", "ability bob", "race bob tensura:human");
        assertFalse(host.run("show bob").contains("deathman"));
        host.run("race carol corpseborn", "magicules carol 10000 10000", "hurt carol generic 5", "ability carol");
        contains(host.run("show carol"), "window 80 guard true");
        host.run("logout carol", "login carol");
        contains(host.run("show carol"), "race worldvoice_skills:corpseborn", "window 0 guard false barrier 0 devil 0 mastery 1");
    }
}
