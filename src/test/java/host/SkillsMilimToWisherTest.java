/*
 * Plays the milim_eye, mute_bell, paranoia, scapegoat and wisher skills through a TestHost
 * console. The checks cover printed messages, health read through host.health, magicules pools and
 * per-player state tags. Each test starts a fresh server and places players and mobs at fixed
 * coordinates. Time advances only through tick commands, so cooldowns, pulses and regeneration are
 * checked at exact tick counts. Several tests first meet a refusal (too few magicules, missing
 * mastery, nothing in reach) and confirm nothing was paid before the successful use.
 */
package host;

import static host.TestHost.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** K8-K12: milim_eye, mute_bell, paranoia, scapegoat and wisher, played through the example's console. */
class SkillsMilimToWisherTest {
    @Test
    void k8ReactorHeatsAndNovaSeedHits() throws Exception {
        TestHost host = TestHost.server();
        // 349 is one below the 350 that Nova Seed costs.
        host.run("spawn player alice", "spawn mob zombie 0.5 64 6", "learn alice milim_eye", "magicules alice 349 100000");
        assertTrue(host.run("press alice milim_eye 1").contains("Not enough magicules (350 needed)."));
        host.run("tick 5");
        assertTrue(host.run("press alice milim_eye 2").contains("Locked until awakening."));
        // A hit is cut to 84% and heats the reactor, whose burst feeds 0.5% of max magicules.
        assertTrue(host.run("hurt alice mob_attack 10 zombie").contains("took 8.40"));
        String alice = host.run("show alice");
        // 849 is 349 plus 500, which is 0.5% of the 100000 maximum.
        assertTrue(alice.contains("ReactorHeat:120") && alice.contains("magicules 849/"), alice);
        assertTrue(host.run("press alice milim_eye 0").contains("[alice chat] Analytical Appraisal: Mob, health 20/20"));
        // The three toggles add 400 only once, taking 849 to 1249.
        host.run("toggle alice milim_eye", "toggle alice milim_eye", "toggle alice milim_eye");
        // Only the first toggle within the 100-tick ignition window bursts (0.4% of max magicules).
        assertTrue(host.run("show alice").contains("magicules 1249/"));
        // Nova Seed kills the zombie within three ticks and starts a 5-second cooldown on slot 1.
        host.run("press alice milim_eye 1", "tick 3");
        assertEquals("0", host.health("zombie"));
        assertTrue(host.run("show alice").contains("cooldowns [1=5s]"));
    }

    @Test
    void k8AwakeningBlastsAndUnlocksDragonNovaAndBarrage() throws Exception {
        TestHost host = TestHost.server();
        // Mastering triggers the awakening at once, before any press.
        host.run("spawn player alice", "spawn mob near 0.5 64 10 1000", "spawn mob behind 0.5 64 -20",
                "learn alice milim_eye", "magicules alice 20000 100000", "master alice milim_eye");
        // The awakening blast: 60 magic damage (x1.22 awakened) within 16 blocks only.
        assertEquals("926.80", host.health("near"));
        // behind stands 20 blocks away, beyond the 16-block blast, and keeps all 20 health.
        assertEquals("20", host.health("behind"));
        host.run("look alice near", "press alice milim_eye 2", "tick 6");
        assertTrue(Double.parseDouble(host.health("near")) < 300, "Dragon Nova hit");
        assertTrue(host.run("show alice").contains("cooldowns [2=27s]"));
        host.run("look alice 90");
        double before = Double.parseDouble(value(host.run("show alice"), "magicules (\\S+)/"));
        // Held, the barrage fires on every fifth held tick for 1500 each, without a cooldown.
        host.run("hold alice milim_eye 3", "tick 11", "release alice milim_eye");
        String alice = host.run("show alice");
        assertEquals(before - 3000, Double.parseDouble(value(alice, "magicules (\\S+)/")));
        assertTrue(alice.contains("cooldowns [2=27s]"), alice);
    }

