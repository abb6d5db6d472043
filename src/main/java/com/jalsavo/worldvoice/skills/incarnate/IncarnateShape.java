/*
 * Builds a fixed low-poly body mesh once, when the class is initialized, and exposes it as FACES,
 * along with a color lookup per material. create() drives a Builder through three kinds of shapes.
 * Plates are 2D outlines extruded along z. Hulls are stacks of notched rectangular rings. Horns
 * are tapered hexagonal tubes along a path. Hulls and horns both pass through connect(), and every
 * shape ends in face(). face() shifts the leg parts, drops degenerate faces and attaches a unit
 * normal. color() turns a material and a charge value into an opaque ARGB color.
 */
package com.jalsavo.worldvoice.skills.incarnate;

import java.util.ArrayList;
import java.util.List;

/**
 * Static low-poly mesh of the incarnate body. Faces are quads (triangles repeat their last
 * corner) grouped by joint and tagged with a material index used for coloring.
 */
public final class IncarnateShape {
    /**
     * Joint indices stored in Face.joint; create() maps RIGHT_ARM and RIGHT_LEG to side -1 (x
     * negated) and the left joints to side +1.
     */
    public static final int HEAD = 0, BODY = 1, RIGHT_ARM = 2, LEFT_ARM = 3, RIGHT_LEG = 4, LEFT_LEG = 5;
    /**
     * MATERIALS equals the count of material indices. color() sends CORE, and any value matching
     * no case, to its charge-dependent default branch.
     */
    public static final int SHELL = 0, EDGE = 1, CORE = 2, FACET = 3, DARK = 4, MATERIALS = 5;
    public record Point(double x, double y, double z) {
        public Point add(Point b) { return new Point(x + b.x, y + b.y, z + b.z); }
        public Point sub(Point b) { return new Point(x - b.x, y - b.y, z - b.z); }
        public Point mul(double s) { return new Point(x * s, y * s, z * s); }
        public Point cross(Point b) { return new Point(y * b.z - z * b.y, z * b.x - x * b.z, x * b.y - y * b.x); }
        public double length() { return Math.sqrt(x * x + y * y + z * z); }
        /**
         * A near-zero vector yields (0,0,-1) instead of a division by almost nothing; face()
         * already skips such normals, so this fallback matters mainly for horn directions.
         */
        public Point unit() { double l = length(); return l < 1.0E-9D ? new Point(0.0D, 0.0D, -1.0D) : mul(1.0D / l); }
    }
    /**
     * normal is the unit vector of (b-a)×(c-a), so it follows the corner order; d never affects
     * it.
     */
    public record Face(int joint, int material, Point a, Point b, Point c, Point d, Point normal) { }
    /**
     * List.copyOf makes the shared list unmodifiable, and its order is the order of builder calls
     * in create().
     */
    public static final List<Face> FACES = create();
    private IncarnateShape() { }

