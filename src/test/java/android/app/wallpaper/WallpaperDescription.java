/*
 * Test-only stand-in for an API 36 framework class that Robolectric 4.18.1's ShadowWallpaperManager
 * names in a method signature: android-all 15 lacks it, and without it WallpaperManager can't
 * initialise under Robolectric. Nothing uses it.
 */
package android.app.wallpaper;

/**
 * It is final and has no members, because the signature only needs a loadable class of this name
 * to resolve.
 */
public final class WallpaperDescription {
}
