/*
 * Draws the paranoia ability's particle and sound effects on the server. Each public entry first
 * passes a shared effect to WorldVoiceVfx.emit, then runs its drawing inside draw, which only acts
 * in a ServerLevel and routes failures to ParanoiaSkill.log. The shapes come from ring, line and
 * triangle, and every dot goes through point. When point gets no player it sends particles to
 * everyone nearby; ready and warning pass the owning ServerPlayer, so those markers are sent only
 * to that player.
 */
package com.jalsavo.worldvoice.skills.ability;

import com.jalsavo.worldvoice.skills.vfx.WorldVoiceVfx;

import java.util.function.Consumer;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ParanoiaVisuals {
    private static final DustParticleOptions LIME = new DustParticleOptions(new Vector3f(0.76F,1F,0.18F),.9F);
    private static final DustParticleOptions VIOLET = new DustParticleOptions(new Vector3f(0.48F,0.24F,0.88F),.9F);
    private static final DustParticleOptions WHITE = new DustParticleOptions(new Vector3f(0.95F,1F,0.8F),.9F);
    private ParanoiaVisuals(){}
    public static void ping(LivingEntity o,double r){
        // A radius that is not positive falls back to 1.4. emit gets the uncapped radius, while
        // the lime ring below is capped at 9.
        WorldVoiceVfx.emit(o,null,WorldVoiceVfx.PARANOIA,WorldVoiceVfx.CAST,0,r>0?r:1.4,false);
        draw(o,l->{
            Vec3 c=o.position().add(0,.12,0);
            ring(l,null,c,r>0?Math.min(9,r):1.4,LIME,36);
            ring(l,null,c.add(0,.16,0),.75,VIOLET,24);
            // Four white posts stand at quarter turns (0, π/2, π, 3π/2), one block from the
            // centre, and each rises 0.65 in four points.
            for(int i=0;i<4;i++){
                double a=i*Math.PI/2;
                Vec3 b=c.add(Math.cos(a),0,Math.sin(a));
                line(l,null,b,b.add(0,.65,0),WHITE,4);
            }
            sound(l,o,.45F,1.6F);
        });
    }
    public static void reflex(LivingEntity o){
        WorldVoiceVfx.emit(o,null,WorldVoiceVfx.PARANOIA,WorldVoiceVfx.BURST,1,1.7,false);
        draw(o,l->{
            // right gives a horizontal unit vector across the look direction, so the triangles
            // stand in a vertical plane facing where the entity looks.
            Vec3 c=o.position().add(0,1,0),r=right(o.getLookAngle());
            // Three stacked triangles, each 0.12 higher than the last, have radii 0.7, 0.95 and
            // 1.2 and are turned by 0, π/3 and 2π/3; only the middle one is white.
            for(int i=0;i<3;i++)triangle(l,null,c.add(0,i*.12,0),r,.7+i*.25,i==1?WHITE:VIOLET,6,i*Math.PI/3);
            ring(l,null,o.position().add(0,.13,0),1.1,LIME,24);
            sound(l,o,.5F,1.25F);
        });
    }
    public static void guard(LivingEntity o,boolean automatic){
        // For automatic guards, emit gets 1 and a larger lime triangle is added, turned by π so it
        // points opposite the white one.
        WorldVoiceVfx.emit(o,null,WorldVoiceVfx.PARANOIA,WorldVoiceVfx.GUARD,automatic?1:0,1,false);
        draw(o,l->{
            Vec3 c=o.position().add(0,1,0),r=right(o.getLookAngle());
            triangle(l,null,c,r,.95,WHITE,8,0);
            if(automatic)triangle(l,null,c,r,1.25,LIME,6,Math.PI);
        });
    }
    public static void ready(LivingEntity owner,int charges,boolean threat){
        // The aura is emitted for any owner type; the personal markers below are drawn only for
        // players.
        if(charges>0||threat)WorldVoiceVfx.emit(owner,null,WorldVoiceVfx.PARANOIA,WorldVoiceVfx.AURA,0,.8,true);
        if(!(owner instanceof ServerPlayer sp))return;
        draw(sp,l->{
            // Charges are clamped to 0..7 and placed at sevenths of a circle of radius 0.7, so 3
            // charges sit at 0, 2π/7 and 4π/7. With perSide 1 each marker is just its three corner
            // points.
            for(int i=0;i<Math.max(0,Math.min(7,charges));i++){
                double a=i*Math.PI*2/7;
                triangle(l,sp,owner.position().add(Math.cos(a)*.7,.3,Math.sin(a)*.7),right(owner.getLookAngle()),.1,VIOLET,1,0);
            }
            if(threat)ring(l,sp,owner.position().add(0,.12,0),.45,LIME,12);
        });
    }
    public static void warning(LivingEntity owner,LivingEntity target){
        if(target!=null)WorldVoiceVfx.emit(owner,target,WorldVoiceVfx.PARANOIA,WorldVoiceVfx.MARK,0,.35,true);
        if(!(owner instanceof ServerPlayer sp))return;
        draw(sp,l->{
            // The shared mark above is still emitted for any non-null target, but the arrow is
            // skipped for dead, removed or other-level targets.
            if(target==null||!target.isAlive()||target.isRemoved()||target.level()!=owner.level())return;
            Vec3 d=target.position().subtract(owner.position());
            // Nothing is drawn past 66 blocks (squared length above 4356) or for a non-finite
            // offset.
            if(!Double.isFinite(d.lengthSqr())||d.lengthSqr()>66*66)return;
            // When the target is almost straight above or below, the horizontal direction is
            // undefined, so the look angle supplies right and the arrow points vertically from
            // head height.
            boolean vertical=Math.hypot(d.x,d.z)<1.0E-8;
            Vec3 right=right(vertical?owner.getLookAngle():d);
            // With right = (z/h, 0, -x/h), this gives (x/h, 0, z/h), the horizontal direction
            // toward the target.
            Vec3 forward=new Vec3(-right.z,0,right.x);
            boolean visible=owner.hasLineOfSight(target);
            // The tip sits 1.15 toward the target at height 0.35 + clamp(d.y*0.04, -0.2, 0.35); a
            // target 5 blocks below gives 0.15. In the vertical case the tip is at 1.55 or 0.75.
            Vec3 tip=vertical?owner.position().add(0,1.15+(d.y>=0?.4:-.4),0):
                owner.position().add(forward.scale(1.15)).add(0,.35+Math.max(-.2,Math.min(.35,d.y*.04)),0);
            Vec3 rear=vertical?owner.position().add(0,1.15,0):tip.add(forward.scale(-.3));
            // The two lines run from rear points 0.2 to either side into the tip, forming a
            // chevron: lime with line of sight, violet without.
            line(l,sp,rear.add(right.scale(-.2)),tip,visible?LIME:VIOLET,3);
            line(l,sp,tip,rear.add(right.scale(.2)),visible?LIME:VIOLET,3);
            // A visible target within 32 blocks gets a small lime marker 0.4 above its box height,
            // which is capped at 4.
            if(visible&&d.lengthSqr()<=32*32)triangle(l,sp,target.position().add(0,Math.min(4,target.getBoundingBox().getYsize())+.4,0),right,.25,LIME,3,0);
        });
    }
    private static void triangle(ServerLevel l,ServerPlayer s,Vec3 c,Vec3 r,double radius,DustParticleOptions color,int perSide,double turn){
        for(int i=0;i<3;i++){
            // The first corner sits at π/2 + turn, so with turn 0 it points straight up; corners
            // are 2π/3 apart.
            double a=Math.PI/2+turn+i*Math.PI*2/3,b=a+Math.PI*2/3;
            Vec3 p=c.add(r.scale(Math.cos(a)*radius)).add(0,Math.sin(a)*radius,0),q=c.add(r.scale(Math.cos(b)*radius)).add(0,Math.sin(b)*radius,0);
            // j stops before perSide, so a side leaves out its end corner, which the next side
            // draws as its start.
            for(int j=0;j<perSide;j++)point(l,s,color,p.add(q.subtract(p).scale((double)j/perSide)));
        }
    }

    /**
     * Returns (z, 0, -x) divided by the horizontal length, a unit vector perpendicular to the
     * direction. It falls back to +X when that length is zero or not finite.
     */
    private static Vec3 right(Vec3 direction){
        double horizontal=Math.hypot(direction.x,direction.z);
        return Double.isFinite(horizontal)&&horizontal>1.0E-8?
            new Vec3(direction.z/horizontal,0,-direction.x/horizontal):new Vec3(1,0,0);
    }
    private static void line(ServerLevel l,ServerPlayer s,Vec3 a,Vec3 b,DustParticleOptions c,int n){
        for(int i=0;i<n;i++)point(l,s,c,a.add(b.subtract(a).scale((double)i/(n-1))));
    }
    private static void ring(ServerLevel l,ServerPlayer s,Vec3 c,double r,DustParticleOptions color,int n){
        for(int i=0;i<n;i++){double a=i*Math.PI*2/n;point(l,s,color,c.add(Math.cos(a)*r,0,Math.sin(a)*r));}
    }
    private static void point(ServerLevel l,ServerPlayer s,DustParticleOptions c,Vec3 p){
        // NaN or infinite coordinates are dropped here, so a bad vector from any shape never
        // reaches sendParticles.
        if(!Double.isFinite(p.x)||!Double.isFinite(p.y)||!Double.isFinite(p.z))return;
        if(s==null)l.sendParticles(c,p.x,p.y,p.z,1,0,0,0,0);else l.sendParticles(s,c,false,p.x,p.y,p.z,1,0,0,0,0);
    }
    private static void sound(ServerLevel l,LivingEntity o,float v,float p){
        // A null player argument plays the sound to everyone nearby, the owner included.
        l.playSound(null,o.getX(),o.getY(),o.getZ(),SoundEvents.AMETHYST_BLOCK_RESONATE,SoundSource.PLAYERS,v,p);
    }
    private static void draw(LivingEntity owner,Consumer<ServerLevel> action){
        // Null owners and client levels draw nothing. Runtime and linkage errors are logged
        // instead of propagating into the calling skill code.
        if(owner==null||!(owner.level() instanceof ServerLevel level)||level.isClientSide)return;
        try{action.accept(level);}catch(RuntimeException|LinkageError e){ParanoiaSkill.log(e);}
    }
}
