/*
 * Stand-in for the libxposed API's XposedInterface (io.github.libxposed:api), which no registry
 * serves: only the members this project calls. The module loader stand-in (standin.ModuleLoader)
 * implements it.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {

    /** One call of a hooked method, passed through the interceptors to the original. */
    interface Chain {
        Object getThisObject();

        List<Object> getArgs();

        Object getArg(int index);

        /** Calls the next interceptor, or the original, with the current arguments. */
        Object proceed() throws Throwable;

        /** Calls the next interceptor, or the original, with these arguments. */
        Object proceed(Object[] args) throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        /** Higher priorities run further out (before the lower ones). */
        HookBuilder setPriority(int priority);

        void intercept(Hooker hooker);
    }

    HookBuilder hook(Executable origin);

    boolean deoptimize(Executable executable);

    void log(int priority, String tag, String message);

    void log(int priority, String tag, String message, Throwable throwable);

    /** The module's preferences group, shared with the module's app through XposedService. */
    SharedPreferences getRemotePreferences(String group);
}
