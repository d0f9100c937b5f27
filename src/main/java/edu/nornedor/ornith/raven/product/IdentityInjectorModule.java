package edu.nornedor.ornith.raven.product;

import com.google.inject.AbstractModule;

/**
 * Hands the application's identity to the classes built from it (ResourceManager, PreferenceManager).
 */
public class IdentityInjectorModule extends AbstractModule {

    private final ApplicationIdentity identity;

    public IdentityInjectorModule(ApplicationIdentity identity) {
        this.identity = identity;
    }

    @Override
    protected void configure() {
        // Binds this exact instance, so every class built by this injector shares the same
        // identity.
        bind(ApplicationIdentity.class).toInstance(identity);
    }
}
