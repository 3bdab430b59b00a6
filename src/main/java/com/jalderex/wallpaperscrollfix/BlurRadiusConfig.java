/*
 * Holds ten user-chosen radii for the stock wallpaper renderer and applies them through reflection
 * and method hooks. load reads them from shared preferences and updateFromIntent overlays intent
 * extras. Both check each value against its range and publish a new values array, which the hooks
 * read on every call. install writes the five Moru radii straight into enum constants and scales
 * BlurGlass setRadius requests. It also swaps the sphere radius fields around each lens uniform
 * upload and rewrites the capsule and corner uniforms in GL after it. Constructor hooks mark the
 * BlurGlass programs owned by two renderer classes, so the setRadius hook leaves those programs
 * alone.
 */
package com.jalderex.wallpaperscrollfix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.opengl.GLES20;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * User blur / lens radius overrides for the stock wallpaper programs.
 * Values come from shared preferences or an intent; each radius surface
 * installs its hooks independently and passes through untouched at the
 * default value.
 */
final class BlurRadiusConfig {

    private static final String TAG = "WallpaperBlurRadius";

    /**
     * Lens values are given for a 2400 px long edge and scaled to the live
     * screen's longest edge.
     */
    private static final float SCREEN_BASE = 2400f;

    /** Older key for the first lens radius, read only when the new key is unwritten. */
    private static final String LEGACY_LENS_KEY = "blur_radius_60000";

    // Index layout:
    //   0-4 Moru params, 5 BlurGlass, 6-7 lens spheres, 8 capsule, 9 corner.
    private static final String[] KEYS = {
            "blur_radius_10000", "blur_radius_10001", "blur_radius_10002",
            "blur_radius_10003", "blur_radius_10004", "blur_radius_30000",
            "lens_radius_60000", "lens_radius2_60000",
            "lens_capsule_60000", "lens_corner_60000",
    };
    /**
     * The hooks compare each stored value with its default to decide whether to pass through, so a
     * user value equal to the default behaves exactly like no override. The BlurGlass default, 76,
     * is also the divisor for its scaling.
     */
    private static final int[] DEFAULTS   = {10, 25, 8, 25, 20, 76, 888, 470, 210, 110};
    /**
     * The six blur radii stop at 76 and the four lens sizes at 2000. A value outside
     * MIN_RADIUS..max is replaced by that index's default, not clamped.
     */
    private static final int[] MAX_VALUES = {76, 76, 76, 76, 76, 76, 2000, 2000, 2000, 2000};
    private static final int   MIN_RADIUS = 1;

    private static final int BLUR_GLASS_INDEX = 5;
    private static final int LENS_SPHERE_INDEX = 6;
    private static final int LENS_SPHERE2_INDEX = 7;
    private static final int LENS_CAPSULE_INDEX = 8;
    private static final int LENS_CORNER_INDEX = 9;

    /**
     * Never changed in place once published. load and updateFromIntent build a new array and swap
     * the reference, so a hook that reads values[i] during an update sees either the old set or
     * the new one.
     */
    private static volatile int[] values = DEFAULTS.clone();

    /** BlurGlassAnimGLProgram instances owned by the mix / gradient programs. */
    private static final Map<Object, Boolean> excluded =
            Collections.synchronizedMap(new WeakHashMap<>());

    private BlurRadiusConfig() {
    }

