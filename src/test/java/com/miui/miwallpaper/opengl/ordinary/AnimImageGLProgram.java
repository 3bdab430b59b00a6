/*
 * Each call is recorded with both arguments, for example mask(true,false), in HostCalls.
 */
package com.miui.miwallpaper.opengl.ordinary;

import host.HostCalls;

/** Test host: the dark-mask switch of the image program. */
public class AnimImageGLProgram {
    void updateMaskLayerStatus(boolean dark, boolean mask) {
        HostCalls.record("mask(" + dark + "," + mask + ")");
    }
}
