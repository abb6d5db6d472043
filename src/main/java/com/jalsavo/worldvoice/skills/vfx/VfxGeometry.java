/*
 * Builds one frame of a short-lived 3D spell effect as a list of straight line segments. draw
 * validates its inputs and turns the age and the cue's lifetime into a progress value t and two
 * easing curves, fade and bloom. It then picks a shape by family and cue, builds it from Painter
 * primitives such as arcs, polygons, stars, helices and shards, and sends every segment to the
 * caller's Sink. Each segment gets a color from the family's palette and one alpha shared by the
 * whole call. Shapes flagged ground lie flat in the x-z plane at height y; the rest stand in the
 * x-y plane.
 */
package com.jalsavo.worldvoice.skills.vfx;

public final class VfxGeometry {
  /**
   * One full turn in radians, used for closed circles and to space points evenly around them.
   */
  private static final double TAU = Math.PI * 2.0;
  /**
   * Each row belongs to one family index and holds three 0xRRGGBB colors. Painter.line picks from
   * the row with a color index taken modulo 3, so shapes only ever choose among these three
   * entries.
   */
  private static final int[][] PALETTES = {
    {0x37E8EE, 0xFFC96B, 0xE5FFFF}, {0xAA59FF, 0xFF315E, 0xE6C9FF},
    {0x62CEE8, 0x686DC9, 0xEBFBFF}, {0xFF40AD, 0xFFC657, 0xFFF3FF},
    {0xDDB567, 0x8883ED, 0xFFF3CB}, {0xEDA948, 0xAD59DD, 0xFFE5A0},
    {0xFF334E, 0xFF812F, 0xFFD5C7}, {0xFFD14A, 0x35EAA4, 0xFFF3B0},
    {0xBBEF38, 0xA170FF, 0xF0FFD3}, {0xFFCF79, 0xFF8BBC, 0xFFF6EA},
    {0xEAF4FF, 0x609CFF, 0xFFC875}, {0x72F7EA, 0xB286FF, 0xEEE6FF}
  };

  /**
   * Immutable point or offset. add and scale return new instances, so shared points such as a
   * shape's center are never changed in place.
   */
  public record P(double x, double y, double z) {
    public P add(P p) { return new P(x + p.x, y + p.y, z + p.z); }
    public P scale(double s) { return new P(x * s, y * s, z * s); }
  }

  @FunctionalInterface
  public interface Sink {
    /**
     * Called once for each segment that survives Painter's cap, synchronously inside draw, and
     * always with the palette color and the fade-derived alpha of that call.
     */
    void line(P a, P b, double width, int rgb, double alpha);
  }

  /**
   * Only static members are used, so instances are never created.
   */
  private VfxGeometry() {
  }

  /**
   * These are lifetimes in age units. draw rejects cues outside 0..6, so the default only covers
   * CAST and AURA there.
   */
  public static int duration(int cue) {
    return switch (cue) {
      case WorldVoiceVfx.BURST -> 36;
      case WorldVoiceVfx.GUARD -> 14;
      case WorldVoiceVfx.TRAVEL -> 28;
      case WorldVoiceVfx.LINK, WorldVoiceVfx.MARK -> 18;
      default -> 24;
    };
  }

  /**
   * draw uses this overload both for its range check and to normalize t, so the accepted ages and
   * the progress scale always agree.
   */
  public static int duration(int family, int cue, int variant) {
    // Only the DUELIST CAST cue overrides the per-cue duration: 10 ticks for variant 1 and 8 otherwise.
    return family == WorldVoiceVfx.DUELIST && cue == WorldVoiceVfx.CAST ? (variant == 1 ? 10 : 8) : duration(cue);
  }

