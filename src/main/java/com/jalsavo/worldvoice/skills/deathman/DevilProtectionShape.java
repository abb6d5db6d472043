/*
 * Builds one fixed list of coloured quads for a horned guardian figure when the class loads, then
 * redraws that list each frame. `authored()` builds the head, body and both arms in local part
 * coordinates from three kinds of shapes: extruded plates, chamfered octagonal shells and tapered
 * tubes. `create()` moves each of those faces into model space with `place()`, chosen by joint,
 * and then adds wing strips (joint 4) and a broken ring (joint 5) directly in model space.
 * `guardian()` walks `FACES` on every call, shifting all vertices by a shared bob and scaling each
 * face's opacity by fade, flicker and joint. `Builder` collects faces and drops any whose first
 * three corners enclose almost no area.
 */
package com.jalsavo.worldvoice.skills.deathman;

import java.util.ArrayList;
import java.util.List;

/**
 * Static face model of the devil guardian: head, muzzle, two arms, a wing set and a halo ring.
 */
public final class DevilProtectionShape {
    /**
     * Material ids select a colour and opacity; any value other than `WHITE`, `GREEN`, `RED` or
     * `FACET`, including `BLACK`, gets the default branch.
     */
    public static final int BLACK = 0, WHITE = 1, GREEN = 2, RED = 3, FACET = 4;
    public static final double RADIUS = 4.25, HEIGHT = 8.2;

    /**
     * The joint picks the placement transform in `create()` and the culling and dimming rules in
     * `guardian()`; a triangle is stored with `c` and `d` equal.
     */
    public record Face(int joint, int material, DeathmanGeometry.P a, DeathmanGeometry.P b,
            DeathmanGeometry.P c, DeathmanGeometry.P d) { }

    /**
     * Built once during class initialisation and never changed, so every call to `guardian()`
     * reuses the same faces.
     */
    public static final List<Face> FACES = create();

    private DevilProtectionShape() {
    }

    public static int color(int material) {
        return switch (material) {
            case WHITE -> 0xF0F8ED;
            case GREEN -> 0x64FFA0;
            case RED -> 0xF52D49;
            case FACET -> 0x28413D;
            default -> 0x0C1019;
        };
    }

    public static double opacity(int material) {
        return switch (material) {
            case WHITE -> 0.65;
            case GREEN -> 0.88;
            case RED -> 0.85;
            case FACET -> 0.36;
            default -> 0.42;
        };
    }

    /** Drawn only for stages 2 to 5; fades in over the first ticks and out over the last six. */
    public static void guardian(int stage, double remainingTicks, double gameTime, int quality,
            DeathmanGeometry.Sink sink) {
        // Remaining ticks must lie in (0, `DURATION`]; the finiteness checks also reject NaN,
        // which passes every one of the comparisons before them.
        if (stage < 2 || stage > 5 || remainingTicks <= 0 || remainingTicks > DeathmanDevilProtection.DURATION
                || !Double.isFinite(gameTime) || !Double.isFinite(remainingTicks)) return;
        double age = DeathmanDevilProtection.DURATION - remainingTicks;
        // Example: at age 0, `birth` is 1/3, at age 1 it is 2/3, and from age 2 it is 1. With 3
        // ticks remaining, `death` is 0.5.
        double birth = Math.min(1, (age + 1) / 3), death = Math.min(1, remainingTicks / 6);
        // A vertical offset of at most ±0.065, with a period of 2π/0.09, about 70 game-time units.
        double bob = Math.sin(gameTime * .09) * .065;
        for (var f : FACES) {
            // At zero or negative quality the ring faces are skipped; the wing strips on joint 4
            // still draw.
            if (quality <= 0 && f.joint == 5) continue;
            // Green and red faces flicker between 0.8 and 1.0, each joint at its own phase.
            double flame = f.material == GREEN || f.material == RED ? .9 + .1 * Math.sin(gameTime*.24 + f.joint * .8) : 1;
            // Joints 4 and 5 draw at 55 percent. Example: a fully faded-in green ring face peaks
            // at 0.88 × 0.55 ≈ 0.48.
            double opacity = opacity(f.material) * birth * death * flame * (f.joint >= 4 ? .55 : 1);
            // Every vertex gets the same bob, so the figure moves as one rigid piece.
            sink.quad(rise(f.a, bob), rise(f.b, bob), rise(f.c, bob), rise(f.d, bob), color(f.material), opacity);
        }
    }

