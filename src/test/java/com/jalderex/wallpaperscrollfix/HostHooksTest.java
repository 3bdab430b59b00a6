/*
 * Loads the module into small host classes through ModuleLoader and checks, host by host, what its
 * hooks change. For the wallpaper app these are the scroll, dark-colour, lock-visibility and mask
 * calls, the newer-host path and the lock-screen effect policy chosen by a stored mode. The other
 * hosts cover the editor's cropping, the theme manager's scrollable check and the system_server
 * zoom position. Host methods are run through loader.call so that installed hooks take part, and
 * HostCalls records what host bodies did. Which host path runs depends on which classes the host
 * class loader can see.
 */
package com.jalderex.wallpaperscrollfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.SurfaceControl;

import com.android.thememanager.util.FixScreenSizeUtils;
import com.miui.keyguard.editor.data.template.TemplateApiImpl;
import com.miui.kg.editor.EditorApplication;
import com.miui.miwallpaper.MiWallpaperApplication;
import com.miui.miwallpaper.container.openGL.DesktopAnimImageWallpaperRenderer;

import host.HostCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.List;

import standin.ModuleLoader;

/** The hooks of each host, loaded by the module loader stand-in into small host classes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostHooksTest {
    /**
     * This class marks the newer host. Hiding it with without() gives the older path (isOs3AtLeast
     * false, host_os4 0 in MainHookTest), while the test's own class loader shows it.
     */
    static final String OS4_RENDERER =
            "com.miui.miwallpaper.container.openGL.DesktopAnimImageWallpaperRenderer";
    /**
     * The hooks hold this Secure setting at 1, so tests first set it to 0 to see it rewritten.
     */
    static final String SCROLL = "pref_key_wallpaper_screen_scrolled_span";

    private Application app;
    private ModuleLoader loader;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        loader = new ModuleLoader(app);
        // Cleared so that the exact-list assertions see only this test's host calls.
        HostCalls.clear();
    }

    /** A host class loader without the named classes. */
    static ClassLoader without(String... names) {
        List<String> hidden = List.of(names);
        return new ClassLoader(HostHooksTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // The hiding only affects lookups made through this loader. A class defined by the
                // parent resolves its own references through the parent, where the hidden names
                // still load.
                if (hidden.contains(name)) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
    }

    static Object loadWallpaperHost(ModuleLoader loader, Application app, int mode,
                                    ClassLoader hostLoader) throws Exception {
        // The mode is stored before loadPackage because the module's statics reflect it right
        // after loading. A negative mode clears the prefs to cover the no-value case, and commit
        // writes synchronously so the value is there in time.
        SharedPreferences.Editor prefs = loader.getRemotePreferences("wallpaper_effect_prefs").edit();
        if (mode < 0) prefs.clear(); else prefs.putInt("wallpaper_effect_mode", mode);
        prefs.commit();
        // Returns the module object that moduleField reads, or null for a package the module does
        // not handle.
        return loader.loadPackage("com.miui.miwallpaper", hostLoader);
    }

    static Object moduleField(Object module, String name) throws Exception {
        var field = module.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // Reads static fields only: get(null) uses no instance, and getDeclaredField looks on the
        // module's own class, not its superclasses.
        return field.get(null);
    }

    private Object call(String className, String name, Class<?>[] types, Object self,
                        Object... args) throws Throwable {
        // Class.forName resolves through the test's own loader, not the host loader, so classes
        // hidden from the host are still reachable here. loader.call then lets installed hooks act
        // on the call.
        Method method = XH.findMethodExact(Class.forName(className), name, types);
        return loader.call(method, self, args);
    }

    private static Object newInstance(String className) throws Exception {
        var constructor = Class.forName(className).getDeclaredConstructor();
        constructor.setAccessible(true);
        // setAccessible lets host classes with non-public constructors be built.
        return constructor.newInstance();
    }

    @Test
    public void olderHostForcesScrollAndTurnsDarkChecksOff() throws Throwable {
        // Mode 0 with the newer renderer hidden sends the module down the older-host path.
        loadWallpaperHost(loader, app, 0, without(OS4_RENDERER));
        String controller = "com.miui.miwallpaper.manager.WallpaperServiceController";
        Object ctl = newInstance(controller);

        assertEquals(false, call("com.miui.miwallpaper.utils.SystemBuildUtil", "isOs3AtLeast",
                new Class<?>[0], null));
        assertEquals(false, call(controller, "getIsDarkWallpaperColor", new Class<?>[]{int.class}, ctl, 1));
        assertEquals(false, call(controller, "getWallpaperIsDark", new Class<?>[]{int.class}, ctl, 2));
        call(controller, "setDesktopWallpaperShowWhenLocked", new Class<?>[]{boolean.class}, ctl, false);
        call("com.miui.miwallpaper.opengl.ordinary.AnimImageGLProgram", "updateMaskLayerStatus",
                new Class<?>[]{boolean.class, boolean.class},
                newInstance("com.miui.miwallpaper.opengl.ordinary.AnimImageGLProgram"), true, true);
        call("com.miui.miwallpaper.manager.MiuiWallpaperManager", "checkWallpaperScroll",
                new Class<?>[]{android.content.Context.class},
                newInstance("com.miui.miwallpaper.manager.MiuiWallpaperManager"), app);
        // The setting is reset to 0 just before onCreate, so the 1 read afterwards was written by
        // the hooked startup.
        Settings.Secure.putInt(app.getContentResolver(), SCROLL, 0);
        MiWallpaperApplication host = new MiWallpaperApplication(app);
        loader.call(MiWallpaperApplication.class.getMethod("onCreate"), host);

        // The lock-visibility call arrives forced to true and the mask call, sent as (true, true),
        // arrives as (false, false). The dark checks and the scroll check add nothing to the list.
        assertEquals(List.of("showWhenLocked(true)", "mask(false,false)"), HostCalls.all());
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), SCROLL, -1));
    }

    @Test
    public void os4HostGuardsScrollWritesAndSetsTheScrollFlag() throws Throwable {
        // Using the test's own loader keeps the newer renderer visible, which selects the
        // newer-host hooks.
        Object module = loadWallpaperHost(loader, app, 0, getClass().getClassLoader());
        String settings = "com.miui.miwallpaper.utils.SystemSettingUtils";
        // Only y(1) appears in the recorded list, so the write of 0 is blocked and the write of 1
        // passes.
        call(settings, "y", new Class<?>[]{int.class}, null, 0);
        call(settings, "y", new Class<?>[]{int.class}, null, 1);
        Settings.Secure.putInt(app.getContentResolver(), SCROLL, 1);
        // The constructor is run through loader.call so a hook on it takes part, with the scroll
        // setting already at 1.
        var renderer = (DesktopAnimImageWallpaperRenderer) loader.call(
                DesktopAnimImageWallpaperRenderer.class.getConstructor(android.content.Context.class),
                null, app);

        assertEquals(List.of("y(1)"), HostCalls.all());
        assertTrue(renderer.d);
        assertEquals(0, moduleField(module, "sEffectMode"));
        // The default mode routes lock-screen effects natively: no policy is installed.
        assertTrue(ShadowLog.getLogsForTag("WallpaperModeTrace").isEmpty());
    }

    @Test
    public void lockScreenPolicyFollowsTheEffectMode() throws Exception {
        // Mode 1 sets sEffectMode while leaving force off, and each of the four tags must have
        // logged at least once.
        Object module = loadWallpaperHost(loader, app, 1, getClass().getClassLoader());
        assertEquals(1, moduleField(module, "sEffectMode"));
        assertEquals(false, moduleField(module, "sForceEffectEnabled"));
        for (String tag : new String[]{"WallpaperModeTrace", "WallpaperLockVisibility",
                "DarkWallpaperStreamFix", "WallpaperTabletWakeFix"}) {
            assertFalse(tag, ShadowLog.getLogsForTag(tag).isEmpty());
        }

        // Each reload uses a fresh ModuleLoader, and the statics read afterwards hold that load's
        // values. Mode 2 turns force on. Mode 7 is out of range and -1 clears the stored value,
        // and both fall back to 0.
        module = loadWallpaperHost(new ModuleLoader(app), app, 2, getClass().getClassLoader());
        assertEquals(true, moduleField(module, "sForceEffectEnabled"));
        module = loadWallpaperHost(new ModuleLoader(app), app, 7, getClass().getClassLoader());
        assertEquals(0, moduleField(module, "sEffectMode"));
        module = loadWallpaperHost(new ModuleLoader(app), app, -1, getClass().getClassLoader());
        assertEquals(0, moduleField(module, "sEffectMode"));
    }

    @Test
    public void aodEditorKeepsHomeWallpaperUncropped() throws Throwable {
        // Loading the editor host and then starting EditorApplication must raise the scroll
        // setting from 0 to 1.
        loader.loadPackage("com.miui.aod", getClass().getClassLoader());
        Settings.Secure.putInt(app.getContentResolver(), SCROLL, 0);
        loader.call(EditorApplication.class.getMethod("onCreate"), new EditorApplication(app));
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), SCROLL, -1));

        TemplateApiImpl api = new TemplateApiImpl();
        Bitmap original = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        Method crop = XH.findMethodExact(TemplateApiImpl.class, "cropBitmap", Bitmap.class,
                com.miui.keyguard.editor.data.bean.WallpaperPositionInfo.class, boolean.class);
        Method apply = XH.findMethodExact(TemplateApiImpl.class, "applyGalleryWallpaper",
                com.miui.keyguard.editor.data.bean.WallpaperInfo.class, String.class,
                boolean.class, boolean.class);
        // The callback crops the 40×20 original through loader.call so the cropBitmap hook
        // applies. Any failure is rethrown as an AssertionError so the test fails.
        TemplateApiImpl.duringApply = () -> {
            try {
                return loader.call(crop, api, original, null, false);
            } catch (Throwable t) {
                throw new AssertionError(t);
            }
        };

        // The home target gets the very same bitmap back, uncropped. The lock target gets a result
        // 20 pixels wide, half the source width, so cropping still happens there.
        assertSame(original, loader.call(apply, api, null, "home", false, false));
        Bitmap lock = (Bitmap) loader.call(apply, api, null, "lock", true, false);
        assertEquals(20, lock.getWidth());
    }

    @Test
    public void themeManagerForcesScrollable() throws Throwable {
        loader.loadPackage("com.android.thememanager", getClass().getClassLoader());
        Method q = XH.findMethodExact(FixScreenSizeUtils.class, "q",
                int.class, int.class, boolean.class, boolean.class);
        // A false isScrollable comes back true, which the unhooked method never returns.
        assertEquals(true, loader.call(q, null, 1080, 2400, false, false));
    }

    /**
     * system_server's classes under their own names: the test's host classes are read before the
     * framework's of the same name, as system_server's class loader would hold them.
     */
    static ClassLoader systemServer() {
        // Parent-first delegation would return the framework jar's classes of these names. This
        // loader instead defines com.android.server.wm classes itself from the first file: URL, so
        // the test's versions are used. Because they are all defined here, they form one runtime
        // package, which keeps the package-private animation class reachable from its neighbours.
        return new ClassLoader(HostHooksTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.android.server.wm.")) return super.loadClass(name, resolve);
                // The lock and the findLoadedClass check ensure each name is defined once, because
                // a second defineClass for the same name throws LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    try {
                        // The test's own class file, not the framework jar's.
                        for (var url : java.util.Collections.list(
                                getParent().getResources(name.replace('.', '/') + ".class"))) {
                            if (!"file".equals(url.getProtocol())) continue;
                            try (var in = url.openStream()) {
                                byte[] bytes = in.readAllBytes();
                                return defineClass(name, bytes, 0, bytes.length);
                            }
                        }
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                    // If no file: copy is found, the parent's class is used as usual.
                    return super.loadClass(name, resolve);
                }
            }
        };
    }

    @Test
    public void systemServerUnifiesTheZoomPosition() throws Throwable {
        ClassLoader system = systemServer();
        // The hooks are installed against this loader, so they attach to the classes it defined
        // rather than the parent's classes of the same names.
        loader.loadSystemServer(system);
        SurfaceControl leash = new SurfaceControl.Builder().setName("wallpaper").build();
        Class<?> animationClass = system.loadClass("com.android.server.wm.MiuiWallpaperSurfaceAnimation");
        var animationConstructor = animationClass.getDeclaredConstructor();
        animationConstructor.setAccessible(true);
        // The zoom of 0.9 and the 1080×2400 bounds given here on this leash are the inputs behind
        // the expected position. The same leash is set on the window below.
        loader.call(XH.findMethodExact(animationClass, "updateScaleIfNeeded", SurfaceControl.class,
                        Rect.class, float.class, float.class, float.class, Point.class),
                animationConstructor.newInstance(), leash, new Rect(0, 0, 1080, 2400), 0.9f, 0f, 0f,
                new Point());
        Class<?> windowClass = system.loadClass("com.android.server.wm.WindowState");
        Object window = windowClass.getConstructor().newInstance();
        windowClass.getField("mSurfaceControl").set(window, leash);
        windowClass.getField("mPortraitXOffset").setInt(window, -200);
        PointF[] written = new PointF[1];
        // Overrides setPosition to capture the written coordinates instead of moving a real
        // surface.
        SurfaceControl.Transaction transaction = new SurfaceControl.Transaction() {
            @Override
            public SurfaceControl.Transaction setPosition(SurfaceControl sc, float x, float y) {
                written[0] = new PointF(x, y);
                return this;
            }
        };
        // Unhooked, this call would write (10, 0). The pivots 540 and 1200 in the expected values
        // are half of 1080 and of 2400, which matches the 0.5 pivots.
        loader.call(XH.findMethodExact(windowClass, "updateSurfacePosition",
                SurfaceControl.Transaction.class), window, transaction);

        // z·offset + (1 − z)·pivot: 0.9·−200 + 0.1·540 and 0.9·0 + 0.1·1200.
        assertEquals(-126f, written[0].x, 0.01f);
        assertEquals(120f, written[0].y, 0.01f);
    }

    @Test
    public void systemUiOffsetFixNeedsTheFrameworksKeyguardMembers() throws Throwable {
        loader.loadPackage("com.android.systemui", getClass().getClassLoader());
        // This framework lacks the keyguard linkage members, so nothing is hooked.
        assertFalse(ShadowLog.getLogsForTag("WallpaperAodOffsetFix").isEmpty());
        // A package the module does not handle yields null.
        assertNull(loader.loadPackage("com.example.other", getClass().getClassLoader()));
    }
}
