/*
 * Wraps the given context as the editor's application; onCreate has no body, so calling it does
 * nothing by itself.
 */
package com.miui.kg.editor;

import android.content.Context;
import android.content.ContextWrapper;

/** Test host: the AOD editor's application. */
public class EditorApplication extends ContextWrapper {
    public EditorApplication(Context base) {
        super(base);
    }

    public void onCreate() {
    }
}
