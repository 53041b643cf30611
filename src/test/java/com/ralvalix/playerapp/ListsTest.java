/*
 * Tests the subscriber-only army list search, the HTML and PDF list viewers with their file cache,
 * and push message handling, each against a live backend reached through Backend and an app
 * started by Host. Each test first builds its own data on the server (events, players, files in
 * S3, users), then signs in and drives the screens the way a person would. Results are checked on
 * screen texts, toasts, fragments in the content frame, files in the app's files folder and
 * notification state. Host.waitFor runs the main looper between steps, so network answers and
 * posted work land before each assertion.
 */
package com.ralvalix.playerapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Random;

import de.greenrobot.event.EventBus;

/**
 * Army list search (LS1-LS2), the list viewers (LV1 HTML, LV2 PDF from S3 with its file cache) and
 * push messages (S3 new token, S4 notification).
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * Milliseconds in a day, 86,400,000; the long literal keeps daysAgo * DAY in long, so 30 days
     * (2,592,000,000) does not overflow int.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Before
    public void setUp() {
        // Signs out any cached Parse user, clears User's current user and drops sticky EventBus
        // events, so no test sees a session or screen argument left by another.
        Host.reset();
    }

    /** A user made subscribed (or not) in the server's data, signed in: the home screen. */
    private static EventList user(boolean subscribed) throws Exception {
        // Each call builds a new address, so each test signs up its own user.
        String email = "lists" + Backend.unique() + "@example.com";
        Backend.createUser(email, "pw123456", new JSONObject().put("firstName", "Lia").put("lastName", "Ray").put("subscribed", subscribed));
        // The password must match the one just stored; signedIn lowercases the email before
        // logging in and returns the home screen the launcher path leads to.
        return Host.signedIn(email, "pw123456");
    }

    /** An event dated `daysAgo` days back, with hideLists as given; returns its objectId. */
    private static String event(String name, int daysAgo, boolean hideLists) throws Exception {
        // eventDate is now minus daysAgo days, for example daysAgo 2 gives a date 172,800,000 ms
        // back, which is what places an event inside or outside the search's date window.
        return Backend.create("Event", new JSONObject().put("eventId", "ev" + Backend.unique()).put("name", name)
                .put("eventDate", Backend.date(new Date(System.currentTimeMillis() - daysAgo * DAY))).put("hideLists", hideLists));
    }

    /**
     * Every player gets the last name "Doe", which listIcon relies on to find its row; listField
     * is either armyListHTML with inline HTML or armyList with an S3 key of a PDF.
     */
    private static void player(String eventObjectId, String first, int swissPoints, String listField, String list) throws Exception {
        Backend.create("Player", new JSONObject().put("playerId", "pl" + Backend.unique()).put("event", Backend.pointer("Event", eventObjectId))
                .put("firstName", first).put("lastName", "Doe").put("swissPoints", swissPoints).put(listField, list));
    }

    /** The drawer item "Search lists", chosen as the NavigationView passes it on. */
    private static void searchListsItem(EventList home) {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer's selection is fed straight to the activity's handler, the same call
        // NavigationView makes on a tap.
        NavigationView nav = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_search_lists));
        // The condition is already true, so this only idles the main looper once for 25 ms,
        // letting the handler's posted work run.
        Host.waitFor("drawer choice handled", () -> true);
    }

    /** Drawer → list search → the filter dialog: the name typed, Search tapped; returns the laid-out result list. */
    private static RecyclerView search(EventList home, String text) {
        // Opens the list search and waits for its filter dialog and game system spinner to be
        // ready.
        Fragment filter = filter(home);
        ((EditText) filter.getView().findViewById(R.id.txtEventName)).setText(text.toUpperCase());
        // The search needs at least one match; with none the wait below times out after 30 s.
        filter.getView().findViewById(R.id.btnSearch).performClick();
        Host.waitFor("search results", () -> !ListSearchContent.LISTS.isEmpty());
        // The result list is the view of the fragment in the content frame.
        RecyclerView list = (RecyclerView) home.getSupportFragmentManager().findFragmentById(R.id.flContent).getView();
        Host.waitFor("filter dialog closed", () -> home.getSupportFragmentManager().findFragmentByTag("fragment_list_search_filter_dialog") == null);
        // A RecyclerView creates its child rows only when laid out; without this measure and
        // layout, getChildCount stays 0 and listIcon finds no rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** Drawer → list search: its filter dialog, once the game systems are in its spinner. */
    private static ListSearchFilterFragment filter(EventList home) {
        // The list search fragment replaces the content first and then shows the filter dialog, so
        // the two waits run in that order.
        searchListsItem(home);
        Host.waitFor("list search screen", () -> home.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof ListSearchFragment);
        // A one-element array carries the found fragment out of the lambda, which may only capture
        // effectively final locals.
        Fragment[] filter = new Fragment[1];
        // Waiting for the spinner's adapter means the game system load has finished before the
        // test touches the dialog.
        Host.waitFor("filter dialog with its game systems", () -> (filter[0] = home.getSupportFragmentManager().findFragmentByTag("fragment_list_search_filter_dialog")) != null
                && filter[0].getView() != null && ((Spinner) filter[0].getView().findViewById(R.id.txtGameSystem)).getAdapter() != null);
        return (ListSearchFilterFragment) filter[0];
    }

    /** The list icon of the result row showing this player's name. */
    private static View listIcon(RecyclerView list, String name) {
        // Only rows laid out in the 4000 px tall list are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Host.texts(row).contains(name + " Doe")) {
                return row.findViewById(R.id.placingsArmyList);
            }
        }
        throw new AssertionError("no row for " + name + " in " + Host.texts(list));
    }

    @Test
    public void searchListsIsForSubscribersOnly() throws Exception {
        // A non-subscriber taps the drawer item: a toast refuses and the content frame keeps its
        // screen.
        EventList home = user(false);
        searchListsItem(home);
        assertEquals("You must be a subscriber to search lists.", ShadowToast.getTextOfLatestToast());
        assertFalse(home.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof ListSearchFragment);
    }

    @Test
    public void ls1SubscriberSearchesSubmittedLists() throws Exception {
        String u = Backend.unique();
        // Recent event two days back with two players; the old one thirty days back falls outside
        // the default window.
        String recent = event("Lists Open " + u, 2, false);
        player(recent, "Ann", 1, "armyListHTML", "<p>Ann</p>");
        // Bo has 3 Swiss points and Ann 1, so Bo is expected to place above Ann.
        player(recent, "Bo", 3, "armyList", "bo" + u + ".pdf");
        player(event("Lists Old " + u, 30, false), "Cy", 3, "armyListHTML", "<p>Cy</p>");
        EventList home = user(true);

        RecyclerView list = search(home, u);

        List<String> shown = Host.texts(list);
        // the name is sent lowercased; the default window (two weeks back) leaves the old event out
        assertTrue(shown.toString(), shown.contains(u));
        assertTrue(shown.toString(), shown.contains("Lists Open " + u));
        assertFalse(shown.toString(), shown.contains("Lists Old " + u));
        // the placings follow their event, best first
        int bo = shown.indexOf("Bo Doe"), ann = shown.indexOf("Ann Doe");
        assertTrue(shown.toString(), shown.indexOf("Lists Open " + u) < bo && bo < ann);
        // Three entries: the event row and its two placings, with the first placing entry ranked
        // 1.
        assertEquals(3, ListSearchContent.LISTS.size());
        assertEquals(1.0, ListSearchContent.LISTS.get(1).placing.placing, 0);
    }

    /** A session the server has ended: the filter's loads fail with a message, and no loading dialog stays up. */
    @Test
    public void ls1FilterLoadsFailUnderAnEndedSession() throws Exception {
        String name = "Lists System " + Backend.unique();
        // A fresh active game system with factions, so choosing it in the spinner starts a faction
        // load.
        Backend.create("BCPGameSystem", new JSONObject().put("name", name).put("code", 300000 + new Random().nextInt(1000000000))
                .put("hasFactions", true).put("active", true));
        EventList home = user(true);
        ListSearchFilterFragment filter = filter(home);
        // Ends the session only after the filter has its game systems, so the later loads are the
        // ones that fail.
        Backend.endSession();

        Spinner systems = filter.getView().findViewById(R.id.txtGameSystem);
        for (int i = 0; i < systems.getCount(); i++) {
            // Selects the new system by its name; with no match nothing changes and the wait for
            // the faction error times out.
            if (name.equals(systems.getItemAtPosition(i))) systems.setSelection(i);
        }
        Host.waitFor("faction load failure", () -> "An error occured while loading factions.".equals(ShadowToast.getTextOfLatestToast()));
        // The loading dialog must close after the failure rather than stay on screen.
        assertFalse(filter.progress.isShowing());
        systems.setSelection(0);
        Host.waitFor("all game systems again", () -> ListSearchContent.gameSystem == null);
        // Search closes the dialog, so opening the filter again triggers a fresh game system load,
        // which fails under the ended session.
        filter.getView().findViewById(R.id.btnSearch).performClick();

        ListSearchFilterFragment again = filter(home);
        Host.waitFor("game system load failure", () -> "An error occured while loading available game systems.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.progress.isShowing());
    }

    @Test
    public void ls2lv1ResultRowShowsHtmlList() throws Exception {
        String u = Backend.unique();
        // hideLists true: the row's list icon must refuse with a toast and leave the search screen
        // in place.
        player(event("Lists Hidden " + u, 1, true), "Hid", 1, "armyListHTML", "<p>secret</p>");
        player(event("Lists Shown " + u, 1, false), "Sho", 1, "armyListHTML", "<h1>Army of " + u + "</h1>");
        EventList home = user(true);
        RecyclerView list = search(home, u);

        listIcon(list, "Hid").performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Lists for this event are currently being hidden"));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof ListSearchFragment);

        listIcon(list, "Sho").performClick();
        Host.waitFor("HTML list", () -> home.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof HtmlListFragment);
        WebView web = home.getSupportFragmentManager().findFragmentById(R.id.flContent).getView().findViewById(R.id.webview);
        // The WebView gets the stored HTML unchanged through loadDataWithBaseURL.
        assertEquals("<h1>Army of " + u + "</h1>", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void ls2lv2ResultRowDownloadsAndShowsPdfList() throws Exception {
        String u = Backend.unique();
        String key = "list-" + u + ".pdf";
        // Two PDFs go into S3 under known keys, so the cached copy can be compared byte for byte.
        byte[] pdf = pdf("Army of " + u);
        Backend.s3Put(key, pdf);
        String event = event("Lists Pdf " + u, 1, false);
        player(event, "Pat", 1, "armyList", key);
        Backend.s3Put("second-" + key, pdf("Second army of " + u));
        player(event, "Quinn", 0, "armyList", "second-" + key);
        EventList home = user(true);
        RecyclerView list = search(home, u);

        listIcon(list, "Pat").performClick();
        // The tap starts the download screen; Host.next builds and shows it.
        Activity download = Host.next(home);
        // storage permission: asked of the person, who allows it
        ShadowActivity.PermissionsRequest asked = shadowOf(download).getLastRequestedPermission();
        assertNotNull(asked);
        // Consumes the permission screen's intent, so the next Host.next sees the viewer the
        // download starts rather than this one.
        shadowOf(download).getNextStartedActivity(); // the system's permission screen
        // Granting at the application level and then delivering the result mirrors what Android
        // does when the person taps Allow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        download.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // downloaded into the cache, then a viewer is given the local file (only that closes the download screen)
        assertTrue(Host.next(download) instanceof PDFActivity);
        assertTrue(download.isFinishing());
        // Downloads are cached under the files folder in Lists, named by their S3 key.
        File cached = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Lists/" + key);
        assertArrayEquals(pdf, Files.readAllBytes(cached.toPath()));

        // the permission allowed is the one checked: the next list downloads without asking again
        listIcon(list, "Quinn").performClick();
        Activity second = Host.next(home);
        // No request this time shows the grant was recorded and checked, not asked again.
        assertNull(shadowOf(second).getLastRequestedPermission());
        assertTrue(Host.next(second) instanceof PDFActivity);
    }

    /** At most ten cached lists: the oldest goes first; a cached list opens without a download; a missing one fails. */
    @Test
    public void listCacheKeepsTheNewestTen() throws Exception {
        // Granted up front, so the download screen asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Lists");
        folder.mkdirs();
        long now = System.currentTimeMillis();
        // Ten files aged 10 h down to 1 h: for i = 0 the mtime is now minus 36,000,000 ms, for i =
        // 9 now minus 3,600,000 ms, so old0 is the oldest.
        for (int i = 0; i < 10; i++) {
            File f = new File(folder, "old" + i + ".pdf");
            Files.write(f.toPath(), pdf("old " + i));
            f.setLastModified(now - (10 - i) * 3600_000L);
        }
        String key = "cached-" + Backend.unique() + ".pdf"; // not in S3: only the cache has it
        // An eleventh file brings the folder over the limit of ten.
        Files.write(new File(folder, key).toPath(), pdf("cached"));

        // The key reaches PDFActivity as a sticky String event, since the activity is built
        // without an intent.
        EventBus.getDefault().postSticky(key);
        Activity download = Robolectric.buildActivity(PDFActivity.class).setup().get();
        assertTrue(Host.next(download) instanceof PDFActivity);
        assertTrue(download.isFinishing());
        // Opening the list trims the folder back to ten by deleting the oldest file, old0, and
        // keeps the newer ones and the opened list.
        assertFalse(new File(folder, "old0.pdf").exists());
        assertTrue(new File(folder, "old1.pdf").exists());
        assertTrue(new File(folder, key).exists());
        assertEquals(10, folder.list().length);

        EventBus.getDefault().postSticky("missing-" + Backend.unique() + ".pdf");
        Activity failed = Robolectric.buildActivity(PDFActivity.class).setup().get();
        Host.waitFor("download failure", () -> "Download failed.".equals(ShadowToast.getTextOfLatestToast()));
        // A key found neither in the cache nor in S3 ends with a toast and the screen closing.
        Host.waitFor("screen closed", failed::isFinishing);

        // the screen is left while a large list downloads: the file still lands in the cache, and nothing opens
        String left = "left-" + Backend.unique() + ".pdf";
        Backend.s3Put(left, new byte[16_000_000]);
        EventBus.getDefault().postSticky(left);
        // Destroyed right after setup, so the download keeps running with no screen to open a
        // viewer.
        Robolectric.buildActivity(PDFActivity.class).setup().pause().stop().destroy();
        Host.waitFor("download into the cache", () -> new File(folder, left).length() == 16_000_000);
        // Keeps the main looper running one more second, so work posted when the download ends
        // gets to run before the check.
        long end = System.currentTimeMillis() + 1000;
        Host.waitFor("the download's end", () -> System.currentTimeMillis() > end);
        // No sticky key is left behind to be picked up by a later screen.
        assertNull(EventBus.getDefault().getStickyEvent(String.class));
    }

    @Test
    public void s3NewPushTokenIsSavedOnTheInstallation() throws Exception {
        user(false);
        String token = "tok" + Backend.unique();
        // The intent carries the token the way a new-token message reaches the service.
        Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token);
        try {
            Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
            assertEquals(token, PlayerApplication.firebaseInstanceId);
        } finally {
            // Cleared even if the assertion fails, because the value is static and would outlive
            // this test.
            PlayerApplication.firebaseInstanceId = null; // later sign-ins in this JVM would save it again
        }
        JSONArray[] rows = new JSONArray[1];
        Host.waitFor("installation saved", () -> {
            try {
                // Lookup errors count as not yet saved, so the wait keeps polling until the
                // installation row appears or 30 s pass.
                return (rows[0] = Backend.find("_Installation", new JSONObject().put("pushToken", token))).length() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        JSONObject installation = rows[0].getJSONObject(0);
        // The installation must point at the signed-in user and mark itself as coming from this
        // app.
        assertEquals(User.getCurrentUser().parseSelf.getObjectId(), installation.getJSONObject("user").getString("objectId"));
        assertEquals("playerApp", installation.getString("appType"));
    }

    @Test
    public void s4PushMessageShowsANotification() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (String title : new String[]{"Round 2", "Round 3"}) {
            // Extras shaped like a notification message: title and body, plus data keys.
            Intent push = new Intent().putExtra("gcm.notification.title", title).putExtra("gcm.notification.body", "Pairings are up")
                    .putExtra("eventId", "ev1").putExtra("pushType", "pairings");
            Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        }
        // a data-only message has nothing to show and leaves the last notification
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("eventId", "ev1")).create().startCommand(0, 1);
        // each message replaces the one before (one fixed id)
        assertEquals(1, shadowOf(manager).size());
        // Both messages used id 123, so only the second one's title remains.
        Notification shown = shadowOf(manager).getNotification(123);
        assertEquals("Round 3", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pairings are up", shown.extras.getString(Notification.EXTRA_TEXT));
        // The notification is posted on channel_1.
        assertEquals("channel_1", shown.getChannelId());
    }

    /** A one-page PDF, written out by hand (objects, cross-reference table, trailer). */
    private static byte[] pdf(String text) {
        // Draws the text in Helvetica at 12 pt; the stream's Length below is its character count,
        // which equals its byte count in ASCII.
        String stream = "BT /F1 12 Tf 20 50 Td (" + text + ") Tj ET";
        String[] objects = {
                "<</Type/Catalog/Pages 2 0 R>>",
                "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 100]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                "<</Length " + stream.length() + ">>stream\n" + stream + "\nendstream",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        // The header "%PDF-1.4\n" is 9 characters, so object 1 starts at offset 9 and its xref
        // entry reads 0000000009.
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        // The table covers objects 0 to 5: the free entry 0 with generation 65535, then one entry
        // per object.
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each entry is a 10-digit byte offset, a 5-digit generation and "n", 20 bytes in all,
            // and is recorded before the object is appended, so it points at the object's start.
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // startxref must give the byte offset where "xref" begins, which is the text length so
        // far.
        int start = out.length();
        out.append(xref).append("trailer\n<</Size ").append(objects.length + 1).append("/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        // US-ASCII keeps one byte per character, so the offsets counted in characters stay valid
        // as byte offsets.
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
