/*
 * Builds the quad geometry for scarred seams and stitches, progress-driven glows, orbiting motes,
 * burst rings, a hand rune and a shield wall, and passes every quad to a caller-supplied Sink
 * instead of drawing it. Seam layouts for joints 0 to 5 are built once into the immutable SEAMS
 * table, which is the only shared state. jointBase draws the scars and stitches, jointGlow
 * overlays pulsing light, and joint calls them in that order. Most shapes are ribbons: a segment
 * widened sideways, perpendicular to both the segment and a normal. The shared energy function
 * turns time and progress into a brightness factor.
 */
package com.jalsavo.worldvoice.skills.deathman;

import java.util.ArrayList;
import java.util.List;

public final class DeathmanGeometry {
    public static final int VIOLET = 0xB07BFF;
    public static final int CORE = 0xF5E9FF;
    public static final int DARK = 0x241D30;
    private static final int SCAR = 0x766573;
    private static final int THREAD = 0xC3B7CE;
    /**
     * Used both as positions and as direction vectors.
     */
    public record P(double x, double y, double z) {}
    /**
     * Receives the four corners in perimeter order, a packed RGB color and an alpha.
     */
    public interface Sink { void quad(P a, P b, P c, P d, int color, double alpha); }
    /**
     * A seam runs from a to b; every layer drawn on it is lifted along normal, and stitches sets
     * how many stitch marks it gets.
     */
    private record Seam(P a,P b,P normal,int stitches) {}
    private static final List<List<Seam>> SEAMS = seams();

    private DeathmanGeometry() {}

    /**
     * Joint 0 gets five seams on the faces at z ±4.55 and x ±4.55, and joint 1 gets two seams plus
     * a cuff. Joints 2 to 5 share one shape shifted by sx (-1, 1, 0, 0), spanning y .2 to 8.7 for
     * joints 2 and 3 and y 1 to 10.5 for joints 4 and 5.
     */
    private static List<List<Seam>> seams() {
        ArrayList<List<Seam>> out = new ArrayList<>();
        for (int joint = 0; joint < 6; joint++) {
            var list = new ArrayList<Seam>();
            if (joint == 0) {
                seam(list,-3.1,-7.2,-4.55,-1.25,-.9,-4.55,0,0,-1,6); seam(list,-2.8,-1.35,-4.55,2.9,-.7,-4.55,0,0,-1,5);
                seam(list,1.0,-7.1,4.55,-.2,-.8,4.55,0,0,1,6); seam(list,-4.55,-5.6,-2.8,-4.55,-2.4,2.6,-1,0,0,5);
                seam(list,4.55,-5.9,2.7,4.55,-2.2,-2.8,1,0,0,5);
            } else if (joint == 1) {
                seam(list,-3.2,1.2,-2.31,3.1,7.3,-2.31,0,0,-1,7); seam(list,.3,1.1,2.31,-.3,10.5,2.31,0,0,1,8); cuff(list,-4.31,4.31,2.31,9.2,6,3);
            } else {
                double sx = joint == 2 ? -1 : joint == 3 ? 1 : 0, y0 = joint < 4 ? .2 : 1, y1 = joint < 4 ? 8.7 : 10.5;
                seam(list,sx-.65,y0,-2.31,sx+.45,y1,-2.31,0,0,-1,7); seam(list,sx+.6,y0,2.31,sx-.4,y1,2.31,0,0,1,6); cuff(list,sx-2.31,sx+2.31,2.31,joint<4?6.1:6.7,3,3);
            }
            out.add(List.copyOf(list));
        }
        return List.copyOf(out);
    }

    private static void seam(List<Seam> s,double ax,double ay,double az,double bx,double by,double bz,double nx,double ny,double nz,int n){s.add(new Seam(new P(ax,ay,az),new P(bx,by,bz),new P(nx,ny,nz),n));}
    /**
     * Rings a box at height y with four seams: front and back at -z and +z with n stitches, and
     * the two sides with m stitches, each with an outward normal.
     */
    private static void cuff(List<Seam> s,double x0,double x1,double z,double y,int n,int m){seam(s,x0,y,-z,x1,y,-z,0,0,-1,n);seam(s,x1,y,z,x0,y,z,0,0,1,n);seam(s,x0,y,z,x0,y,-z,-1,0,0,m);seam(s,x1,y,-z,x1,y,z,1,0,0,m);}