    /**
     * Rebuilds all ten values from scratch. Example: a stored blur_radius_30000 of 100 exceeds 76
     * and becomes 76. When prefs is null, or a key is stored as a non-int so that getInt throws,
     * the default is used. Unlike updateFromIntent, this does not call applyMoru, so loaded Moru
     * radii reach the enum constants only if load runs before install or an intent update follows.
     */
    static void load(SharedPreferences prefs) {
        int[] parsed = DEFAULTS.clone();
        for (int i = 0; i < parsed.length; i++) {
            int fallback = DEFAULTS[i];
            int value = fallback;
            if (prefs != null) {
                try {
                    value = prefs.getInt(KEYS[i], fallback);
                    // The legacy key is read only when the new lens key is absent, with the
                    // default as its fallback. No keys at all gives 888; a legacy value of 500
                    // alone gives 500.
                    if (i == LENS_SPHERE_INDEX && !prefs.contains(KEYS[i])) {
                        value = prefs.getInt(LEGACY_LENS_KEY, value);
                    }
                } catch (RuntimeException ignored) {
                    value = fallback;
                }
            }
            parsed[i] = value < MIN_RADIUS || value > MAX_VALUES[i] ? fallback : value;
        }
        values = parsed;
        MainHook.log("[" + TAG + "]: loaded " + describe());
    }

