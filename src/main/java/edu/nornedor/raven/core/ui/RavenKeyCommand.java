/*
 * Binds one command to any number of key combinations, with every map entry pointing at the same
 * Runnable.
 */
package edu.nornedor.raven.core.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.input.KeyCombination;

import lombok.Getter;

/**
 * A named command reached by one or more key combinations.
 */
public class RavenKeyCommand {

    @Getter
    private final String name;
    private final Runnable command;
    @Getter
    private final Map<KeyCombination, Runnable> keyComboMap = new LinkedHashMap<>();

    public RavenKeyCommand(String name, Runnable command) {
        this.name = name;
        this.command = command;
    }

    public void addKeyCombo(KeyCombination keyCombination) {
        // Adding a combination twice still leaves one entry; the map keeps combinations in the
        // order they were first added.
        keyComboMap.put(keyCombination, command);
    }
}
