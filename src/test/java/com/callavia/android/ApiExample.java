/*
 * Runs several app calls in order against a local SiteServer and prints each answer. It signs in
 * as tok-ada and saves news and sports as the For You sections. It then reads an article,
 * searches, loads the recommended feed and bookmarks a1 with upload. Last, it syncs the lists and
 * prints the local rows beside the server's lists.
 */
package com.callavia.android;

import com.callavia.android.db.Prefs;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.sections.DbUtil;
import com.callavia.android.services.APIService;
import com.callavia.android.stub.SiteServer;
import com.loopj.android.http.RequestParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's example: a few jobs of the app against the site stand-in. Run: mvn -q test -Dtest=ApiExample */
@RunWith(RobolectricTestRunner.class)
public class ApiExample {

    @Test
    public void run() throws Exception {
        SiteServer server = Site.start("tok-ada");
        Prefs.get().edit().putString("for_you_sections", "[\"news\",\"sports\"]").commit();

        Site.Answer article = new Site.Answer();
        APIService.getArticle("a1", article);
        System.out.println("article: " + article.await().body);

        RequestParams params = new RequestParams("q", "bridge");
        Site.Answer search = new Site.Answer();
        APIService.search(params, search);
        // params is printed after the call, so it shows the parameters APIService added.
        System.out.println("search " + params + ": " + search.await().body);

        Site.Answer feed = new Site.Answer();
        APIService.getForYouItem("recommended", 0, 3, feed);
        System.out.println("For You: " + feed.await().body);

        Bookmark bookmark = new Bookmark();
        bookmark.id = "a1";
        bookmark.title = "Council approves river bridge";
        bookmark.contentType = "article";
        DbUtil.saveBookmark(bookmark, true);
        // Polls the passed object's own synced flag for up to 10 seconds before syncing the lists.
        Site.idle(10000, () -> bookmark.synced);
        Site.Answer sync = new Site.Answer();
        APIService.updateBookmarks(sync);
        System.out.println("synced lists: " + sync.await().body);
        for (Bookmark saved : DbUtil.getBookmarks()) {
            System.out.println("bookmark " + saved.id + " \"" + saved.title + "\" synced=" + saved.synced);
        }
        System.out.println("server holds: " + server.userState("tok-ada").get("lists"));
        server.stop();
    }
}
