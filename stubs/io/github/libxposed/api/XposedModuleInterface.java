/*
 * Stand-in for the libxposed API's XposedModuleInterface (io.github.libxposed:api), which no
 * registry serves: the load callbacks and their parameters, only the members this project calls.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {

    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface SystemServerLoadedParam {
        ClassLoader getClassLoader();
    }

    interface PackageLoadedParam {
        String getPackageName();

        ClassLoader getClassLoader();
    }

    default void onSystemServerLoaded(SystemServerLoadedParam param) {
    }

    default void onPackageLoaded(PackageLoadedParam param) {
    }
}
