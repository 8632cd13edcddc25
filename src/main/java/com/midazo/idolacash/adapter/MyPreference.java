package com.midazo.idolacash.adapter;

import android.content.Context;
import android.content.SharedPreferences;

/** The language that the login screen's flags chose ("id" or "en"), kept for the next start. */
public class MyPreference {
    private static final String PREFERENCE_NAME = "MyPreference";
    private static final String LOGIN_COUNT = "LoginCount";
    private static final String DEFAULT_LANGUAGE = "en";

    private final SharedPreferences preferences;

    public MyPreference(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public String getLoginCount() {
        return preferences.getString(LOGIN_COUNT, DEFAULT_LANGUAGE);
    }

    public void setLoginCount(String language) {
        preferences.edit().putString(LOGIN_COUNT, language).apply();
    }
}