  /**
   * Emits one frame of the effect at the given age and keeps no state between calls, so the caller
   * advances age itself. aim is read only by the LINK branches, and quality sets Painter's curve
   * resolution plus a few shard and streak counts.
   */
  public static void draw(
      int family,
      int cue,
      int variant,
      double age,
      double scale,
      P aim,
      int quality,
      Sink sink) {
    // Bad input makes draw return silently with nothing emitted. age must lie in [0, duration),
    // which keeps t in [0, 1). Isfinite rejects NaN and infinities, and scale must be strictly
    // positive.
    if (family < 0 || family >= WorldVoiceVfx.FAMILIES || cue < 0 || cue >= 7
        || !Double.isFinite(age) || age < 0.0 || age >= duration(family, cue, variant)
        || !Double.isFinite(scale) || scale <= 0.0 || sink == null) {
      return;
    }
    // Normalized progress. For example, BURST at age 9 with a lifetime of 36 gives t = 0.25.
    double t = age / duration(family, cue, variant);
    // The first factor ramps the effect in: it is 1/3 at age 0 and reaches 1 at age 2. The second
    // factor decays with (1 - t)^0.65, so age 9 of 36 gives about 0.83.
    double fade = Math.min(1.0, (age + 1.0) / 3.0) * Math.pow(1.0 - t, 0.65);
    // A cubic ease-out over the first quarter of the life. At t = 0.125 it is 1 - 0.5^3 = 0.875,
    // and from t = 0.25 on it stays at 1.
    double bloom = 1.0 - Math.pow(1.0 - Math.min(1.0, t * 4.0), 3.0);
    // PALETTES[family] is in bounds because the check above limits family to 0..11. The alpha is
    // scaled per cue: 0.33 for AURA, 0.6 for MARK and 0.8 otherwise.
    Painter p = new Painter(sink, PALETTES[family], quality,
        fade * (cue == WorldVoiceVfx.AURA ? 0.33 : cue == WorldVoiceVfx.MARK ? 0.6 : 0.8));
    // Clamps scale into [0.35, 18], so 40 becomes 18 and 0.1 becomes 0.35.
    double r = Math.min(18.0, Math.max(0.35, scale));
    // Rotation offset shared by the spinning elements. It grows 0.035 rad per age unit, which is
    // about one turn every 180 units.
    double spin = age * 0.035;

    // INCARNATE and DUELIST handle every cue themselves and return. The shared GUARD, LINK, MARK
    // and TRAVEL branches below only ever see families 0..9.
    if (family == WorldVoiceVfx.INCARNATE) {
      if (cue == WorldVoiceVfx.CAST && variant == 1) {
        // INCARNATE keeps the default duration for CAST, because only DUELIST gets the short
        // one. After age 10 the claws hold at r and the side strokes stop.
        double travel = Math.min(1.0, age / 10.0);
        double front = 1.0 + (r - 1.0) * travel;
        // Three claws at x = -0.65, 0 and 0.65, each tilted the opposite way from its side, plus a
        // faint offset copy and a trailing streak.
        for (int claw = -1; claw <= 1; claw++) {
          double x = claw * 0.65;
          double lean = claw * 0.28;
          P top = new P(x - lean, 2.8, front - 0.5);
          P bottom = new P(x + lean, 0.45, front + 0.5);
          p.line(top, bottom, 2, 0.09);
          p.line(top.add(new P(0.1, 0.0, -0.1)), bottom.add(new P(0.1, 0.0, -0.1)), 0, 0.045);
          // The trail reaches up to 3 units behind the front but never starts closer than z = 0.9.
          // For example, with r = 9 at age 5 the front is 5 and the trail runs from z = 2 to 5.
          p.line(new P(x, 1.5, Math.max(0.9, front - 3.0)), new P(x, 1.5, front), 1, 0.04);
        }
        if (age < 10.0) {
          for (int side : new int[] {-1, 1}) {
            p.line(new P(side * 0.95, 1.35, 0.85), new P(side * 0.35, 2.2, 2.4), 0, 0.08);
            p.line(new P(side * 0.35, 2.2, 2.4), new P(side * 0.2, 0.65, 3.3), 2, 0.055);
          }
        }
        // Low quality cuts the shards from 10 to 4.
        p.shards(new P(0.0, 1.4, front), quality == 0 ? 4 : 10, 0.45 + 0.3 * bloom, spin);
      } else if (cue == WorldVoiceVfx.BURST) {
        // The shard spray and the ground ring both reach full radius r once bloom is complete,
        // while the center diamond shrinks from 0.7 to 0.1 over the life.
        p.shards(new P(0.0, 1.0, 0.0), 16, r * bloom, spin);
        p.arc(new P(0.0, 0.2, 0.0), r * bloom, 0, TAU, 0, 0, 0.05, true);
        p.diamond(new P(0.0, 1.2, 0.0), 0.6 * (1.0 - t) + 0.1, 2, false);
      } else if (cue == WorldVoiceVfx.TRAVEL || cue == WorldVoiceVfx.LINK) {
        // Streaks sit evenly around a circle of radius 0.8 centered at height 1 and all slide back
        // by 2t along z. The color cycles through the three palette entries.
        int streaks = quality == 0 ? 6 : 18;
        for (int i = 0; i < streaks; i++) {
          double a = i * TAU / streaks;
          double side = Math.cos(a) * 0.8;
          double y = 1.0 + Math.sin(a) * 0.8;
          p.line(
              new P(side, y, -2.5 - 2.0 * t),
              new P(side * 0.7, y, 0.6 - 2.0 * t),
              i % 3,
              0.025 + 0.015 * (1.0 - t));
        }
        p.shards(new P(0.0, 1.0, -1.0 - 2.0 * t), quality == 0 ? 6 : 14, 0.8, spin);
        p.blades(new P(0.0, 1.3, 0.9), 0.8);
      } else {
        // Every remaining cue, including CAST with any variant other than 1, shares this stack of
        // four partial rings. Their radius factor eases from 1.35 down to 1.0 as bloom completes.
        for (int i = 0; i < 4; i++) {
          p.arc(
              new P(0.0, 0.25 + i * 0.45, 0.0),
              (0.85 - i * 0.12) * (1.35 - 0.35 * bloom),
              spin + i,
              Math.PI * 1.6,
              0,
              i % 3,
              0.025,
              true);
        }
        p.diamond(new P(0.0, 1.2, 0.4), 0.25 + 0.12 * bloom, 2, false);
        p.shards(new P(0.0, 1.0, 0.0), 8, 1.2 * bloom, spin);
      }
      return;
    }

    if (family == WorldVoiceVfx.DUELIST) {
      // Shared anchor 0.85 in front of the origin at height 1.15, used by the CAST, BURST and
      // fallback branches.
      P center = new P(0.0, 1.15, 0.85);
      if (cue == WorldVoiceVfx.AURA) {
        if (variant == 8) {
          return;
        }
        // Variant 8 draws nothing; other variants are clamped to 1..7 diamonds, so 0 or a negative
        // variant shows one and 12 shows seven.
        int count = Math.max(1, Math.min(7, variant));
        p.arc(new P(0.0, 0.14, 0.0), 0.8, -Math.PI * 0.8, Math.PI * 0.6, 0, 1, 0.014, true);
        for (int i = 0; i < count; i++) {
          // The diamonds are centered on x = 0 with a spacing of 0.16, so a count of 3 puts them
          // at -0.16, 0 and 0.16.
          p.diamond(new P((i - (count - 1) * 0.5) * 0.16, 1.15, 0.65), 0.055, 2, false);
        }
      } else if (cue == WorldVoiceVfx.LINK) {
        // A NaN or infinite component makes the sum non-finite, so one test covers all three
        // components. The squared length is compared with 64^2 to avoid a square root, which means
        // aim may be at most 64 units away.
        if (aim == null || !Double.isFinite(aim.x + aim.y + aim.z)
            || aim.x * aim.x + aim.y * aim.y + aim.z * aim.z > 64.0 * 64.0) {
          return;
        }
        P start = new P(0.0, 1.0, 0.0);
        // aim is an offset from the origin, and both ends are raised by 1 so the beam runs at
        // height 1.
        P finish = aim.add(new P(0.0, 1.0, 0.0));
        // The width tapers from 0.043 at birth toward 0.008 at the end.
        p.line(start, finish, 0, 0.035 * (1.0 - t) + 0.008);
        for (int sign : new int[] {-1, 1}) {
          p.line(start.add(new P(sign * 0.09, 0.0, 0.0)), finish, 1, 0.016);
        }
        p.blades(finish, 0.45 + 0.25 * bloom);
        p.shards(finish, 6, 0.45 + 0.65 * bloom, 0.0);
      } else if (cue == WorldVoiceVfx.CAST) {
        p.blades(center, 0.5 + 0.12 * bloom);
        // The sweep shrinks from a full circle at t = 0 to nothing as t approaches 1.
        p.arc(center, 0.85, -0.2 * Math.PI, TAU * (1.0 - t), 0, 1, 0.028, false);
      } else if (cue == WorldVoiceVfx.BURST) {
        p.blades(center, 0.55 + 0.55 * bloom);
        p.shards(center, 8, 0.3 + 1.15 * bloom, 0.2);
      } else {
        // Any other cue gets blades with a fixed partial arc.
        p.blades(center, 0.45 + 0.3 * bloom);
        p.arc(center, 0.72, -0.65 * Math.PI, Math.PI * 1.3, 0, 1, 0.018, false);
      }
      return;
    }

    // The guard arc closes over the life, from 2π at t = 0 to 0.5π near the end. Five diamonds
    // circle the emblem and grow from 0.08 to 0.2.
    if (cue == WorldVoiceVfx.GUARD) {
      P center = new P(0.0, 1.0, 0.9);
      double size = 0.65 + 0.35 * bloom;
      p.emblem(family, center, size, spin, false);
      p.arc(center, size * 1.12, 0, Math.PI * (0.5 + 1.5 * (1.0 - t)), 0, 0, 0.027, false);
      for (int i = 0; i < 5; i++) {
        double a = i * TAU / 5.0 + spin;
        P q = new P(Math.cos(a) * size, 1.0 + Math.sin(a) * size, 0.9);
        p.diamond(q, 0.08 + 0.12 * t, 1, false);
      }
      return;
    }
    if (cue == WorldVoiceVfx.MARK) {
      // A small emblem floats at height 2.4 and bobs by ±0.08 as spin advances.
      p.emblem(family, new P(0.0, 2.4 + Math.sin(spin) * 0.08, 0.0), 0.28, spin * 0.3, false);
      return;
    }
    if (cue == WorldVoiceVfx.LINK) {
      if (aim == null || !Double.isFinite(aim.x + aim.y + aim.z)
          || aim.x * aim.x + aim.y * aim.y + aim.z * aim.z > 64.0 * 64.0) {
        return;
      }
      P start = new P(0.0, 1.0, 0.0);
      P finish = aim.add(new P(0.0, 1.0, 0.0));
      // Two strands, half a turn apart, wind three times around the straight path from start to
      // finish, with 32 segments each. The swell sin(uπ)·0.16 is zero at both ends, so the strands
      // meet at the endpoints.
      for (int strand = 0; strand < 2; strand++) {
        P previous = start;
        for (int i = 1; i <= 32; i++) {
          double u = i / 32.0;
          double a = u * TAU * 3.0 + spin * 5.0 + strand * Math.PI;
          double swell = Math.sin(u * Math.PI) * 0.16;
          // Linear interpolation between the endpoints, plus an offset in x and y only.
          P next = start.scale(1.0 - u).add(finish.scale(u))
              .add(new P(Math.cos(a) * swell, Math.sin(a) * swell, 0.0));
          p.line(previous, next, strand, 0.025);
          previous = next;
        }
      }
      p.emblem(family, finish, 0.7 + 0.5 * bloom, -spin, false);
      p.shards(finish, 8, 1.1 * bloom, spin);
      return;
    }
    if (cue == WorldVoiceVfx.TRAVEL) {
      // Three rings are stacked 0.13 apart along z and spin in alternating directions. k % 3
      // equals k here, so each ring takes a different palette color.
      for (int k = 0; k < 3; k++) {
        p.arc(
            new P(0.0, 1.2, k * 0.13),
            (0.85 + k * 0.17) * (0.45 + 0.55 * bloom),
            spin * (k % 2 == 0 ? 1 : -1),
            Math.PI * 1.76,
            0,
            k % 3,
            0.025,
            false);
      }
      p.runes(new P(0.0, 1.2, 0.0), 1.28, 8, spin, false);
      // Eight posts stand on a ground circle of radius 1.3. Their height shrinks from 1.8 to 0
      // over the life.
      for (int i = 0; i < 8; i++) {
        double a = i * TAU / 8.0 + spin;
        P q = new P(Math.cos(a) * 1.3, 0.12, Math.sin(a) * 1.3);
        p.line(q, q.add(new P(0.0, 1.8 * (1.0 - t), 0.0)), 0, 0.02);
      }
      return;
    }

    // AURA is the quiet variant: radius is capped at 1.3 and size stays at 1.0. Other cues grow
    // size from 0.3 to 1.0 as bloom completes.
    boolean quiet = cue == WorldVoiceVfx.AURA;
    boolean burst = cue == WorldVoiceVfx.BURST;
    if (quiet) {
      r = Math.min(1.3, r);
    }
    // For example, bloom 0.5 gives a size of 0.65.
    double size = quiet ? 1.0 : 0.3 + 0.7 * bloom;
    // DUELIST and INCARNATE have already returned, so default here only serves WISHER.
    switch (family) {
      case WorldVoiceVfx.GUIDE -> {
        // The radius is capped at 2.7 before scaling. The four arrowheads point outward at quarter
        // turns, with the tip at 0.7g and both arms starting at 0.25g, 0.3 rad to either side.
        double g = Math.min(2.7, r) * size;
        p.arc(new P(0.0, 0.12, 0.0), g, spin, TAU * 0.94, 0, 0, 0.024, true);
        p.arc(new P(0.0, 0.15, 0.0), g * 0.78, -spin, TAU, 0, 1, 0.015, true);
        p.runes(new P(0.0, 0.18, 0.0), g * 0.9, 8, spin * 0.25, true);
        for (int i = 0; i < 4; i++) {
          double a = i * Math.PI * 0.5;
          P tip = ground(g * 0.7, a, 0.17);
          p.line(ground(g * 0.25, a - 0.3, 0.17), tip, 2, 0.026);
          p.line(tip, ground(g * 0.25, a + 0.3, 0.17), 2, 0.026);
        }
        if (!quiet) {
          p.emblem(WorldVoiceVfx.GUIDE, new P(0.0, 1.6, 0.4), 0.45, spin, false);
        }
      }
      case WorldVoiceVfx.SCAPEGOAT -> {
        double g = Math.min(2.8, r) * size;
        // A ground hexagon with a counter-rotating triangle inside it. Above them two chains of
        // diamonds spiral upward on opposite sides, and previous is null only for the first link
        // so no segment connects to nothing.
        p.polygon(new P(0.0, 0.13, 0.0), g, 6, spin, 0, true);
        p.polygon(new P(0.0, 0.16, 0.0), g * 0.7, 3, -spin, 1, true);
        for (int strand = 0; strand < 2; strand++) {
          P previous = null;
          // With 12 links the top one sits at 0.18 + 11 × 0.17 = 2.05; quiet stops at 6 links.
          for (int j = 0; j < (quiet ? 6 : 12); j++) {
            double a = j * 0.56 + strand * Math.PI + spin * 3.0;
            double y = 0.18 + j * 0.17;
            P link = new P(Math.cos(a) * 0.7, y, Math.sin(a) * 0.7);
            p.diamond(link, 0.105, strand, false);
            if (previous != null) {
              p.line(previous, link, strand, 0.009);
            }
            previous = link;
          }
        }
        if (burst) {
          p.shards(new P(0.0, 1.0, 0.0), 12, 2.2 * bloom, spin);
        }
      }
      case WorldVoiceVfx.MUTE_BELL -> {
        if (cue == WorldVoiceVfx.CAST) {
          for (int k = 0; k < (variant > 0 ? 5 : 3); k++) {
            // Each wave's phase is offset by 0.17 and wraps with % 1.0, so rings keep restarting.
            // For example, at t = 0.9, wave k = 1 is at 0.07, back near the caster.
            double wave = (t + k * 0.17) % 1.0;
            // Depth runs forward from 0.5 to 0.5 + r as the wave phase goes from 0 to 1, with the
            // r term capped at 18. A variant above 0 adds two more waves and a wider spread.
            double depth = 0.5 + wave * Math.min(18.0, r);
            double spread = 0.3 + wave * (variant > 0 ? 2.7 : 1.6);
            p.arc(
                new P(0.0, 1.1, depth),
                spread,
                -spin + k * 0.3,
                TAU,
                0,
                k % 3,
                0.018 + (1.0 - wave) * 0.025,
                false);
            p.runes(new P(0.0, 1.1, depth), spread, 4, spin, false);
          }
        } else {
          // A dome: a ground ring plus four half-arches, sampled at half of Painter's step count.
          // Quality 0 gives 8 segments per arch.
          double g = (quiet ? Math.min(2.0, r) : r) * size;
          p.arc(new P(0.0, 0.14, 0.0), g, -spin, TAU, 0, 0, 0.022, true);
          for (int k = 0; k < 4; k++) {
            double a = k * Math.PI * 0.5;
            P last = null;
            for (int j = 0; j <= p.steps / 2; j++) {
              // u runs from 0 to π, so cos(u) carries each arch across the whole diameter along
              // angle a. The peak height is capped at 3.
              double u = j / (double) (p.steps / 2) * Math.PI;
              P q = new P(Math.cos(a) * g * Math.cos(u),
                  0.15 + Math.sin(u) * Math.min(3.0, g * 0.6),
                  Math.sin(a) * g * Math.cos(u));
              if (last != null) {
                p.line(last, q, 1, 0.014);
              }
              last = q;
            }
          }
        }
      }
      case WorldVoiceVfx.MILIM -> {
        if (burst) {
          // Burst rings widen with 2t, and each higher ring is larger and thinner. They sit under
          // a two-strand helix and a shard spray.
          for (int k = 0; k < 3; k++) {
            p.arc(new P(0.0, 0.18 + k * 0.24, 0.0),
                (1.0 + k * 0.55 + 2.0 * t) * size,
                spin,
                TAU,
                0,
                k,
                0.028 - k * 0.005,
                true);
          }
          p.helix(new P(0.0, 0.2, 0.0), 1.05 * size, 4.3, spin * 4.0, 2, 0);
          p.shards(new P(0.0, 1.3, 0.0), 12, 3.0 * bloom, spin);
        } else if (quiet) {
          p.arc(new P(0.0, 0.15, 0.0), 0.8, spin * 2.0, TAU, 0, 0, 0.02, true);
          p.star(new P(0.0, 0.18, 0.0), 0.55, 6, -spin, 1, true);
        } else {
          P c = new P(0.0, 1.2, 1.5);
          // The star size depends on the variant: 1.65 for variant 2, 0.95 for variant 1 and 0.65
          // for any other.
          double g = (variant == 2 ? 1.65 : variant == 1 ? 0.95 : 0.65) * size;
          p.star(c, g, 8, spin, 0, false);
          p.arc(c, g * 0.68, -spin, TAU, 0, 1, 0.025, false);
          p.star(c, g * 0.35, 4, -spin * 2.0, 2, false);
          p.runes(c, g * 1.18, 8, spin * 0.4, false);
          for (int k = 0; k < 3; k++) {
            // Three orbits tilted 0, 60 and 120 degrees about the x axis form a shell around the
            // star.
            p.orbit(c, g * 0.9, k * Math.PI / 3.0, spin + k, 1);
          }
        }
      }
      case WorldVoiceVfx.WITNESS -> {
        P eye = new P(0.0, 1.65, 0.3);
        // Quiet drops the size scaling and uses fixed small radii. Otherwise a rune ring and an
        // iris circle are added.
        p.eye(eye, quiet ? 0.48 : 1.1 * size, spin);
        p.polygon(new P(0.0, 0.14, 0.0), quiet ? 0.7 : 1.65 * size,
            4, Math.PI * 0.25 + spin * 0.3, 1, true);
        if (!quiet) {
          p.runes(new P(0.0, 0.16, 0.0), 1.35 * size, 12, 0.0, true);
          p.arc(eye, 0.4 * size, spin, TAU, 0, 2, 0.022, false);
        }
      }
      case WorldVoiceVfx.CROWN -> {
        // The crown ring floats at height 2.25, bobs by ±0.1 and is doubled 0.14 lower.
        P center = new P(0.0, 2.25 + Math.sin(spin) * 0.1, 0.0);
        double g = quiet ? 0.6 : 0.9 * size;
        p.arc(center, g, spin, TAU, 0, 0, 0.03, true);
        p.arc(center.add(new P(0.0, -0.14, 0.0)), g * 0.96, spin, TAU, 0, 1, 0.025, true);
        // Seven points rise between neighboring base corners. Their tip heights alternate between
        // 0.55 and 0.67.
        for (int i = 0; i < 7; i++) {
          double a = i * TAU / 7.0 + spin * 0.4;
          P left = center.add(ground(g, a - 0.35, 0.0));
          P right = center.add(ground(g, a + 0.35, 0.0));
          P tip = center.add(ground(g * 1.1, a, 0.55 + (i % 2) * 0.12));
          p.line(left, tip, 0, 0.035);
          p.line(tip, right, 2, 0.025);
          p.diamond(tip, 0.065, 2, false);
        }
        if (!quiet) {
          p.polygon(new P(0.0, 0.12, 0.0), Math.min(3.0, r) * size, 7, -spin, 1, true);
          p.runes(new P(0.0, 0.14, 0.0), Math.min(3.0, r) * size, 7, -spin, true);
        }
        if (burst) {
          for (int i = 0; i < 3; i++) {
            // Each ripple's radius is r·min(1, 2t + 0.14i). The first reaches r at t = 0.5, and
            // later ones reach it sooner.
            p.arc(new P(0.0, 0.1 + i * 0.07, 0.0),
                r * Math.min(1.0, t * 2.0 + i * 0.14),
                0,
                TAU,
                0,
                i,
                0.02,
                true);
          }
        }
      }
      case WorldVoiceVfx.AVENGER -> {
        if (quiet) {
          p.arc(new P(0.0, 0.16, 0.0), 0.72, spin, Math.PI * 1.6, 0, 0, 0.027, true);
          // break leaves the switch, so quiet draws only this partial ring.
          break;
        }
        // Two crescents are mirrored vertically and drift with t. Their width swells from 0.018 at
        // the ends to 0.083 in the middle.
        for (int k = 0; k < 2; k++) {
          P last = null;
          for (int j = 0; j <= p.steps; j++) {
            double u = j / (double) p.steps;
            double a = -0.8 * Math.PI + u * Math.PI * 1.45 + t * 0.55;
            P q = new P(Math.cos(a) * 1.5 * size, 1.0 + Math.sin(a) * 0.95 * (k == 0 ? 1 : -1),
                0.55 + Math.sin(u * Math.PI) * 0.4);
            if (last != null) {
              p.line(last, q, k, 0.018 + 0.065 * Math.sin(u * Math.PI));
            }
            last = q;
          }
        }
        p.shards(new P(0.0, 1.0, 0.5), 9, 1.7 * bloom, spin);
        if (burst) {
          p.helix(new P(0.0, 0.15, 0.0), 0.6, 2.4, -spin * 4.0, 2, 0);
        }
      }
      case WorldVoiceVfx.LOOTER -> {
        // Quiet variants 0 and 2 and CAST variant 0 each have their own shape. Every other
        // combination, quiet or not, falls through to the last branch.
        if (quiet && variant == 0) {
          for (int k = 0; k < 4; k++) {
            double a = k * Math.PI * 0.5 + spin;
            p.diamond(new P(Math.cos(a) * 0.8, 0.45, Math.sin(a) * 0.8), 0.18, 1, false);
          }
        } else if (quiet && variant == 2) {
          for (int k = 0; k < 3; k++) {
            double a = k * TAU / 3.0 + spin;
            p.polygon(new P(Math.cos(a) * 0.65, 0.5 + k * 0.3 + t * 0.5, Math.sin(a) * 0.65),
                0.17, 6, spin, 0, false);
          }
        } else if (cue == WorldVoiceVfx.CAST && variant == 0) {
          for (int k = 0; k < 2; k++) {
            P last = null;
            for (int j = 0; j <= p.steps; j++) {
              double u = j / (double) p.steps;
              double a = -1.4 + u * 2.8 + t * 0.5;
              // The sweep extends with r, reaching 0.6r sideways and 0.45r forward.
              P q = new P(Math.sin(a) * r * 0.6, 1.0 + Math.sin(a) * 0.4 * (k == 0 ? 1 : -1),
                  Math.cos(a) * r * 0.45);
              if (last != null) {
                p.line(last, q, k, 0.025 + 0.055 * Math.sin(u * Math.PI));
              }
              last = q;
            }
          }
        } else {
          // Three marks when quiet, six otherwise, spread evenly and wobbling in height with
          // sin(2a).
          for (int i = 0; i < (quiet ? 3 : 6); i++) {
            double a = i * TAU / (quiet ? 3 : 6) + spin * 1.7;
            P q = new P(Math.cos(a) * 0.95, 0.7 + Math.sin(a * 2.0) * 0.15, Math.sin(a) * 0.95);
            p.line(q.add(new P(-0.12, -0.18, 0.0)), q.add(new P(0.0, 0.85, 0.0)), 0, 0.035);
            p.line(q.add(new P(0.0, 0.85, 0.0)), q.add(new P(0.12, -0.18, 0.0)), 2, 0.02);
            p.line(q.add(new P(-0.18, 0.0, 0.0)), q.add(new P(0.18, 0.0, 0.0)), 1, 0.025);
          }
          p.arc(new P(0.0, 0.15, 0.0), 1.25 * size, -spin, TAU, 0, 1, 0.018, true);
        }
      }
      case WorldVoiceVfx.PARANOIA -> {
        // A ground dial of radius g, capped at 5 before scaling, with a needle turning at five
        // times spin and six fixed tick marks from 0.9g to g.
        double g = (quiet ? 1.0 : Math.min(5.0, r)) * size;
        p.arc(new P(0.0, 0.13, 0.0), g, spin, TAU, 0, 0, 0.02, true);
        double a = spin * 5.0;
        p.line(new P(0.0, 0.15, 0.0), ground(g, a, 0.15), 2, 0.035);
        for (int k = 0; k < 6; k++) {
          double angle = k * TAU / 6.0;
          p.line(ground(g * 0.9, angle, 0.15), ground(g, angle, 0.15), 1, 0.02);
        }
        if (!quiet) {
          // Three nested triangles rotate in alternating directions and are offset by 60 degrees
          // each.
          for (int k = 0; k < 3; k++) {
            p.polygon(new P(0.0, 1.1, 0.5 + k * 0.08), (0.6 + k * 0.25) * size,
                3, (k % 2 == 0 ? spin : -spin) + k * Math.PI / 3.0, k, false);
          }
        }
      }
      default -> {
        // Quiet variants 4 and 5 get three tilted orbits with a star above; variant 5 draws both
        // larger.
        if (quiet && (variant == 4 || variant == 5)) {
          P center = new P(0.0, 1.05, 0.0);
          double shield = variant == 5 ? 1.18 : 1.0;
          for (int k = 0; k < 3; k++) {
            p.orbit(center, shield, k * Math.PI / 3.0, spin, k);
          }
          p.star(new P(0.0, 2.25, 0.0), variant == 5 ? 0.36 : 0.26, 5, -spin, 2, false);
          p.arc(new P(0.0, 0.12, 0.0), shield * 0.8, spin, TAU, 0, 0, 0.018, true);
          break;
        }
        if (quiet) {
          p.star(new P(0.0, 1.9, 0.0), 0.4, 5, spin, 1, false);
          p.arc(new P(0.0, 0.15, 0.0), 0.65, -spin, TAU, 0, 0, 0.017, true);
          break;
        }
        p.helix(new P(0.0, 0.15, 0.0), 0.8 * size, 2.6, spin * 3.0, 2, 1);
        // Variant 2 scales the ground star with r, capped at 4; every other variant uses 1.65.
        p.star(new P(0.0, 0.15, 0.0), (variant == 2 ? Math.min(4.0, r) : 1.65) * size,
            5, -spin * 0.4, 0, true);
        for (int i = 0; i < 5; i++) {
          double a = i * TAU / 5.0 + spin;
          P q = new P(Math.cos(a) * 1.45, 1.45 + Math.sin(a * 2.0) * 0.25, Math.sin(a) * 1.45);
          p.star(q, (burst ? 0.27 : 0.16) * size, 5, -spin, 2, false);
        }
        if (variant == 1) {
          p.star(new P(0.0, 1.3, 0.85), 1.05 * size, 5, spin * 0.4, 2, false);
        }
        if (burst) {
          p.arc(new P(0.0, 0.12, 0.0), 2.2 * size, 0, TAU, 0, 2, 0.025, true);
        }
      }
    }
  }

