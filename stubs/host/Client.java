// Stand-in host: the game client, run in the server's process as in single-player: level mirror, ticks, payloads, input, frames.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The client plays as the first player to join. It mirrors that player's level (players and mobs with the server's
 * ids, UUIDs, positions and health), ticks once for each server tick of its player, hands that player's payloads to
 * the client handlers of the payload table, and draws frames on the recording renderer.
 */
public final class Client {
    private static final Map<String, Integer> KEYS = Map.of("escape", 256, "enter", 257, "tab", 258, "backspace", 259,
            "right", 262, "left", 263, "down", 264, "up", 265);
    private static Client current;
    private final ModContainer container;
    private final Minecraft minecraft = new Minecraft();
    private final Map<ResourceLocation, LayeredDraw.Layer> layers = new LinkedHashMap<>();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private ServerPlayer account;
    private double mouseX;
    private double mouseY;

    private Client(ModContainer container) {
        this.container = container;
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, PlayerEvent.PlayerLoggedInEvent.class, this::joined);
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> {
            if (event.getEntity() != account) return;
            account = null;
            minecraft.setScreen(null);
            minecraft.level = null;
            minecraft.player = null;
        });
        // Unlike the game, whose client ticks on its own clock, this client ticks only after its
        // player's server tick, at lowest priority so the other listeners of that tick run first.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, PlayerTickEvent.Post.class, event -> {
            if (event.getEntity() == account) tick();
        });
    }

    /** Loader hook: starts the client; returns the registration events the loader posts on the mod bus, in order. */
    static List<Event> start(ModContainer container) {
        current = new Client(container);
        Minecraft minecraft = current.minecraft;
        return List.of(new RegisterKeyMappingsEvent(minecraft.options), new RegisterGuiLayersEvent(current.layers),
                new EntityRenderersEvent.AddLayers(minecraft.getEntityRenderDispatcher().playerRenderers));
    }

    /** Console hook: runs a client command (see "client"). */
    public static void run(String[] a, Consumer<String> out) {
        if (current == null) {
            out.accept("unknown command " + a[0] + " (try help)");
            return;
        }
        try {
            current.command(a, out);
        } finally {
            current.minecraft.gui.forEach(out);
            current.minecraft.gui.clear();
        }
    }

    /** The first player to join is the one this client plays as; it receives what the server sends that player. */
    private void joined(PlayerEvent.PlayerLoggedInEvent event) {
        if (account != null || !(event.getEntity() instanceof ServerPlayer player)) return;
        account = player;
        Consumer<Object> server = player.connection;
        player.connection = packet -> {
            server.accept(packet);
            if (packet instanceof CustomPacketPayload payload && account == player) {
                sync();
                // Work a handler hands over runs at once on this thread and reports done
                // immediately, whereas the game queues it for the client's main thread.
                NetworkRegistry.handleClient(payload, work -> {
                    work.run();
                    return CompletableFuture.completedFuture(null);
                });
            }
        };
        sync();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
    }

    /**
     * Brings the client level up to date with the player's server level: a new level on a dimension change, copies of
     * the living entities (a new local player after a respawn), and the removal of those that are gone.
     */
    private void sync() {
        if (account == null) return;
        Level from = account.level();
        if (minecraft.level == null || minecraft.level.dimension() != from.dimension()) {
            minecraft.level = new ClientLevel(from.dimension());
            minecraft.player = null;
        }
        ClientLevel level = minecraft.level;
        for (Entity copy : level.getAllEntities()) {
            Entity original = from.getEntity(copy.getUUID());
            if (original == null || original.isRemoved() || copy == minecraft.player && !copy.isAlive() && account.isAlive()) copy.discard();
        }
        // Entities are copied straight from the server's objects, with no packets or
        // interpolation, unlike a real client, which learns them from network updates.
        for (Entity entity : from.getAllEntities()) {
            if (!(entity instanceof LivingEntity original) || original.isRemoved()) continue;
            LivingEntity copy = (LivingEntity) level.getEntity(original.getUUID());
            if (copy == null) {
                copy = original == account ? (minecraft.player = new LocalPlayer(minecraft, level, account.getScoreboardName()))
                        : original instanceof Player player ? new RemotePlayer(level, player.getScoreboardName())
                        : new Mob(level, original.getMaxHealth());
                copy.setId(original.getId());
                copy.setUUID(original.getUUID());
                level.addFreshEntity(copy);
            }
            copy.setPos(original.position());
            copy.setYRot(original.getYRot());
            copy.setXRot(original.getXRot());
            copy.yBodyRotO = original.yBodyRotO;
            copy.yBodyRot = original.yBodyRot;
            copy.tickCount = original.tickCount;
            copy.setInvisible(original.isInvisible());
            copy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(original.getMaxHealth());
            copy.setHealth(original.getHealth());
            copy.setItemInHand(InteractionHand.MAIN_HAND, original.getMainHandItem());
            copy.setItemInHand(InteractionHand.OFF_HAND, original.getOffhandItem());
            if (original instanceof Player player && copy instanceof Player mirror) {
                mirror.setGameMode(player.isCreative(), player.isSpectator());
                mirror.setMainArm(player.getMainArm());
            }
        }
    }

    /** One client tick: the game's own keys (F5 cycles the camera while no screen is open), then ClientTickEvent.Post. */
    private void tick() {
        sync();
        while (minecraft.options.keyTogglePerspective.consumeClick()) {
            if (minecraft.screen == null) minecraft.options.setCameraType(minecraft.options.getCameraType().cycle());
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private void command(String[] a, Consumer<String> out) {
        sync();
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "client" -> state(out);
            case "key" -> {
                KeyMapping key = minecraft.options.keyMappings.stream()
                        .filter(mapping -> mapping.getName().equals(a[1]) || mapping.getName().endsWith("." + a[1])).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no key mapping " + a[1]));
                key.click();
                tick();
                out.accept("pressed " + key.getName() + ", then one client tick; screen " + screen());
            }
            case "screen" -> {
                if (a.length > 1 && a[1].equals("config")) {
                    String id = a.length > 2 ? a[2] : container.getModId();
                    ModContainer mod = ModList.get().getModContainerById(id).orElseThrow(() -> new IllegalArgumentException("no mod " + id));
                    IConfigScreenFactory factory = mod.getCustomExtension(IConfigScreenFactory.class)
                            .orElseThrow(() -> new IllegalArgumentException(id + " has no config screen"));
                    minecraft.setScreen(factory.createScreen(mod, minecraft.screen));
                }
                out.accept("screen " + screen());
            }
            case "click" -> {
                Screen screen = open();
                mouseX = Double.parseDouble(a[1]);
                mouseY = Double.parseDouble(a[2]);
                boolean taken = screen.mouseClicked(mouseX, mouseY, 0);
                if (minecraft.screen != null) minecraft.screen.mouseReleased(mouseX, mouseY, 0);
                out.accept("click " + a[1] + "," + a[2] + (taken ? " taken" : " ignored") + "; screen " + screen());
            }
            case "drag" -> {
                Screen screen = open();
                mouseX = Double.parseDouble(a[1]);
                mouseY = Double.parseDouble(a[2]);
                boolean taken = screen.mouseClicked(mouseX, mouseY, 0);
                // The mouse moves to the end in four steps, each reported with its movement, as the game does.
                double toX = Double.parseDouble(a[3]), toY = Double.parseDouble(a[4]), stepX = (toX - mouseX) / 4, stepY = (toY - mouseY) / 4;
                for (int step = 0; step < 4; step++) {
                    mouseX += stepX;
                    mouseY += stepY;
                    taken |= screen.mouseDragged(mouseX, mouseY, 0, stepX, stepY);
                }
                taken |= screen.mouseReleased(mouseX, mouseY, 0);
                out.accept("drag " + a[1] + "," + a[2] + " to " + a[3] + "," + a[4] + (taken ? " taken" : " ignored") + "; screen " + screen());
            }
            case "type" -> {
                Screen screen = open();
                String text = String.join(" ", List.of(a).subList(1, a.length));
                String name = text.toLowerCase(Locale.ROOT);
                int modifiers = name.startsWith("shift+") ? 1 : 0;
                Integer key = KEYS.get(name.substring(modifiers * 6));
                boolean taken = false;
                if (key != null) taken = screen.keyPressed(key, 0, modifiers);
                else for (char c : text.toCharArray()) taken |= screen.charTyped(c, 0);
                out.accept("typed " + text + (taken ? " (taken)" : " (ignored)") + "; screen " + screen());
            }
            case "command" -> {
                String text = String.join(" ", List.of(a).subList(1, a.length)).replaceFirst("^/", "");
                out.accept("/" + text + " returned " + commands.execute(text, new CommandSourceStack()));
            }
            case "render" -> frame(out);
            default -> out.accept("unknown command " + a[0] + " (try help)");
        }
    }

    private Screen open() {
        if (minecraft.screen == null) throw new IllegalStateException("no screen is open");
        return minecraft.screen;
    }

    private String screen() {
        Screen screen = minecraft.screen;
        return screen == null ? "none" : screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"";
    }

    private void state(Consumer<String> out) {
        out.accept(minecraft.player == null ? "client: not in a world" : "client: playing as " + account.getScoreboardName() + " in "
                + minecraft.level.dimension().location() + " (" + minecraft.level.getAllEntities().size() + " entities), camera "
                + minecraft.options.getCameraType().name().toLowerCase(Locale.ROOT) + (minecraft.isPaused() ? ", paused" : ""));
        out.accept("screen " + screen());
        for (KeyMapping key : minecraft.options.keyMappings) {
            out.accept("key " + key.getName() + " \"" + Component.translatable(key.getName()).getString() + "\" ["
                    + Component.translatable(key.getCategory()).getString() + "]: " + key.getTranslatedKeyMessage().getString());
        }
        out.accept("gui layers " + layers.keySet());
        for (ModConfig config : container.getConfigs()) {
            Path file = Path.of("config", config.fileName());
            if (config.type() != ModConfig.Type.CLIENT || !Files.exists(file)) continue;
            try {
                out.accept(file + ": " + String.join("; ", Files.readAllLines(file).stream()
                        .map(String::strip).filter(line -> !line.isEmpty() && !line.startsWith("#")).toList()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        out.accept("commands: key <mapping> | screen [config [modid]] | click x y | drag x1 y1 x2 y2 | type <key or text> | command <text> | render");
    }

    /**
     * One frame, in the game's order: the players in view with their renderer layers, the level stages, the first-person
     * hands, the GUI layers and the open screen. Reports the layers run, the vertices drawn per render type, the GUI
     * texts with their positions and the number of fills.
     */
    private void frame(Consumer<String> out) {
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        buffers.drawn.clear();
        // The partial tick is always 0 here, whereas the game passes how far the current tick has
        // run.
        DeltaTracker delta = runsNormally -> 0F;
        LocalPlayer me = minecraft.player;
        List<String> report = new ArrayList<>();
        if (me != null) {
            CameraType type = minecraft.options.getCameraType();
            float yaw = me.getYRot() + (type.isMirrored() ? 180F : 0F), pitch = type.isMirrored() ? -me.getXRot() : me.getXRot();
            // The eye height is fixed at 1.62, the game's value for a standing player; the game
            // lowers it while crouching.
            Vec3 eye = me.position().add(0, 1.62, 0);
            double p = Math.toRadians(pitch), y = -Math.toRadians(yaw);
            // The third-person camera sits a fixed 4 blocks away, where the game moves it closer
            // when blocks are in the way.
            Vec3 cameraAt = type.isFirstPerson() ? eye : eye.subtract(new Vec3(Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p)).scale(4));
            Quaternionf view = new Quaternionf().rotationX((float) p).rotateY((float) Math.toRadians(yaw + 180F));
            // The field of view is fixed at 70 degrees, the game's default, instead of the
            // player's setting.
            Frustum frustum = new Frustum(new Matrix4f().perspective((float) Math.toRadians(70), minecraft.guiWidth / (float) minecraft.guiHeight,
                    0.05F, 512F).rotate(view), cameraAt);
            Camera camera = new Camera(cameraAt);
            report.add("frame: " + type.name().toLowerCase(Locale.ROOT) + " camera at " + Console.fmt(cameraAt.x) + " "
                    + Console.fmt(cameraAt.y) + " " + Console.fmt(cameraAt.z) + (minecraft.isPaused() ? ", paused" : ""));
            PoseStack pose = new PoseStack();
            pose.mulPose(view);
            for (Entity entity : minecraft.level.getAllEntities()) {
                // Only players are drawn here; the game also renders mobs and other entities.
                if (!(entity instanceof AbstractClientPlayer player) || player == me && type.isFirstPerson()
                        || player.position().distanceToSqr(cameraAt) > 128 * 128 || !frustum.isVisible(player.getBoundingBox().inflate(0.5))) continue;
                var renderer = (LivingEntityRenderer<AbstractClientPlayer, ?>) minecraft.getEntityRenderDispatcher().getRenderer(player);
                int before = drawn(buffers);
                pose.pushPose();
                pose.translate(player.getX() - cameraAt.x, player.getY() - cameraAt.y, player.getZ() - cameraAt.z);
                // Light is always full bright, unlike the game, which uses the light at the
                // entity's position.
                renderer.render(player, player.getYRot(), 0F, pose, buffers, LightTexture.FULL_BRIGHT);
                pose.popPose();
                buffers.endBatch();
                report.add("player " + player.getScoreboardName() + (player.isSpectator() ? ": spectator, no layers" : ": layers "
                        + renderer.layers.stream().map(layer -> layer.getClass().getSimpleName()).toList() + " drew " + (drawn(buffers) - before) + " vertices"));
            }
            int before = drawn(buffers);
            // Only these two of the game's level stages are posted; the game posts many more in
            // each frame.
            for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_ENTITIES, RenderLevelStageEvent.Stage.AFTER_PARTICLES)) {
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, delta, camera, frustum));
                buffers.endBatch();
            }
            report.add("level stages drew " + (drawn(buffers) - before) + " vertices");
            if (!pose.clear()) report.add("level pose stack left unbalanced");
            if (type.isFirstPerson() && !minecraft.options.hideGui && !me.isSpectator()) hands(me, buffers, report);
        }
        report.addAll(buffers.drawn.entrySet().stream().map(e -> "vertices " + e.getKey() + ": " + e.getValue()
                + (e.getKey().texture == null || Client.class.getClassLoader().getResource("assets/" + e.getKey().texture.getNamespace()
                + "/" + e.getKey().texture.getPath()) != null ? "" : " (missing texture)")).toList());
        GuiGraphics graphics = new GuiGraphics(minecraft.guiWidth, minecraft.guiHeight);
        if (minecraft.level != null) layers.values().forEach(layer -> layer.render(graphics, delta));
        if (minecraft.screen != null) minecraft.screen.render(graphics, (int) mouseX, (int) mouseY, 0F);
        if (!graphics.pose().clear()) report.add("gui pose stack left unbalanced");
        report.add("gui: " + graphics.texts.size() + " texts, " + graphics.fills + " fills; screen " + screen());
        for (int i = 0; i < graphics.texts.size(); i++) {
            GuiGraphics.Text text = graphics.texts.get(i);
            report.add("  \"" + text.text() + "\" at " + text.x() + "," + text.y() + (i < graphics.blurred ? " (blurred)" : ""));
        }
        report.forEach(out);
    }

    /** The main hand, and the off hand when it holds something; a bare main hand draws the arm. */
    private void hands(LocalPlayer me, MultiBufferSource.BufferSource buffers, List<String> report) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = hand == InteractionHand.MAIN_HAND ? me.getMainHandItem() : me.getOffhandItem();
            if (hand == InteractionHand.OFF_HAND && stack.isEmpty()) continue;
            PoseStack pose = new PoseStack();
            int before = drawn(buffers);
            String line = "first person " + hand.name().toLowerCase(Locale.ROOT) + (stack.isEmpty() ? " (empty)" : " (" + stack.getItem().id() + ")");
            if (NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, pose, buffers, 0F, stack)).isCanceled()) {
                line += ": hand event cancelled";
            } else if (stack.isEmpty() && hand == InteractionHand.MAIN_HAND && !me.isInvisible()) {
                line += (NeoForge.EVENT_BUS.post(new RenderArmEvent(pose, buffers, LightTexture.FULL_BRIGHT, me, me.getMainArm())).isCanceled()
                        ? ", arm event cancelled" : ", " + me.getMainArm().name().toLowerCase(Locale.ROOT) + " arm");
            }
            buffers.endBatch();
            report.add(line + ": " + (drawn(buffers) - before) + " vertices" + (pose.clear() ? "" : ", pose stack left unbalanced"));
        }
    }

    private static int drawn(MultiBufferSource.BufferSource buffers) {
        return buffers.drawn.values().stream().mapToInt(Integer::intValue).sum();
    }
}
