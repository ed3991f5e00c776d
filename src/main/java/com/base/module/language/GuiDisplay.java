/*
 * Display-text accessor reached through instance(), with a lookup by integer index and update
 * overloads that take an Android Context. Every body throws RuntimeException("Stub!").
 */
package com.base.module.language;

import android.content.Context;

public class GuiDisplay {
    public static final String LANG_TYPE_DEFAULT = "default";
    public static final String LANG_TYPE_CUSTOMED = "customed";

    GuiDisplay() {
        throw new RuntimeException("Stub!");
    }

    public static GuiDisplay instance() {
        throw new RuntimeException("Stub!");
    }

    public String getValue(Context context, int index) {
        throw new RuntimeException("Stub!");
    }

    public void update(Context context) {
        throw new RuntimeException("Stub!");
    }

    /**
     * This overload takes a langType string and an isEnglish flag in addition to the Context.
     */
    public void update(Context context, String langType, boolean isEnglish) {
        throw new RuntimeException("Stub!");
    }
}
