package com.callavia.android.utilities;

import com.callavia.android.db.Prefs;

public class Utility {

    /** The site's base URL without its "https://" or "http://" prefix, ending in "/", e.g. "localhost:8443/". */
    public static String getBaseUrlWithoutPrefix() {
        String url = Prefs.getBaseUrl().replaceFirst("^https?://", "");
        return url.endsWith("/") ? url : url + "/";
    }
}