  /**
   * Point on a horizontal circle of radius r at angle a, at height y.
   */
  private static P ground(double r, double a, double y) {
    return new P(Math.cos(a) * r, y, Math.sin(a) * r);
  }

  /**
   * Drawing state for a single draw call. It pairs the sink with the family's palette, a segment
   * resolution and one alpha, and counts segments in emitted so one effect stays under its cap.
   */
  private static final class Painter {
    final Sink sink;
    final int[] colors;
    final int steps;
    final double alpha;
    int emitted;

    Painter(Sink sink, int[] colors, int detail, double alpha) {
      this.sink = sink;
      this.colors = colors;
      // Segments per full curve: 16 at quality 0 or below, 28 at 1, and 48 above.
      steps = detail <= 0 ? 16 : detail == 1 ? 28 : 48;
      this.alpha = alpha;
    }

    /**
     * floorMod keeps any color index inside the palette, so -1 maps to 2 and 4 maps to 1. Once the
     * cap is reached, further calls still count but draw nothing.
     */
    void line(P a, P b, int color, double width) {
      // Caps how many segments a single effect may emit.
      if (emitted++ < 900) {
        sink.line(a, b, width, colors[Math.floorMod(color, 3)], alpha);
      }
    }

    /**
     * Places the 2D offset (x, y) either flat as (x, 0, y) or upright as (x, y, 0) around c.
     */
    P plane(P c, double x, double y, boolean ground) {
      return c.add(ground ? new P(x, 0.0, y) : new P(x, y, 0.0));
    }

