package com.callavia.android.user;

import com.callavia.android.db.Prefs;

/** The signed-in user. Sign-in itself saves the token under "auth_token"; it is not part of this code. */
public class UserProfile {

    public static String getAuthToken() {
        return Prefs.get().getString("auth_token", null);
    }

    /**
     * Any saved token counts, even one the server rejects with 401.
     */
    public static boolean isLoggedIn() {
        return getAuthToken() != null;
    }
}
