package host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** D1 and M9: the mixins, applied by the host's Mixin class loader, played through the example's console. */
class MixinJobsTest {
    @Test
    void d1CorpsebornIsInBothRacePoolsOnce() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice");
        // Tensura's pool (its human race) gains Corpseborn. The random pool draws from the mixed-in pool, so it
        // already holds Corpseborn when the mixin sees it; the draw order is random.
        String menu = host.run("menu alice");
        assertTrue(menu.equals("race pool [tensura:human, worldvoice_skills:corpseborn]\nrandom race pool [tensura:human, worldvoice_skills:corpseborn]\n")
                || menu.equals("race pool [tensura:human, worldvoice_skills:corpseborn]\nrandom race pool [worldvoice_skills:corpseborn, tensura:human]\n"), menu);
    }

    @Test
    void m9OwnedNovaAndFearFieldSparePetAndAlly() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "magicules alice 5000 5000", "learn alice milim_eye", "learn alice scapegoat",
                "pet wolf alice 0.5 64 4", "spawn mob ally 1.5 64 6", "subordinate ally alice",
                "spawn mob zombie 0.5 64 9", "spawn mob husk 4 64 4");
        host.run("toggle alice scapegoat", "tick 1");
        assertTrue(host.run("show zombie").contains("effect tensura:fear"));
        for (String spared : new String[] {"wolf", "ally"}) assertFalse(host.run("show " + spared).contains("effect"), spared);
        // The ball's path and heat pass the pet and the ally on the way to the zombie.
        String shot = host.run("plasma alice zombie");
        assertTrue(shot.contains("gone after 5 ticks at 0.50 64.98 9\nzombie health 20 -> 0\n"), shot);
        assertFalse(shot.contains("wolf") || shot.contains("ally"), shot);
        String blast = host.run("explode alice 2.5 64 4.5 2");
        assertTrue(blast.contains("husk health 20 -> "), blast);
        assertFalse(blast.contains("wolf") || blast.contains("ally"), blast);
    }

    @Test
    void m9FilterOnlyForOwnedNovaPlayersByPvpAndNoneForDeadOwner() throws Exception {
        TestHost host = TestHost.server();
        host.run("spawn player alice", "pet wolf alice 0.5 64 4", "pet cat alice 6 64 6", "spawn mob zombie 0.5 64 9");
        // Without Milim's Soul the ball and its explosion are no nova of hers: the pets are hit.
        assertTrue(host.run("plasma alice zombie").contains("wolf health 20 -> 0"));
        assertTrue(host.run("explode alice 6 64 7 1").contains("cat health 20 -> "));
        host.run("learn alice milim_eye", "spawn player bob 0.5 64 6");
        assertTrue(host.run("plasma alice zombie").contains("bob health 20 -> 0"));
        host.run("kill alice");
        assertFalse(host.run("explode alice 0.5 64 8 1").contains("zombie"));
    }
}