    /**
     * Samples steps + 1 points and so emits steps segments whatever the sweep length. A full
     * circle at 16 steps has 22.5-degree chords.
     */
    void arc(P c, double r, double start, double length, double tilt, int color, double width,
        boolean ground) {
      P last = null;
      for (int i = 0; i <= steps; i++) {
        double a = start + length * i / steps;
        P next = plane(c, Math.cos(a) * r, Math.sin(a) * r, ground);
        if (last != null) {
          line(last, next, color, width);
        }
        last = next;
      }
    }

    /**
     * Vertices lie on a circle of radius r starting at angle spin, with the last edge closing back
     * to the first vertex. The width is fixed at 0.025.
     */
    void polygon(P c, double r, int sides, double spin, int color, boolean ground) {
      for (int i = 0; i < sides; i++) {
        double a = spin + i * TAU / sides;
        double b = spin + (i + 1) * TAU / sides;
        line(
            plane(c, Math.cos(a) * r, Math.sin(a) * r, ground),
            plane(c, Math.cos(b) * r, Math.sin(b) * r, ground),
            color,
            0.025);
      }
    }

    /**
     * Emits 2·points edges that alternate between the outer radius r and an inner radius of 0.43r.
     * The first outer point sits straight up, at π/2 + spin.
     */
    void star(P c, double r, int points, double spin, int color, boolean ground) {
      for (int i = 0; i < points * 2; i++) {
        double a = Math.PI * 0.5 + spin + i * Math.PI / points;
        double b = a + Math.PI / points;
        double ra = i % 2 == 0 ? r : r * 0.43;
        double rb = i % 2 == 0 ? r * 0.43 : r;
        line(
            plane(c, Math.cos(a) * ra, Math.sin(a) * ra, ground),
            plane(c, Math.cos(b) * rb, Math.sin(b) * rb, ground),
            color,
            0.026);
      }
    }

