/*
 * Drives APIService and DbUtil against a local SiteServer that is started before each test and
 * stopped after it. The server serves stubs/site.json, which supplies the expected ids, titles and
 * counts. Calls that take a handler are waited on through Site.Answer.await, and calls without one
 * are checked by polling server or database state with Site.idle. The helpers turn JSON arrays and
 * database rows into comma-joined strings, so each assertion checks order as well as content.
 */
package com.callavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.callavia.android.db.Prefs;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.sections.DbUtil;
import com.callavia.android.services.APIService;
import com.callavia.android.stub.SiteServer;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the app's web-service layer, through APIService and DbUtil, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class APIServiceTest {

    private SiteServer server;

    @Before
    public void startSite() throws Exception {
        // Site.start also writes base_url and auth_token into the default preferences, which Prefs
        // and UserProfile read, so each test starts signed in as tok-ada.
        server = Site.start("tok-ada");
    }

    @After
    public void stopSite() {
        server.stop();
    }

    private static Bookmark bookmark(String id, boolean synced) {
        Bookmark bookmark = new Bookmark();
        bookmark.id = id;
        bookmark.title = id;
        bookmark.contentType = "article";
        bookmark.synced = synced;
        return bookmark;
    }

    private static String ids(JSONArray items) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            ids.add(items.getJSONObject(i).getString("id"));
        }
        return String.join(",", ids);
    }

    /**
     * Rows come in DbUtil's write order, and a trailing "*" marks an unsynced row: "a1*" means a1
     * is stored locally but not yet marked synced.
     */
    private static String localBookmarks() {
        List<String> rows = new ArrayList<>();
        for (Bookmark bookmark : DbUtil.getBookmarks()) {
            rows.add(bookmark.id + (bookmark.synced ? "" : "*"));
        }
        return String.join(",", rows);
    }

    /**
     * JSONArray.join puts each string element in double quotes, so the array a2, a1 joins with
     * quotes, and dropping them leaves a2,a1.
     */
    private static String strings(JSONArray items) throws Exception {
        return items.join(",").replace("\"", "");
    }

    /**
     * Checked exceptions are wrapped in AssertionError so this can run inside the BooleanSupplier
     * given to Site.idle, which cannot throw them.
     */
    private String serverList(String list) {
        try {
            return strings(server.userState("tok-ada").getJSONObject("lists").getJSONArray(list));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // The jobs

    @Test
    public void readsAnArticle() throws Exception {
        Site.Answer answer = new Site.Answer();
        APIService.getArticle("a1", answer);
        assertEquals("Council approves river bridge", answer.await().object().getString("title"));
    }

    @Test
    public void searchAddsItsLimitAndLeavesOutTheEEdition() throws Exception {
        RequestParams params = new RequestParams("q", "bridge");
        Site.Answer answer = new Site.Answer();
        APIService.search(params, answer);
        assertEquals("a1", ids(answer.await().object().getJSONArray("results")));
        // APIService adds parameters to the caller's RequestParams: the limit l=25 and
        // nsa=eedition, which SiteServer uses to leave out assets in the eedition section.
        assertEquals("l=25&nsa=eedition&q=bridge", params.toString());
    }

    @Test
    public void loadsASectionFeed() throws Exception {
        Site.Answer answer = new Site.Answer();
        APIService.getForYouItem("news", 0, 10, answer);
        // SiteServer returns search hits newest start_time first, so the order a1,a3 is part of
        // the check.
        assertEquals("a1,a3", ids(answer.await().object().getJSONArray("results")));
    }

    @Test
    public void browsesTheEEdition() throws Exception {
        // Each step takes an id from the one before: publication daily lists editions e1 and e2,
        // e1 lists pages p1 and p2, and the PDF call takes the edition's uuid rather than its id.
        Site.Answer publications = new Site.Answer();
        APIService.getListPublications(publications);
        assertEquals("daily,weekend", ids(publications.await().array()));
        Site.Answer editions = new Site.Answer();
        APIService.getListEditions("daily", editions);
        assertEquals("e1,e2", ids(editions.await().array()));
        Site.Answer pages = new Site.Answer();
        APIService.getPageList("e1", pages);
        assertEquals("p1,p2", ids(pages.await().object().getJSONArray("pages")));
        Site.Answer page = new Site.Answer();
        APIService.getPageData("p2", page);
        assertEquals(2, page.await().object().getInt("number"));
        Site.Answer pdf = new Site.Answer();
        APIService.getPDFData("9f1c-e1", pdf);
        assertEquals(2, pdf.await().object().getInt("pages"));
        // SiteServer builds the PDF URL from the request's Host header, so only its ending is
        // fixed.
        assertTrue(pdf.object().getString("url").endsWith("/9f1c-e1.pdf"));
    }

    @Test
    public void keepsTheVideoResumePoint() throws Exception {
        Site.Answer answer = new Site.Answer();
        APIService.setVideoMarker("v1", 95, answer);
        assertEquals(95, answer.await().object().getLong("seconds"));
        assertEquals(95, server.userState("tok-ada").getJSONObject("markers").getLong("v1"));
    }

    @Test
    public void bookmarksAnItem() throws Exception {
        DbUtil.saveBookmark(bookmark("a1", false), true);
        // The row is stored, and still unsynced, before any answer arrives. idle then waits up to
        // 10 seconds for it to turn synced.
        assertEquals("a1*", localBookmarks());
        Site.idle(10000, () -> localBookmarks().equals("a1"));
        assertEquals("a1", localBookmarks());
        // tok-ada's articles list already holds a2 on the server, and SiteServer appends an added
        // asset after the existing ones, giving a2,a1.
        assertEquals("a2,a1", serverList("articles"));
    }

    @Test
    public void removesABookmark() throws Exception {
        Bookmark bookmark = bookmark("a2", true);
        DbUtil.saveBookmark(bookmark, false);
        // removeBookmark takes no handler, so the test polls the server's list until a2 is gone.
        // The local row is gone at once.
        DbUtil.deleteBookmark(bookmark, true);
        assertEquals("", localBookmarks());
        Site.idle(10000, () -> serverList("articles").isEmpty());
        assertEquals("", serverList("articles"));
    }

    /** Unsynced a1 reaches the server before the lists are pulled; nope, whose upload fails, stays unsynced. */
    @Test
    public void syncsBookmarksBothWays() throws Exception {
        DbUtil.saveBookmark(bookmark("a1", false), false);
        // a3 is stored as synced but is not in the server's articles list, and after the sync it
        // is gone locally.
        DbUtil.saveBookmark(bookmark("a3", true), false);
        DbUtil.saveBookmark(bookmark("nope", false), false);
        Site.Answer answer = new Site.Answer();
        APIService.updateBookmarks(answer);
        assertEquals("articles", strings(answer.await().object().getJSONArray("results")));
        // a2 is pulled from the server as a new row, so it comes last in rowid order, after the
        // rows a1 and nope kept.
        assertEquals("a1,nope*,a2", localBookmarks());
        assertEquals("a2,a1", serverList("articles"));
        // Index 2 is a2, by the order asserted above, and its title and mediaUrl come from the
        // server's asset data.
        Bookmark pulled = DbUtil.getBookmarks().get(2);
        assertEquals("Harbor team wins the final", pulled.title);
        assertEquals("https://localhost/m/a2.jpg", pulled.mediaUrl);
        // tok-bo holds no non-empty list on the server, and SiteServer leaves empty lists out of
        // get_lists, so the sync reports no list names.
        Prefs.get().edit().putString("auth_token", "tok-bo").commit();
        Site.Answer noLists = new Site.Answer();
        APIService.updateBookmarks(noLists);
        assertEquals(0, noLists.await().object().getJSONArray("results").length());
    }

    @Test
    public void showsAnAuthorPage() throws Exception {
        Site.Answer profile = new Site.Answer();
        APIService.getUPublicUserInfo("u1", profile);
        assertEquals("ada", profile.await().object().getString("screen_name"));
        assertFalse(profile.object().has("authtoken"));
        Site.Answer assets = new Site.Answer();
        APIService.getAssetsForAuthor("u1", assets);
        assertEquals("a1,a4,a3", ids(assets.await().object().getJSONArray("results")));
    }

    // The rules the jobs rest on

    @Test
    public void recommendedExpandsToTheSavedForYouSections() throws Exception {
        // The setting is stored as a JSON array string, the form Prefs.getForYouSections reads, so
        // recommended asks for sports only.
        Prefs.get().edit().putString("for_you_sections", "[\"sports\"]").commit();
        Site.Answer saved = new Site.Answer();
        APIService.getForYouItem("recommended", 0, 10, saved);
        assertEquals("v1,a2", ids(saved.await().object().getJSONArray("results")));
        Prefs.get().edit().remove("for_you_sections").commit();
        Site.Answer none = new Site.Answer();
        APIService.getForYouItem("recommended", 0, 10, none);
        // With no saved sections the feed is not narrowed to sports; the total of 5 counts every
        // hit before the limit is applied.
        assertEquals(5, none.await().object().getInt("total"));
    }

    @Test
    public void listEditionsCleansThePublicationIdAndHandsOnFailures() throws Exception {
        Site.Answer cleaned = new Site.Answer();
        // The id reaches the server as daily, so the space and ampersand are removed before the
        // request.
        APIService.getListEditions("dai &ly", cleaned);
        assertEquals("e1,e2", ids(cleaned.await().array()));
        Site.Answer unknown = new Site.Answer();
        APIService.getListEditions("gazette", unknown);
        // The 404 for an unknown publication reaches the caller's handler through onFailure.
        assertTrue(unknown.await().failed);
        assertEquals(404, unknown.status);
    }

    @Test
    public void failuresReachTheCaller() throws Exception {
        Site.Answer article = new Site.Answer();
        APIService.getArticle("nope", article);
        assertTrue(article.await().failed);
        assertEquals(404, article.status);
        Site.Answer pdf = new Site.Answer();
        APIService.getPDFData("nope", pdf);
        assertTrue(pdf.await().failed);
        assertEquals(404, pdf.status);
        // SiteServer rejects an asset it does not hold, so the add fails and the local row stays
        // unsynced.
        Bookmark unknown = bookmark("nope", false);
        DbUtil.saveBookmark(unknown, false);
        Site.Answer add = new Site.Answer();
        APIService.addBookmark(unknown, add);
        assertTrue(add.await().failed);
        assertEquals("nope*", localBookmarks());
        // A token the server does not know gives 401 on a call that needs a signed-in user.
        Prefs.get().edit().putString("auth_token", "stale").commit();
        Site.Answer marker = new Site.Answer();
        APIService.setVideoMarker("v1", 5, marker);
        assertTrue(marker.await().failed);
        assertEquals(401, marker.status);
    }

    @Test
    public void loggedOutBookmarkCallsSendNothing() throws Exception {
        DbUtil.saveBookmark(bookmark("a1", false), false);
        Prefs.get().edit().remove("auth_token").commit();
        Site.Answer add = new Site.Answer();
        Site.Answer sync = new Site.Answer();
        APIService.addBookmark(bookmark("a3", false), add);
        APIService.removeBookmark(bookmark("a2", true));
        APIService.updateBookmarks(sync);
        // The supplier never returns true, so the looper runs for a full second and any callback
        // has that long to arrive.
        Site.idle(1000, () -> false);
        // -1 is Answer's starting status, so this handler was never called.
        assertEquals(-1, add.status);
        assertEquals(-1, sync.status);
        assertEquals("a2", serverList("articles"));
        assertEquals("a1*", localBookmarks());
    }
}
