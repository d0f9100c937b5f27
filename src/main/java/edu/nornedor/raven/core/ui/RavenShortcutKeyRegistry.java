/*
 * Keeps one shared map of key commands, keyed by name and in insertion order, which is filled
 * through registerAccelerator.
 */
package edu.nornedor.raven.core.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application-wide list of the key commands that are registered, by name.
 */
public class RavenShortcutKeyRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(RavenShortcutKeyRegistry.class);
    /**
     * Created when the class loads; every getInstance call returns this one object.
     */
    private static final RavenShortcutKeyRegistry INSTANCE = new RavenShortcutKeyRegistry();

    private final Map<String, RavenKeyCommand> commands = new LinkedHashMap<>();

    public static RavenShortcutKeyRegistry getInstance() {
        return INSTANCE;
    }

    public void registerAccelerator(RavenKeyCommand command) {
        LOG.debug("Registering key command {}", command.getName());
        // A second command with the same name replaces the first one but keeps the first one's
        // place in the order.
        commands.put(command.getName(), command);
    }
}
