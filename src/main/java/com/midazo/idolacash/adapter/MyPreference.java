package com.midazo.idolacash.adapter;

import android.content.Context;
import android.content.SharedPreferences;

/** The language that the login screen's flags chose ("id" or "en"), kept for the next start. */
public class MyPreference {
    private static final String PREFERENCE_NAME = "MyPreference";
    /**
     * The key string holds the language. Changing it loses the choices already saved.
     */
    private static final String LANGUAGE = "LoginCount";
    private static final String DEFAULT_LANGUAGE = "en";

    private final SharedPreferences preferences;

    public MyPreference(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public String getLanguage() {
        return preferences.getString(LANGUAGE, DEFAULT_LANGUAGE);
    }

    public void setLanguage(String language) {
        // apply writes to disk later, but reads through this object see the new value at once.
        preferences.edit().putString(LANGUAGE, language).apply();
    }
}