    /**
     * A square with its corners on the axes, where r is the distance from the center to a corner.
     */
    void diamond(P c, double r, int color, boolean ground) {
      polygon(c, r, 4, 0.0, color, ground);
    }

    /**
     * Two crossed blades mirrored by sign. Each is built from four segments on the x-y plane, all
     * measured from the lower point h, so every part scales with r.
     */
    void blades(P c, double r) {
      for (int sign : new int[] {-1, 1}) {
        P h = c.add(new P(-sign * r * 0.65, -r * 0.65, 0.0));
        P tip = c.add(new P(sign * r, r, 0.0));
        line(h, tip, 0, 0.033);
        line(h.add(new P(sign * 0.07, 0.0, 0.025)), tip, 1, 0.015);
        line(h.add(new P(-r * 0.18, r * 0.18, 0.0)), h.add(new P(r * 0.18, -r * 0.18, 0.0)),
            2, 0.026);
        line(h, h.add(new P(-sign * r * 0.28, -r * 0.28, 0.0)), 2, 0.028);
      }
    }

    /**
     * Markers sit evenly on a circle, and their size grows with the circle: radius 1.28 gives
     * 0.055 + 0.045 ≈ 0.1. Even-numbered markers also get a diagonal slash.
     */
    void runes(P c, double radius, int count, double spin, boolean ground) {
      for (int i = 0; i < count; i++) {
        double a = i * TAU / count + spin;
        P q = plane(c, Math.cos(a) * radius, Math.sin(a) * radius, ground);
        double r = 0.055 + radius * 0.035;
        diamond(q, r, i % 3, ground);
        if (i % 2 == 0) {
          line(plane(q, -r, -r, ground), plane(q, r, r, ground), 2, 0.014);
        }
      }
    }

