/*
 * Drives client-side behaviour through console commands on a TestHost, then checks the text of
 * rendered frames and of the saved client config. Before each test the config file is deleted, so
 * every test starts from default HUD settings. fighter() builds the shared setup that c1 and c2
 * render from. One test instead calls DeathmanLayer.drawJoint directly, using a VertexConsumer
 * that records only vertex x positions, to compare the two arm meshes.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import com.jalsavo.worldvoice.skills.client.DeathmanLayer;
import com.jalsavo.worldvoice.skills.deathman.DeathmanCache;
import com.jalsavo.worldvoice.skills.deathman.DeathmanPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** C1-C7: the client jobs, played through the example's console commands. */
class ClientJobsTest {
    /**
     * The path is relative to the working directory; c3 relies on a second host reading what the
     * first one saved here.
     */
    private static final Path CONFIG = Path.of("config", "worldvoice_skills-client.toml");
    /** Buttons of the HUD editor on the 427x240 GUI: Larger, Cancel, Save. */
    private static final String LARGER = "click 311 204", CANCEL = "click 213 227", SAVE = "click 346 227";

    /**
     * This runs before every test, so a hidden HUD (c2) or a saved scale of 1.2 (c3) never carries
     * over into another test.
     */
    @BeforeEach
    void defaults() throws Exception { Files.deleteIfExists(CONFIG); }

    /**
     * Each call builds a fresh host; c3 calls it twice, so the second host's only link to the
     * first is what was saved to CONFIG.
     */
    private static TestHost host() throws Exception { return new TestHost(true); }

    /** alice holds a Wisher barrier (Wish Granted) and Duelist focus (a hit in stance). */
    private static TestHost fighter() throws Exception {
        TestHost host = host();
        // Toggling the duelist stance before the sword hit on the dummy makes that hit count; c1
        // expects this to show as Barrier 100 / 200 and Focus 1 / 5.
        host.run("spawn player alice", "spawn mob dummy 0.5 64 2", "learn alice wisher", "learn alice duelist",
                "magicules alice 100000 100000", "toggle alice duelist", "press alice wisher 1", "give alice iron_sword",
                "attack alice dummy", "tick 5");
        return host;
    }

    @Test
    void c1HudShowsSyncedRows() throws Exception {
        TestHost host = fighter();
        // Rendered labels appear in double quotes in the frame text, so the checks below match
        // quoted strings.
        String frame = host.run("render");
        assertTrue(frame.contains("\"Barrier\"") && frame.contains("\"100 / 200\"") && frame.contains("\"Focus\"")
                && frame.contains("\"1 / 5\""), frame);
        // In spectator mode, after the ticks, the Barrier row is no longer drawn.
        assertFalse(host.run("gamemode alice spectator", "tick 5", "render").contains("\"Barrier\""));
    }

    @Test
    void c2ToggleKeyHidesAndSaves() throws Exception {
        TestHost host = fighter();
        // Pressed while the editor is open: the click is used up and nothing toggles.
        host.run("screen config", "key hud_toggle", "type escape");
        // Escape closes the editor; the Barrier row still showing proves the earlier key press
        // toggled nothing.
        assertTrue(host.run("render").contains("\"Barrier\""));
        host.run("key hud_toggle");
        // With the editor closed, the same key now hides the HUD, and the hidden state is written
        // out as enabled = false.
        assertFalse(host.run("render").contains("\"Barrier\""));
        assertTrue(host.run("client").contains("enabled = false"));
    }

    @Test
    void c3EditorMovesRescalesCancelsAndSaves() throws Exception {
        TestHost host = host();
        host.run("spawn player alice", "screen config");
        // A drag that starts outside the HUD box is reported as ignored and moves nothing.
        assertTrue(host.run("drag 300 20 350 60").contains("ignored"), "a drag off the HUD box moves nothing");
        // Two Larger clicks, then a drag of (100, 30) starting inside the box, put the title at
        // 121,97.
        assertTrue(host.run(LARGER, LARGER, "drag 20 70 120 100", "render").contains("\"World Voice (Preview)\" at 121,97"));
        host.run(CANCEL);
        // Cancel drops both the move and the rescale, so the config still holds the defaults.
        assertTrue(host.run("client").contains("x = 0.025; y = 0.25; scale = 1.0"));
        String editor = host.run("screen config", "render");
        // Reopening the editor shows the title back at its default 19,66, with no blurred
        // background.
        assertTrue(editor.contains("\"World Voice (Preview)\" at 19,66") && !editor.contains("(blurred)"), editor);
        host.run(LARGER, LARGER, "drag 20 70 120 100", SAVE);
        // Saving the same edits stores them; the two Larger clicks took the scale from 1.0 to 1.2.
        assertTrue(host.run("client").contains("scale = 1.2"));
        TestHost restarted = host();
        // A new host started from the saved file draws the title where the first host saved it, at
        // 121,97.
        assertTrue(restarted.run("spawn player alice", "screen config", "render").contains("\"World Voice (Preview)\" at 121,97"));
    }