    /**
     * Glow quads are emitted after base quads, so a sink that draws in order paints the glow on
     * top.
     */
    public static void joint(int joint, int stage, double time, double progress, Sink sink) {
        jointBase(joint, stage, time, progress, sink);
        jointGlow(joint, stage, time, progress, sink);
    }
    /**
     * Out-of-range joint or stage and non-finite time or progress make the callers return without
     * drawing anything.
     */
    private static boolean valid(int joint,int stage,double time,double progress){return joint>=0&&joint<6&&stage>=0&&stage<6&&Double.isFinite(time)&&Double.isFinite(progress);}

    public static void jointBase(int joint, int stage, double time, double progress, Sink sink) {
        if(!valid(joint,stage,time,progress))return;
        for (var seam : SEAMS.get(joint)) {
            // Each layer is lifted a little further along the normal than the last (0, .008, .016,
            // .031), so scar, dark line, stitch shadow and thread stack without sharing a plane.
            ribbon(sink,seam.a,seam.b,seam.normal,.16,SCAR,.62);
            ribbon(sink,move(seam.a,seam.normal,.008),move(seam.b,seam.normal,.008),seam.normal,.063,DARK,.98);
            stitches(seam,(a,b,normal,i)->{ribbon(sink,move(a,normal,.016),move(b,normal,.016),normal,.104,DARK,.96);ribbon(sink,move(a,normal,.031),move(b,normal,.031),normal,.052,THREAD,.96);});
        }
    }

    public static void jointGlow(int joint, int stage, double time, double progress, Sink sink) {
        // i staggers the pulse phase by .7 per seam.
        if(!valid(joint,stage,time,progress)||progress<=0)return;int i=0;
        for (var seam : SEAMS.get(joint)) {
            double pulse=energy(time,progress,i++*.7);
            ribbon(sink,move(seam.a,seam.normal,.049),move(seam.b,seam.normal,.049),seam.normal,.26,VIOLET,.20*pulse);
            ribbon(sink,move(seam.a,seam.normal,.061),move(seam.b,seam.normal,.061),seam.normal,.035,CORE,.90*pulse);
            // The phase k*.8+joint means the same stitch index pulses out of step on different
            // joints.
            stitches(seam,(a,b,normal,k)->{double local=energy(time,progress,k*.8+joint);ribbon(sink,move(a,normal,.065),move(b,normal,.065),normal,.22,VIOLET,.28*local);ribbon(sink,move(a,normal,.080),move(b,normal,.080),normal,.083,VIOLET,.90*local);ribbon(sink,move(a,normal,.092),move(b,normal,.092),normal,.034,CORE,local);});
        }
        // fade reaches 1 at progress 10, and shift matches the sx offset used for joints 2 and 3.
        double fade=clamp(progress/10), shift=joint==2?-1:joint==3?1:0;
        // Draws 2+stage motes, e.g. 5 at stage 3, in three height tiers 2.8 apart. Each mote
        // cycles over 24 time units, shrinking its orbit from radius 4.3 to 2.7 as alpha rises
        // from .35 to .85 of fade.
        for(int k=0;k<2+stage;k++){double phase=fract(time/24+k*.193),angle=time*.055+k*2.399,r=2.7+(1-phase)*1.6;diamond(sink,shift+Math.cos(angle)*r,(joint==0?-7:1)+(k%3)*2.8,Math.sin(angle)*r,.18+(1-phase)*.16,(k%2==0?VIOLET:CORE),fade*(.35+.5*phase));}    }

    private interface StitchSink { void stitch(P a, P b, P normal, int i); }
    private static void stitches(Seam seam, StitchSink sink) {
        // across is perpendicular to the seam within the surface, so stitches cross the seam line.
        P direction=unit(sub(seam.b,seam.a)),across=unit(cross(direction,seam.normal));
        // Stitch centres sit at (i+.5)/count, e.g. .125, .375, .625 and .875 for 4, so they never
        // touch the ends. Each spans ±.34 across, and alternating tilts make neighbours lean
        // opposite ways.
        for(int i=0;i<seam.stitches;i++){P point=lerp(seam.a,seam.b,(i+.5)/seam.stitches);double tilt=i%2==0?.11:-.11;P a=move(move(point,across,-.34),direction,-tilt),b=move(move(point,across,.34),direction,tilt);sink.stitch(a,b,seam.normal,i);}
    }