    /**
     * Upper and lower lids are sine curves spanning 2r with a half-height of 0.4r, and a diamond
     * of 0.28r sits between them. spin is not read here.
     */
    void eye(P c, double r, double spin) {
      for (int sign = -1; sign <= 1; sign += 2) {
        P last = null;
        for (int j = 0; j <= steps; j++) {
          double u = j / (double) steps;
          P q = c.add(new P((u * 2.0 - 1.0) * r,
              sign * Math.sin(u * Math.PI) * r * 0.4, 0.0));
          if (last != null) {
            line(last, q, sign < 0 ? 1 : 0, 0.027);
          }
          last = q;
        }
      }
      diamond(c, r * 0.28, 2, false);
    }

    /**
     * A circle whose plane is tipped about the x axis by tilt. tilt = 0 stands in x-y, and π/2
     * lies in x-z.
     */
    void orbit(P c, double r, double tilt, double spin, int color) {
      P last = null;
      for (int i = 0; i <= steps; i++) {
        double a = i * TAU / steps + spin;
        double x = Math.cos(a) * r;
        double y = Math.sin(a) * r;
        P q = c.add(new P(x, y * Math.cos(tilt), y * Math.sin(tilt)));
        if (last != null) {
          line(last, q, color, 0.014);
        }
        last = q;
      }
    }