    private static DeathmanGeometry.P rise(DeathmanGeometry.P p, double y) {
        return p(p.x(), p.y() + y, p.z());
    }

    private static List<Face> create() {
        var b = new Builder();

        for (var f : authored()) {
            b.faces.add(new Face(f.joint, f.material,
                    place(f.a, f.joint), place(f.b, f.joint), place(f.c, f.joint), place(f.d, f.joint)));
        }

        // Joint 4: three mirrored wing strips per side.
        for (int side : new int[] {-1, 1}) for (int i = 0; i < 3; i++) {
            // Strip i sits further out and slightly further back; with side 1, x runs 0.30, 0.55
            // and 0.80.
            double x = side * (.30 + i * .25), z = -1.90 + i * .12;
            var r = p(x, 2.35, z);
            var h = p(x + side * .32, 2.35, z + .08);
            var b1 = p(side * (.30 + i * .12), .60 + i * .20, -2.55);
            var b2 = p(side * (.18 + i * .12), .82 + i * .20, -2.70);
            // Only the middle strip on each side is green.
            b.face(4, i == 1 ? GREEN : FACET, r, h, b1, b2);
        }

        // Joint 5: broken halo ring behind the figure, skipped at low quality.
        for (int i = 0; i < 36; i++) if (i % 6 != 0) {
            // Each segment spans 0.115 rad (about 6.6 degrees) of its 10-degree slot, leaving a
            // small gap between neighbours. The band is 0.055 thick and centred at height 5.25.
            double a0 = Math.PI * i / 18, a1 = a0 + .115, ro = 2.05;
            double ri = ro - .055, y = 5.25, z = -2.78;
            // Slots 3, 9, 15, 21, 27 and 33 are red, six in all; the other 24 segments are green.
            b.face(5, i % 3 == 0 ? RED : GREEN,
                    p(Math.cos(a0) * ro, y + Math.sin(a0) * ro, z),
                    p(Math.cos(a1) * ro, y + Math.sin(a1) * ro, z),
                    p(Math.cos(a1) * ri, y + Math.sin(a1) * ri, z),
                    p(Math.cos(a0) * ri, y + Math.sin(a0) * ri, z));
        }
        return List.copyOf(b.faces);
    }

    /** Scales authored part coordinates into model space; the arm joints are also tilted. */
    private static DeathmanGeometry.P place(DeathmanGeometry.P p, int j) {
        // The head and body are scaled down and have y and z flipped, so a larger authored y sits
        // lower. Example: the horn tip at y = −18.10 lands at 4.65 + 3.08 = 7.73.
        if (j == 0) return p(p.x()*.17, 4.65 - p.y()*.17, -1.90 - p.z()*.17);
        if (j == 1) return p(p.x()*.21, 4.65 - p.y()*.20, -1.90 - p.z()*.19);
        // Joint 2 goes left (s = −1); every other joint, normally 3, goes right. Arm y and z are
        // swung through 0.88 rad about an axis parallel to x before the offset is added.
        int s = j == 2 ? -1 : 1; double y = p.y()*.17, z = p.z()*.17, a = .88;
        return p(s*1.25 + p.x()*.17, 4.25 - y*Math.cos(a) + z*Math.sin(a), -1.80 + y*Math.sin(a) - z*Math.cos(a));
    }

