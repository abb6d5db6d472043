/*
 * Screen for editing the combat HUD's visibility, position and scale on a draft copy of the saved
 * settings; only the save button writes the draft back through HudConfig. A fixed three-entry
 * sample is drawn through WorldVoiceHudClient inside the box that HudLayout.fit computes from the
 * draft, the screen size and the entry count. Mouse drags and shift-arrow nudges replace the draft
 * through HudLayout.move. Cancel, save and escape all return to the parent screen.
 */
package com.jalsavo.worldvoice.skills.client;

import com.jalsavo.worldvoice.skills.hud.HudConfig;
import com.jalsavo.worldvoice.skills.hud.HudEntry;
import com.jalsavo.worldvoice.skills.hud.HudLayout;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class HudEditorScreen extends Screen {
    /**
     * Fixed preview entries; their count is what fit and move use to size the HUD box.
     */
    private static final List<HudEntry> SAMPLE = List.of(new HudEntry(HudEntry.BARRIER, 125f, 200f, 0),
        new HudEntry(HudEntry.FOCUS, 3f, 5f, 180),
        new HudEntry(HudEntry.DEATHWARD, 160f, 260f, 160));
    private final Screen parent;
    /**
     * Read once when the screen is built; cancel discards it without saving.
     */
    private HudLayout.Settings draft = HudConfig.read();
    private boolean dragging;
    /**
     * Offset from the box's top-left corner to the cursor at press time, so the box keeps its grab
     * point while dragged.
     */
    private double dragX;
    private double dragY;
    private Button enabled;
    private Button scaleDown;
    private Button scaleUp;

    public HudEditorScreen(Screen parent) {
        super(Component.translatable("worldvoice_skills.hud.editor"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Button width is at most 94 and otherwise a third of the width less margins. For width
        // 240 that gives (240-24)/3 = 72, and left = (240-224)/2 = 8 centres the three buttons
        // with 4-pixel gaps.
        int w = Math.min(94, (width - 24) / 3);
        int left = (width - (w * 3 + 8)) / 2;
        int y = height - 46;
        enabled = addRenderableWidget(Button.builder(Component.empty(), b -> {
            draft = new HudLayout.Settings(!draft.enabled(), draft.x(), draft.y(), draft.scale());
            labels();
        }).bounds(left, y, w, 20).build());
        scaleDown = addRenderableWidget(Button.builder(Component.translatable("worldvoice_skills.hud.smaller"),
            b -> resizeHud(-0.1D)).bounds(left + w + 4, y, w, 20).build());
        scaleUp = addRenderableWidget(Button.builder(Component.translatable("worldvoice_skills.hud.larger"),
            b -> resizeHud(0.1D)).bounds(left + (w + 4) * 2, y, w, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("worldvoice_skills.hud.reset"), b -> {
            draft = HudLayout.Settings.defaults();
            labels();
        }).bounds(left, y + 23, w, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
            .bounds(left + w + 4, y + 23, w, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("worldvoice_skills.hud.save"), b -> {
            HudConfig.save(draft);
            onClose();
        }).bounds(left + (w + 4) * 2, y + 23, w, 20).build());
        labels();
    }

    private void labels() {
        enabled.setMessage(Component.translatable(draft.enabled() ? "worldvoice_skills.hud.visible"
            : "worldvoice_skills.hud.hidden"));
        // The thresholds allow for floating-point drift from repeated 0.1 steps. Starting from
        // 1.0, four steps down reach about 0.6 and five steps up reach about 1.5, and at those
        // points the matching button turns off.
        scaleDown.active = draft.scale() > 0.6501D;
        scaleUp.active = draft.scale() < 1.4999D;
    }

    private void resizeHud(double delta) {
        draft = new HudLayout.Settings(draft.enabled(), draft.x(), draft.y(), draft.scale() + delta);
        labels();
    }

    private HudLayout.Bounds bounds() {
        return HudLayout.fit(draft, width, height, SAMPLE.size());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The dimmed backdrop is drawn here because renderBackground is left empty.
        graphics.fill(0, 0, width, height, 0xCA0B101D);
        graphics.drawCenteredString(font, title, width / 2, 8, 0xFFF0ECFF);
        graphics.drawCenteredString(font, Component.translatable("worldvoice_skills.hud.hint"), width / 2, 21, 0xFFB7C4D9);
        // The preview and its outline use the same fitted bounds, so the outline frames exactly
        // what can be dragged.
        WorldVoiceHudClient.draw(graphics, SAMPLE, bounds(), true);
        HudLayout.Bounds b = bounds();
        graphics.renderOutline(b.x() - 1, b.y() - 1, b.width() + 2, b.height() + 2, 0xFFB8A7DF);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // render draws its own dimmed backdrop under the preview, so the blurred one is left out.
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so buttons still work where they overlap the HUD box.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        HudLayout.Bounds b = bounds();
        if (button == 0 && b.contains(mouseX, mouseY)) {
            dragging = true;
            dragX = mouseX - b.x();
            dragY = mouseY - b.y();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragXAmount, double dragYAmount) {
        if (dragging && button == 0) {
            // move receives the wanted top-left corner, which is the cursor minus the grab offset.
            draft = HudLayout.move(draft, width, height, SAMPLE.size(), mouseX - dragX, mouseY - dragY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragXAmount, dragYAmount);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Shift + arrow keys nudge the HUD by two pixels.
        if ((modifiers & 1) != 0 && key >= 262 && key <= 265) {
            // Key codes 262 to 265 are GLFW right, left, down and up, and modifier bit 1 is shift.
            // The nudge starts from the current fitted bounds.
            HudLayout.Bounds b = bounds();
            int dx = key == 262 ? 2 : key == 263 ? -2 : 0;
            int dy = key == 264 ? 2 : key == 265 ? -2 : 0;
            draft = HudLayout.move(draft, width, height, SAMPLE.size(), b.x() + dx, b.y() + dy);
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning true pauses a single-player game while the editor is open.
        return true;
    }
}
