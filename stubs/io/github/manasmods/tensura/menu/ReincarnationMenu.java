// Stand-in for Tensura's io.github.manasmods.tensura.menu.ReincarnationMenu (the real mod is not available here).
package io.github.manasmods.tensura.menu;

import host.GameRegistries;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.Tensura;
import io.github.manasmods.tensura.race.template.DefaultRace;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

/** The menu a reincarnating player picks a starting race from. */
public class ReincarnationMenu {
    private final LivingEntity player;

    public ReincarnationMenu(LivingEntity player) { this.player = player; }

    /** Tensura's own starting races: those it registered that are no evolution of another (other mods' are not offered). */
    public List<ManasRace> getRacePool() {
        List<ManasRace> pool = new ArrayList<>();
        GameRegistries.entries(RaceAPI.getRaceRegistryKey()).forEach((id, race) -> {
            if (id.getNamespace().equals(Tensura.MOD_ID)
                    && (!(race instanceof DefaultRace tensura) || tensura.getPreviousEvolutions(null, player).isEmpty())) pool.add(race);
        });
        return pool;
    }

    /** Up to count starting races, drawn at random. */
    public List<ManasRace> getRandomRacePool(int count) {
        List<ManasRace> pool = new ArrayList<>(getRacePool());
        List<ManasRace> drawn = new ArrayList<>();
        while (drawn.size() < count && !pool.isEmpty()) drawn.add(pool.remove(player.getRandom().nextInt(pool.size())));
        return drawn;
    }
}
