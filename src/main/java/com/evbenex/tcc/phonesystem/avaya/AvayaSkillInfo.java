package com.evbenex.tcc.phonesystem.avaya;

/**
 * An ACD split (skill) to monitor, read from the JSON list of "avayaaes.skill.extension",
 * e.g. [{"extension":"3001","name":"Sales"}].
 */
public class AvayaSkillInfo {
    private String extension;
    private String name;

    public String getExtension() {
        return extension;
    }

    public String getName() {
        return name;
    }
}
