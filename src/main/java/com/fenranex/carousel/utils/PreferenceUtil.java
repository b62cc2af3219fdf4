/*
 * Stores app settings in one private preferences file named config, behind a lazily created
 * singleton. getInstance must be called before any write: it creates the shared instance on the
 * first call and replaces the static editor on every call, and all write methods use that editor.
 * Getters read straight from the preferences with fixed defaults. Writes either commit directly or
 * go through the nested helper, which calls apply by reflection and falls back to commit when
 * apply is missing or the call fails.
 */
package com.fenranex.carousel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PreferenceUtil {
    private static SharedPreferences mSharedPreferences;
    private static PreferenceUtil mPreferenceUtil;
    private static SharedPreferences.Editor editor;
    private static final String PREFERENCE_NAME = "config";

    /**
     * Assigns the static field, so the preferences stay bound to the Context passed on the very
     * first getInstance call.
     */
    private PreferenceUtil(Context cxt) {
        mSharedPreferences = cxt.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static PreferenceUtil getInstance(Context cxt) {
        if (mPreferenceUtil == null)
            mPreferenceUtil = new PreferenceUtil(cxt);

        // A fresh editor is taken on each call, so pending edits on the previous editor that were
        // never applied are dropped.
        editor = mSharedPreferences.edit();
        return mPreferenceUtil;
    }
    /**
     * Casts to String, so any other value type throws ClassCastException; commit writes
     * synchronously.
     */
    public void setStringValue(String keyName, Object keyValue) {
        editor.putString(keyName, (String) keyValue);
        editor.commit();
    }
    /**
     * Values of other types, or null, put nothing but the editor is still applied.
     */
    public void setObjectValue(String keyName, Object keyValue) {
        if (keyValue instanceof Integer) {
            editor.putInt(keyName, (Integer) keyValue);
        } else if (keyValue instanceof String) {
            editor.putString(keyName, (String) keyValue);
        } else if (keyValue instanceof Boolean) {
            editor.putBoolean(keyName, (Boolean) keyValue);
        } else if (keyValue instanceof Long) {
            editor.putLong(keyName, (Long) keyValue);
        }
        SharedPreferencesCompat.apply(editor);
    }

    public String getStringValue(String keyName) {
        return (String) getValue(keyName, "");
    }

    /**
     * Returns false when the key is absent.
     */
    public boolean getBooleanValue(String keyName) {
        return (Boolean) getValue(keyName, false);
    }

    public boolean getBooleanValue(String keyName, boolean defValue) {
        return mSharedPreferences.getBoolean(keyName, defValue);
    }

    public long getLongValue(String keyName) {
        return mSharedPreferences.getLong(keyName, 0);
    }
    /**
     * Returns -1 when the key is absent, so -1 cannot be told apart from a stored -1.
     */
    public Integer getIntegerValue(String keyName) {
        return (Integer) getValue(keyName, -1);
    }

    public String getValue(String keyName) {
        return (String) getValue(keyName, "");
    }

    /**
     * Picks the typed getter from the runtime type of defValue, e.g. -1 reads an int and "" reads
     * a string; a Long, null or any other default returns null.
     */
    public Object getValue(String keyName, Object defValue) {
        if (defValue instanceof Integer) {
            return mSharedPreferences.getInt(keyName, (Integer) defValue);

        } else if (defValue instanceof String) {
            return mSharedPreferences.getString(keyName, (String) defValue);
        } else if (defValue instanceof Boolean) {
            return mSharedPreferences.getBoolean(keyName, (Boolean) defValue);
        }
        return null;
    }

    public void remove(String key) {
        editor.remove(key);
        SharedPreferencesCompat.apply(editor);
    }

    public void clear() {
        editor.clear();
        SharedPreferencesCompat.apply(editor);
    }

    private static class SharedPreferencesCompat {
        /**
         * Looked up once when the helper class is first used; stays null if Editor has no apply
         * method.
         */
        private static final Method sApplyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
                return cls.getMethod("apply");
            } catch (NoSuchMethodException e) {
                return null;
            }
        }

        public static void apply(SharedPreferences.Editor editor) {
            try {
                if (sApplyMethod != null) {
                    sApplyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            }
            // Reached when apply is absent or its reflective call threw; commit writes
            // synchronously instead.
            editor.commit();
        }
    }
}
