// Stand-in for ManasCore's io.github.manasmods.manascore.skill.api.Skills (the real library is not available here).
package io.github.manasmods.manascore.skill.api;

import java.util.Collection;
import java.util.Optional;

/** The skills an entity has learned. */
public interface Skills {
    Collection<ManasSkillInstance> getLearnedSkills();

    Optional<ManasSkillInstance> getSkill(ManasSkill skill);

    /** Syncs the instance if it was marked dirty. */
    void checkAndMarkDirty(ManasSkillInstance instance);
}
