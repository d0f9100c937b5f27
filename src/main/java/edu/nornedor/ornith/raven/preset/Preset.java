/*
 * Base for stored presets, holding a type, the implementing class name taken from that type, and a
 * name marked transient, so serializers honouring that modifier skip it.
 */
package edu.nornedor.ornith.raven.preset;

public abstract class Preset {

    private final PresetType presetType;
    private final String className;
    private transient String presetName;

    public String getName() {
        return presetName;
    }

    public void setName(String name) {
        this.presetName = name;
    }

    public PresetType getType() {
        return presetType;
    }

    public String getClassName() { return className; }

    public Preset(PresetType type, String name) {
        this.presetType = type;
        this.presetName = name;
        className = type.getImplementingClass().getName();
    }

}
