/*
 * Stand-in for the libxposed service's XposedService (io.github.libxposed:service), which no
 * registry serves: the framework's service as the module's app sees it, only the member the app
 * calls. The module loader stand-in (standin.ModuleLoader) hands one to XposedServiceHelper.
 */
package io.github.libxposed.service;

import android.content.SharedPreferences;

public interface XposedService {
    /** The module's preferences group, shared with the module in its hosts. */
    SharedPreferences getRemotePreferences(String group);
}
