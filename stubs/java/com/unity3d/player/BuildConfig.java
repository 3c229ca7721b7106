/*
 * Stand-in for the BuildConfig that Unity's build generates; AppInfo reads VERSION_NAME by
 * reflection. It holds the manifest's version name.
 */
package com.unity3d.player;

public final class BuildConfig {
    public static final String VERSION_NAME = "1.0";
}
