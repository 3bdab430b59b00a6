/*
 * Stand-in for the libxposed service's XposedServiceHelper (io.github.libxposed:service), which no
 * registry serves: tells the app's listener when the framework binds or loses its service. The
 * framework side (here standin.ModuleLoader) reports through onServiceBind / onServiceDied.
 */
package io.github.libxposed.service;

import java.util.LinkedHashSet;
import java.util.Set;

public final class XposedServiceHelper {

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    private static final Set<XposedService> BOUND = new LinkedHashSet<>();
    private static OnServiceListener listener;

    private XposedServiceHelper() {
    }

    /** The listener also hears of the services already bound. */
    public static synchronized void registerListener(OnServiceListener serviceListener) {
        listener = serviceListener;
        for (XposedService service : BOUND) serviceListener.onServiceBind(service);
    }

    /** Called by the framework when it binds its service to the app. */
    public static synchronized void onServiceBind(XposedService service) {
        if (BOUND.add(service) && listener != null) listener.onServiceBind(service);
    }

    /** Called by the framework when its service goes away. */
    public static synchronized void onServiceDied(XposedService service) {
        if (BOUND.remove(service) && listener != null) listener.onServiceDied(service);
    }
}