    private static List<Face> create() {
        Builder m = new Builder();
        // Head, face plates and horns.
        m.hull(HEAD, SHELL, 0,
                new double[][] {{-8.7, 4.55, 4.55}, {-6.6, 4.75, 4.65}, {-0.3, 4.65, 4.55}});
        // Arguments after material are front z, back z, then x,y outline pairs; this plate spans z
        // -4.85 to -4.50 with six outline points.
        m.plate(HEAD, FACET, -4.85, -4.50, 0, -9.80, 4.45, -8.25, 4.65, -5.80, 0, -6.50, -4.65, -5.80, -4.45, -8.25);
        m.plate(HEAD, DARK, -5.03, -4.75, -4.35, -6.25, 0, -5.65, 4.35, -6.25, 3.70, -3.95, 0, -4.40, -3.70, -3.95);
        m.plate(HEAD, CORE, -5.13, -5.02, -3.90, -5.80, -0.65, -5.25, -0.90, -4.80, -3.50, -5.15);
        m.plate(HEAD, CORE, -5.13, -5.02, 0.65, -5.25, 3.90, -5.80, 3.50, -5.15, 0.90, -4.80);
        m.plate(HEAD, FACET, -5.18, -4.50, 0, -5.15, 3.70, -3.85, 2.70, -0.60, 0, 1.25, -2.70, -0.60, -3.70, -3.85);
        m.plate(HEAD, EDGE, -5.43, -5.20, 0, -4.70, 0.55, -2.60, 0, 0.25, -0.55, -2.60);
        m.plate(HEAD, SHELL, -5.30, -4.70, -4.55, -3.55, -3.80, -0.20, -2.00, 1.25, -2.90, -2.80);
        m.plate(HEAD, SHELL, -5.30, -4.70, 4.55, -3.55, 2.90, -2.80, 2.00, 1.25, 3.80, -0.20);
        for (int side : new int[] {-1, 1}) {
            // side -1 and +1 mirror the horn across x=0. Its radii taper from 1.25 to 0.015, and
            // horn() colors the last two bands and the tip cap EDGE.
            m.horn(HEAD, SHELL,
                    new Point[] {p(side * 4.25, -7.40, 1.10), p(side * 5.60, -9.20, 1.35),
                            p(side * 6.25, -11.50, 2.00), p(side * 6.00, -13.50, 3.00),
                            p(side * 4.80, -15.50, 4.35)},
                    new double[] {1.25, 1.15, 0.80, 0.43, 0.015});
        }

        // Torso with mirrored side plates and ribs.
        m.hull(BODY, SHELL, 0,
                new double[][] {{-0.4, 4.95, 2.95}, {3.3, 5.15, 3.25}, {8.7, 4.8, 2.95}, {11.9, 4.9, 2.85}});
        for (int side : new int[] {-1, 1}) {
            m.mirroredPlate(BODY, EDGE, side, -3.65, -3.20, 0.45, 0.45,
                    4.90, -0.45, 5.45, 1.10, 3.75, 3.85, 0.65, 2.10);
            m.mirroredPlate(BODY, FACET, side, -3.95, -3.20, 0.70, 2.30,
                    4.85, 1.55, 4.55, 4.65, 2.30, 6.05, 0.85, 4.70);
            for (int rib = 0; rib < 3; rib++) {
                // Ribs sit at y 5.40, 7.20 and 9.00, and their front z steps by 0.08: -3.35,
                // -3.27, -3.19.
                double y = 5.40 + rib * 1.80;
                m.mirroredPlate(BODY, FACET, side, -3.35 + rib * 0.080, -2.95, 0.40, y, 4.45, y - 0.80,
                        4.40, y + 0.30, 1.35, y + 1.70, 0.45, y + 1.00);
            }
            m.mirroredPlate(BODY, CORE, side, -3.59, -3.45, 1.75, 5.00,
                    3.90, 4.40, 3.25, 4.95, 1.65, 5.45);
            m.mirroredPlate(BODY, FACET, side, 3.40, 2.95, 0.55, 0.25,
                    4.60, 0.40, 4.60, 5.00, 1.10, 7.10);
        }
        m.plate(BODY, DARK, -4.10, -3.50, 0, 2.05, 1.65, 3.55, 0, 6.65, -1.65, 3.55);
        m.plate(BODY, EDGE, -4.28, -4.10, 0, 2.40, 1.25, 3.60, 0, 6.00, -1.25, 3.60);
        m.plate(BODY, CORE, -4.44, -4.25, 0, 2.90, 0.75, 3.70, 0, 5.30, -0.75, 3.70);
        m.plate(BODY, FACET, -3.50, -2.90, -4.70, 10.05, 0, 10.90, 4.70, 10.05, 4.60, 11.55, 0, 12.75, -4.60, 11.55);
        m.plate(BODY, EDGE, -3.75, -3.50, 0, 10.75, 1.30, 11.55, 0, 12.55, -1.30, 11.55);

        // Arms: the same plates, mirrored per side.
        for (int joint : new int[] {RIGHT_ARM, LEFT_ARM}) {
            int side = joint == RIGHT_ARM ? -1 : 1;
            // For arms the hull center cx is the side itself, so the right arm's dark core centers
            // on x=-1 and the left one's on x=+1.
            m.hull(joint, DARK, side, new double[][] {{-2.10, 2.80, 2.80}, {3.50, 2.55, 2.65}, {9.80, 2.70, 2.75}});
            m.mirroredPlate(joint, SHELL, side, -3.00, 2.60, -1.80, -2.50, 1.0, -4.0,
                    5.8, -3.0, 7.0, -0.5, 4.1, 1.5, -1.0, 1.0);
            m.mirroredPlate(joint, FACET, side, -3.35, -2.95, -1.25, -2.40, 1.0, -3.6, 5.25, -2.85,
                    5.95, -0.80, 2.0, 0.10);
            m.mirroredPlate(joint, EDGE, side, -3.50, -3.32, 1.0, -3.65, 5.3, -2.9,
                    6.0, -0.8, 4.9, -2.1, 1.0, -2.9);
            m.mirroredPlate(joint, FACET, side, -2.95, 2.50, -0.9, 0.55, 4.1, 0.3,
                    4.8, 2.65, 1.35, 3.5, -0.9, 2.25);
            m.mirroredPlate(joint, SHELL, side, -3.20, 2.80, -1.8, 4.4, 3.3, 3.75,
                    4.15, 7.70, 2.65, 11.15, -1.8, 10.40);
            m.mirroredPlate(joint, FACET, side, -3.55, -3.15, -0.8, 4.85, 2.85,
                    4.3, 3.25, 7.3, 1.6, 10.5, -1.0, 9.5);
            m.mirroredPlate(joint, CORE, side, -3.72, -3.54, 2.25, 5.0, 2.8,
                    4.9, 2.25, 8.7, 1.5, 9.35);
            m.mirroredPlate(joint, FACET, side, -0.80, 0.80, 3.60, 4.50, 5.6,
                    6.35, 5.25, 12.25, 2.85, 17.40, 3.6, 10.2);
            m.mirroredPlate(joint, EDGE, side, -0.96, -0.80, 5.65, 6.30, 5.35,
                    12.3, 2.85, 17.4, 4.7, 11.8);
            m.mirroredPlate(joint, CORE, side, -1.02, -0.95, 4.2, 6.5, 4.65,
                    7.1, 4.25, 11.7, 3.45, 13.85);
        }

        // Legs: the same volumes for both sides.
        for (int joint : new int[] {RIGHT_LEG, LEFT_LEG}) {
            int side = joint == RIGHT_LEG ? -1 : 1;
            // This DARK hull uses cx 0, and face() never shifts DARK parts, so both legs' dark
            // hulls share the same x range.
            m.hull(joint, DARK, 0, new double[][] {{-0.10, 2.40, 2.65}, {5.30, 2.25, 2.60}, {11.90, 2.35, 2.85}});
            m.mirroredPlate(joint, SHELL, side, -3.10, 2.55, -2.25, -0.10,
                    2.8, -0.65, 3.35, 3.70, 1.4, 5.0, -2.15, 3.35);
            m.mirroredPlate(joint, FACET, side, -3.45, -3.00, -1.8, 0.2,
                    2.3, -0.15, 2.7, 2.30, 0.95, 3.9, -1.65, 2.8);
            m.plate(joint, EDGE, -3.80, -2.80, 0, 4.60, 2.50, 5.80, 1.50, 7.35,
                    0, 8.15, -1.50, 7.35, -2.50, 5.80);
            m.plate(joint, FACET, -3.98, -3.70, 0, 5.10, 1.85, 5.95, 0, 7.60,
                    -1.85, 5.95);
            m.plate(joint, SHELL, -3.20, -2.65, -2.20, 7.10, 0, 8.05, 2.20,
                    7.10, 2.25, 11.85, -2.25, 11.85);
            m.plate(joint, FACET, -3.45, -3.20, -0.65, 8.10, 0, 8.40, 0.65,
                    8.10, 1.00, 11.60, -1.00, 11.60);
            m.plate(joint, CORE, -3.60, -3.45, -0.20, 8.80, 0.20, 8.80, 0.34,
                    10.80, 0, 11.30, -0.34, 10.80);
            // faceZ -0.75 moves this two-section foot block toward negative z; two sections give
            // one band of sides plus two caps.
            m.hull(joint, SHELL, 0,
                    new double[][] {{10.60, 2.30, 3.20}, {12.15, 2.40, 3.80}}, -0.75);
            m.plate(joint, FACET, -4.62, -4.30, -2.15, 11.10, 2.15,
                    11.10, 2.25, 12.10, -2.25, 12.10);
        }
        return List.copyOf(m.faces);
    }

