// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgSkillLevel).
package com.genesyslab.platform.applicationblocks.com.objects;

public class CfgSkillLevel {
    private final CfgSkill skill;
    private final Integer level;

    public CfgSkillLevel(CfgSkill skill, Integer level) {
        this.skill = skill;
        this.level = level;
    }

    public CfgSkill getSkill() {
        return skill;
    }

    public Integer getLevel() {
        return level;
    }
}
