package com.callavia.android;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.callavia.android.db.Prefs;
import com.callavia.android.stub.SiteServer;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Starts the site stand-in for the running app and waits for what the app's calls hand back. */
public class Site {

    /** Starts the stand-in, points the "base_url" setting at it and saves token as the sign-in would (null: logged out). */
    public static SiteServer start(String token) throws Exception {
        SiteServer server = SiteServer.start("stubs/site.json");
        // commit writes at once, so the settings hold before any call reads them; a null token
        // removes auth_token, leaving the app logged out.
        Prefs.get().edit().putString("base_url", server.url()).putString("auth_token", token).commit();
        return server;
    }

    /** Runs the main looper, where the callbacks arrive, until done or millis have passed. */
    public static void idle(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before each pass, so one already true returns at once; a false
        // one gives up after millis without failing.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Gives the HTTP threads time to post their responses to the looper.
            Thread.sleep(20);
        }
    }

    /** A handler that keeps what it got. */
    public static class Answer extends JsonHttpResponseHandler {
        /**
         * -1 until a callback runs; any HTTP status replaces it, and await waits on that.
         */
        public int status = -1;
        public boolean failed;
        public Object body;

        public Answer await() throws InterruptedException {
            // Waits at most 10 seconds.
            idle(10000, () -> status != -1);
            assertNotEquals("no answer came", -1, status);
            return this;
        }

        public JSONObject object() {
            return (JSONObject) body;
        }

        public JSONArray array() {
            return (JSONArray) body;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            status = statusCode;
            body = response;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            status = statusCode;
            body = response;
        }

        /**
         * Only the JSONObject form of failure is caught; a failure body that is not a JSON object
         * goes to another overload and leaves status -1, so await reports no answer.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            status = statusCode;
            failed = true;
            body = errorResponse;
        }
    }
}