    public static int color(int material, int charge) {
        return switch (material) {
            case SHELL -> 0xFF1A2030; case EDGE -> 0xFF93A9B6; case FACET -> 0xFF384559;
            case DARK -> 0xFF10131D; default -> {
                // Clamping to 0..100 keeps every channel within 0..255. For example, c=0 gives
                // (46,219,202), c=50 gives (122,237,223) and c=100 gives (199,255,245).
                int c = Math.max(0, Math.min(100, charge));
                yield 0xFF000000 | ((46 + c * 153 / 100) << 16) | ((219 + c * 36 / 100) << 8) | (202 + c * 43 / 100);
            }
        };
    }

    private static Point p(double x, double y, double z) { return new Point(x, y, z); }

    private static final class Builder {
        final List<Face> faces = new ArrayList<>();

        void face(int j, int m, Point a, Point b, Point c, Point d) {
            // Leg parts other than the dark hull are shifted sideways by 0.65 per leg.
            if (m != DARK && (j == RIGHT_LEG || j == LEFT_LEG)) {
                Point split = p(j == RIGHT_LEG ? -0.65 : 0.65, 0, 0);
                a = a.add(split); b = b.add(split); c = c.add(split); d = d.add(split);
            }
            // Only the first three corners define the normal, so a triangle passed as a,b,c,c gets
            // the same normal as its quad form.
            Point n = b.sub(a).cross(c.sub(a));
            // Faces whose first three corners are collinear or coincident are dropped and never
            // reach FACES.
            if (n.length() < 1.0E-8D) return;
            faces.add(new Face(j, m, a, b, c, d, n.unit()));
        }

