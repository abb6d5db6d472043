package host;

import static host.TestHost.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** K1-K4: avenger, duelist, guide and hollow_crown, played through the example's console. */
class SkillsAvengerToCrownTest {
    private static String target(TestHost host, String mob) {
        String shown = host.run("show " + mob);
        return shown.contains("  target ") ? value(shown, "  target (\\w+)") : "none";
    }

    @Test
    void k1PaybackHitsTheMarkedAttackerAndRefuseToFallHeals() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "spawn mob zombie 0.5 64 3", "spawn mob husk 2.5 64 3", "learn alice avenger",
                "magicules alice 1000 1000");
        assertTrue(host.run("press alice avenger 0").contains("[alice action bar] Payback: No vengeance stored."));
        assertTrue(host.run("hurt alice mob_attack 10 zombie").contains("The wound remembers."));
        host.run("tick 13");
        // Bank 3.5 (35% of 10): 5 + 3.5 x 1.25 = 9.375 magic damage to the mark only.
        assertTrue(host.run("press alice avenger 0").contains("Debt collected."));
        assertEquals("10.63", host.health("zombie"));
        assertEquals("20", host.health("husk"));
        assertEquals("950", value(host.run("show alice"), "magicules (\\d+)/"));
        assertTrue(host.run("tick 13", "press alice avenger 0").contains("Payback: Still on cooldown."));
        assertTrue(host.run("tick 13", "press alice avenger 1").contains("Not yet."));
        String alice = host.run("show alice");
        assertEquals("15", value(alice, "alice health ([\\d.]+)/"));
        assertTrue(alice.contains("WorldVoiceAvengerVengeance:8.0"), alice);
    }

    @Test
    void k1BankMarkAndBonusRules() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "spawn mob zombie 0.5 64 3", "spawn mob husk 2.5 64 3", "pet wolf alice 0.5 64 -3",
                "learn alice avenger", "give alice iron_sword");
        // Damage that bypasses invulnerability banks nothing; a pet's hit banks but marks nobody.
        host.run("hurt alice out_of_world 2", "hurt alice mob_attack 4 wolf");
        String tag = host.run("show alice");
        assertTrue(tag.contains("WorldVoiceAvengerVengeance:1.4") && !tag.contains("AvengerTarget:"), tag);
        host.run("tick 13", "hurt alice mob_attack 4 zombie", "modifier alice attack_damage avenger_damage 4");
        // Untoggled hits get no bonus; the toggle also drops the legacy flat damage modifier (1 + 5 + 4 -> 6).
        assertTrue(host.run("attack alice zombie").contains("for 10"));
        host.run("toggle alice avenger");
        assertEquals("6", value(host.run("show alice"), "attack_damage=([\\d.]+)"));
        assertTrue(host.run("attack alice husk").contains("for 6,"));
        // Bank 2.8: the marked zombie takes 6 + max(1, 0.98) = 7 and the bank drops by 1.5.
        assertTrue(host.run("attack alice zombie").contains("for 7,"));
        assertTrue(host.run("show alice").contains("WorldVoiceAvengerVengeance:1.3"));
        // Payback needs the cost, and a mark within 18 blocks; a refusal keeps the bank and sets no cooldown.
        host.run("magicules alice 49 1000", "tick 13");
        assertTrue(host.run("press alice avenger 0").contains("Not enough magicules (50 needed)."));
        host.run("magicules alice 1000 1000", "tp zombie 0.5 64 25", "tick 13");
        assertTrue(host.run("press alice avenger 0").contains("Payback: No marked target in sight within 18 blocks."));
        String shown = host.run("show alice");
        assertTrue(shown.contains("cooldowns []") && shown.contains("magicules 1000/"), shown);
    }

    @Test
    void k2ParriedFrontalHitIsCutAndFinalThrustAddsFocus() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "spawn mob zombie 0.5 64 3", "spawn mob ogre 0.5 64 -3 50", "learn alice duelist",
                "give alice iron_sword", "magicules alice 1000 1000", "toggle alice duelist", "tick 13");
        assertTrue(host.run("press alice duelist 1").contains("Final Thrust: Needs 3 Focus (have 0)."));
        host.run("press alice duelist 0");
        // A parried frontal melee hit keeps 15%, and gives 2 Focus; a landed hit adds 1.
        assertTrue(host.run("hurt alice mob_attack 10 zombie").contains("alice took 1.50"));
        host.run("tick 8", "attack alice zombie", "tick 13");
        assertTrue(host.run("press alice duelist 1").contains("Final Thrust ready for 3 seconds."));
        // 6 from the sword plus 3 Focus x 6.
        assertTrue(host.run("attack alice ogre").contains("for 24, health 26"));
        assertEquals("820", value(host.run("show alice"), "magicules (\\d+)/"));
    }

    @Test
    void k2StanceWeaponParryAndThrustRules() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "spawn mob zombie 0.5 64 3", "spawn mob ogre 0.5 64 -3 50", "learn alice duelist",
                "magicules alice 1000 1000");
        assertTrue(host.run("press alice duelist 0").contains("Parry: Enter the dueling stance first."));
        host.run("toggle alice duelist", "tick 13");
        assertTrue(host.run("press alice duelist 0").contains("Parry: Hold a melee weapon."));
        host.run("give alice iron_sword", "tick 13", "press alice duelist 0");
        // A hit from behind and a magic hit pass the parry untouched; the first frontal melee hit uses it up.
        assertTrue(host.run("hurt alice mob_attack 2 ogre").contains("alice took 2,"));
        assertTrue(host.run("hurt alice magic 2 zombie").contains("alice took 2,"));
        assertTrue(host.run("hurt alice mob_attack 10 zombie").contains("alice took 1.50"));
        assertTrue(host.run("hurt alice mob_attack 2 zombie").contains("alice took 2,"));
        // Focus grows once per 8 ticks however many hits land.
        host.run("attack alice zombie", "attack alice zombie");
        assertTrue(host.run("show alice").contains("Focus:3"));
        // An armed thrust lapses after 60 ticks without a hit.
        assertTrue(host.run("tick 13", "press alice duelist 1").contains("Final Thrust ready"));
        host.run("tick 61");
        assertTrue(host.run("attack alice ogre").contains("for 6,"));
    }

    @Test
    void k3MarkedPathRaisesDamageAndSafeRouteReturnsToTheSafePoint() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "spawn mob zombie 0.5 64 3", "learn alice guide", "give alice iron_sword",
                "magicules alice 1000 1000");
        assertTrue(host.run("press alice guide 1").contains("Safe Route: No safe point remembered."));
        // Out of combat the safe point follows the owner every 40 ticks.
        host.run("tick 40");
        assertTrue(host.run("attack alice zombie").contains("for 6,"));
        assertTrue(host.run("press alice guide 0").contains("Path secured."));
        assertTrue(host.run("attack alice zombie").contains("for 7.50"));
        host.run("tp alice 10.5 64 10.5", "tick 13");
        assertTrue(host.run("press alice guide 1").contains("Follow the opening."));
        String alice = host.run("show alice");
        assertTrue(alice.contains("at 0.50 64 0.50 in minecraft:overworld") && alice.contains("magicules 945/"), alice);
        assertTrue(host.run("tick 13", "press alice guide 1").contains("Safe Route: Still on cooldown."));
    }

    @Test
    void k3SafeRouteRefusalsAndTheTransmissionEvent() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "spawn mob zombie 0.5 64 3", "learn alice guide", "magicules alice 1000 1000",
                "toggle alice guide", "tp alice 10.5 64 10.5", "hurt alice mob_attack 1 zombie", "tick 13");
        // A transmission listener that cancels stops the route before any payment.
        host.run("transmission cancel");
        assertTrue(host.run("press alice guide 1").contains("Safe Route: Your safe point is blocked or unsafe."));
        // Fire or a fluid touching the safe point makes it unsafe too (hits keep the owner in combat, so it stays put).
        host.run("transmission pass", "setblock 1 64 1 water", "hurt alice mob_attack 1 zombie", "tick 41");
        assertTrue(host.run("press alice guide 1").contains("Safe Route: Your safe point is blocked or unsafe."));
        host.run("setblock 1 64 1 air", "setblock 0 65 0 fire", "hurt alice mob_attack 1 zombie", "tick 41");
        assertTrue(host.run("press alice guide 1").contains("blocked or unsafe"));
        host.run("dimension alice nether", "tick 13");
        assertTrue(host.run("press alice guide 1").contains("Safe Route: Your safe point is in another dimension."));
        String alice = host.run("show alice");
        assertTrue(alice.contains("at 10.50 64 10.50") && alice.contains("magicules 1000/") && alice.contains("cooldowns []"), alice);
        // A listener may move the destination; the owner lands there if it is safe.
        host.run("dimension alice overworld", "setblock 0 65 0 air", "transmission 5.5 64 5.5");
        assertTrue(host.run("press alice guide 1").contains("alice transmission to 5.50 64 5.50"));
        assertTrue(host.run("show alice").contains("at 5.50 64 5.50"));
    }

    @Test
    void k3ShieldAndReductionRules() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "spawn mob zombie 0.5 64 3", "learn alice guide", "toggle alice guide");
        assertTrue(host.run("hurt alice mob_attack 5 zombie").contains("alice took 1.60"));
        assertTrue(host.run("hurt alice mob_attack 5 zombie").contains("alice took 1.60"));
        // No charge left: toggled 0.68, less 0.08 while marked.
        assertTrue(host.run("hurt alice mob_attack 5 zombie").contains("alice took 3,"));
        // A hit of 30% of max health or more is cut further and grants one charge for the next hit.
        assertTrue(host.run("hurt alice mob_attack 10 zombie").contains("alice took 4.80"));
        assertTrue(host.run("hurt alice mob_attack 5 zombie").contains("alice took 1.60"));
    }

    @Test
    void k4KneelClearsTargetsUsurpedAttentionTurnsThemAndBothRelease() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "spawn player bob 0.5 64 -6", "spawn mob zombie 0.5 64 3", "spawn mob husk 2.5 64 3",
                "pet wolf alice -1.5 64 -2", "learn alice hollow_crown", "magicules alice 1000 1000",
                "target zombie bob", "target husk bob", "target wolf bob");
        assertTrue(host.run("press alice hollow_crown 0").contains("Kneel: targets pressured and marked."));
        assertEquals("none", target(host, "zombie"));
        assertEquals("none", target(host, "husk"));
        assertEquals("bob", target(host, "wolf"));
        // The haki push drives them away from the owner.
        host.run("tick 20");
        assertTrue(Double.parseDouble(value(host.run("show zombie"), "zombie .* at [\\d.-]+ [\\d.]+ ([\\d.]+) in")) > 6);
        host.run("tp zombie 0.5 64 3", "tp husk 2.5 64 3", "target zombie bob", "target husk bob", "press alice hollow_crown 1");
        assertEquals("alice", target(host, "zombie"));
        assertEquals("alice", target(host, "husk"));
        assertEquals("bob", target(host, "wolf"));
        assertTrue(host.run("list sent").contains("bob <- worldvoice_skills:vfx"));
        // Held while the taunt lasts, then released.
        host.run("tick 100");
        assertEquals("alice", target(host, "zombie"));
        host.run("tick 100");
        assertEquals("none", target(host, "zombie"));
        assertEquals("none", target(host, "husk"));
    }

    @Test
    void k4CostSizeMarksAttentionAndForgetRules() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "spawn player bob 0.5 64 -6", "spawn mob zombie 0.5 64 3", "spawn mob ogre -2.5 64 3 40",
                "learn alice hollow_crown", "give alice iron_sword", "magicules alice 100 1000", "target zombie bob", "target ogre bob");
        assertTrue(host.run("press alice hollow_crown 1").contains("Not enough magicules (110 needed)."));
        assertEquals("bob", target(host, "zombie"));
        // Kneel leaves a mob much stronger than the owner its target, yet marks it: +24% marked, +12% awe,
        // +10% throne with two mobs near.
        host.run("magicules alice 1000 1000", "press alice hollow_crown 0");
        assertEquals("bob", target(host, "ogre"));
        assertTrue(host.run("attack alice ogre").contains("for 8.76"));
        // Usurped Attention: hits on the owner drop to 30%, and no bonus is dealt while it lasts.
        host.run("tp zombie 0.5 64 3", "press alice hollow_crown 1");
        assertTrue(host.run("hurt alice mob_attack 10 zombie").contains("alice took 3,"));
        assertTrue(host.run("attack alice ogre").contains("for 6,"));
        // Forgetting the skill releases controlled mobs at once.
        host.run("forget alice hollow_crown");
        assertEquals("none", target(host, "zombie"));
    }
}
