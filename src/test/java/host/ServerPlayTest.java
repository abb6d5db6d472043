/*
 * Checks shared server mechanics, each test on a fresh TestHost.server() driven by console
 * commands. Results are read from show output: either by substring, or with value, which pulls out
 * the piece of the text captured by a regex group. The tests cover ticking only while alive, taunt
 * and message throttling, clearing of state on death, the order of payment checks, wrapping of
 * modes, targeting exclusions, and how presence sense is picked.
 */
package host;

import static host.TestHost.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** M1-M8: the shared mechanics, played through the example's console. */
class ServerPlayTest {
    @Test
    void m1GameTickRunsEachTickWhileAlive() throws Exception {
        TestHost host = TestHost.server();
        // After seven ticks the skill's tick counter reads 7.
        host.run("spawn player alice", "learn alice avenger", "tick 7");
        assertEquals("7", value(host.run("show alice"), "AvengerMasteryTick:(\\d+)"));
        host.run("kill alice", "tick 5");
        // Five ticks while dead leave the counter at 7, so it only advances while the player is
        // alive.
        assertEquals("7", value(host.run("show alice"), "AvengerMasteryTick:(\\d+)"));
    }

    @Test
    void m2DeathTauntOncePerSixtyTicks() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice");
        assertTrue(host.run("kill alice").contains("[alice chat] [THE WORLD VOICE] "));
        host.run("respawn alice", "tick 30");
        // Thirty ticks after the first taunt, a second death gets none; at sixty ticks the next
        // death is taunted again.
        assertFalse(host.run("kill alice").contains("THE WORLD VOICE"));
        host.run("respawn alice", "tick 30");
        assertTrue(host.run("kill alice").contains("THE WORLD VOICE"));
        // A death the Soul Anchor refuses gets no taunt and leaves the limit for the real one.
        host.run("spawn player kim", "race kim death_sovereign", "magicules kim 2000000 2000000");
        String refused = host.run("hurt kim generic 100000");
        assertTrue(refused.contains("Death is refused!"));
        assertFalse(refused.contains("THE WORLD VOICE"));
        host.run("tick 10");
        // Only ten ticks after the refused death, the real death is still taunted, so the refusal
        // did not start the 60-tick wait.
        assertTrue(host.run("hurt kim generic 100000").contains("[kim chat] [THE WORLD VOICE] "));
    }

    @Test
    void m3DeathAndRespawnClearTransientState() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "spawn mob dummy 0.5 64 2", "learn alice duelist", "give alice iron_sword",
                "magicules alice 1000 1000", "toggle alice duelist", "attack alice dummy");
        assertTrue(host.run("show alice").contains("Focus:1"));
        host.run("kill alice");
        // Death removes the whole duelist tag, not just its Focus.
        assertFalse(host.run("show alice").contains("WorldVoiceDuelist:"));
        host.run("respawn alice", "attack alice dummy");
        // After respawning, the same hit yields Focus:1 again rather than 2, so the count started
        // over.
        assertTrue(host.run("show alice").contains("Focus:1"));
    }

    @Test
    void m4PaymentChecksRangeCooldownThenMagicules() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "learn alice duelist", "give alice iron_sword", "toggle alice duelist", "magicules alice 59 1000");
        assertTrue(host.run("press alice duelist 0").contains("Not enough magicules (60 needed)."));
        host.run("magicules alice 1000 1000");
        // With enough magicules the press prints nothing for alice and takes 60, leaving 940.
        assertFalse(host.run("press alice duelist 0").contains("[alice"));
        assertEquals("940", value(host.run("show alice"), "magicules (\\d+)/"));
        host.run("tick 20");
        // Twenty ticks later the press hits the cooldown check, and magicules stay at 940, so the
        // cooldown is checked before anything is paid.
        assertTrue(host.run("press alice duelist 0").contains("[alice action bar] Parry: Still on cooldown."));
        assertEquals("940", value(host.run("show alice"), "magicules (\\d+)/"));
    }

    @Test
    void m5ModesWrapBothWays() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "learn alice mute_bell");
        // Scrolling back from the start wraps to mode 2, and scrolling forward from there wraps to
        // mode 0, which is also what the stored tag holds.
        assertTrue(host.run("scroll alice mute_bell back").contains("mode 2"));
        assertTrue(host.run("scroll alice mute_bell").contains("mode 0"));
        assertTrue(host.run("show alice").contains("WorldVoiceMode:0"));
    }

    @Test
    void m6RepeatedMessageIsThrottled() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "learn alice avenger", "magicules alice 1000 1000");
        assertTrue(host.run("press alice avenger 0").contains("No vengeance stored."));
        host.run("tick 20");
        // The same message twenty ticks after the first is suppressed; forty ticks after it, the
        // message shows again.
        assertFalse(host.run("press alice avenger 0").contains("No vengeance stored."));
        host.run("tick 20");
        assertTrue(host.run("press alice avenger 0").contains("No vengeance stored."));
    }

    @Test
    void m7PetsAlliesAndCreativePlayersAreNotTargeted() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "spawn player bob 3 64 0.5", "gamemode bob creative", "spawn mob zombie 0.5 64 4",
                "pet wolf alice 1.5 64 3", "spawn mob servant -2 64 2", "subordinate servant alice",
                "learn alice paranoia", "magicules alice 5000 5000", "toggle alice paranoia", "tick 5", "press alice paranoia 0");
        // Only the zombie is hurt, down to 5.92/20; the pet wolf, the subordinate servant and
        // creative bob all stay at full health.
        assertTrue(host.run("show zombie").startsWith("zombie health 5.92/20"));
        for (String spared : new String[] {"wolf", "servant", "bob"}) {
            assertTrue(host.run("show " + spared).startsWith(spared + " health 20/20"), spared);
        }
    }

    @Test
    void m8PresenceSenseFollowsStrongestSkill() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "magicules alice 5000 5000", "learn alice guide", "learn alice paranoia",
                "toggle alice guide", "tick 1");
        assertEquals("44", value(host.run("show alice"), "presence_sense=(\\S+)"));
        host.run("toggle alice paranoia", "tick 1");
        // With both skills on, presence sense is 50 rather than a sum, and turning paranoia off
        // restores guide's 44, so the strongest skill alone sets the value.
        assertEquals("50", value(host.run("show alice"), "presence_sense=(\\S+)"));
        host.run("toggle alice paranoia", "tick 1");
        assertEquals("44", value(host.run("show alice"), "presence_sense=(\\S+)"));
    }
}
