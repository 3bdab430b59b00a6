/*
 * Empty type used only as the crop method's position argument.
 */
package com.miui.keyguard.editor.data.bean;

public class WallpaperPositionInfo {
}
