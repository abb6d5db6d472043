// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum (the real game is not available here).
package net.minecraft.client.renderer.culling;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The view volume: boxes are tested relative to the camera against the projection times view matrix. */
public class Frustum {
    private final FrustumIntersection intersection;
    private final Vec3 camera;

    public Frustum(Matrix4f projectionView, Vec3 camera) {
        this.intersection = new FrustumIntersection(projectionView);
        this.camera = camera;
    }

    public boolean isVisible(AABB box) {
        return intersection.testAab((float) (box.minX - camera.x), (float) (box.minY - camera.y), (float) (box.minZ - camera.z),
                (float) (box.maxX - camera.x), (float) (box.maxY - camera.y), (float) (box.maxZ - camera.z));
    }
}