    @Test
    void k9BellStrikeAndStillness() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "spawn mob zombie 0.5 64 5", "spawn mob skeleton 1.5 64 8", "spawn player bob 0.5 64 3",
                "learn alice mute_bell", "magicules alice 1000 1000");
        // The refused Requiem leaves the pool at 1000/1000.
        assertTrue(host.run("press alice mute_bell 2").contains("Soundless Requiem: Requires mastery."));
        assertTrue(host.run("show alice").contains("magicules 1000/1000"));
        assertTrue(host.run("press alice mute_bell 0").contains("Recovery goes silent."));
        for (String mob : new String[] {"zombie", "skeleton"}) {
            String shown = host.run("show " + mob);
            // Bell Strike deals 6 to both mobs and applies silence, curse, energy blockade and
            // anti-magic, while bob, a player, keeps full health and no effects.
            assertTrue(shown.startsWith(mob + " health 14/20") && shown.contains("tensura:silence amplifier 1 for 140")
                    && shown.contains("tensura:curse amplifier 0") && shown.contains("tensura:energy_blockade amplifier 1")
                    && shown.contains("tensura:anti_magic amplifier 0 for 70"), shown);
        }
        String bob = host.run("show bob");
        assertTrue(bob.startsWith("bob health 20/20") && !bob.contains("effect "), bob);
        host.run("tick 5", "press alice mute_bell 1", "spawn mob late 3 64 3", "tick 20");
        // Stillness keeps pulsing: a mob that walks in later is silenced with anti-magic too.
        assertTrue(host.run("show late").contains("tensura:anti_magic"));
        // Bell Strike, Stillness and its pulses used 145 of the 1000.
        assertTrue(host.run("show alice").contains("magicules 855/1000"));
        // A light hit from a muted attacker inside Stillness is cut to 60%.
        assertTrue(host.run("hurt alice mob_attack 10 zombie").contains("took 6,"));
    }

    @Test
    void k9MasteredRequiemDealsSonicDamageMoreToMuted() throws Exception {
        TestHost host = TestHost.server();
        // muted stands at z 5, where the first Bell Strike reaches it, and far stands at z 17.5.
        host.run("spawn player alice", "spawn mob muted 0.5 64 5 300", "spawn mob far 0.5 64 17.5 300",
                "learn alice mute_bell", "magicules alice 1000 1000", "master alice mute_bell", "tick 1",
                "press alice mute_bell 0", "tick 5");
        host.run("press alice mute_bell 2");
        // Of 300, muted ends at 132 and far at 172; 705 left means the strike and the Requiem cost
        // 295 together.
        assertEquals("132", host.health("muted"));
        assertEquals("172", host.health("far"));
        assertTrue(host.run("show alice").contains("magicules 705/1000"));
    }

    @Test
    void k10ThreatPingCountsOnlyLandedHitsTowardItsLimit() throws Exception {
        TestHost host = TestHost.server();
        // warded holds an active Deathward from scapegoat, so the ping's hit on it is refused.
        host.run("spawn player alice", "spawn mob warded 0.5 64 2", "learn warded scapegoat", "magicules warded 1000 1000",
                "press warded scapegoat 1");
        // Seven mobs stand around alice, with m7 the farthest at z 6.3.
        String[] mobs = {"m1 0.5 64 3", "m2 1.5 64 3.5", "m3 0.5 64 4", "m4 -1 64 4.5", "m5 0.5 64 5", "m6 1 64 5.5", "m7 0.5 64 6.3"};
        for (String mob : mobs) host.run("spawn mob " + mob);
        host.run("learn alice paranoia", "magicules alice 19 1000");
        assertTrue(host.run("press alice paranoia 0").contains("Not enough magicules (20 needed)."));
        host.run("magicules alice 1000 1000", "tick 5");
        assertTrue(host.run("press alice paranoia 0").contains("threats detected and defensive charges ready"));
        // The warded mob refuses its hit, so it does not use up one of the six slots.
        assertEquals("20", host.health("warded"));
        // m1 to m6 each lose 14.08, and m7 is untouched.
        for (int i = 1; i <= 6; i++) assertEquals("5.92", host.health("m" + i), "m" + i);
        assertEquals("20", host.health("m7"));
        String alice = host.run("show alice");
        // The ping leaves the tags Panic 2 and Threat 380.
        assertTrue(alice.contains("WorldVoiceParanoiaPanic:2") && alice.contains("WorldVoiceParanoiaThreat:380"), alice);
    }

    @Test
    void k10PanicReflexHealsAndChargesCutHits() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "spawn mob zombie 0.5 64 3", "learn alice paranoia", "magicules alice 1000 1000");
        // generic_kill 8 takes alice to 12, and Panic Reflex heals 5 to reach 17.
        host.run("hurt alice generic_kill 8", "press alice paranoia 1");
        assertEquals("17", host.health("alice"));
        // A hit of 4 takes 1.04, a factor of 0.26, and raises the panic tag to 4.
        assertTrue(host.run("hurt alice mob_attack 4 zombie").contains("took 1.04"));
        assertTrue(host.run("show alice").contains("WorldVoiceParanoiaPanic:4"));
        host.run("tick 5");
        // Five ticks later, Panic Reflex is still on cooldown.
        assertTrue(host.run("press alice paranoia 1").contains("Panic Reflex: Still on cooldown."));
    }

    @Test
    void k11ReturnBurdenBindsAndReleasesOnMelee() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "spawn mob zombie 0.5 64 30 100", "learn alice scapegoat", "magicules alice 2000 2000",
                "give alice iron_sword");
        // The zombie at z 30 is out of reach, so the press is refused and costs nothing.
        assertTrue(host.run("press alice scapegoat 0").contains("Return Burden: No threat in reach to burden."));
        assertTrue(host.run("show alice").contains("magicules 2000/2000"));
        host.run("tp zombie 0.5 64 4");
        assertTrue(host.run("press alice scapegoat 0").contains("Target bound."));
        assertTrue(host.run("show alice").contains("WorldVoiceScapegoatBurden:7,"));
        // The release adds 7 * 0.75 + 6 to the sword's 6 and spends the whole bind.
        assertTrue(host.run("attack alice zombie").contains("for 17.25"));
        assertTrue(host.run("show alice").contains("WorldVoiceScapegoatBurden:0,"));
        // With the bind spent, the next hit is the sword's plain 6.
        assertTrue(host.run("attack alice zombie").contains("for 6,"));
    }

    @Test
    void k11DeathwardCancelsLethalDamageHealsAndIsSynced() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "spawn player bob 3 64 3", "spawn mob zombie 0.5 64 4", "learn alice scapegoat",
                "magicules alice 999 2000");
        host.run("hurt alice generic 10");
        assertTrue(host.run("press alice scapegoat 1").contains("Not enough magicules (1000 needed)."));
        host.run("magicules alice 2000 2000", "tick 5", "press alice scapegoat 1");
        // Deathward heals 5, from 10 to 15.
        assertEquals("15", host.health("alice"));
        // A lethal hit of 50 is cancelled entirely.
        assertTrue(host.run("hurt alice mob_attack 50 zombie").contains("took no damage, health 15"));
        host.run("tick 20");
        // After 20 ticks, health has risen by 0.40.
        assertEquals("15.40", host.health("alice"));
        String sent = host.run("list sent");
        // The deathward payload reaches alice and bob, who stands nearby.
        assertTrue(sent.contains("alice <- worldvoice_skills:deathward") && sent.contains("bob <- worldvoice_skills:deathward"), sent);
        assertTrue(host.run("press alice scapegoat 1").contains("Deathward: Still on cooldown."));
        // 240 ticks later, Deathward no longer shields her and the hit of 5 lands in full.
        host.run("tick 240");
        assertTrue(host.run("hurt alice mob_attack 5 zombie").contains("took 5"));
    }

    @Test
    void k12MiracleSparkHealsWhenLowAndWishGrantedBarrierCleansesHeals() throws Exception {
        TestHost host = TestHost.server();
        // The zombie, with mute_bell toggled on, silences alice when it strikes her, which gives
        // Wish Granted something to cleanse.
        host.run("spawn player alice", "spawn mob zombie 0.5 64 3", "learn zombie mute_bell", "toggle zombie mute_bell",
                "hurt zombie mob_attack 20 alice");
        assertTrue(host.run("show alice").contains("tensura:silence"));
        host.run("learn alice wisher", "magicules alice 24 5000");
        assertTrue(host.run("press alice wisher 0").contains("Not enough magicules (25 needed)."));
        // generic_kill 12 leaves alice at 8; Miracle Spark heals 8 to reach 16 and sets WishShield
        // to 3.
        host.run("magicules alice 5000 5000", "hurt alice generic_kill 12");
        assertTrue(host.run("press alice wisher 0").contains("Miracle Spark: healing."));
        assertEquals("16", host.health("alice"));
        assertTrue(host.run("show alice").contains("WorldVoiceWisherWishShield:3"));
        // Another 12 leaves 4; Wish Granted heals to 14, removes every effect including silence,
        // and brings the pool to 1975.
        host.run("hurt alice generic_kill 12", "tick 20");
        assertTrue(host.run("press alice wisher 1").contains("Wish Granted: recovery, cleansing and a 200-point barrier."));
        String alice = host.run("show alice");
        assertTrue(alice.startsWith("alice health 14/20") && !alice.contains("effect ") && alice.contains("magicules 1975/5000")
                && alice.contains("WorldVoiceWisherBarrier:200.0"), alice);
        // The barrier absorbs the whole hit of 50 and drops from 200 to 150.
        assertTrue(host.run("hurt alice mob_attack 50 zombie").contains("took no damage"));
        assertTrue(host.run("show alice").contains("WorldVoiceWisherBarrier:150.0"));
    }
}