    @Test
    void c4DeathmanFormDrawsAndPreviewCommandAnswers() throws Exception {
        TestHost host = host();
        host.run("spawn player alice", "spawn player bob 0.5 64 4", "race bob deathman", "ability bob");
        // A second use right after the first is refused with the cooldown message.
        assertTrue(host.run("ability bob").contains("cannot use the race ability (cooldown"));
        String frame = host.run("tick 2", "render");
        // The pattern needs bob's layer list to include DeathmanLayer with a non-zero vertex
        // count, directly followed by the level stages line.
        assertTrue(frame.matches("(?s).*player bob: layers \\[DeathmanLayer.* drew [1-9]\\d* vertices\nlevel stages drew [1-9].*"), frame);
        assertTrue(host.run("command /worldvoice preview guardian on").contains("[chat] Guardian preview on. Press F5"));
        assertTrue(host.run("render").matches("(?s).*right arm: [1-9]\\d* vertices.*"));
        assertTrue(host.run("command /worldvoice preview guardian off").contains("[chat] Guardian preview off."));
        // The preview command is refused while the player is dead or spectating.
        assertTrue(host.run("gamemode alice spectator", "command /worldvoice preview guardian on").contains("unavailable while dead or spectating"));
    }

    @Test
    void c4SlimArmMeshesMirrorEachOther() {
        DeathmanCache.Entry entry = new DeathmanCache.Entry(new DeathmanPayload(null, 1, UUID.randomUUID(), 0, 0, false, 0), 0);
        // Each arm's range starts as {MAX, -MAX}, so its first vertex sets both the min and the
        // max.
        float[][] range = {{Float.MAX_VALUE, -Float.MAX_VALUE}, {Float.MAX_VALUE, -Float.MAX_VALUE}};
        for (int arm = 0; arm < 2; arm++) {
            float[] x = range[arm];
            // Joints 2 and 3 are the two arms; only addVertex records anything, and every setter
            // returns this so chained calls keep going. The assertion below needs joint 2's [min,
            // max] to equal joint 3's [-max, -min]: if joint 3 spans 1..3, joint 2 must span
            // -3..-1.
            DeathmanLayer.drawJoint(2 + arm, new PoseStack(), type -> new VertexConsumer() {
                @Override public VertexConsumer addVertex(float vx, float vy, float vz) {
                    x[0] = Math.min(x[0], vx);
                    x[1] = Math.max(x[1], vx);
                    return this;
                }
                @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
                @Override public VertexConsumer setUv(float u, float v) { return this; }
                @Override public VertexConsumer setOverlay(int packedOverlay) { return this; }
                @Override public VertexConsumer setLight(int packedLight) { return this; }
                @Override public VertexConsumer setNormal(float nx, float ny, float nz) { return this; }
            }, entry, 0, 0F, 0, true);
        }
        // The right arm (joint 2) is the left one mirrored across the body's middle.
        assertArrayEquals(new float[] {-range[1][1], -range[1][0]}, range[0], 1e-4F);
    }

    @Test
    void c5DeathwardDrawsItsShield() throws Exception {
        TestHost host = host();
        host.run("spawn player alice", "spawn player bob 0.5 64 4", "learn bob scapegoat", "magicules bob 100000 100000",
                "press bob scapegoat 1", "tick 2");
        assertTrue(host.run("render").matches("(?s).*vertices worldvoice_deathward: [1-9].*"));
        // After alice turns 180 degrees, the shield is behind her camera and is culled from the
        // frame.
        assertFalse(host.run("look alice 180", "render").contains("worldvoice_deathward"), "a shield behind the camera is culled");
    }

    @Test
    void c6IncarnateFormDrawsOnThePlayer() throws Exception {
        TestHost host = host();
        host.run("spawn player alice", "spawn player bob 0.5 64 4", "learn bob incarnate");
        String refused = host.run("toggle bob incarnate", "tick 2", "render");
        // Without magicules the toggle is refused, and the incarnate texture never appears in the
        // frame.
        assertTrue(refused.contains("Not enough magicules") && !refused.contains("incarnate.png"), refused);
        String frame = host.run("magicules bob 100000 100000", "toggle bob incarnate", "tick 2", "render");
        assertTrue(frame.matches("(?s).*player bob: layers .*IncarnateLayer.* drew [1-9]\\d* vertices.*")
                && frame.contains("vertices entity_cutout_no_cull[worldvoice_skills:textures/entity/incarnate.png]"), frame);
    }

    @Test
    void c7VfxCueDrawsGlyphs() throws Exception {
        TestHost host = host();
        host.run("spawn player alice", "learn alice wisher");
        String refused = host.run("press alice wisher 1", "render");
        assertTrue(refused.contains("Not enough magicules") && !refused.contains("worldvoice_glyphs"), refused);
        // With magicules, the same press draws glyph vertices in the frame.
        assertTrue(host.run("magicules alice 100000 100000", "press alice wisher 1", "render").matches("(?s).*vertices worldvoice_glyphs: [1-9].*"));
    }
}