        void tri(int j, int m, Point a, Point b, Point c) { face(j, m, a, b, c, c); }

        void mirroredPlate(int j, int m, int side, double front, double back, double... xyRight) {
            // The clone lets mirroring negate the x values without changing the caller's array.
            double[] xy = xyRight.clone();
            for (int i = 0; i < xy.length; i += 2) xy[i] *= side;
            plate(j, m, front, back, xy);
        }

        void plate(int j, int m, double front, double back, double... xy) {
            // n counts x,y pairs, and an odd trailing value is ignored. (cx,cy) is the plain
            // vertex average, used as the apex of both cap fans.
            int n = xy.length / 2; double cx = 0, cy = 0;
            for (int i = 0; i < n; i++) { cx += xy[i * 2] / n; cy += xy[i * 2 + 1] / n; }
            // ef lies 0.10 beyond the front plane, on the side away from back, so the front cap is
            // a shallow pyramid; eb lies on the back plane, giving a flat back cap.
            Point ef = p(cx, cy, front + (front < back ? -0.10D : 0.10D)), eb = p(cx, cy, back);
            double area = 0;
            // Shoelace sum: twice the signed outline area, with its sign giving the orientation
            // the outline was listed in.
            for (int i = 0; i < n; i++) { int k = (i + 1) % n; area += xy[2*i] * xy[2*k+1] - xy[2*k] * xy[2*i+1]; }
            for (int i = 0; i < n; i++) {
                int k = (i + 1) % n;
                Point a = p(xy[2 * i], xy[2 * i + 1], front), b = p(xy[2 * k], xy[2 * k + 1], front);
                Point c = p(b.x, b.y, back), d = p(a.x, a.y, back);
                // Winding depends on the outline's orientation and the extrusion direction.
                if ((area > 0) != (front > back)) {
                    tri(j, m, ef, b, a); tri(j, m, eb, d, c); face(j, m, a, b, c, d);
                } else {
                    tri(j, m, ef, a, b); tri(j, m, eb, c, d); face(j, m, b, a, d, c);
                }
            }
        }

