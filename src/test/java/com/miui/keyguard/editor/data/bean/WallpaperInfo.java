package com.miui.keyguard.editor.data.bean;

/** Test host: the AOD editor's wallpaper beans. */
public class WallpaperInfo {
}
