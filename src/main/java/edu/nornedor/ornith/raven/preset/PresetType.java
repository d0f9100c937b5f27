/*
 * Describes one category of preset by a display label, a lookup key derived from that label, and
 * the Preset subclass that stored files of this category are parsed into. The key is computed once
 * in the constructor and never changes, and equality and hashing compare label, key and class
 * together.
 */
package edu.nornedor.ornith.raven.preset;

public abstract class PresetType {

    private final String label;
    private final String key;
    private final Class<? extends Preset> clazz;
    
    public PresetType(String label, Class<? extends Preset> implementingClass) {
        this.label = label;
        // Each run of whitespace becomes one dot after lowercasing, so "Spectrum  Calibration"
        // gives "spectrum.calibration"; underscores are kept as they are.
        this.key = label.toLowerCase().replaceAll("\\s+", ".");
        this.clazz = implementingClass;
        
    }
    
    @Override
    public String toString() {
        return label;
    }
    
    /**
     * Returns a unique key for this PresetType, which should be all lowercase, 
     * and words separated with '.'
     * @return PresetType unique key value.
     */
    public String getKey() {
        return this.key;
    }
    
    public Class<? extends Preset> getImplementingClass() {
        return clazz;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test accepts any subclass, so two different PresetType subclasses with
        // equal label, key and class compare equal.
        if (!(obj instanceof PresetType)) {
            return false;
        }
        PresetType other = (PresetType) obj;
        if (!this.label.equals(other.label)) {
            return false;
        }
        if (!this.key.equals(other.key)) {
            return false;
        }
        if (!this.clazz.equals(other.clazz)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, in the same order, so equal types
        // always share a hash.
        int hash = this.label.hashCode();
        hash = 31 * hash + this.key.hashCode();
        hash = 31 * hash + this.clazz.hashCode();
        return hash;
    }
}