    /**
     * Coordinates here are in unscaled part space; `create()` places every returned face
     * afterwards.
     */
    private static List<Face> authored() {
        var f = new Builder();
        // Head.
        f.shell(0, BLACK, 0,
                new double[][] {{-8.80,4.80,4.80},{-5.70,5.05,4.90},{.40,4.65,4.80}});
        // Arguments after the material are the two extrusion depths, followed by x,y pairs of the
        // outline.
        f.plate(0, FACET, -5.05,-4.65,
                0, -10.20, 4.70, -8.80, 4.50, -6.80, 0, -5.60,
                -4.50, -6.80, -4.70, -8.80);
        f.plate(0, GREEN, -5.27,-5.08, 0,-9.60, .58,-8.10, 0,-6.20, -.58,-8.10);
        for (int s : new int[] {-1, 1}) {
            // With s = −1 the outline's x values are negated to make the left copy; s = 1 leaves
            // them as written.
            f.mirror(0, WHITE, s, -5.40,-5.15, .25,-5.70, 4.60,-7.60, 4.45,-6.60, 1.1,-4.90);
            f.mirror(0, BLACK, s, -5.56,-5.30, .45,-4.90, 4.50,-6.50, 4.20,-4.70, 1.1,-3.95);
            f.mirror(0, RED, s, -5.70,-5.57, .70,-4.95, 4.00,-6.02, 3.55,-5.10, 1.05,-4.48);
            f.mirror(0, WHITE, s, -5.77,-5.72, 1.12,-4.91, 3.51,-5.69, 3.25,-5.40, 1.18,-4.72);

            f.mirror(0, WHITE, s, -5.35,-4.92, 4.60,-4.15, 3.25,-3.50, 2, .65,
                    3.55,-.45, 4.95,-2.50);
            f.mirror(0, FACET, s, -5.42,-4.90, .55,-3.50, 3.50,-3.55, 2.50,-.10,
                    .55,1.30);
            f.mirror(0, RED, s, -5.60,-5.43, 2.55,-2.50, 3.05,-2.70, 2.18,-.60,
                    1.80,-.25);
            f.mirror(0, WHITE, s, -5.77,-5.61, .50,-.90, 1.25,-1.20, .90,1.05);

            // Curved horn on each side of the head.
            var fang = new DeathmanGeometry.P[] {
                    p(s*4.20,-7.40,.80), p(s*6.00,-9.80,.60), p(s*7.50,-12.60,.15),
                    p(s*7.65,-15.30,-.50), p(s*6.70,-17.20,-1.25), p(s*5.40,-18.10,-2)};
            // The radii taper to 0.02 at the tip; horns ignore the material, using `WHITE` with
            // bevel colouring instead.
            f.horn(0, fang, new double[] {1.50, 1.35, 1.05, .72, .38, .02});

            f.mirror(0, RED, s, -4.98,-4.68, 3.75,-8.60, 5.25,-9.00, 5.70,-8.20, 4.15,-7.40);
            f.mirror(0, GREEN, s, -5.06,-4.98, 4.10,-8.35, 5.22,-8.62, 5.25,-8.28, 4.27,-7.94);
        }
        f.plate(0, WHITE, -5.85,-5.50, 0,-4.90, .50,-3.40, 0,-2.10, -.50,-3.40);
        f.plate(0, BLACK, -5.71,-5.44, -1.80,-1.50, 0,-.65, 1.80,-1.50, 1.35,.05, 0,1.55, -1.35,.05);

        // Body.
        f.shell(1, BLACK, 0, new double[][] {
                {-.60,5.00,3.10},{3.60,5.45,3.40},{8.90,4.90,3.00},{12.10,4.80,2.90}});
        for (int s : new int[] {-1, 1}) {
            f.mirror(1, FACET, s, -3.60,-3.15, .35,.10,5.35, -1,5.60, 1.50,3.30,
                    4.80, .65,3.20);
            f.mirror(1, WHITE, s, -3.83,-3.64, .50,.25,5.12, -.65,4.80, .25,.90,1.50);
            f.mirror(1, RED, s, -3.95,-3.84, 1,1.65,4.30,.85,3.80,1.55,1.40,2.55);
            for (int i = 0; i < 3; i++) {
                double y = 5 + i * 1.85;
                f.mirror(1, FACET, s, -3.45,-3.00, .35,y,4.90,y-1,4.40,y+.65,.70,y+1.40);
                f.mirror(1, WHITE, s, -3.62,-3.47, .75,y+.95,4.47,y-.30,4.40,y+.10,1,y+1.35);
                f.mirror(1, GREEN, s, -3.72,-3.65, 1.15,y+.88,3.50,y+.12,3.15,y+.43,1.16,y+1.07);
            }
            f.mirror(1, FACET, s, 3.45,3.00, .55,.10,4.60,.40,4.85,4.50,1.50,8.70);
            f.mirror(1, WHITE, s, 3.68,3.47, .80,1,4.20,1.10,3.80,1.60,1,2.15);
        }
        f.plate(1, BLACK, -4.14,-3.45, 0,1.50, 2.05,3.90, 0,7, -2.05,3.90);
        f.plate(1, GREEN, -4.33,-4.15, 0,2.15, 1.65,3.95, 0,6.25, -1.65,3.95);
        f.plate(1, BLACK, -4.48,-4.34, 0,2.65, 1.14,3.98, 0,5.55, -1.14,3.98);
        f.plate(1, RED, -4.60,-4.49, 0,3, .78,3.96, 0,5.05, -.78,3.96);
        f.plate(1, WHITE, -4.73,-4.61, 0,3.35, .19,3.90, 0,4.68, -.19,3.90);
        for (int i = 0; i < 5; i++) {
            f.plate(1, GREEN, 3.85,3.66, 0,.4+i*2, .4,1+i*2, 0,1.65+i*2, -.4,1+i*2);
        }
        f.plate(1, WHITE, -3.80,-3.25, -4.80,10.70, 0,11.20, 4.80,10.70,
               4.50,11.45, 0,12.60, -4.50,11.45);
        f.plate(1, RED, -3.98,-3.81, 0,10.80, 1.05,11.55, 0,12.30, -1.05,11.55);

        // Arms: joint 2 is the left side, joint 3 the right.
        for (int j : new int[] {2, 3}) {
            int s = j == 2 ? -1 : 1;
            // Each arm shell is centred at x = s, one unit towards its own side.
            f.shell(j, BLACK, s, new double[][] {{-2.10,2.70,2.80},{3.20,2.60,2.60},{9.90,2.70,2.70}});
            f.mirror(j, FACET, s, -3.20,2.50,-1.50,-2.30,.80,-4,6,-3.20,6.80,
                    -.65,3.50,1.80,-1,.50);
            f.mirror(j, WHITE, s, -3.50,-3.22,-.20,-2.70,1,-3.70,5.60,-3,6.10,
                    -1.65,4.80,-2.05,1,-2.75);
            f.mirror(j, RED, s, -3.67,-3.51,.80,-2.10,4.90,-1.60,4.20,-.70,
                    1.35,-1.12);
            f.horn(j, new DeathmanGeometry.P[] {p(s*3.90,-2.60,.40), p(s*6.20,-4.40,.65), p(s*7.10,-6.30,.90)},
                   new double[] {.85, .54, .015});
            for (int i = 0; i < 2; i++) f.mirror(j, FACET, s, -3.05,2.40,-1.10,
                    .90+i*1.80, 3.80,.25+i*1.80, 4.30,1.90+i*1.80,1.10,
                    2.80+i*1.80, -1.10,2.15+i*1.80);

            f.mirror(j, FACET, s, -3.25,2.70,-1.75,4.10,3.15,3.70,4.10,7.80,
                    2.50,10.95,-1.50,10.30);
            f.mirror(j, WHITE, s, -3.50,-3.27,3,4.20,3.70,7.70,2.40,10.15,
                    1.75,10.25,2.95,7.70,2.40,4.55);
            f.mirror(j, GREEN, s, -3.64,-3.51,.10,5,1.45,4.50,1.20,8.90,
                    .15,9.85,-.38,8.85);
            f.mirror(j, RED, s, -3.83,-3.65,.37,5.70,.79,5.45,.70,8.40,
                    .24,8.90);
            f.mirror(j, WHITE, s, -3.43,-3.15,-1.35,8.80,1,9.35,2,10.65,
                    -.60,10.05);
            f.mirror(j, FACET, s, -.70,.70,3.40,5.10,5.05,7.40,4.70,10.70,
                    3,12.65,3.65,8.80);
            f.mirror(j, GREEN, s, -.87,-.72,4.75,7.40,4.50,10.10,3.25,12,
                    4.12,9.70);

            // Palm with four fingers.
            f.shell(j, BLACK, s, new double[][] {{10.00,2.50,2.00},{12.30,2.65,1.70}});
            f.mirror(j, GREEN, s, -2.10,-1.95,-1.25,10.40,2.80,10.30,2.50,10.70,
                    -1,10.80);
            for (int i = 0; i < 4; i++) {
                // For s = 1 the finger bases fall at x = −0.85, 0.39, 1.63 and 2.87; for s = −1 at
                // −2.85, −1.61, −0.37 and 0.87.
                double x = s + (-1.85 + i * 1.24);
                f.horn(j, new DeathmanGeometry.P[] {
                                p(x, 12, -.20), p(x+s*.20, 13.50, -.50),
                                p(x+s*.10, 14.90, -1.40), p(x, 15.15, -2.30)},
                        new double[] {.45, .38, .22, .015});
            }
            // Upward curved inward thumb.
            f.horn(j, new DeathmanGeometry.P[] {
                            p(-s*1.15, 10.60, .20), p(-s*2.70, 11.40, -.10),
                            p(-s*3.10, 12.80, -1.10), p(-s*2.40, 13.70, -1.80)},
                    new double[] {.60, .45, .24, .015});
        }
        return List.copyOf(f.faces);
    }