    /**
     * Ramps in linearly up to progress 10 and pulses around .69 with amplitude .13. Flare adds up
     * to .32 once progress passes 70 and is full from 80, so with progress 80 the value is at
     * least .88 before the cap of 1.
     */
    private static double energy(double time, double progress, double phase) {double age=80-Math.min(80,progress),flare=clamp(1-age/10);return clamp(progress/10)*Math.min(1,.69+.13*Math.sin(time*.22-phase)+.32*flare);}

    public static void wisps(int stage, double time, double progress, Sink sink) { wisps(stage, time, progress, 2, sink); }
    public static void wisps(int stage, double time, double progress, int detail, Sink sink) {
        // detail is clamped to 0..2 and selects 4, 10 or 16 base motes; stage adds 2 each at detail
        // 2, otherwise 1. E.g. detail 2 at stage 3 gives 22.
        if(stage<0||stage>5||progress<=0||!Double.isFinite(time)||!Double.isFinite(progress))return;detail=Math.max(0,Math.min(2,detail));
        // age stays below 12 only when progress exceeds 68, which is when the burst rings below
        // appear.
        double alpha=clamp(progress/10),age=80-Math.min(80,progress);int baseCount=detail==0?4:detail==1?10:16;
        int n=baseCount+stage*(detail==2?2:1);
        for(int i=0;i<n;i++){
            // Each mote's orbit shrinks from radius .92 to .44 over a 24-unit cycle, while its
            // height climbs from .20 to 1.95 over 85 units.
            double phase=fract(time/24+i*.137),angle=time*.085+i*2.399,r=.44+(1-phase)*.48,y=.20+fract(i*.173+time/85)*1.75,x=Math.cos(angle)*r,z=Math.sin(angle)*r;
            diamond(sink,x,y,z,.032+(1-phase)*.022,(i%3==0?CORE:VIOLET),alpha*(.35+phase*.55));
            // The tail runs to a point .12 rad behind, .08 further out and .10 lower, using the
            // radial direction as its normal.
            if(detail>0){double tail=angle-.12,radius=r+.08;ribbon(sink,new P(x,y,z),new P(Math.cos(tail)*radius,y-.10,Math.sin(tail)*radius),new P(Math.cos(angle),0,Math.sin(angle)),.009,VIOLET,.42*alpha);}        }
        // Two counter-rotating rings fade out over age 0 to 12; the first grows and rises from y
        // .35 while the second shrinks to .8 of that radius and sinks from y 1.5.
        if(age<12&&detail>0){double burst=clamp(1-age/12),radius=.46+age*.075;ring(sink,time*.025,radius,.35+age*.045,CORE,burst*.78,24);ring(sink,-time*.025,radius*.8,1.5-age*.025,VIOLET,burst*.68,24);}
    }

    public static void hand(int stage, double time, double progress, int shieldPoints, int complexity, Sink sink) {
        // Because && binds tighter than ||, it draws when either progress or shieldPoints is
        // positive; shieldPoints is used only for this gate.
        if(stage<0||stage>5||!Double.isFinite(time)||!Double.isFinite(progress)||progress<=0&&shieldPoints<=0)return;
        // Without progress the rune uses a fixed energy of .32; complexity 0 or below gives 5 arc
        // segments, otherwise 9.
        double energy=progress>0?energy(time,progress,0):.32,radius=.115,height=.105;int points=complexity<=0?5:9;
        for(int i=0;i<points;i++){
            // The arc starts at -2.5 rad and covers 3.6 rad on a .115 by .105 ellipse, e.g. .72
            // rad per segment with 5 segments.
            double a0=-2.5+i*3.6/points,a1=-2.5+(i+1)*3.6/points;
            P first=new P(Math.cos(a0)*radius,Math.sin(a0)*height,0),next=new P(Math.cos(a1)*radius,Math.sin(a1)*height,0),normal=new P(0,0,-1);
            ribbon(sink,first,next,normal,.006,VIOLET,.50*energy);
            // Each segment midpoint gets a radial tick ±.014 long, topped by a core line pushed
            // .002 along -z.
            P mid=lerp(first,next,.5),dir=unit(new P(mid.x,mid.y,0));
            P a=move(mid,dir,-.014),b=move(mid,dir,.014);
            ribbon(sink,a,b,normal,.006,VIOLET,.75*energy);
            ribbon(sink,move(a,normal,.002),move(b,normal,.002),normal,.0025,CORE,energy);
        }
        if(progress>0)for(int i=0;i<(complexity<=0?3:8);i++){double angle=time*.11+i*2.399,r=.13+fract(time/20+i*.16)*.045;diamond(sink,Math.cos(angle)*r,Math.sin(angle)*r,0,.009,(i%3==0?CORE:VIOLET),.70*energy);}    }