    static void updateFromIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Starts from the current set, so keys absent from the intent keep their value.
        int[] parsed = values.clone();
        for (int i = 0; i < parsed.length; i++) {
            if (!intent.hasExtra(KEYS[i])) {
                continue;
            }
            // An extra that is present but invalid resets to the default rather than keeping the
            // current value. Both -1 (also what a non-int extra yields) and lens_corner_60000=2500
            // become the default, which is 110 for the corner.
            int value = intent.getIntExtra(KEYS[i], -1);
            parsed[i] = value < MIN_RADIUS || value > MAX_VALUES[i] ? DEFAULTS[i] : value;
        }
        values = parsed;
        MainHook.log("[" + TAG + "]: updated " + describe());
        // Push new values to the Moru constants; the other hooks read values on each call.
        applyMoru();
    }

    /**
     * Builds the key=value list, which is used only in log lines.
     */
    private static String describe() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(KEYS[i]).append('=').append(values[i]);
        }
        return builder.toString();
    }


    /**
     * The Moru step captures the enum field and constants, then writes the current values into
     * them. Each later step installs a separate hook, and a failure in one is logged without
     * stopping the rest.
     */
    static void install(ClassLoader cl) {
        // The Moru blur radius is a field on the MoruGlassParam enum constants.
        try {
            moruParamClass = XH.findClass(
                    "com.miui.miwallpaper.opengl.moru.MoruGlassParam", cl);
            moruRadiusField = moruParamClass.getDeclaredField("blurRadius");
            moruRadiusField.setAccessible(true);
            moruConstants = moruParamClass.getEnumConstants();
            applyMoru();
            MainHook.log("[" + TAG + "]: Hook MoruGlassParam OK (" + describe() + ")");
        } catch (Throwable t) {
            // Nulling all three turns applyMoru into a no-op, so later intent updates skip the
            // Moru constants instead of failing.
            moruParamClass = null;
            moruRadiusField = null;
            moruConstants = null;
            MainHook.logError("[" + TAG + "]: Moru radius override unavailable", t);
        }

        hookBlurGlass(cl);
        hookLensSphere(cl, "LSphereAndRoundGeo", "sRadInit", LENS_SPHERE_INDEX);
        hookLensSphere(cl, "RSphereAndRoundGeo", "sRad2Init", LENS_SPHERE2_INDEX);
        hookLensUniform(cl, "RSphereAndRoundGeo", "uCapsuleLens_Size_NB",
                LENS_CAPSULE_INDEX, true);
        hookLensUniform(cl, "LSphereAndRoundGeo", "uRoundBoxLens_Size_NB_R",
                LENS_CORNER_INDEX, false);

        // BlurGlass programs owned by these classes keep their stock radius.
        excludeInternalBlurGlass(cl,
                "com.miui.miwallpaper.opengl.mix.MixTextureProgram", "mBlurGlassAnimGLProgram");
        excludeInternalBlurGlass(cl,
                "com.miui.miwallpaper.opengl.gradient3D.Gradient2D_3DAnimGLProgram", "mBlurAnimGLProgram");
    }

    // -- Moru enum constants: blurRadius source ------------------------------

    private static Class<?> moruParamClass;
    /**
     * Set by install only when the whole Moru lookup succeeds.
     */
    private static Field moruRadiusField;
    private static Object[] moruConstants;

    /**
     * Maps each enum constant to a values slot by ordinal, so ordinals 0-4 get values[0..4]. For
     * example, ordinal 2 receives blur_radius_10002 (default 8). Higher ordinals and non-enum
     * entries keep their stock radius. The first failed write stops the loop, leaving later
     * constants unchanged.
     */
    private static void applyMoru() {
        if (moruParamClass == null || moruRadiusField == null || moruConstants == null) {
            return;
        }
        for (Object constant : moruConstants) {
            if (!(constant instanceof Enum)) {
                continue;
            }
            int index = ((Enum<?>) constant).ordinal();
            if (index < 0 || index >= BLUR_GLASS_INDEX) {
                continue;
            }
            try {
                moruRadiusField.setInt(constant, values[index]);
            } catch (Throwable t) {
                MainHook.logError("[" + TAG + "]: set Moru radius failed", t);
                return;
            }
        }
    }

    // -- BlurGlassAnimGLProgram.setRadius: host-authored glass blur ----------

    private static void hookBlurGlass(ClassLoader cl) {
        try {
            Class<?> programClass = XH.findClass(
                    "com.miui.miwallpaper.opengl.guass.BlurGlassAnimGLProgram", cl);
            Method setRadius = XH.findMethodExact(programClass, "setRadius", float.class);
            // Only the void signature is assumed; a changed return type skips the hook.
            if (setRadius.getReturnType() != void.class) {
                MainHook.log("[" + TAG + "]: BlurGlass.setRadius signature changed, skip");
                return;
            }
            MainHook.xposed().hook(setRadius).intercept(chain -> {
                Object program = chain.getThisObject();
                int radius = values[BLUR_GLASS_INDEX];
                float requested = (float) chain.getArg(0);

                // Default radius, non-positive requests and excluded programs
                // pass through unchanged.
                if (radius == DEFAULTS[BLUR_GLASS_INDEX]
                        || requested <= 0f
                        || excluded.containsKey(program)) {
                    return chain.proceed();
                }
                // The request is scaled by the user radius over the default 76. For example, a
                // user value of 38 with a request of 20 gives 38 * 20 / 76 = 10.
                return chain.proceed(new Object[]{radius * requested / DEFAULTS[BLUR_GLASS_INDEX]});
            });
            MainHook.log("[" + TAG + "]: Hook BlurGlassAnimGLProgram.setRadius OK");
        } catch (Throwable t) {
            MainHook.logError("[" + TAG + "]: BlurGlass radius hook failed", t);
        }
    }

    // -- *SphereAndRoundGeo sRad*Init: the lens sphere radius ----------------

    private static void hookLensSphere(ClassLoader cl, String simpleName,
                                       String radiusFieldName, int index) {
        try {
            Class<?> geoClass = XH.findClass(
                    "com.miui.miwallpaper.opengl.geo." + simpleName, cl);
            Method upload = XH.findMethodExact(geoClass, "glProgramDrawEffectUniform",
                    boolean.class, int.class, boolean.class);
            if (upload.getReturnType() != void.class) {
                MainHook.log("[" + TAG + "]: " + simpleName + " signature changed, skip");
                return;
            }
            // The field is resolved before the hook is installed, so a missing field lands in the
            // outer catch and no hook is placed.
            Field radiusField = geoClass.getDeclaredField(radiusFieldName);
            radiusField.setAccessible(true);

            // The stock upload reads the radius from the field. The hook swaps in the scaled user
            // value for this call only and puts the native value back afterwards, so the field
            // never keeps an override and a return to the default needs no reset.
            MainHook.xposed().hook(upload).intercept(chain -> {
                int radius = values[index];
                if (radius == DEFAULTS[index]) {
                    return chain.proceed();
                }
                Object program = chain.getThisObject();
                Float original = null;
                try {
                    // A zero scale, from a missing or empty screen size, leaves the field
                    // untouched. Example: a 1440x3200 screen gives a scale of 3200 / 2400 ≈ 1.333,
                    // so a user radius of 1000 is uploaded as about 1333.
                    float scale = screenScale(program);
                    if (scale > 0f) {
                        float nativeRadius = radiusField.getFloat(program);
                        radiusField.setFloat(program, radius * scale);
                        // Recorded only after the write succeeds, so the finally restores only a
                        // field that was actually changed.
                        original = nativeRadius;
                    }
                } catch (RuntimeException | ReflectiveOperationException | LinkageError ignored) {
                    // Leave the native value untouched when a private layout changes.
                }
                try {
                    return chain.proceed();
                } finally {
                    if (original != null) {
                        radiusField.setFloat(program, original);
                    }
                }
            });
            MainHook.log("[" + TAG + "]: Hook " + simpleName + "." + radiusFieldName + " OK");
        } catch (Throwable t) {
            MainHook.logError("[" + TAG + "]: lens sphere hook failed (" + simpleName + ")", t);
        }
    }

    // -- uCapsuleLens_Size_NB and uRoundBoxLens_Size_NB_R: lens sizing -------

    private static void hookLensUniform(ClassLoader cl, String simpleName, String uniformFieldName,
                                        int index, boolean capsule) {
        try {
            Class<?> geoClass = XH.findClass(
                    "com.miui.miwallpaper.opengl.geo." + simpleName, cl);
            Class<?> animGlClass = XH.findClass(
                    "com.miui.miwallpaper.opengl.geo.GeometryAnimGLWallpaper", cl);
            Method upload = XH.findMethodExact(geoClass, "glProgramDrawEffectUniform",
                    boolean.class, int.class, boolean.class);
            if (upload.getReturnType() != void.class) {
                MainHook.log("[" + TAG + "]: " + simpleName + " signature changed, skip");
                return;
            }
            Field uniformField = animGlClass.getDeclaredField(uniformFieldName);
            uniformField.setAccessible(true);
            // Tracks programs whose uniform currently holds an override. Each installed hook has
            // its own map, so capsule and corner are tracked separately, and weak keys let dropped
            // programs be collected.
            Map<Object, Boolean> overridden =
                    Collections.synchronizedMap(new WeakHashMap<>());

            MainHook.xposed().hook(upload).intercept(chain -> {
                // Unlike the sphere hook, this one lets the stock upload finish and then
                // overwrites the uniform in GL. The stock value therefore has to be written back
                // explicitly when the user returns to the default.
                Object result = chain.proceed();
                Object program = chain.getThisObject();
                int radius = values[index];
                boolean defaultRadius = radius == DEFAULTS[index];
                // At the default, a program is revisited only if it was overridden before; that
                // pass writes the reset values and then drops it from the map. When
                // applyLensUniform returns false the map stays as it was, so the override or reset
                // is tried again on the next draw.
                if (defaultRadius && !overridden.containsKey(program)) {
                    return result;
                }
                try {
                    if (applyLensUniform(program, uniformField, radius, capsule, defaultRadius)) {
                        if (defaultRadius) {
                            overridden.remove(program);
                        } else {
                            overridden.put(program, Boolean.TRUE);
                        }
                    }
                } catch (Throwable ignored) {
                    // The stock uniform is left untouched.
                }
                return result;
            });
            MainHook.log("[" + TAG + "]: Hook " + simpleName + "." + uniformFieldName + " OK");
        } catch (Throwable t) {
            MainHook.logError("[" + TAG + "]: lens uniform hook failed (" + simpleName + ")", t);
        }
    }

    /**
     * Returns false without writing any uniform when the screen size is unusable, the uniform
     * location is negative or no program is bound. These GL calls run on the thread of the
     * intercepted draw, right after the stock upload.
     */
    private static boolean applyLensUniform(Object program, Field uniformField,
                                            int requestedRadius, boolean capsule,
                                            boolean reset) throws IllegalAccessException {
        float scale = screenScale(program);
        if (scale <= 0f) {
            return false;
        }
        Object glWallpaper = XH.getObjectField(program, "mGeoAnimGLWallpaper");
        int location = uniformField.getInt(glWallpaper);
        if (location < 0) {
            return false;
        }

        int[] currentProgram = new int[1];
        // The uniform is read and written on whichever program is currently bound, which relies on
        // the stock upload having left its program active.
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, currentProgram, 0);
        if (currentProgram[0] == 0) {
            return false;
        }

        float[] currentUniform = new float[4];
        GLES20.glGetUniformfv(currentProgram[0], location, currentUniform, 0);

        // Capsule: x is the half width and z the radius, both capped at y
        // (reset restores x from cSizeInit). Corner: w is the radius, capped at x.
        if (capsule) {
            // Example with scale 1 and a current y of 250: a user value of 300 gives x=250 and
            // z=250, while 180 gives x=180 and z=180. On reset, x is half of cSizeInit[0] times
            // scale, and z is again capped at y.
            float requestedWidth = reset
                    ? ((float[]) XH.getObjectField(program, "cSizeInit"))[0] * scale * 0.5f
                    : Math.min(requestedRadius * scale, currentUniform[1]);
            float capRadius = Math.min(requestedWidth, currentUniform[1]);
            GLES20.glUniform4f(location, requestedWidth, currentUniform[1],
                    capRadius, currentUniform[3]);
        } else {
            // Only w changes; x, y and z are written back as read. On reset the radius passed in
            // is the default, so w becomes 110 * scale capped at x. For example, scale 1 and x=90
            // give 90.
            float cornerRadius = Math.min(requestedRadius * scale, currentUniform[0]);
            GLES20.glUniform4f(location, currentUniform[0], currentUniform[1],
                    currentUniform[2], cornerRadius);
        }
        return true;
    }

    /**
     * Derives the lens scale from mScreenSize: 1080x2400 gives 2400 / 2400 = 1.0. A non-Rect or
     * zero-sized value yields 0, which callers treat as a signal to skip.
     */
    private static float screenScale(Object program) {
        Object size = XH.getObjectField(program, "mScreenSize");
        if (size instanceof Rect && ((Rect) size).width() > 0 && ((Rect) size).height() > 0) {
            return Math.max(((Rect) size).width(), ((Rect) size).height()) / SCREEN_BASE;
        }
        return 0f;
    }

    // -- Internal BlurGlass exclusion ----------------------------------------

    private static void excludeInternalBlurGlass(ClassLoader cl, String className,
                                                 String fieldName) {
        try {
            Class<?> ownerClass = XH.findClass(className, cl);
            int hooked = 0;
            // Every declared constructor is hooked, so the field is read whichever constructor
            // builds the owner.
            for (Constructor<?> ctor : ownerClass.getDeclaredConstructors()) {
                try {
                    MainHook.xposed().hook(ctor).intercept(chain -> {
                        // The field is read after the constructor finishes, once it has been
                        // assigned. A null field or a failed read leaves that program unexcluded,
                        // and programs built before this hook is installed are never registered.
                        Object result = chain.proceed();
                        try {
                            Object program = XH.getObjectField(chain.getThisObject(), fieldName);
                            if (program != null) {
                                excluded.put(program, Boolean.TRUE);
                            }
                        } catch (Throwable ignored) {
                        }
                        return result;
                    });
                    hooked++;
                } catch (Throwable t) {
                    MainHook.logError("[" + TAG + "]: hook ctor failed (" + className + ")", t);
                }
            }
            // Logs how many constructors were hooked; zero means this owner's programs are never
            // excluded.
            MainHook.log("[" + TAG + "]: exclude " + className + " x" + hooked);
        } catch (Throwable t) {
            MainHook.logError("[" + TAG + "]: exclude unavailable (" + className + ")", t);
        }
    }

}
