/*
 * Stand-in for the libxposed API's XposedModule (io.github.libxposed:api), which no registry
 * serves: a module entry built with the loader's XposedInterface, to which it hands every call.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    private final XposedInterface base;

    public XposedModule(XposedInterface base, ModuleLoadedParam param) {
        this.base = base;
    }

    @Override
    public HookBuilder hook(Executable origin) {
        return base.hook(origin);
    }

    @Override
    public boolean deoptimize(Executable executable) {
        return base.deoptimize(executable);
    }

    @Override
    public void log(int priority, String tag, String message) {
        base.log(priority, tag, message);
    }

    @Override
    public void log(int priority, String tag, String message, Throwable throwable) {
        base.log(priority, tag, message, throwable);
    }

    @Override
    public SharedPreferences getRemotePreferences(String group) {
        return base.getRemotePreferences(group);
    }
}