    public static void shield(double time, int points, Sink sink) {
        // Only 1 to 25 points draw anything; wall alpha grows from about .027 at 1 point to .08 at
        // 25.
        if(points<=0||points>25||!Double.isFinite(time))return;
        int segments=12;double bottom=.40,top=1.55,radius=.69,wall=.68;
        for(int i=0;i<segments;i++){
            // Twelve π/6 panels close the full circle and turn slowly with time.
            double a0=i*Math.PI/6+time*.008,a1=a0+Math.PI/6;
            P p0=new P(Math.cos(a0)*wall,bottom,Math.sin(a0)*wall),p1=new P(Math.cos(a1)*wall,bottom,Math.sin(a1)*wall),p2=new P(Math.cos(a1)*wall,top,Math.sin(a1)*wall),p3=new P(Math.cos(a0)*wall,top,Math.sin(a0)*wall);
            sink.quad(p0,p1,p2,p3,VIOLET,.025+.055*points/25);
        }
        ring(sink,time*.008,radius,bottom,CORE,.55,24);ring(sink,time*.008,radius,top,VIOLET,.65,24);
    }

    /**
     * Each segment fills .83 of its angular slot, leaving a gap. The radial normal makes the band
     * vertical, and a short vertical core tick marks each segment's middle.
     */
    private static void ring(Sink s,double phase,double radius,double y,int color,double alpha,int segments){
        for(int i=0;i<segments;i++){
            double a=phase+i*Math.PI*2/segments,b=phase+(i+.83)*Math.PI*2/segments;
            P pa=new P(Math.cos(a)*radius,y,Math.sin(a)*radius),pb=new P(Math.cos(b)*radius,y,Math.sin(b)*radius),n=new P(Math.cos((a+b)/2),0,Math.sin((a+b)/2));
            ribbon(s,pa,pb,n,.012,color,alpha);
            P mid=lerp(pa,pb,.5);ribbon(s,new P(mid.x,y-.028,mid.z),new P(mid.x,y+.028,mid.z),n,.007,CORE,alpha*.80);
        }
    }

    /**
     * Lies in a constant-z plane, 2r tall and 1.3r wide.
     */
    public static void diamond(Sink s, double x, double y, double z, double r, int color, double alpha) { s.quad(new P(x,y-r,z),new P(x+r*.65,y,z),new P(x,y+r,z),new P(x-r*.65,y,z),color,alpha); }

    /**
     * width is a half-width, since corners move ±width. A segment parallel to n gives a zero cross
     * product, so unit returns zero and the quad collapses. Alpha is clamped to 0..1 here for
     * every caller.
     */
    private static void ribbon(Sink s,P a,P b,P n,double width,int color,double alpha){P dir=unit(cross(sub(b,a),n));s.quad(move(a,dir,-width),move(a,dir,width),move(b,dir,width),move(b,dir,-width),color,clamp(alpha));}
    private static P cross(P a,P b){return new P(a.y*b.z-a.z*b.y,a.z*b.x-a.x*b.z,a.x*b.y-a.y*b.x);}
    private static P sub(P a,P b){return new P(a.x-b.x,a.y-b.y,a.z-b.z);}
    /**
     * Lengths under 1e-9 return the zero vector instead of dividing by nearly zero.
     */
    private static P unit(P p){double l=Math.sqrt(p.x*p.x+p.y*p.y+p.z*p.z);return l<1.0E-9?new P(0,0,0):new P(p.x/l,p.y/l,p.z/l);}    private static P move(P p,P d,double s){return new P(p.x+d.x*s,p.y+d.y*s,p.z+d.z*s);}    private static P lerp(P a,P b,double t){return move(a,sub(b,a),t);}
    private static double clamp(double v){return Math.max(0,Math.min(1,v));}
    /**
     * Stays in [0,1) for negatives too, e.g. -0.25 gives 0.75.
     */
    private static double fract(double v){return v-Math.floor(v);}
}
