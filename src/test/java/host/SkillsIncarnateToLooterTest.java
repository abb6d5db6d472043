/*
 * Exercises the incarnate, last_witness and looter skills end to end by feeding console commands
 * to a TestHost server and matching the text it prints. Each test builds its own host, spawns
 * players and mobs at fixed coordinates, and grants skills and magicules. It then alternates
 * actions (toggle, press, attack, hurt, tick) with show or list queries, checked by substring or
 * by a regex capture through the value helper. Every expected number comes from the host's
 * arithmetic, so the order of commands and the tick counts between them are part of what each
 * assertion depends on.
 */
package host;

import static host.TestHost.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** K5-K7: incarnate, last_witness and looter, played through the example's console. */
class SkillsIncarnateToLooterTest {
    /**
     * Shared K5 setup: a fresh server with alice knowing incarnate. The argument becomes the two
     * magicules numbers: the current pool, then the maximum that show prints after the slash and
     * that the armor tiers follow.
     */
    private static TestHost incarnate(String magicules) throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "learn alice incarnate", "magicules alice " + magicules);
        return host;
    }

    @Test
    void k5FormRaisesArmorAndCutsDamageTaken() throws Exception {
        // A baseline hit of 10 is taken in full before the form, for comparison with the 2.66
        // taken in form below.
        TestHost host = incarnate("5000 100000");
        assertTrue(host.run("hurt alice mob_attack 10").contains("alice took 10,"));
        assertTrue(host.run("toggle alice incarnate").contains("[alice action bar] Incarnate form assumed."));
        // In form, alice has armor 18, toughness 8 and attack damage 9, against the base 0, 0 and
        // 1 shown once the form ends.
        assertTrue(host.run("show alice").contains("armor=18 armor_toughness=8 attack_damage=9"));
        // 25% off, then armor 18 and toughness 8 from EP 100000
        assertTrue(host.run("hurt alice mob_attack 10").contains("alice took 2.66,"));
        host.run("toggle alice incarnate");
        assertTrue(host.run("show alice").contains("armor=0 armor_toughness=0 attack_damage=1"));
        // After toggling on again and then logging out and in, the form is not kept: the stats
        // return to base and the state reads off.
        host.run("toggle alice incarnate", "logout alice", "login alice");
        String back = host.run("show alice");
        assertTrue(back.contains("armor=0 armor_toughness=0 attack_damage=1") && back.contains("incarnate off"), back);
    }

    @Test
    void k5RendingArmsAndBreakthroughHitWhatLiesAhead() throws Exception {
        TestHost host = incarnate("5000 5000");
        // ahead stands at z 4 in front of alice and behind at z -3 at her back; Breakthrough (slot
        // 1) carries her past z 4 within three ticks.
        host.run("spawn mob ahead 0.5 64 4 100", "spawn mob behind 0.5 64 -3 100", "toggle alice incarnate",
                "press alice incarnate 1", "tick 3");
        assertTrue(Double.parseDouble(value(host.run("show alice"), "at 0.50 [\\d.]+ ([\\d.]+)")) > 4);
        // Breakthrough took 19.90 off ahead; Rending Arms (slot 0) then takes 24.10 more, while
        // behind, in the other direction, keeps full health.
        assertTrue(host.run("show ahead").contains("health 80.10/100"));
        host.run("press alice incarnate 0");
        assertTrue(host.run("show ahead").contains("health 56/100"));
        assertTrue(host.run("show behind").contains("health 100/100"));
    }

    @Test
    void k5ShatterReleaseEndsTheFormWithAnAreaStrike() throws Exception {
        TestHost host = incarnate("5000 5000");
        // Mastery unlocks Shatter Release (slot 2), and the twelve-tick gap lets the second hit
        // add charge too, giving 24.
        host.run("spawn mob front 0.5 64 3 100", "spawn mob back 0.5 64 -3 100", "master alice incarnate",
                "toggle alice incarnate", "attack alice front", "tick 12", "attack alice front");
        assertTrue(host.run("show alice").contains("Charge:24"));
        assertTrue(host.run("press alice incarnate 2").contains("The Incarnate form shatters!"));
        // back, three blocks behind alice, lost 53.50, so the release strikes around her rather
        // than only ahead.
        assertTrue(host.run("show back").contains("health 46.50/100"));
        String alice = host.run("show alice");
        assertTrue(alice.contains("armor=0") && alice.contains("incarnate off") && alice.contains("Charge:0"), alice);
        assertTrue(host.run("hurt alice mob_attack 10").contains("alice took 5,"));
        // After the shatter the form's stats are gone, and toggling stays refused until 40 ticks
        // of reforming have passed.
        assertTrue(host.run("toggle alice incarnate").contains("Your Incarnate form is still reforming."));
        host.run("tick 40");
        assertTrue(host.run("toggle alice incarnate").contains("incarnate toggled on"));
    }

    @Test
    void k5MistakesAreRefusedWithoutPaying() throws Exception {
        // 59 magicules is one short of the 60 the toggle costs; each refusal below must leave the
        // pool and the cooldown list untouched.
        TestHost host = incarnate("59 5000");
        assertTrue(host.run("press alice incarnate 0").contains("Rending Arms: Requires the Incarnate form."));
        String toggle = host.run("tick 4", "toggle alice incarnate");
        assertTrue(toggle.contains("Not enough magicules (60 needed).") && toggle.contains("toggled off"), toggle);
        host.run("magicules alice 5000", "toggle alice incarnate", "tick 4");
        assertTrue(host.run("press alice incarnate 2").contains("Shatter Release: Requires mastery."));
        host.run("master alice incarnate", "tick 4");
        assertTrue(host.run("press alice incarnate 2").contains("Shatter Release: Needs 20 charge (have 0)."));
        // A stone block at z 1, directly in front of alice, closes Breakthrough's path.
        host.run("setblock 0 64 1 stone", "tick 4");
        assertTrue(host.run("press alice incarnate 1").contains("Breakthrough: No clear path ahead."));
        String alice = host.run("show alice");
        // 4940 is 5000 minus the single 60-magicule toggle, so none of the refused presses charged
        // anything.
        assertTrue(alice.contains("magicules 4940/") && alice.contains("cooldowns []"), alice);
    }

    @Test
    void k5ArmorFollowsEpTierAndFistsNeedEmptyHands() throws Exception {
        TestHost host = incarnate("5000 5000");
        host.run("toggle alice incarnate");
        assertTrue(host.run("show alice").contains("armor=12 armor_toughness=2 attack_damage=9"));
        // Raising the maximum to 4000000 moves the form to a higher tier (armor 28, toughness 16);
        // one tick applies it.
        host.run("magicules alice 5000 4000000", "tick 1");
        assertTrue(host.run("show alice").contains("armor=28 armor_toughness=16 attack_damage=9"));
        // Holding a sword drops attack_damage from the form's 9 to 6, so the fist bonus applies
        // only with an empty hand.
        host.run("give alice iron_sword", "tick 1");
        assertTrue(host.run("show alice").contains("armor=28 armor_toughness=16 attack_damage=6"));
    }

    @Test
    void k5UpkeepEndsTheFormWhenMagiculesRunOut() throws Exception {
        // Of 100 magicules, the toggle takes 60 and leaves 40.
        TestHost host = incarnate("100 100");
        host.run("toggle alice incarnate");
        assertTrue(host.run("tick 20").contains("Magicules running low."));
        // The first 20 ticks drain 8 and leave 32, the next 80 ticks drain the remaining 32 to 0,
        // and the form ends within the following 20 ticks.
        assertEquals("32", value(host.run("show alice"), "magicules (\\d+)/"));
        host.run("tick 80");
        assertEquals("0", value(host.run("show alice"), "magicules (\\d+)/"));
        assertTrue(host.run("tick 20").contains("Out of magicules. The Incarnate form fades."));
        assertTrue(host.run("show alice").contains("armor=0"));
    }

    @Test
    void k5HitsChargeOncePerEightTicksAndRendingArmsSpendsIt() throws Exception {
        TestHost host = incarnate("5000 5000");
        host.run("spawn mob dummy 0.5 64 3 100", "toggle alice incarnate");
        assertTrue(host.run("attack alice dummy").contains("for 10.35"));
        // The second hit comes inside eight ticks of the first and adds nothing, hence Charge:10;
        // after tick 8 the third hit brings it to 20.
        host.run("attack alice dummy");
        assertTrue(host.run("show alice").contains("Charge:10"));
        host.run("tick 8", "attack alice dummy");
        assertTrue(host.run("show alice").contains("Charge:20"));
        // Rending Arms spends all 20 charge, as Charge:0 shows afterwards.
        host.run("press alice incarnate 0");
        assertTrue(host.run("show dummy").contains("health 36.85/100"));
        assertTrue(host.run("show alice").contains("Charge:0"));
    }

    @Test
    void k5BreakthroughGuardAndKnockbackCut() throws Exception {
        TestHost host = incarnate("5000 5000");
        host.run("spawn player bob 5.5 64 0.5", "spawn mob z1 0.5 64 -2", "spawn mob z2 5.5 64 -2",
                "toggle alice incarnate", "attack z1 alice", "attack z2 bob", "tick 1");
        // z1 strikes alice and z2 strikes bob from the same offset, so their knockback compares
        // directly: alice ends at 64.26/0.76 and bob at 64.40/0.90.
        assertTrue(host.run("show alice").contains("at 0.50 64.26 0.76"));
        assertTrue(host.run("show bob").contains("at 5.50 64.40 0.90"));
        // After 20 ticks a hit of 10 takes 4.80; pressing Breakthrough lowers the next one to 3.
        host.run("tick 20");
        assertTrue(host.run("hurt alice mob_attack 10").contains("alice took 4.80,"));
        host.run("press alice incarnate 1");
        assertTrue(host.run("hurt alice mob_attack 10").contains("alice took 3,"));
    }

    @Test
    void k5FormIsSentToOwnerAndTrackingPlayers() throws Exception {
        TestHost host = incarnate("5000 5000");
        // bob is ten blocks away and carol a hundred; only alice and bob receive the
        // incarnate_form payload.
        host.run("spawn player bob 10.5 64 0.5", "spawn player carol 100.5 64 0.5", "toggle alice incarnate", "tick 19");
        String sent = host.run("list sent");
        assertTrue(sent.contains("bob <- worldvoice_skills:incarnate_form x1") && sent.contains("alice <- worldvoice_skills:incarnate_form x1"), sent);
        assertFalse(sent.contains("carol <- worldvoice_skills:incarnate_form"), sent);
        // The twentieth tick sends bob a second copy.
        host.run("tick 1");
        assertTrue(host.run("list sent").contains("bob <- worldvoice_skills:incarnate_form x2"));
        // After toggling off and waiting 40 ticks, bob has had exactly one more copy.
        host.run("toggle alice incarnate", "tick 40");
        assertTrue(host.run("list sent").contains("bob <- worldvoice_skills:incarnate_form x3"));
    }

    /**
     * Shared K6 setup: alice with last_witness, a sword and 5000/5000 magicules, with z1 three
     * blocks ahead and z2 six.
     */
    private static TestHost witness() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "spawn mob z1 0.5 64 3 100", "spawn mob z2 0.5 64 6 100", "learn alice last_witness",
                "magicules alice 5000 5000", "give alice iron_sword");
        return host;
    }

    @Test
    void k6TestimonyRecordsTheNearestAndFinalStatementBursts() throws Exception {
        TestHost host = witness();
        // Testimony records the nearer mob, z1.
        assertTrue(host.run("press alice last_witness 0").contains("Testimony recorded."));
        host.run("tick 90");
        assertTrue(host.run("press alice last_witness 1").contains("Final Statement armed: land a melee hit before it expires."));
        // 6 x 1.17 on the recorded target, plus 24 + the account of 12
        assertTrue(host.run("attack alice z1").contains("alice hit z1 for 43.02"));
        // The second hit still gets the 1.17 on z1 but no burst, so Final Statement fires only
        // once.
        assertTrue(host.run("attack alice z1").contains("alice hit z1 for 7.02"));
    }

    @Test
    void k6BurstNeedsMeleeAndIsCutOffTheRecord() throws Exception {
        TestHost host = witness();
        host.run("magicules alice 100");
        // Final Statement costs 120, so a pool of 100 is refused.
        assertTrue(host.run("press alice last_witness 1").contains("Not enough magicules (120 needed)."));
        host.run("magicules alice 5000", "press alice last_witness 0", "press alice last_witness 1");
        // A magic hit of 5 on z1 gets the record's 1.17 (5.85) and leaves the armed burst for the
        // next melee hit.
        assertTrue(host.run("hurt z1 magic 5 alice").contains("z1 took 5.85,"));
        assertTrue(host.run("attack alice z2").contains("alice hit z2 for 22.20"));
        // z2 is not the recorded target; after the burst lands on it, the following hit is the
        // sword's plain 6.
        assertTrue(host.run("attack alice z2").contains("alice hit z2 for 6,"));
    }

    @Test
    void k6TestimonyWithoutTargetStillPays() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "learn alice last_witness", "magicules alice 5000 5000");
        assertTrue(host.run("press alice last_witness 0").contains("Testimony: no eligible target; your own record remains active."));
        String alice = host.run("show alice");
        // Testimony still takes 35 magicules (5000 to 4965) and leaves alice's own record at 120.
        assertTrue(alice.contains("magicules 4965/") && alice.contains("WorldVoiceLastWitnessRecord:120"), alice);
    }

    @Test
    void k6RecordCutsRepeatsRecordedAttackerAndToggleEmergencyHealsOnce() throws Exception {
        TestHost host = witness();
        // alice drops to 11 before recording z1.
        host.run("hurt alice generic 9", "press alice last_witness 0");
        // emergency: x0.82 (recorded attacker) x0.6, after a heal of 5
        assertTrue(host.run("hurt alice mob_attack 12 z1").contains("health 10.10"));
        assertTrue(host.run("hurt alice mob_attack 4 z1").contains("took 2.30,"));
        // The remaining hits compare z1, the recorded attacker, with z2 once last_witness is
        // toggled on.
        host.run("toggle alice last_witness");
        assertTrue(host.run("hurt alice mob_attack 4 z1").contains("took 2.11,"));
        assertTrue(host.run("hurt alice mob_attack 4 z2").contains("took 2.58,"));
        assertTrue(host.run("hurt alice mob_attack 4 z2").contains("took 2.11,"));
    }

    @Test
    void k7GreedCutHealsHalfTheDamageDealtAndGildedEdgeRaisesLooting() throws Exception {
        TestHost host = TestHost.server();
        // weak has only 6 health, and alice is cut to 1 so that the heal shows.
        host.run("spawn player alice", "spawn mob weak 0.5 64 3 6", "spawn mob z2 2.5 64 4", "learn alice looter",
                "magicules alice 5000 5000", "hurt alice generic 19");
        assertTrue(host.run("press alice looter 0").contains("Greed Cut: recovery attempted for half the health damage dealt."));
        // 6 (all the weak mob had) + 18 dealt, so 12 healed
        assertTrue(host.run("show alice").contains("health 13/20"));
        assertTrue(host.run("show z2").contains("health 2/20"));
        // Gilded Edge raises the held sword from Looting 0 to 5 and adds the glint and tooltip
        // lines checked below.
        host.run("give alice iron_sword", "tick 12");
        assertTrue(host.run("looting alice").contains("alice's minecraft:iron_sword Looting 0"));
        assertTrue(host.run("press alice looter 1").contains("Gilded Edge awakens."));
        assertTrue(host.run("looting alice").contains("Looting 5"));
        assertTrue(host.run("tooltip alice").contains("""
                alice's minecraft:iron_sword tooltip (glint):
                  Iron Sword
                  Gilded Edge [gold]
                  Counts as at least Looting V. [gray]
                """));
    }

    @Test
    void k7GildedEdgeNeedsAnUngildedWeaponAndGreedCutWithoutTargets() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "learn alice looter", "magicules alice 5000 5000");
        // An empty hand and then a stick are both refused, and the pool staying at 5000 shows that
        // neither refusal charged anything.
        assertTrue(host.run("press alice looter 1").contains("Gilded Edge: Hold a weapon, bow, crossbow or trident to gild."));
        host.run("give alice stick", "tick 40");
        assertTrue(host.run("press alice looter 1").contains("Gilded Edge: Hold a weapon, bow, crossbow or trident to gild."));
        assertEquals("5000", value(host.run("show alice"), "magicules (\\d+)/"));
        // A bow is accepted; once it is gilded, a second press is refused as already gilded.
        host.run("give alice bow", "press alice looter 1", "tick 160");
        assertTrue(host.run("press alice looter 1").contains("Gilded Edge: This weapon is already gilded."));
        assertTrue(host.run("looting alice").contains("minecraft:bow Looting 5"));
        assertTrue(host.run("press alice looter 0").contains("Greed Cut dealt no health damage; no healing gained."));
        // The bow gild and the targetless Greed Cut spent 67 of 5000 together.
        assertEquals("4933", value(host.run("show alice"), "magicules (\\d+)/"));
    }

    @Test
    void k7ShieldsThenEmergencyCutDamageTakenAndHitsDealMore() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "spawn mob z1 0.5 64 3 100", "learn alice looter", "give alice iron_sword");
        host.run("toggle alice looter");
        // The first two hits of 2 take 0.72 each and the third takes 1.44, so the two shield
        // charges are used up by then.
        assertTrue(host.run("hurt alice mob_attack 2").contains("took 0.72,"));
        assertTrue(host.run("hurt alice mob_attack 2").contains("took 0.72,"));
        assertTrue(host.run("hurt alice mob_attack 2").contains("took 1.44,"));
        // no shield left: a hit of 28% max health takes the emergency cut (x0.44) after a heal of 4
        assertTrue(host.run("hurt alice mob_attack 10").contains("health 15.60"));
        assertTrue(host.run("hurt alice mob_attack 10").contains("took 3.60,"));
        // The sword hit deals 6.90, above the plain 6 it deals in the K6 and K11 tests.
        assertTrue(host.run("attack alice z1").contains("for 6.90"));
    }
}
