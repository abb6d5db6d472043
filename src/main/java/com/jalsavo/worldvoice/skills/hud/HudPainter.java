/*
 * Paints the HUD panel in unscaled layout units through a Canvas. The caller supplies the rows, a
 * translation lookup and a seconds formatter. It draws a background sized by HudLayout.height and
 * a title. For each row it then draws a color stripe, a label, an amount, an optional countdown
 * and a progress bar, moving y down by HudLayout.ROW each time.
 */
package com.jalsavo.worldvoice.skills.hud;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.IntFunction;

public final class HudPainter {
    private HudPainter() {}
    public interface Canvas { void rect(int x1, int y1, int x2, int y2, int color); void text(String value, int x, int y, int color); int width(String value); String trim(String value, int maxWidth); }
    // Minecraft-independent renderer; the caller adapts its GUI drawing to this canvas.
    public static void draw(Canvas canvas, List<HudEntry> rows, boolean preview, Function<String, String> text, IntFunction<String> seconds) {
        canvas.rect(0, 0, HudLayout.WIDTH, HudLayout.height(rows.size()), 0xc8121927);
        canvas.rect(0, 0, HudLayout.WIDTH, 1, 0xffb8a7df);
        canvas.text(canvas.trim(text.apply(preview ? "worldvoice_skills.hud.preview" : "worldvoice_skills.hud.title"), 180), 8, 6, 0xffe5dcf7);
        int y = HudLayout.HEADER;
        for (HudEntry row : rows) {
            canvas.rect(4, y, 6, y + HudLayout.ROW - 3, row.color());
            // Deathward and Incarnate Guard rows show no numeric amount, only the label, time and
            // bar.
            String amount = row.kind() == HudEntry.DEATHWARD || row.kind() == HudEntry.INCARNATE_GUARD ? "" : number(row.value()) + " / " + number(row.maximum());
            // The amount is right-aligned 8 units from the edge, and the label is trimmed to end
            // 16 units before it.
            int amountX = HudLayout.WIDTH - 8 - canvas.width(amount); String label = canvas.trim(text.apply(row.key()), Math.max(0, amountX - 16));
            canvas.text(label, 10, y + 2, row.color()); canvas.text(amount, amountX, y + 2, 0xfff3f5fa);
            int left = 10;
            // Ticks round up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2. The bar then
            // starts at 82 or later, further right when the time text is long.
            if (row.ticks() > 0) { String time = canvas.trim(seconds.apply((row.ticks() + 19) / 20), 84); canvas.text(time, 10, y + 13, 0xffc0c8d8); left = Math.max(82, 18 + canvas.width(time)); }
            canvas.rect(left, y + 16, HudLayout.WIDTH - 8, y + 19, 0xff303b4d);
            // Bar width is proportional to value / maximum. With left at 82 the track is 106 wide,
            // so a value of 5 out of 10 fills 53. This relies on maximum > 0, which HudEntry.valid
            // requires.
            int fill = Math.round((HudLayout.WIDTH - 8 - left) * row.value() / row.maximum());
            if (fill > 0) canvas.rect(left, y + 16, left + fill, y + 19, row.color());
            y += HudLayout.ROW;
        }
    }
    /**
     * Whole values print as integers; other values round up to one decimal, so 2.31 prints as 2.4.
     * Locale.ROOT keeps the dot as the decimal separator.
     */
    private static String number(float value) { return value == Math.rint(value) ? Integer.toString((int) value) : String.format(Locale.ROOT, "%.1f", Math.ceil(value * 10.0F) / 10.0D); }
}
