/*
 * Sends the app's requests to the site's web-service endpoints, built on the base URL from
 * Utility, and hands each result to a JSON handler supplied by the caller. Every request goes
 * through a new asynchronous client from getClient. Several read calls wrap the caller's handler
 * so that failures reach Crashlytics before they are forwarded. Bookmark sync is the one
 * multi-step flow: updateBookmarks pushes unsynced local bookmarks through addBookmark, then
 * loadBookmarks fetches the server's list names, and loadBookmarksLists fetches the assets of each
 * list. The combined set is then merged into the local database. The stages share the static
 * itemsLoading counter, and each stage starts when the previous stage's counter reaches zero.
 */
package com.callavia.android.services;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.callavia.android.db.Prefs;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.sections.DbUtil;
import com.callavia.android.user.UserProfile;
import com.callavia.android.utilities.Utility;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so no instance is created, and itemsLoading is the only state kept
 * between calls.
 */
public class APIService {

    // Number of requests still outstanding in the current bookmark sync
    private static int itemsLoading = 0;

    /**
     * A new client is built for every request, so this API-version header and user agent go on
     * every call in this class and no client is shared between requests.
     */
    private static AsyncHttpClient getClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("X-Callavia-Now-API-Version", "3.0");
        client.setUserAgent(String.format("BLOXNX/%s (%s); Android)", "9.13.3", "org.example.reader"));
        return client;
    }

    public static void getArticle(String articleID, JsonHttpResponseHandler responseHandler) {

        // The article id is concatenated straight into the query string, and app_content=true is
        // always added.
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/get?id=" + articleID + "&app_content=true";

        // Logs only the text after the first '@', so the user-info part in front of the host does
        // not reach the log.
        Log.i("URL-->", url.substring(url.indexOf('@') + 1));

        AsyncHttpClient client = getClient();

        client.get(url, null, responseHandler);
    }


    public static void search(RequestParams params, JsonHttpResponseHandler responseHandler) {
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search";
        // These values are put on the params object the caller passed in, so that object leaves
        // this call carrying a limit of 25 and the nsa value.
        params.put("l", "25");
        params.put("nsa", "eedition");


        AsyncHttpClient client = getClient();
        client.get(url, params, responseHandler);
    }

    public static void getForYouItem(String sectionPath, int offset, int limit, JsonHttpResponseHandler responseHandler) {

        // Matching ignores case, so "Recommended" or "RECOMMENDED" also switches to the saved For
        // You sections.
        boolean recommended = sectionPath.equalsIgnoreCase("recommended");
        if (recommended) {
            List<String> savedSections = Prefs.getForYouSections();
            StringBuilder sections = new StringBuilder();
            // Joins the saved sections with commas, for example ["news", "sports"] becomes
            // "news,sports," before the trailing comma is cut.
            for (String section : savedSections) {
                sections.append(section).append(",");
            }
            sectionPath = sections.toString();
            // With no saved sections the builder stays empty, so sectionPath becomes "" and the
            // c[] filter is sent empty.
            if (sectionPath.endsWith(",")) {
                sectionPath = sectionPath.substring(0, sectionPath.length() - 1);
            }
        }
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search/";

        RequestParams params = new RequestParams();
        // Holds either the single section path passed in or the comma-joined saved sections; limit
        // and offset page through the results.
        params.put("c[]", sectionPath);
        params.put("l", limit);
        params.put("o", offset);
        // Decided from the path as given, before it was expanded.
        if (recommended) {
            params.put("recommend", "true");
        }
        params.put("t", "article,video,collection");

        AsyncHttpClient client = getClient();
        client.get(url, params, responseHandler);
    }


    public static void getListPublications(JsonHttpResponseHandler responseHandler) {
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_publications/?app=true";
        AsyncHttpClient client = getClient();

        // The wrapper overrides only the array-success and object-failure callbacks, so those are
        // the only ones forwarded here after logging or recording the error.
        client.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d("response", response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    public static void getListEditions(String pubId, JsonHttpResponseHandler responseHandler) {

        // Ampersands and spaces are removed from the id before it is appended, so "12 & 3" is sent
        // as "123" and cannot add an extra query parameter.
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_editions/?pub_id=" + pubId.replace("&", "").replace(" ", "");
        AsyncHttpClient client = getClient();

        client.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d("response", response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    public static void setVideoMarker(String assetId, long timeStamp, JsonHttpResponseHandler handler) {
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/video/set_marker/";
        RequestParams params = new RequestParams();
        // The playback position is posted in seconds under the current user's auth token.
        params.put("authtoken", UserProfile.getAuthToken());
        params.put("asset_id", assetId);
        params.put("seconds", timeStamp);
        AsyncHttpClient client = getClient();

        client.post(url, params, handler);
    }

    public static void getPageList(String editionId, JsonHttpResponseHandler responseHandler) {
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_pages/?edition_id=" + editionId;
        AsyncHttpClient client = getClient();

        // Only the JSONObject form of success is forwarded to the caller; failures are recorded in
        // Crashlytics first.
        client.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    public static void getPageData(String pageId, JsonHttpResponseHandler responseHandler) {
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/get_page/?page_id=" + pageId;
        AsyncHttpClient client = getClient();

        client.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    public static void getPDFData(String uuid, JsonHttpResponseHandler responseHandler) {
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/eedition/mergepdf/?uuid=" + uuid;
        AsyncHttpClient client = getClient();

        client.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }


    public static void addBookmark(Bookmark bookmark, JsonHttpResponseHandler handler) {
        // When logged out it returns without calling the handler, so the caller gets no callback
        // at all.
        if (!UserProfile.isLoggedIn()) {
            return;
        }
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/add_asset/";
        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        // Content type "html" is sent as-is, while any other type is pluralised, so "article" goes
        // to list "articles" and "video" to "videos".
        params.put("list", bookmark.contentType.equals("html") ? "html" : bookmark.contentType + "s");
        params.put("app", "editorial");
        params.put("asset", bookmark.id);
        AsyncHttpClient client = getClient();

        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The local row is marked synced only after the server accepts it, and before the
                // optional handler runs; handler may be null.
                DbUtil.setBookmarkSynced(bookmark);
                Log.d("Bookmark Saved", bookmark.id);
                if (handler != null) {
                    handler.onSuccess(statusCode, headers, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                if (handler != null) {
                    handler.onFailure(statusCode, headers, throwable, errorResponse);
                }
            }
        });
    }

    /**
     * Nothing is reported back and the local database is not changed here; the result is only
     * logged or recorded.
     */
    public static void removeBookmark(Bookmark bookmark) {
        if (!UserProfile.isLoggedIn()) {
            return;
        }
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/remove_asset/";
        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        params.put("list", bookmark.contentType.equals("html") ? "html" : bookmark.contentType + "s");
        params.put("app", "editorial");
        params.put("asset", bookmark.id);
        AsyncHttpClient client = getClient();

        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("Bookmark Removed", bookmark.id);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
            }
        });
    }

    public static void updateBookmarks(JsonHttpResponseHandler handler) {
        if (!UserProfile.isLoggedIn()) {
            return;
        }
        // With nothing to push, the sync goes straight to fetching the server's lists.
        List<Bookmark> unsyncedBookmarks = DbUtil.getUnsyncedBookmarks();
        if (unsyncedBookmarks.isEmpty()) {
            loadBookmarks(handler);
        } else {
            // The counter starts at the number of pushes, for example 3, and each of the three
            // replies lowers it, in any order. Only the reply that brings it to 0 starts
            // loadBookmarks, so it runs once.
            itemsLoading = unsyncedBookmarks.size();
            for (Bookmark bookmark : unsyncedBookmarks) {
                addBookmark(bookmark, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Success and failure both count down, so one failed push does not stall
                        // the sync. A failed bookmark is not marked synced by addBookmark.
                        itemsLoading--;
                        if (itemsLoading == 0) {
                            loadBookmarks(handler);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        FirebaseCrashlytics.getInstance().recordException(throwable);
                        itemsLoading--;
                        if (itemsLoading == 0) {
                            loadBookmarks(handler);
                        }
                    }
                });
            }
        }
    }

    private static void loadBookmarks(JsonHttpResponseHandler handler) {
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/get_lists";
        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        AsyncHttpClient client = getClient();

        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("bookmark_lists", response.toString());
                try {
                    // The results array is read as list names (getString), and each name is
                    // fetched separately below.
                    JSONArray jsonArray = response.getJSONArray("results");
                    // This reuses the shared counter from updateBookmarks. That sync has already
                    // reached zero by the time this runs. With no lists there is nothing to merge,
                    // and the handler is told at once.
                    itemsLoading = jsonArray.length();
                    if (itemsLoading == 0 && handler != null) {
                        handler.onSuccess(statusCode, headers, response);
                    }
                    List<Bookmark> bookmarks = new ArrayList<>();
                    // A one-element array lets the anonymous receivers set the flag, since a
                    // captured local must be effectively final.
                    boolean[] listFailed = {false};
                    for (int i = 0; i < itemsLoading; i++) {
                        String list = jsonArray.getString(i);
                        loadBookmarksLists(list, new BookmarkReceiver() {
                            @Override
                            public void onReceived(List<Bookmark> received) {
                                // Each list reply counts down once, and a null list marks the
                                // whole merge as failed for the deletion pass below.
                                itemsLoading--;
                                if (received == null) {
                                    listFailed[0] = true;
                                } else {
                                    bookmarks.addAll(received);
                                }
                                if (itemsLoading == 0) {
                                    // Each fetched bookmark is inserted if its id is not stored
                                    // yet, and otherwise updates the stored row.
                                    for (Bookmark bookmark : bookmarks) {
                                        if (!DbUtil.isBookmarked(bookmark.id)) {
                                            DbUtil.saveBookmark(bookmark, false);
                                        } else {
                                            DbUtil.updateBookmark(bookmark);
                                        }
                                    }
                                    // Reconciles local rows against the remote set. Rows the server
                                    // returned were just saved as synced. A synced local row not
                                    // returned is deleted; unsynced rows, and all rows when a list
                                    // failed, stay for the next sync. The contains() check depends
                                    // on Bookmark.equals, so it matches only as far as equals does.
                                    for (Bookmark bookmark : DbUtil.getBookmarks()) {
                                        if (bookmark.synced && !listFailed[0] && !bookmarks.contains(bookmark)) {
                                            DbUtil.deleteBookmark(bookmark, false);
                                        }
                                    }
                                    // The handler gets the get_lists response, not the merged
                                    // bookmarks; callers read the result from the database.
                                    if (handler != null) {
                                        handler.onSuccess(statusCode, headers, response);
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // A missing or malformed results array is reported through onFailure, with the
                    // successful response passed as the error body.
                    e.printStackTrace();
                    if (handler != null) {
                        handler.onFailure(statusCode, headers, e, response);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                if (handler != null) {
                    handler.onFailure(statusCode, headers, throwable, errorResponse);
                }
            }
        });
    }

    private interface BookmarkReceiver {
        void onReceived(List<Bookmark> bookmarks);
    }

    /**
     * Fetches the assets of one named list and reports them to the receiver, or reports null when
     * the request or the parsing fails.
     */
    private static void loadBookmarksLists(String list, final BookmarkReceiver receiver) {
        if (!UserProfile.isLoggedIn()) {
            return;
        }
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/get_assets";
        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        params.put("list", list);

        AsyncHttpClient client = getClient();

        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("bookmark_assets", response.toString());
                try {
                    JSONArray jsonArray = response.getJSONArray("results");
                    List<Bookmark> bookmarks = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Bookmark bookmark = new Bookmark();
                        // id, title, start_time and type are required. A missing one throws, and
                        // the whole list is reported as failed.
                        bookmark.id = jsonObject.getString("id");
                        bookmark.title = jsonObject.getString("title");
                        bookmark.date = jsonObject.getString("start_time");
                        bookmark.contentType = jsonObject.getString("type");
                        // Marked synced because these rows come from the server, which lets the
                        // merge tell them apart from local-only rows.
                        bookmark.synced = true;
                        // isNull is true for a missing key as well as an explicit JSON null, so
                        // either leaves the field unset.
                        if (!jsonObject.isNull("preview_url")) {
                            bookmark.previewUrl = jsonObject.getString("preview_url");
                        }
                        if (!jsonObject.isNull("media")) {
                            JSONObject media = jsonObject.getJSONObject("media");
                            if (!media.isNull("url")) {
                                bookmark.mediaUrl = media.getString("url");
                            }
                        }
                        bookmarks.add(bookmark);
                    }
                    // An empty results array yields an empty list, not null, so it counts as a
                    // successful list that adds nothing.
                    receiver.onReceived(bookmarks);
                } catch (Exception e) {
                    receiver.onReceived(null);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                receiver.onReceived(null);
            }
        });
    }

    public static void getUPublicUserInfo(String id, JsonHttpResponseHandler handler) {
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/get_public_profile";
        RequestParams params = new RequestParams();
        // Only the user id is posted; no auth token is sent for this public profile request.
        params.put("user", id);
        AsyncHttpClient client = getClient();

        client.post(url, params, handler);

    }

    public static void getAssetsForAuthor(String id, JsonHttpResponseHandler responseHandler) {
        String url = "https://API_KEY:API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search/";

        RequestParams params = new RequestParams();
        // Searches by author id and caps the results at 8, with no content-type filter.
        params.put("a", id);
        params.put("l", 8);

        AsyncHttpClient client = getClient();
        client.get(url, params, responseHandler);
    }

}