    /**
     * Each strand climbs height over 1.2 turns while its radius tapers to 75% at the top. The
     * strands are spread evenly in phase and take successive palette colors.
     */
    void helix(P c, double r, double height, double spin, int strands, int color) {
      for (int k = 0; k < strands; k++) {
        P last = null;
        for (int i = 0; i <= steps; i++) {
          double u = i / (double) steps;
          double a = u * TAU * 1.2 + spin + k * TAU / strands;
          P q = c.add(new P(Math.cos(a) * r * (1.0 - 0.25 * u), u * height,
              Math.sin(a) * r * (1.0 - 0.25 * u)));
          if (last != null) {
            line(last, q, color + k, 0.025);
          }
          last = q;
        }
      }
    }

    /**
     * Short dashes point outward and upward from points on a circle, with heights scattered by
     * sin(3a)·0.6. radius 0 stacks them all on c.
     */
    void shards(P c, int count, double radius, double spin) {
      for (int i = 0; i < count; i++) {
        double a = i * TAU / count + spin;
        P q = c.add(new P(Math.cos(a) * radius, Math.sin(a * 3.0) * 0.6, Math.sin(a) * radius));
        line(q, q.add(new P(Math.cos(a) * 0.22, 0.3, Math.sin(a) * 0.22)), i % 3, 0.04);
      }
    }

