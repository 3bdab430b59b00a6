/*
 * Drives the command channel the module adds to the wallpaper host. After onCreate runs through
 * ModuleLoader, broadcasts to the host package query its state, set the effect mode and radii, or
 * restart it. The replies are collected by the receiver registered in setUp, and each send idles
 * the main looper so delivery and any reply finish before the assertions. The last test checks the
 * scroll-setting observer installed at startup.
 */
package com.jalderex.wallpaperscrollfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.miui.miwallpaper.MiWallpaperApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import standin.ModuleLoader;

/** The command channel in the wallpaper host and the scroll observer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainHookTest {
    /**
     * Prefix for every action name, and the package that the state reply targets.
     */
    private static final String APP = "com.jalderex.wallpapersetter.";
    private static final String SCROLL = "pref_key_wallpaper_screen_scrolled_span";

    private Application app;
    private ModuleLoader loader;
    private MiWallpaperApplication host;
    private final List<Intent> states = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        loader = new ModuleLoader(app);
        host = new MiWallpaperApplication(app);
        // Collects every state reply in order, so states.get(0) is the first reply. Newer platform
        // levels require an export flag for receivers registered from a context.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent);
            }
        }, new IntentFilter(APP + "ACTION_WALLPAPER_STATE"), Context.RECEIVER_EXPORTED);
    }

    private void startHost(ClassLoader hostLoader) throws Throwable {
        // Stores mode 0 and loads the module before onCreate, so the hooks are in place when the
        // host starts.
        HostHooksTest.loadWallpaperHost(loader, app, 0, hostLoader);
        loader.call(MiWallpaperApplication.class.getMethod("onCreate"), host);
    }

    private void send(Intent intent) {
        // Targeting the host package and then idling the main looper delivers the command and any
        // reply before the caller asserts.
        app.sendBroadcast(intent.setPackage("com.miui.miwallpaper"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hostAnswersTheStateQuery() throws Throwable {
        // Hiding the newer renderer makes the reply report host_os4 as 0.
        startHost(HostHooksTest.without(HostHooksTest.OS4_RENDERER));
        send(new Intent(APP + "ACTION_QUERY_WALLPAPER_STATE"));

        Intent state = states.get(0);
        assertEquals("com.jalderex.wallpapersetter", state.getPackage());
        assertEquals(11000, state.getIntExtra("host_module_version", -1));
        assertEquals(0, state.getIntExtra("effect_mode", -1));
        assertEquals(0, state.getIntExtra("host_os4", -1));
        assertTrue(state.getBooleanExtra("host_types_included", false));
        assertEquals("image", state.getStringExtra("type_home"));
        assertEquals("image", state.getStringExtra("type_lock"));
    }

    @Test
    public void stateLeavesTypesOutWithoutTheWallpaperManager() throws Throwable {
        ClassLoader hostLoader = HostHooksTest.without("com.miui.miwallpaper.MiuiWallpaperManager");
        // The host's own class loader hides the wallpaper manager class. The reply then omits the
        // type extras and reports host_types_included as false.
        host = new MiWallpaperApplication(app) {
            @Override
            public ClassLoader getClassLoader() {
                return hostLoader;
            }
        };
        // The module itself loads through the full test loader, so the renderer stays visible and
        // host_os4 reads 1.
        HostHooksTest.loadWallpaperHost(loader, app, 2, getClass().getClassLoader());
        loader.call(MiWallpaperApplication.class.getMethod("onCreate"), host);
        send(new Intent(APP + "ACTION_QUERY_WALLPAPER_STATE"));

        Intent state = states.get(0);
        assertFalse(state.getBooleanExtra("host_types_included", true));
        assertFalse(state.hasExtra("type_home"));
        assertEquals(2, state.getIntExtra("effect_mode", -1));
        assertEquals(1, state.getIntExtra("host_os4", -1));
    }

    @Test
    public void effectModeIsStoredOnlyInRange() throws Throwable {
        startHost(getClass().getClassLoader());
        // Only the value 2 is kept: 3 is out of range and a missing extra is ignored, so the
        // setting stays at 2.
        send(new Intent(APP + "ACTION_UPDATE_FORCE_EFFECT").putExtra("effect_mode", 2));
        send(new Intent(APP + "ACTION_UPDATE_FORCE_EFFECT").putExtra("effect_mode", 3));
        send(new Intent(APP + "ACTION_UPDATE_FORCE_EFFECT"));

        assertEquals(2, Settings.Secure.getInt(app.getContentResolver(), "wallpaper_effect_mode", -1));
    }

    @Test
    public void radiiUpdateAndRestartReachTheHost() throws Throwable {
        startHost(getClass().getClassLoader());
        // The log must show the blur radius as sent, while the lens radius sent as 5000 appears as
        // 888.
        send(new Intent(APP + "ACTION_UPDATE_BLUR_RADIUS").putExtra("blur_radius_10000", 30)
                .putExtra("lens_radius_60000", 5000));
        assertTrue(loader.logs().stream().anyMatch(line -> line.contains("updated")
                && line.contains("blur_radius_10000=30") && line.contains("lens_radius_60000=888")));

        send(new Intent(APP + "ACTION_RESTART_WALLPAPER"));
        // ShadowProcess records the kill of the test's own pid instead of ending the JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void scrollObserverKeepsScrollAtOneOncePerProcess() throws Throwable {
        startHost(getClass().getClassLoader());
        // A second onCreate in the same process must not add a second observer.
        loader.call(MiWallpaperApplication.class.getMethod("onCreate"), host);
        Collection<ContentObserver> observers = shadowOf(app.getContentResolver())
                .getContentObservers(Settings.Secure.getUriFor(SCROLL));
        assertEquals(1, observers.size());

        Settings.Secure.putInt(app.getContentResolver(), SCROLL, 0);
        // The observer is invoked directly, and its reaction puts the setting back to 1.
        observers.iterator().next().onChange(false);
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), SCROLL, -1));
    }
}
