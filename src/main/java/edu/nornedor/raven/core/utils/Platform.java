package edu.nornedor.raven.core.utils;

/**
 * The platforms (operating system and CPU) that Raven is built for, as {@link OsUtils#getPlatform()} finds them.
 * The names are used in update file locations.
 */
public enum Platform {
    /**
     * The lowercase names appear as they are in update file locations, so renaming a constant
     * changes where its updates are looked for.
     */
    win_x64,
    mac_x64,
    mac_arm64,
    linux_x64
}
