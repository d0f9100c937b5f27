package edu.nornedor.ornith.raven.product;

/**
 * A {@link VersionChangeHandler} that does nothing when the version changes.
 */
public class IgnorantVersionChangeHandler implements VersionChangeHandler {

    private final ApplicationIdentity identity;

    /**
     * VersionChangeHandler declares no methods, so this class needs none.
     */
    public IgnorantVersionChangeHandler(ApplicationIdentity identity) {
        this.identity = identity;
    }
}
