/*
 * Builds the Deathward effect as line and triangle calls on a caller-supplied Sink, so the shape
 * stays independent of any renderer. draw derives a size scale from entity height, a vertical lift
 * from drop and a fade from age and remaining time. It then emits six hexagonal panels spaced
 * around a circle, each with a diamond rune and an optional pulse, followed by two horizontal
 * rings. The sink receives points, widths, RGB colors and alpha values.
 */
package com.jalsavo.worldvoice.skills.deathward;

public final class DeathwardGeometry {
    public record P(double x, double y, double z) { public P add(P b) { return new P(x + b.x, y + b.y, z + b.z); } public P mul(double s) { return new P(x * s, y * s, z * s); } }
    public interface Sink { void line(P a, P b, double width, int color, double alpha); void triangle(P a, P b, P c, int color, double alpha); }

    private DeathwardGeometry() {}
    // 18-tick arrival: y = 3.2 * (1 - t)^2 above foot height.
    public static double drop(double age) { double t = Math.max(0.0D, Math.min(1.0D, age / 18.0D)); return 3.2D * (1.0D - t) * (1.0D - t); }
    public static void draw(double age, double remaining, double height, int detail, Sink out) {
        // One isFinite check on the sum rejects a NaN or infinite value in any of the three
        // inputs.
        if (out == null || !Double.isFinite(age + remaining + height) || age < 0.0D || remaining <= 0.0D) return;
        // Height is clamped to 0.8..4.0 and divided by 1.8, so a 1.8-tall owner draws at scale 1.
        double h = Math.max(0.8D, Math.min(4.0D, height)), scale = h / 1.8D, down = drop(age);
        // fade ramps in over the first ticks and out over the last 8. Age 0 with plenty of time
        // left gives 0.4, age 3 gives 1, and remaining 4 halves it.
        double fade = Math.min(1.0D, remaining / 8.0D) * Math.min(1.0D, (age + 2.0D) / 5.0D), radius = 1.04D * scale, spin = Math.sin(age * 0.012D) * 0.08D;
        // Hexagonal panel outline as (tangent offset, height) pairs.
        double[][] profile = {{-0.40D,1.80D},{0.00D,2.00D},{0.40D,1.80D},{0.36D,0.78D},{0.00D,0.24D},{-0.36D,0.78D}};
        for (int panel = 0; panel < 6; panel++) {
            // Panels sit 60 degrees apart at radius 1.04*scale with a slow spin. tangent is
            // horizontal and perpendicular to the radius, so the profile offsets spread each panel
            // sideways.
            double a = panel * Math.PI / 3.0D + spin; P center = new P(Math.sin(a) * radius, down, Math.cos(a) * radius); P tangent = new P(Math.cos(a), 0.0D, -Math.sin(a));
            P[] c = new P[6]; for (int i = 0; i < 6; i++) c[i] = center.add(tangent.mul(profile[i][0] * scale)).add(new P(0.0D, profile[i][1] * scale, 0.0D));
            P middle = center.add(new P(0.0D, 1.20D * scale, 0.0D));
            for (int i = 0; i < 6; i++) {
                int j = (i + 1) % 6; out.triangle(middle, c[i], c[j], 0x8759bf, 0.055D * fade); out.line(c[i], c[j], 0.018D * scale, 0xdbc4ff, 0.64D * fade);
                // With detail above 0, a second outline is drawn at 84% of each corner's distance
                // from middle.
                if (detail > 0) out.line(middle.add(c[i].add(middle.mul(-1.0D)).mul(0.84D)), middle.add(c[j].add(middle.mul(-1.0D)).mul(0.84D)), 0.009D * scale, 0xaa74ed, 0.32D * fade);
            }
            P top = center.add(new P(0.0D, 1.65D * scale, 0.0D)), low = center.add(new P(0.0D, 0.91D * scale, 0.0D)), left = center.add(tangent.mul(-0.13D * scale)).add(new P(0.0D, 1.35D * scale, 0.0D)), right = center.add(tangent.mul(0.13D * scale)).add(new P(0.0D, 1.35D * scale, 0.0D));
            out.line(top, left, 0.019D, 0xfff0ce, 0.80D * fade); out.line(left, low, 0.019D, 0xfff0ce, 0.80D * fade); out.line(low, right, 0.019D, 0xfff0ce, 0.80D * fade); out.line(right, top, 0.019D, 0xfff0ce, 0.80D * fade);
            // Rune pulse repeats every 20 ticks of age.
            double pulse = (age % 20.0D) / 20.0D; if (detail > 0) out.line(center.add(new P(0.0D, (0.45D + pulse) * scale, 0.0D)), center.add(new P(0.0D, (0.65D + pulse) * scale, 0.0D)), 0.026D, 0xb0f5d6, 0.35D * fade * (1.0D - pulse));
        }
        int steps = detail == 0 ? 24 : 48;
        for (int ring = 0; ring < 2; ring++) {
            // Ring 0 is the upper rim at 2.12*scale and ring 1 the lower rim at 0.13*scale. Both
            // rings follow the drop but not the spin.
            double y = (ring == 0 ? 2.12D : 0.13D) * scale + down, r = (ring == 0 ? 1.04D : 0.89D) * scale;
            for (int i = 0; i < steps; i++) {
                double a = i * Math.PI * 2.0D / steps, b = (i + 1) * Math.PI * 2.0D / steps;
                out.line(new P(Math.sin(a) * r, y, Math.cos(a) * r), new P(Math.sin(b) * r, y, Math.cos(b) * r), 0.012D, ring == 0 ? 0xeee1ff : 0xb383f0, 0.50D * fade);
            }
        }
    }
}