    /**
     * Small vector helpers; each one returns a new point.
     */
    private static DeathmanGeometry.P p(double x,double y,double z){return new DeathmanGeometry.P(x,y,z);}
    private static DeathmanGeometry.P add(DeathmanGeometry.P a, DeathmanGeometry.P b){
        return p(a.x()+b.x(), a.y()+b.y(), a.z()+b.z());
    }
    private static DeathmanGeometry.P sub(DeathmanGeometry.P a, DeathmanGeometry.P b){
        return p(a.x()-b.x(), a.y()-b.y(), a.z()-b.z());
    }
    private static DeathmanGeometry.P mul(DeathmanGeometry.P a, double s){
        return p(a.x()*s, a.y()*s, a.z()*s);
    }
    private static DeathmanGeometry.P cross(DeathmanGeometry.P a, DeathmanGeometry.P b){
        return p(a.y()*b.z()-a.z()*b.y(), a.z()*b.x()-a.x()*b.z(), a.x()*b.y()-a.y()*b.x());
    }
    private static DeathmanGeometry.P unit(DeathmanGeometry.P a){
        double l=Math.sqrt(a.x()*a.x()+a.y()*a.y()+a.z()*a.z());
        // A near-zero vector returns +y instead of being divided by its tiny length.
        return l<1e-8 ? p(0,1,0) : mul(a,1/l);
    }

