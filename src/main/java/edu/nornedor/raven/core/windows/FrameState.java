package edu.nornedor.raven.core.windows;

/**
 * The state {@link DesktopPane} keeps for each of its {@link InternalFrame}s.
 */
public enum FrameState {
    /**
     * FREE means neither maximized nor iconified.
     */
    FREE, MAXIMIZED, ICONIFIED
}
