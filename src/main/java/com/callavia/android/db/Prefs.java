package com.callavia.android.db;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.callavia.android.CallaviaApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** The app's settings, kept in the default SharedPreferences. */
public class Prefs {

    /**
     * Reads through the application context on each call.
     */
    public static SharedPreferences get() {
        return PreferenceManager.getDefaultSharedPreferences(CallaviaApp.getContext());
    }

    /** The site's base URL, with its scheme and a trailing "/". */
    public static String getBaseUrl() {
        return get().getString("base_url", "https://www.example.com/");
    }

    /** The saved For You sections in order, stored as a JSON array string; empty when none are saved. */
    public static List<String> getForYouSections() {
        List<String> sections = new ArrayList<>();
        try {
            // On a JSONException the stack trace is printed and the entries read before it are
            // returned, so the caller never sees an error.
            JSONArray saved = new JSONArray(get().getString("for_you_sections", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                sections.add(saved.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sections;
    }
}
