/*
 * Guice module that binds the identity and the three managers the Application has already built to
 * those very objects. Any class that a later injector built with this module creates, such as the
 * update manager, then receives the shared instances rather than new ones. Because every binding
 * is to an instance, Guice never constructs these four types itself through this module.
 */
package edu.nornedor.ornith.raven.product;

import com.google.inject.AbstractModule;

import edu.nornedor.ornith.raven.prefs.PreferenceManager;
import edu.nornedor.ornith.raven.preset.PresetManager;
import edu.nornedor.ornith.raven.resource.ResourceManager;

/**
 * Hands the managers that the Application has built to the managers built after them (UpdateManager).
 */
public class ManagerInjectorModule extends AbstractModule {

    private final ApplicationIdentity identity;
    private final ResourceManager resourceManager;
    private final PreferenceManager preferenceManager;
    private final PresetManager presetManager;

    public ManagerInjectorModule(ApplicationIdentity identity,
                                 ResourceManager resourceManager,
                                 PreferenceManager preferenceManager,
                                 PresetManager presetManager) {
        this.identity = identity;
        this.resourceManager = resourceManager;
        this.preferenceManager = preferenceManager;
        this.presetManager = presetManager;
    }

    @Override
    protected void configure() {
        // toInstance makes each injection return this exact object, so state held by the managers
        // is seen by every class they are injected into.
        bind(ApplicationIdentity.class).toInstance(identity);
        bind(ResourceManager.class).toInstance(resourceManager);
        bind(PreferenceManager.class).toInstance(preferenceManager);
        bind(PresetManager.class).toInstance(presetManager);
    }
}
