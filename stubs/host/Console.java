// Stand-in host: the example. It starts the loader with this mod, a server and its levels, then
// plays the server console and the players: one typed command a line, as a server console reads them.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import com.jalsavo.worldvoice.skills.deathman.DeathmanDevilProtection;
import com.jalsavo.worldvoice.skills.deathman.DeathmanRace;
import com.jalsavo.worldvoice.skills.deathman.DeathmanRuntime;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.projectile.magic.PlasmaBallProjectile;
import io.github.manasmods.tensura.menu.ReincarnationMenu;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/** Reads commands (see "help") and prints what they did and what each player is sent. */
public final class Console implements Function<String, String> {
    private static final String MOD = "worldvoice_skills";
    private final Loader loader;
    private final Server server;
    private final Map<String, LivingEntity> named = new LinkedHashMap<>();
    private final StringBuilder out = new StringBuilder();

    public Console(boolean client) {
        loader = Loader.start(client);
        Vanilla.register();
        server = new Server(this::sent);
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(true);
        System.out.println("World Voice Skills stand-in host ready. Type \"help\".");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            System.out.print(console.apply(line));
            System.out.flush();
        }
    }

    /** Runs one command and returns everything it printed. */
    @Override
    public String apply(String line) {
        out.setLength(0);
        String[] a = line.trim().split("\\s+");
        try {
            run(a[0].toLowerCase(Locale.ROOT), a);
        } catch (RuntimeException e) {
            print("error: " + e.getMessage());
        }
        return out.toString();
    }

    private void print(String text) { out.append(text).append('\n'); }

    private void sent(ServerPlayer player, Object packet) {
        // Chat and action bar text reach this host as a ServerPlayer.Message carrying an
        // action-bar flag, while vanilla ServerPlayer.displayClientMessage sends a
        // ClientboundSystemChatPacket whose overlay flag picks the action bar.
        if (packet instanceof ServerPlayer.Message message) {
            print("[" + player.getScoreboardName() + (message.actionBar() ? " action bar] " : " chat] ") + message.text().getString());
        } else if (packet instanceof CustomPacketPayload payload) {
            payloads.merge(player.getScoreboardName() + " <- " + payload.type().id(), 1, Integer::sum);
        }
    }

    private final Map<String, Integer> payloads = new LinkedHashMap<>();
    private String[] transmission;

    private void run(String command, String[] a) {
        switch (command) {
            case "help" -> print(HELP);
            case "list" -> list(a[1]);
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) server.tick();
                print("ticked " + n + " (game time " + server.overworld.getGameTime() + ")");
            }
            case "spawn" -> spawn(a);
            case "pet" -> {
                TamableAnimal pet = new TamableAnimal(entity(a[2]).level(), 20);
                pet.tame(entity(a[2]));
                place(a[1], pet, a, 3);
            }
            case "subordinate" -> {
                SubordinateHelper.setSubordinateOwner(entity(a[1]), entity(a[2]));
                print(a[1] + " now serves " + a[2]);
            }
            case "learn" -> print(a[1] + (SkillAPI.getSkillsFrom(entity(a[1])).learnSkill(skill(a[2])) ? " learned " : " already knows ") + a[2]);
            case "forget" -> {
                SkillAPI.getSkillsFrom(entity(a[1])).forgetSkill(skill(a[2]));
                print(a[1] + " forgot " + a[2]);
            }
            case "toggle" -> {
                SkillAPI.getSkillsFrom(entity(a[1])).toggleSkill(skill(a[2]));
                print(a[2] + " toggled " + (instance(a[1], a[2]).isToggled() ? "on" : "off"));
            }
            case "press" -> {
                SkillAPI.getSkillsFrom(entity(a[1])).pressSkill(skill(a[2]), 0, a.length > 3 ? Integer.parseInt(a[3]) : instance(a[1], a[2]).getMode());
                print(a[1] + " pressed " + a[2]);
            }
            case "hold" -> {
                SkillAPI.getSkillsFrom(entity(a[1])).holdSkill(skill(a[2]), Integer.parseInt(a[3]));
                print(a[1] + " holds " + a[2]);
            }
            case "release" -> {
                SkillAPI.getSkillsFrom(entity(a[1])).releaseSkill(skill(a[2]));
                print(a[1] + " released " + a[2]);
            }
            case "scroll" -> {
                SkillAPI.getSkillsFrom(entity(a[1])).scrollSkill(skill(a[2]), a.length > 3 && a[3].equals("back"));
                print(a[2] + " mode " + instance(a[1], a[2]).getMode());
            }
            case "master" -> {
                SkillAPI.getSkillsFrom(entity(a[1])).masterSkill(skill(a[2]));
                print(a[1] + " mastered " + a[2]);
            }
            case "magicules" -> {
                IExistence existence = TensuraStorages.getExistenceFrom(entity(a[1]));
                if (a.length > 3) existence.setMaxMagicule(Double.parseDouble(a[3]));
                existence.setMagicule(Double.parseDouble(a[2]));
                print(a[1] + " magicules " + fmt(existence.getMagicule()) + "/" + fmt(EnergyHelper.getMaxMagicule(entity(a[1]))));
            }
            case "modifier" -> {
                Holder<Attribute> attribute = java.util.stream.Stream.of(Attributes.ATTACK_DAMAGE, Attributes.ARMOR, Attributes.MAX_HEALTH)
                        .filter(h -> h.unwrapKey().orElseThrow().location().getPath().equals(a[2])).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no attribute " + a[2]));
                entity(a[1]).getAttribute(attribute).addOrUpdateTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        id(a[3], MOD), Double.parseDouble(a[4]), net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
                print(a[1] + " " + a[2] + " " + fmt(entity(a[1]).getAttributeValue(attribute)));
            }
            case "give" -> {
                Item item = registered(Registries.ITEM, a[2], "minecraft", "item");
                entity(a[1]).setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, 1));
                print(a[1] + " holds " + item.id());
            }
            case "looting" -> {
                ItemStack stack = entity(a[1]).getMainHandItem();
                var key = net.minecraft.world.item.enchantment.Enchantments.LOOTING;
                print(a[1] + (stack.isEmpty() ? " holds nothing" : "'s " + stack.getItem().id() + " Looting "
                        + stack.getEnchantmentLevel(Holder.Reference.of(key, host.GameRegistries.get(Registries.ENCHANTMENT, key.location())))));
            }
            case "tooltip" -> tooltip(a[1]);
            case "attack" -> attack(entity(a[1]), entity(a[2]));
            case "hurt" -> {
                LivingEntity target = entity(a[1]);
                ResourceKey<DamageType> type = ResourceKey.create(Registries.DAMAGE_TYPE, id(a[2], "minecraft"));
                LivingEntity by = a.length > 4 ? entity(a[4]) : null;
                DamageSource source = target.level().damageSources().source(type, by, by);
                float before = target.getHealth();
                boolean hurt = target.hurt(source, Float.parseFloat(a[3]));
                print(a[1] + (hurt ? " took " + fmt(before - target.getHealth()) : " took no damage") + ", health " + fmt(target.getHealth()));
            }
            case "kill" -> {
                entity(a[1]).kill();
                print(a[1] + (entity(a[1]).isAlive() ? " survived" : " died"));
            }
            case "respawn" -> {
                server.respawn((ServerPlayer) entity(a[1]));
                print(a[1] + " respawned");
            }
            case "tp" -> {
                entity(a[1]).teleportTo(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                print(a[1] + " at " + pos(entity(a[1]).position()));
            }
            case "look" -> {
                LivingEntity e = entity(a[1]);
                if (named.containsKey(a[2])) e.lookAt(entity(a[2]).getEyePosition());
                else { e.setYRot(Float.parseFloat(a[2])); e.setXRot(a.length > 3 ? Float.parseFloat(a[3]) : 0F); }
                print(a[1] + " looks " + pos(e.getLookAngle()));
            }
            case "target" -> {
                ((Mob) entity(a[1])).setTarget(entity(a[2]));
                print(a[1] + " targets " + a[2]);
            }
            case "gamemode" -> {
                ((Player) entity(a[1])).setGameMode(a[2].equals("creative"), a[2].equals("spectator"));
                print(a[1] + " is in " + a[2]);
            }
            case "pvp" -> {
                // Vanilla keeps PvP as one server-wide setting read through the server; here each
                // of the two levels holds its own flag, so both are switched together.
                server.overworld.setPvpAllowed(a[1].equals("on"));
                server.nether.setPvpAllowed(a[1].equals("on"));
                print("pvp " + a[1]);
            }
            case "setblock" -> {
                Block block = registered(Registries.BLOCK, a[4], "minecraft", "block");
                server.overworld.setBlock(new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])), block.defaultBlockState());
                print("set " + block.id());
            }
            case "logout" -> {
                server.leave((ServerPlayer) entity(a[1]));
                print(a[1] + " logged out");
            }
            case "login" -> {
                server.login((ServerPlayer) entity(a[1]));
                print(a[1] + " logged in");
            }
            case "dimension" -> {
                server.changeDimension((ServerPlayer) entity(a[1]), server.level(a[2]));
                print(a[1] + " is in " + entity(a[1]).level().dimension().location());
            }
            case "show" -> show(a[1]);
            case "race" -> {
                ManasRace race = registered(RaceAPI.getRaceRegistryKey(), a[2], MOD, "race");
                DefaultRace.setRace(entity(a[1]), race);
                print(a[1] + " is now " + race.getRegistryName());
            }
            case "evolve" -> {
                ManasRace next = DefaultRace.checkEvolution(entity(a[1]));
                print(a[1] + (next == null ? " cannot evolve yet" : " evolved into " + next.getRegistryName()));
            }
            case "ability" -> print(a[1] + (RaceAPI.getRaceFrom(entity(a[1])).activateAbility() ? " used the race ability"
                    : " cannot use the race ability" + RaceAPI.getRaceFrom(entity(a[1])).getRace().map(r -> " (cooldown " + r.getCooldown() + "s)").orElse(" (no race)")));
            case "awaken" -> {
                TensuraStorages.getExistenceFrom(entity(a[1])).setAwakened(true);
                print(a[1] + " awakened");
            }
            case "transmission" -> {
                // Another mod's listener on Tensura's instant transmission event: passes, cancels, or moves the destination.
                if (transmission == null) io.github.manasmods.tensura.event.TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.register((entity, target, to, type) -> {
                    if (transmission.length > 3) to.set(new Vec3(Double.parseDouble(transmission[1]), Double.parseDouble(transmission[2]), Double.parseDouble(transmission[3])));
                    print(name(entity) + " transmission to " + pos(to.get()) + (transmission[1].equals("cancel") ? " cancelled" : ""));
                    return transmission[1].equals("cancel") ? dev.architectury.event.EventResult.interruptFalse() : dev.architectury.event.EventResult.pass();
                });
                transmission = a;
                print("transmission listener: " + a[1]);
            }
            case "menu" -> {
                ReincarnationMenu menu = new ReincarnationMenu(entity(a[1]));
                print("race pool " + raceIds(menu.getRacePool()));
                print("random race pool " + raceIds(menu.getRandomRacePool(3)));
            }
            case "plasma" -> {
                if (a.length > 2) entity(a[1]).lookAt(entity(a[2]).getEyePosition());
                PlasmaBallProjectile ball = plasmaBall(entity(a[1]));
                ball.setDamage(45F);
                ball.setSecondaryDamage(4.5F);
                ball.setSpeed(1.8F);
                ball.setHitRadius(0.8F);
                ball.setExplosionRadius(0.45F);
                ball.setRemoveIn(70);
                ball.setPosAndShoot(entity(a[1]));
                reportHealth(() -> {
                    ball.level().addFreshEntity(ball);
                    int ticks = 0;
                    while (!ball.isRemoved() && ticks++ < 200) server.tick();
                    print("plasma ball gone after " + ticks + " ticks at " + pos(ball.position()));
                });
            }
            case "explode" -> {
                PlasmaBallProjectile ball = plasmaBall(entity(a[1]));
                ball.setPos(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                ball.setExplosionRadius(Float.parseFloat(a[5]));
                reportHealth(ball::explode);
            }
            default -> Client.run(a, this::print);
        }
    }

    private void list(String what) {
        switch (what) {
            case "skills", "intrinsics" -> {
                for (ResourceLocation id : host.GameRegistries.entries(SkillAPI.getSkillRegistryKey()).keySet()) {
                    ManasSkill skill = skill(id.toString());
                    boolean intrinsic = skill instanceof com.jalsavo.worldvoice.skills.deathman.DeathmanIntrinsic;
                    if (id.getNamespace().equals(MOD) && intrinsic == what.equals("intrinsics")) print(id.toString());
                }
            }
            case "races" -> host.GameRegistries.entries(RaceAPI.getRaceRegistryKey()).keySet().forEach(id -> print(id.toString()));
            case "subscribers" -> loader.subscribers().forEach(this::print);
            case "payloads" -> loader.payloadTypes().forEach(this::print);
            case "sent" -> payloads.forEach((key, count) -> print(key + " x" + count));
            default -> print("list skills|intrinsics|races|subscribers|payloads|sent");
        }
    }

    private void spawn(String[] a) {
        ServerLevel level = server.overworld;
        if (a[1].equals("player")) {
            ServerPlayer player = server.join(a[2], level, coord(a, 3, 0.5), coord(a, 4, Level.GROUND), coord(a, 5, 0.5));
            named.put(a[2], player);
            print("spawned player " + a[2] + " at " + pos(player.position()));
        } else {
            place(a[2], new Mob(level, a.length > 6 ? Double.parseDouble(a[6]) : 20), a, 3);
        }
    }

    private void place(String name, LivingEntity entity, String[] a, int at) {
        entity.setPos(coord(a, at, 0.5), coord(a, at + 1, Level.GROUND), coord(a, at + 2, 0.5));
        entity.level().addFreshEntity(entity);
        named.put(name, entity);
        print("spawned " + name + " at " + pos(entity.position()));
    }

    /** A melee hit as the game deals it: the attack event for players, then the hurt and a knockback. */
    private void attack(LivingEntity attacker, LivingEntity target) {
        if (attacker instanceof Player player && NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled()) {
            print("attack cancelled");
            return;
        }
        DamageSource source = attacker instanceof Player player ? attacker.level().damageSources().playerAttack(player)
                : attacker.level().damageSources().mobAttack(attacker);
        attacker.swing(InteractionHand.MAIN_HAND, true);
        float before = target.getHealth();
        // Unlike vanilla Player.attack and Mob.doHurtTarget, the damage is the bare attack damage
        // attribute, with no attack-strength scaling, critical hit, sweep, enchantment bonus or
        // knockback attribute.
        boolean hurt = target.hurt(source, (float) attacker.getAttributeValue(Attributes.ATTACK_DAMAGE));
        if (hurt) target.knockback(0.4, Math.sin(Math.toRadians(attacker.getYRot())), -Math.cos(Math.toRadians(attacker.getYRot())));
        print(name(attacker) + " hit " + name(target) + (hurt ? " for " + fmt(before - target.getHealth()) : " without effect")
                + ", health " + fmt(target.getHealth()) + (target.isAlive() ? "" : " (dead)"));
    }

    /** The held item's tooltip as the game builds it: the item name, then what ItemTooltipEvent listeners add. */
    private void tooltip(String who) {
        LivingEntity e = entity(who);
        ItemStack stack = e.getMainHandItem();
        if (stack.isEmpty()) {
            print(who + " holds nothing");
            return;
        }
        ResourceLocation id = stack.getItem().id();
        // Vanilla ItemStack.getTooltipLines starts from the stack's hover name, so a custom name
        // would show, and adds enchantment, attribute and other component lines before the event
        // fires; here the first line is always the translatable item key, and only event listeners
        // add more.
        List<Component> lines = new ArrayList<>(List.of(Component.translatable("item." + id.getNamespace() + "." + id.getPath())));
        // The NeoForge event also carries a tooltip flag and an item tooltip context, which this
        // stub event does not take, so listeners here cannot see advanced-tooltip mode or registry
        // context.
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.ItemTooltipEvent(stack, e instanceof Player p ? p : null, lines));
        Boolean glint = stack.getOrDefault(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, null);
        print(who + "'s " + id + " tooltip" + (glint != null && glint ? " (glint)" : "") + ":");
        for (Component line : lines) {
            var color = line instanceof net.minecraft.network.chat.MutableComponent m ? m.getColor() : null;
            print("  " + line.getString() + (color == null ? "" : " [" + color.name().toLowerCase(Locale.ROOT) + "]"));
        }
    }

    private void show(String who) {
        LivingEntity e = entity(who);
        print(who + " health " + fmt(e.getHealth()) + "/" + fmt(e.getMaxHealth()) + (e.isAlive() ? "" : " (dead)")
                + " at " + pos(e.position()) + " in " + e.level().dimension().location());
        for (MobEffectInstance effect : e.getActiveEffects()) {
            print("  effect " + effect.getEffect().unwrapKey().map(k -> k.location().toString()).orElse("?")
                    + " amplifier " + effect.getAmplifier() + " for " + effect.getDuration() + " ticks");
        }
        StringBuilder attributes = new StringBuilder("  attributes");
        for (Holder<Attribute> attribute : List.of(Attributes.MAX_HEALTH, Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS,
                Attributes.ATTACK_DAMAGE, Attributes.ATTACK_SPEED, Attributes.KNOCKBACK_RESISTANCE, Attributes.MOVEMENT_SPEED,
                io.github.manasmods.tensura.registry.attribute.TensuraAttributes.PRESENCE_SENSE)) {
            attributes.append(' ').append(attribute.unwrapKey().orElseThrow().location().getPath()).append('=').append(fmt(e.getAttributeValue(attribute)));
        }
        print(attributes.toString());
        IExistence existence = TensuraStorages.getExistenceFrom(e);
        print("  magicules " + fmt(existence.getMagicule()) + "/" + fmt(EnergyHelper.getMaxMagicule(e)) + " EP " + fmt(EnergyHelper.getMaxEP(e))
                + " aura " + fmt(existence.getAura()) + "/" + fmt(existence.getMaxAura()) + (existence.isAwakened() ? " awakened" : ""));
        if (!e.getMainHandItem().isEmpty()) print("  holding " + e.getMainHandItem().getItem().id());
        if (e instanceof Mob mob && mob.getTarget() != null) print("  target " + name(mob.getTarget()));
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(e).getLearnedSkills()) {
            print("  skill " + instance.getSkill().getRegistryName() + (instance.isToggled() ? " on" : " off") + (instance.canInteractSkill(e) ? "" : " unusable") + " mode " + instance.getMode()
                    + " mastery " + instance.getMastery() + "/" + instance.getSkill().getMaxMastery()
                    + " cooldowns " + cooldowns(instance) + " tag " + instance.getTag());
        }
        RaceAPI.getRaceFrom(e).getRace().ifPresent(race -> {
            print("  race " + race.getRace().getRegistryName() + " cooldown " + race.getCooldown() + " tag " + race.getTag());
            if (race.getRace() instanceof DefaultRace tensura) for (ManasRace next : tensura.getNextEvolutions(race, e))
                print("  evolution to " + next.getRegistryName() + " " + fmt(tensura.getEvolutionProgress(race, e, next)) + "%");
            if (race.getRace() instanceof DeathmanRace deathman) print("  deathman stage "
                    + deathman.stage.ordinal() + " " + deathman.stage.id + " window " + DeathmanRuntime.remaining(race, e) + " guard " + DeathmanRuntime.guarding(race, e)
                    + " barrier " + fmt(DeathmanRuntime.barrier(race, e)) + " devil " + DeathmanDevilProtection.remaining(race, e)
                    + " mastery " + DeathmanRuntime.mastery(race));
        });
    }

    private static List<String> raceIds(List<ManasRace> races) { return races.stream().map(race -> String.valueOf(race.getRegistryName())).toList(); }

    /** A plasma ball of the owner, tied (as Milim's Nova ties it) to the owner's milim_eye when learned. */
    private PlasmaBallProjectile plasmaBall(LivingEntity owner) {
        PlasmaBallProjectile ball = new PlasmaBallProjectile(owner.level(), owner);
        ball.setSkill(owner, null, skill("milim_eye"), 1, 1.0F);
        return ball;
    }

    /** Runs the action, then prints each named entity whose health it changed. */
    private void reportHealth(Runnable action) {
        Map<String, Float> before = new LinkedHashMap<>();
        named.forEach((name, e) -> before.put(name, e.getHealth()));
        action.run();
        named.forEach((name, e) -> {
            if (e.getHealth() != before.get(name)) print(name + " health " + fmt(before.get(name)) + " -> " + fmt(e.getHealth()));
        });
    }

    private static String cooldowns(ManasSkillInstance instance) {
        List<String> list = new ArrayList<>();
        for (int mode = 0; mode < instance.getSkill().getModes(instance); mode++) {
            if (instance.onCoolDown(mode)) list.add(mode + "=" + instance.getCoolDown(mode) + "s");
        }
        return list.toString();
    }

    private LivingEntity entity(String name) {
        LivingEntity entity = named.get(name);
        if (entity == null) throw new IllegalArgumentException("no entity named " + name);
        return entity;
    }

    private String name(LivingEntity entity) {
        return named.entrySet().stream().filter(e -> e.getValue() == entity).map(Map.Entry::getKey).findFirst().orElse("?");
    }

    private ManasSkill skill(String name) { return registered(SkillAPI.getSkillRegistryKey(), name, MOD, "skill"); }

    /** The value registered under the name (in the namespace when the name has none). */
    private static <T> T registered(ResourceKey<? extends net.minecraft.core.Registry<T>> registry, String name, String namespace, String what) {
        T value = host.GameRegistries.get(registry, id(name, namespace));
        if (value == null) throw new IllegalArgumentException("no " + what + " " + name);
        return value;
    }

    private ManasSkillInstance instance(String who, String skill) {
        return SkillAPI.getSkillsFrom(entity(who)).getSkill(skill(skill)).orElseThrow(() -> new IllegalArgumentException(who + " has not learned " + skill));
    }

    static ResourceLocation id(String name, String namespace) {
        return name.contains(":") ? ResourceLocation.parse(name) : ResourceLocation.fromNamespaceAndPath(namespace, name);
    }

    private static double coord(String[] a, int i, double fallback) { return a.length > i ? Double.parseDouble(a[i]) : fallback; }

    static String fmt(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.2f", value);
    }

    private static String pos(Vec3 p) { return fmt(p.x) + " " + fmt(p.y) + " " + fmt(p.z); }

    private static final String HELP = """
            list skills|intrinsics|races|subscribers|payloads|sent
            tick [n]
            spawn player <name> [x y z] | spawn mob <name> [x y z [health]]
            pet <name> <owner> [x y z]          subordinate <mob> <owner>
            learn|forget|toggle|master <entity> <skill>
            press <entity> <skill> [mode]       scroll <entity> <skill> [back]
            hold <entity> <skill> <mode>        release <entity> <skill>
            magicules <entity> <amount> [max]   give <entity> <item>
            modifier <entity> attack_damage|armor|max_health <id> <amount> (adds or updates a flat modifier)
            looting <entity>   tooltip <entity>   (of the held item)
            attack <attacker> <target>          hurt <entity> <damage type> <amount> [attacker]
            kill <entity>   respawn <player>    dimension <player> overworld|nether
            logout <player>   login <player> (comes back with its skills, race and data)
            transmission pass|cancel|<x y z> (a listener on Tensura's instant transmission event)
            tp <entity> x y z   look <entity> <other>|<yaw> [pitch]   target <mob> <entity>
            gamemode <player> survival|creative|spectator   pvp on|off   setblock x y z <block>
            show <entity>   menu <player> (reincarnation race pools)
            race <entity> <race id>   evolve <entity>   ability <entity> (race ability)   awaken <entity>
            plasma <owner> [target] (a plasma ball shot until it bursts)   explode <owner> x y z <radius> (by a plasma ball)
            client: client (state)   key <mapping>   screen config   click x y   drag x1 y1 x2 y2
                    type <key or text>   command <client command>   render (draws a frame, prints what it drew)""";
}