        /**
         * faceZ 0 centers the hull's cross-section on z=0.
         */
        void hull(int j, int m, double cx, double[][] sections) { hull(j, m, cx, sections, 0); }

        void hull(int j, int m, double cx, double[][] sections, double faceZ) {
            ArrayList<Point[]> rings = new ArrayList<>();
            for (double[] s : sections) {
                // hx and hz are half-widths in x and z; the 0.65 notch cuts each corner, turning
                // the rectangle into an octagon. Example: {-8.7, 4.55, 4.55} gives a ring at
                // y=-8.7 spanning x and z from -4.55 to 4.55.
                double y = s[0], hx = s[1], hz = s[2], notch = 0.65D;
                rings.add(new Point[] {
                    p(cx - hx + notch, y, faceZ - hz), p(cx + hx - notch, y, faceZ - hz),
                    p(cx + hx, y, faceZ - hz + notch), p(cx + hx, y, faceZ + hz - notch),
                    p(cx + hx - notch, y, faceZ + hz), p(cx - hx + notch, y, faceZ + hz),
                    p(cx - hx, y, faceZ + hz - notch), p(cx - hx, y, faceZ - hz + notch)
                });
            }
            // -1 disables EDGE coloring, so every band and both caps keep material m.
            connect(j, m, rings, -1);
        }

        void horn(int j, int m, Point[] path, double[] radii) {
            ArrayList<Point[]> rings = new ArrayList<>();
            for (int i = 0; i < path.length; i++) {
                // The direction is a central difference between neighbours, one-sided at the first
                // and last path points.
                Point forward = path[Math.min(i + 1, path.length - 1)].sub(path[Math.max(0, i - 1)]).unit();
                // When the tube runs almost along y, the reference switches to z so the cross
                // product does not shrink toward zero.
                Point ref = Math.abs(forward.y) > 0.90D ? p(0,0,1) : p(0,1,0);
                Point right = forward.cross(ref).unit(), up = right.cross(forward).unit();
                Point[] ring = new Point[6];
                for (int k = 0; k < 6; k++) {
                    double a = k * Math.PI / 3.0D;
                    ring[k] = path[i].add(right.mul(Math.cos(a) * radii[i]))
                            .add(up.mul(Math.sin(a) * radii[i]));
                }
                rings.add(ring);
            }
            // For the five-point horns this passes 3: bands built when r is 3 or 4 (rings 2–3 and
            // 3–4), plus the tip cap, become EDGE.
            connect(j, m, rings, rings.size() - 2);
        }

        void connect(int j, int m, List<Point[]> rings, int edgeStartRing) {
            // All rings must have the first ring's vertex count n; getFirst and getLast need a
            // SequencedCollection list.
            int n = rings.getFirst().length;
            for (int r = 1; r < rings.size(); r++) for (int i = 0; i < n; i++) {
                int k = (i + 1) % n;
                // Each quad joins vertex i and its neighbour k on consecutive rings, wrapping from
                // the last vertex back to 0.
                face(j, edgeStartRing >= 0 && r >= edgeStartRing ? EDGE : m,
                        rings.get(r - 1)[i], rings.get(r)[i], rings.get(r)[k], rings.get(r - 1)[k]);
            }
            // Both caps are fans from vertex 0, built in reverse order from each other so their
            // normals face opposite ways.
            for (int i = 1; i < n - 1; i++) {
                tri(j, m, rings.getFirst()[0], rings.getFirst()[i], rings.getFirst()[i + 1]);
                tri(j, edgeStartRing >= 0 ? EDGE : m, rings.getLast()[0], rings.getLast()[i + 1], rings.getLast()[i]);
            }
        }
    }
}
