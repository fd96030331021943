// Stand-in for the SDK 36 class that Robolectric 4.18.1's WallpaperManager shadow names; on SDK 35
// it is missing from android-all, so this empty class fills its place.
package android.app.wallpaper;

public class WallpaperDescription {
}