    private static final class Builder {
        final List<Face> faces = new ArrayList<>();

        /** Adds the face unless it is degenerate. */
        void face(int j, int m, DeathmanGeometry.P a, DeathmanGeometry.P b,
                DeathmanGeometry.P c, DeathmanGeometry.P d) {
            // Only a, b and c are tested: the squared cross product must exceed 1e-12, that is,
            // parallelogram area above 1e-6.
            var n = cross(sub(b,a), sub(c,a));
            if (n.x()*n.x()+n.y()*n.y()+n.z()*n.z() > 1e-12) faces.add(new Face(j,m,a,b,c,d));
        }

        void tri(int j,int m,DeathmanGeometry.P a,DeathmanGeometry.P b,DeathmanGeometry.P c) {
            // A triangle is stored as a quad with its last vertex repeated, so `Face` keeps four
            // corners.
            face(j,m,a,b,c,c);
        }
        void mirror(int j,int m,int side,double z0,double z1,double... xy) {
            // The varargs array is cloned before even-indexed x values are scaled by side, so the
            // caller's array stays unchanged.
            double[] mirrored = xy.clone(); for (int i=0;i<mirrored.length;i+=2) mirrored[i]*=side;
            plate(j,m,z0,z1,mirrored);
        }
        /** Extrudes a polygon between depths z0 and z1, winding chosen from its signed area. */
        void plate(int j,int m,double z0,double z1,double... xy) {
            // `cx` and `cy` are the vertex average; `ta` is twice the signed polygon area by the
            // shoelace sum.
            int n = xy.length/2; double cx=0,cy=0,ta=0;
            for (int i=0;i<n;i++) { cx+=xy[i*2]/n; cy+=xy[i*2+1]/n;
                int k=(i+1)%n; ta+=xy[2*i]*xy[2*k+1]-xy[2*k]*xy[2*i+1]; }
            // The front cap's centre is pushed 0.06 beyond z0, away from z1, giving a shallow
            // point; the back cap's centre stays on z1.
            var front=p(cx,cy,z0+(z0<z1?-.06:.06)); var back=p(cx,cy,z1);
            for(int i=0;i<n;i++){ int k=(i+1)%n;
                var a=p(xy[2*i],xy[2*i+1],z0); var b=p(xy[2*k],xy[2*k+1],z0);
                var b2=p(b.x(),b.y(),z1); var a2=p(a.x(),a.y(),z1);
                // The triangle order flips when exactly one of positive area and z0 > z1 holds, so
                // outlines of either orientation and either depth order get the same winding
                // relation.
                if ((ta>0)!=(z0>z1)) { tri(j,m,front,b,a); tri(j,m,back,a2,b2); face(j,m,a,b,b2,a2);}
                else { tri(j,m,front,a,b); tri(j,m,back,b2,a2); face(j,m,b,a,a2,b2);}
            }
        }
        /**
         * Each row is {y, half width, half depth}; the rectangle's corners are cut by 0.6, giving
         * an octagon centred at x.
         */
        void shell(int j,int m,double x,double[][] rows){
            var rings=new ArrayList<DeathmanGeometry.P[]>();
            for(var r:rows){
                double y=r[0], w=r[1], h=r[2], c=.6;
                rings.add(new DeathmanGeometry.P[]{p(x-w+c,y,-h),p(x+w-c,y,-h),p(x+w,y,-h+c),
                        p(x+w,y,h-c),p(x+w-c,y,h),p(x-w+c,y,h),p(x-w,y,h-c),p(x-w,y,-h+c)});
            }
            connect(j,m,rings,false);
        }
        void horn(int j,DeathmanGeometry.P[] path,double[] radii){
            var rings=new ArrayList<DeathmanGeometry.P[]>();
            for(int i=0;i<path.length;i++){
                // The tangent runs between the neighbouring path points, or to the next or
                // previous point at the ends.
                var t=unit(sub(path[Math.min(path.length-1,i+1)],path[Math.max(0,i-1)]));
                // When the tangent is nearly vertical, z replaces y as the reference axis, so the
                // cross product keeps a usable length.
                var u=unit(cross(t,Math.abs(t.y())>.9?p(0,0,1):p(0,1,0)));
                var v=unit(cross(u,t));
                var ring=new DeathmanGeometry.P[8];
                // Eight points spaced 45 degrees apart around the path point, at that point's
                // radius.
                for(int k=0;k<8;k++){ double a=Math.PI*k/4;
                    ring[k]=add(path[i],add(mul(u,Math.cos(a)*radii[i]),mul(v,Math.sin(a)*radii[i])));}
                rings.add(ring);
            }
            connect(j,WHITE,rings,true);
        }
        void connect(int j,int m,List<DeathmanGeometry.P[]> rings,boolean bevel){
            // Needs at least one ring, all the same length; a single ring yields only its two
            // caps.
            int n=rings.getFirst().length;
            for(int r=1;r<rings.size();r++) for(int i=0;i<n;i++){ int k=(i+1)%n;
                // Bevelled tubes colour their first segment `BLACK`, then the strips from vertices
                // 0 and 1 `GREEN` and the rest `WHITE`.
                int fm=bevel?(r==1?BLACK:(i==0||i==1?GREEN:WHITE)):m;
                face(j,fm,rings.get(r-1)[i],rings.get(r)[i],rings.get(r)[k],rings.get(r-1)[k]);
            }
            // Both ends are closed with triangle fans from vertex 0; the last cap runs in reverse
            // so the two caps wind opposite ways.
            for(int i=1;i<n-1;i++) {
                tri(j,m,rings.getFirst()[0],rings.getFirst()[i],rings.getFirst()[i+1]);
                tri(j,m,rings.getLast()[0],rings.getLast()[i+1],rings.getLast()[i]);
            }
        }
    }
}