    /**
     * Families outside 0..9 draw no emblem. WITNESS, CROWN and AVENGER ignore ground and always stand
     * vertical.
     */
    void emblem(int family, P center, double radius, double spin, boolean ground) {
      switch (family) {
        case WorldVoiceVfx.GUIDE -> {
          diamond(center, radius, 0, ground);
          star(center, radius * 0.72, 4, 0.0, 2, ground);
        }
        case WorldVoiceVfx.SCAPEGOAT -> {
          polygon(center, radius, 6, spin, 0, ground);
          polygon(center, radius * 0.75, 3, -spin, 1, ground);
        }
        case WorldVoiceVfx.MUTE_BELL -> {
          arc(center, radius, 0.0, TAU, 0.0, 0, 0.025, ground);
          arc(center, radius * 0.68, 0.0, TAU, 0.0, 2, 0.018, ground);
        }
        case WorldVoiceVfx.MILIM -> star(center, radius, 8, spin, 0, ground);
        case WorldVoiceVfx.WITNESS -> eye(center, radius, spin);
        case WorldVoiceVfx.CROWN -> {
          for (int i = 0; i < 3; i++) {
            P q = center.add(new P((i - 1) * radius * 0.5, 0.0, 0.0));
            line(q.add(new P(-radius * 0.3, 0.0, 0.0)), q.add(new P(0.0, radius * 0.7, 0.0)),
                0, 0.028);
            line(q.add(new P(0.0, radius * 0.7, 0.0)), q.add(new P(radius * 0.3, 0.0, 0.0)),
                2, 0.024);
          }
        }
        case WorldVoiceVfx.AVENGER -> {
          line(center.add(new P(-radius, -radius, 0.0)), center.add(new P(radius, radius, 0.0)),
              0, 0.055);
          line(center.add(new P(-radius, radius, 0.0)), center.add(new P(radius, -radius, 0.0)),
              1, 0.04);
        }
        case WorldVoiceVfx.LOOTER -> {
          diamond(center, radius, 0, ground);
          diamond(center, radius * 0.65, 1, ground);
        }
        case WorldVoiceVfx.PARANOIA -> {
          polygon(center, radius, 3, Math.PI * 0.5 + spin, 0, ground);
          polygon(center, radius * 0.7, 3, -Math.PI * 0.5 - spin, 1, ground);
        }
        case WorldVoiceVfx.WISHER -> star(center, radius, 5, spin, 2, ground);
        default -> {
        }
      }
    }
  }
}
