/*
 * Drives the app's signed-in screens under Robolectric against live backend rows. Each test first
 * writes its own user, events and players through Backend, then signs in with Host.signedIn and
 * walks the home tabs, the search filter and the event page. It asserts on the lists, toasts,
 * dialogs and started intents that come back. Shared state runs through static content holders
 * (EventContent, EventSearchContent, ListSearchContent), which setUp clears or a new search
 * refills, and through the fields that user() and setUp fill. Most steps poll with Host.waitFor,
 * because the backend answers arrive asynchronously.
 */
package com.ralvalix.playerapp;

import static com.ralvalix.playerapp.Backend.create;
import static com.ralvalix.playerapp.Backend.date;
import static com.ralvalix.playerapp.Backend.geo;
import static com.ralvalix.playerapp.Backend.pointer;
import static com.ralvalix.playerapp.Backend.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Issue 8: the home screen (my events), event search and the event page, from a signed-in start,
 * with the organiser's data made through the server's APIs.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * Password for every user that user() creates. Host.signedIn uses it again to log in.
     */
    private static final String PW = "events-pw-1";
    /**
     * One day in milliseconds (24 × 3600 × 1000 = 86,400,000). days() scales it by fractional
     * counts, so 0.1 is 2.4 hours.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Coordinates used for every default event location and as the base point for the location
     * tests. Offsets of 0.1 and 0.04 degrees of latitude from here are roughly 11.1 km and 4.4 km.
     */
    private static final double LAT = 41.8781, LNG = -87.6298;

    /**
     * Per-test identity: user() sets email and userId, and setUp sets systemId and systemName for
     * the game system this test's events belong to.
     */
    private String email, userId, systemId, systemName;
    /**
     * Numeric code of this test's game system. event() stores it as each event's gameType, so code
     * + 1 names some other system.
     */
    private int code;

    @Before
    public void setUp() throws Exception {
        // Host.reset runs before anything else, so no state from an earlier test's session reaches
        // this one.
        Host.reset();
        // The three my-events lists are static and outlive a test. Without clearing them, tab()
        // could pass its not-empty wait on an earlier test's rows.
        EventContent.EVENTS_CURRENT.clear();
        EventContent.EVENTS_FUTURE.clear();
        EventContent.EVENTS_PAST.clear();
        systemName = "System " + unique();
        // Random code in the range 100000 to 899999. The range keeps it a six-digit number, and
        // the randomness makes a clash with another test's system unlikely.
        code = 100000 + (int) (Math.random() * 800000);
        // The system starts inactive, so it appears in the app's game-system lists only after
        // offerSystem() switches it on.
        systemId = create("BCPGameSystem", new JSONObject().put("name", systemName).put("code", code).put("active", false));
    }

    /** Test systems leave the app's catalogue afterwards: it loads only the first 100 active ones. */
    @After
    public void tearDown() throws Exception {
        // Runs even when the test fails, so an activated system never stays active.
        Backend.update("BCPGameSystem", systemId, new JSONObject().put("active", false));
    }

    /**
     * Activates this test's game system so the search filters' spinners can offer it. Call it
     * before signing in, because the filters load their systems when they open.
     */
    private void offerSystem() throws Exception {
        Backend.update("BCPGameSystem", systemId, new JSONObject().put("active", true));
    }

    // ---------- E1-E3: home, open an event, navigation ----------

    @Test
    public void myEventsTabsSplitTheUsersEventsByDate() throws Exception {
        // Tab 0 is expected to hold both the running event (-1 to +1 days) and the one that ended
        // two days ago. Tab 1 holds the one starting in ten days, and tab 2 the one that ended 29
        // days ago.
        user(false);
        String now = playerIn(event(-1, 1, null));
        String soon = playerIn(event(10, 11, null));
        String ended = playerIn(event(-2.5, -2, null));
        String old = playerIn(event(-30, -29, null));
        event(0, 1, null); // not a player there: not one of my events
        EventList home = Host.signedIn(email, PW);

        // The order asserted is now (started a day ago) then ended (started 2.5 days ago), which
        // is the reverse of their creation order.
        assertEquals(List.of(now, ended), tab(home, 0));
        assertEquals(List.of(soon), tab(home, 1));
        assertEquals(List.of(old), tab(home, 2));
        // Every event made by event() gets the default Location row. The row in the past tab
        // should therefore show the address built from it.
        List<String> row = Host.texts(row(tabList(home, 2), old));
        assertTrue(row.toString(), row.contains("Springfield, IL USA"));
    }

    @Test
    public void myEventsWithoutEventsShowsPlaceholdersInEachTab() throws Exception {
        // A user with no player rows. Each tab should show a single placeholder row instead of an
        // empty list.
        user(false);
        EventList home = Host.signedIn(email, PW);
        assertEquals(List.of("No current events found."), tab(home, 0));
        assertEquals(List.of("No future events found."), tab(home, 1));
        assertEquals(List.of("No past events found."), tab(home, 2));
    }

    @Test
    public void myEventsOpenedTwiceQuicklyListEachEventOnce() throws Exception {
        // Guards against a second load appending to the first: two my-events taps close together
        // must still leave one copy of the event.
        user(false);
        String now = playerIn(event(-1, 1, null));
        EventList home = Host.signedIn(email, PW);
        // Waits for the first load to finish before the two extra taps, so both later loads start
        // from a filled list.
        tab(home, 0);
        NavigationView nav = home.findViewById(R.id.nav_view);
        for (int i = 0; i < 2; i++) { // the second tap comes before the first tap's load is answered
            home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_my_events));
            // Runs the fragment transaction right away, so the second tap starts its own load
            // before the first one's answer arrives.
            home.getSupportFragmentManager().executePendingTransactions();
        }
        // At least one of the two loads has answered once the current list is non-empty.
        Host.waitFor("an answer", () -> !EventContent.EVENTS_CURRENT.isEmpty());
        // A fixed three-second wait gives the second answer time to land. Asserting sooner could
        // pass before any duplicate is added.
        long settled = System.currentTimeMillis() + 3000;
        Host.waitFor("both answers", () -> System.currentTimeMillis() > settled);
        assertEquals(List.of(now), names(EventContent.EVENTS_CURRENT));
    }

    @Test
    public void myEventsRowsKeepTheirLocationWhenScrolledIntoRecycledRows() throws Exception {
        user(false);
        String bare = playerIn(event(-0.1, 1, new JSONObject().put("location", JSONObject.NULL)));
        for (int i = 2; i <= 5; i++) {
            playerIn(event(-0.1 * i, 1, null));
        }
        EventList home = Host.signedIn(email, PW);
        // Polls directly instead of through tab(), which needs all three lists non-empty, and this
        // user has nothing in the future or past tabs.
        Host.waitFor("my events", () -> content(home) instanceof EventListTabFragment && EventContent.EVENTS_CURRENT.size() == 5 && !loading());
        assertEquals(bare, EventContent.EVENTS_CURRENT.get(0).eventName);
        RecyclerView list = tabList(home, 0);
        // Height of one laid-out row. The next lines shrink the list to exactly that height, so
        // about one row is visible and scrolling forces rows to be recycled.
        int h = layout(list).getChildAt(0).getHeight();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, h);
        // Four scrolls of one row height each walk through all five rows.
        for (int step = 1; step < 5; step++) {
            list.scrollBy(0, h); // rows scrolled out are bound again to the rows scrolled in
            for (int r = 0; r < list.getChildCount(); r++) {
                View row = list.getChildAt(r);
                // Any row not showing the bare event's name belongs to an event with a location.
                // It must show the location view, and the bare one must hide it as INVISIBLE, even
                // when a recycled row last showed the opposite.
                boolean located = !bare.equals(((TextView) row.findViewById(R.id.txtEventName)).getText().toString());
                assertEquals(located ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.location).getVisibility());
            }
        }
    }

    @Test
    public void openingAnEventFromMyEventsKeepsTheThreeDayGate() throws Exception {
        user(false);
        // Ended 2.9 days ago, just inside the three-day gate. Starting a day and a bit earlier,
        // the old event ended 3.1 days ago, just outside it.
        String recent = playerIn(event(-3, -2.9, null));
        String old = playerIn(event(-4, -3.1, null));
        EventList home = Host.signedIn(email, PW);

        tab(home, 2);
        // A non-subscriber opening the older event gets a refusal toast and stays on the tab
        // screen.
        row(tabList(home, 2), old).performClick();
        Host.waitFor("refusal", () -> "Sorry, only subscribers can view events older than 3 days.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(content(home) instanceof EventListTabFragment);

        // The event that ended 2.9 days ago appears in the current tab, and opening it reaches the
        // event page.
        tab(home, 0);
        row(tabList(home, 0), recent).performClick();
        eventPage(home, recent);
    }

    @Test
    public void subscriberOpensOldEvents() throws Exception {
        // With subscribed set true, the three-day gate no longer applies, even for an event that
        // ended 39 days ago.
        user(true);
        String old = playerIn(event(-40, -39, null));
        EventList home = Host.signedIn(email, PW);
        tab(home, 2);
        row(tabList(home, 2), old).performClick();
        eventPage(home, old);
    }

    @Test
    public void drawerAndToolbarOpenEachScreen() throws Exception {
        user(false);
        EventList home = Host.signedIn(email, PW);
        // Each pair is a drawer menu item and the fragment class it must put in the content frame.
        Object[][] screens = {
                {R.id.nav_events, EventSearchFragment.class}, {R.id.nav_my_events, EventListTabFragment.class},
                {R.id.nav_settings, UserSettings.class}, {R.id.nav_subscription, SubscriptionFragment.class},
                {R.id.nav_redeem, BCPShopFragment.class}, {R.id.nav_history, ReceiptFragment.class},
                {R.id.nav_casual_games, CasualPairingListFragment.class}};
        for (Object[] screen : screens) {
            drawer(home, (int) screen[0]);
            assertEquals(screen[1], content(home).getClass());
            // Some screens open dialogs or loads when shown. Clearing them keeps them from hiding
            // the next screen's content.
            dismissDialogs(home);
        }
        // The screen left by the loop. The refused list search must leave this same instance in
        // place.
        Fragment before = content(home);
        drawer(home, R.id.nav_search_lists);
        assertEquals("You must be a subscriber to search lists.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, content(home));

        // The toolbar's search item opens the event search screen without the drawer.
        home.onOptionsItemSelected(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_events));
        Host.waitFor("search screen", () -> content(home) instanceof EventSearchFragment && content(home) != before);
        dismissDialogs(home);

        Fragment search = content(home);
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // With the drawer open, one back press only closes the drawer, so the search fragment
        // stays as the content.
        home.onBackPressed(); // closes the drawer, and the screen stays
        // The condition is always true. The only effect sought is whatever Host.waitFor does
        // before it first tests the condition.
        Host.waitFor("back", () -> true);
        assertEquals(search, content(home));
    }

    @Test
    public void subscriberSearchesListsByAGameSystem() throws Exception {
        user(true);
        // Activated before sign-in so the list-search filter's spinner can offer this system.
        offerSystem();
        EventList home = Host.signedIn(email, PW);
        drawer(home, R.id.nav_search_lists);
        assertEquals(ListSearchFragment.class, content(home).getClass());
        DialogFragment filter = dialog(home, "fragment_list_search_filter_dialog");
        pick(filter.getView().findViewById(R.id.txtGameSystem), systemName);
        // The filter's choice is read back from the static ListSearchContent.gameSystem, matched
        // by name.
        Host.waitFor("system chosen", () -> ListSearchContent.gameSystem != null && systemName.equals(ListSearchContent.gameSystem.name));
    }

    // ---------- ES1-ES2: event search ----------

    @Test
    public void searchFindsShownEventsByGameSystemNameLocationAndDates() throws Exception {
        // Five events share the tag. Only hit passes every filter. Hidden has showOnline false,
        // and Far sits 0.6 degrees north, about 55 km from the chosen point, beyond the range of
        // 25. Later starts in 30 days, after the end date of 20 days. Other belongs to gameType
        // code + 1.
        user(false);
        String tag = unique();
        String hit = event(5, 6, new JSONObject().put("name", "Open " + tag + " Cup"));
        event(5, 6, new JSONObject().put("name", "Open " + tag + " Hidden").put("showOnline", false));
        event(5, 6, new JSONObject().put("name", "Open " + tag + " Far").put("location", location(LAT + 0.6, LNG)));
        event(30, 31, new JSONObject().put("name", "Open " + tag + " Later"));
        event(5, 6, new JSONObject().put("name", "Open " + tag + " Other").put("gameType", code + 1));
        offerSystem();
        EventList home = Host.signedIn(email, PW);

        DialogFragment filter = openSearch(home);
        View f = filter.getView();
        // Selecting the system spinner is confirmed through EventSearchContent.gameSystem's code.
        // The name typed next is upper-cased and padded with spaces, so the search must trim it
        // and ignore case to find the events.
        pick(f.findViewById(R.id.txtGameSystem), systemName);
        Host.waitFor("system chosen", () -> EventSearchContent.gameSystem != null && code == EventSearchContent.gameSystem.code);
        ((EditText) f.findViewById(R.id.txtEventName)).setText("  OPEN " + tag.toUpperCase() + " ");
        ((EditText) f.findViewById(R.id.txtLocationRange)).setText("25");
        // The chosen point is 0.1 degrees north of LAT, about 11.1 km from hit, so hit lies inside
        // the range of 25.
        chooseLocation(home, f, LAT + 0.1, LNG);
        setDate(home, f.findViewById(R.id.txtDateEnd), days(20));
        f.findViewById(R.id.btnSearch).performClick();

        Host.waitFor("results", () -> !EventSearchContent.EVENTS.isEmpty());
        // The results hold hit and nothing else, so each of the other four events was filtered
        // out.
        assertEquals(List.of(hit), names(EventSearchContent.EVENTS));
        RecyclerView list = (RecyclerView) content(home).getView();
        // Laid out, the list's first child is the search header. It shows the chosen system and
        // the name typed, trimmed and lower-cased.
        List<String> header = Host.texts(layout(list).getChildAt(0));
        assertTrue(header.toString(), header.containsAll(List.of(systemName, "open " + tag.toLowerCase())));
        // Each result row names its game system.
        assertTrue(Host.texts(row(list, hit)).contains(systemName));
        row(list, hit).performClick();
        eventPage(home, hit);
    }

    @Test
    public void searchDatesFollowTheSubscription() throws Exception {
        // Checks the default date window and the start-date limit, first for a non-subscriber and
        // then for a subscriber.
        user(false);
        EventList home = Host.signedIn(email, PW);
        DialogFragment filter = openSearch(home);
        // The default start is three days back and the default end 18 days ahead, each checked to
        // within a minute because the app computed them slightly earlier.
        assertEquals(days(-3).getTime(), EventSearchContent.startDate.getTime(), 60000);
        assertEquals(days(18).getTime(), EventSearchContent.endDate.getTime(), 60000);
        // Holds the current start date and its shown text so the refused pick can be shown to
        // change neither.
        Date start = EventSearchContent.startDate;
        TextView txtStart = filter.getView().findViewById(R.id.txtDateStart);
        String shown = txtStart.getText().toString();
        // Five days back is beyond the non-subscriber limit of three days. A toast refuses it, and
        // both the stored date and the field keep their old values.
        setDate(home, txtStart, days(-5));
        assertEquals("You must subscribe to search for events more than 3 days ago.", ShadowToast.getTextOfLatestToast());
        assertEquals(start, EventSearchContent.startDate);
        assertEquals(shown, txtStart.getText().toString());
        setDate(home, txtStart, days(-2));
        // An accepted pick is stored truncated to local midnight, so midnight() gives the expected
        // value.
        assertEquals(midnight(days(-2)), EventSearchContent.startDate);

        // A fresh session with a subscribed user. EventSearchContent's dates come from the new
        // filter.
        Host.reset();
        user(true);
        home = Host.signedIn(email, PW);
        filter = openSearch(home);
        // A subscriber's default window is 14 days back to 7 days ahead, and a start 100 days back
        // is accepted.
        assertEquals(days(-14).getTime(), EventSearchContent.startDate.getTime(), 60000);
        assertEquals(days(7).getTime(), EventSearchContent.endDate.getTime(), 60000);
        setDate(home, filter.getView().findViewById(R.id.txtDateStart), days(-100));
        assertEquals(midnight(days(-100)), EventSearchContent.startDate);
    }

    @Test
    public void aNewSearchFromTheHeaderShowsEachResultsLocation() throws Exception {
        user(false);
        String tag = unique();
        // The bare event has its location stripped by event(), while placed keeps the default
        // Location.
        String bare = event(1, 2, new JSONObject().put("name", "Bare " + tag).put("location", JSONObject.NULL));
        String placed = event(1, 2, new JSONObject().put("name", "Placed " + tag));
        EventList home = Host.signedIn(email, PW);
        DialogFragment filter = openSearch(home);
        RecyclerView list = (RecyclerView) content(home).getView();
        // Each pass searches for one event by its exact name, checks its location text, then
        // reopens the filter from the header for the next pass.
        for (String name : List.of(bare, placed)) {
            ((EditText) filter.getView().findViewById(R.id.txtEventName)).setText(name);
            filter.getView().findViewById(R.id.btnSearch).performClick();
            // Waits for both the end of loading and a result list equal to exactly this name.
            // Without the second check, the earlier pass's results could satisfy the wait.
            Host.waitFor("results", () -> !loading() && names(EventSearchContent.EVENTS).equals(List.of(name)));
            // Only the placed event's row may show the address. The bare row must not carry it
            // over from the previous search.
            assertEquals(name.equals(placed), Host.texts(row(list, name)).contains("Springfield, IL USA"));
            layout(list).getChildAt(0).performClick(); // the search header opens the filter again
            // Clicking the header creates the filter dialog anew, so the reference is fetched
            // again by its tag.
            filter = dialog(home, "fragment_event_search_filter_dialog");
        }
    }

    @Test
    public void aSearchResultWithoutEndDateIsNotOpened() throws Exception {
        user(false);
        String name = "NoEnd " + unique();
        // Passing eventEndDate as JSONObject.NULL makes event() leave the field out, so the stored
        // event has no end date at all.
        event(1, 2, new JSONObject().put("name", name).put("eventEndDate", JSONObject.NULL));
        EventList home = Host.signedIn(email, PW);
        DialogFragment filter = openSearch(home);
        ((EditText) filter.getView().findViewById(R.id.txtEventName)).setText(name);
        filter.getView().findViewById(R.id.btnSearch).performClick();
        Host.waitFor("results", () -> !EventSearchContent.EVENTS.isEmpty());
        row((RecyclerView) content(home).getView(), name).performClick();
        // Opening such a result only shows this toast, and the search screen stays as the content.
        assertEquals("Your login session has timed out. Please log out and then back in to continue.", ShadowToast.getTextOfLatestToast());
        assertTrue(content(home) instanceof EventSearchFragment);
    }

    // ---------- EI1-EI11: the event page ----------

    @Test
    public void eventPageShowsTheEventAndItsLinks() throws Exception {
        user(false);
        // Starts half a day ago and ends tomorrow, so the event is current and appears in tab 0
        // for openMine. It carries a description and an external link to check on the page.
        String name = playerIn(event(-0.5, 1, new JSONObject().put("eventDescription", "Six rounds.")
                .put("externalUrl", "https://club.example/cup")));
        EventList home = Host.signedIn(email, PW);
        EventInfo page = openMine(home, name);
        List<String> texts = Host.texts(page.getView());
        assertTrue(texts.toString(), texts.containsAll(List.of(name, "Six rounds.", "Player Details")));
        // The activity's title is set to the event's name.
        assertEquals(name, home.getTitle().toString());

        click(page, R.id.eventLinkButton);
        // The next started activity is the one the link button launched. Robolectric records it
        // instead of running it.
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://club.example/cup", link.getDataString());

        click(page, R.id.eventMapButton);
        Intent map = shadowOf(home).getNextStartedActivity();
        // The map query is built from the default Location's street number, street name, city,
        // state and country.
        assertEquals("geo:0,0?q=12 Main St, Springfield, IL, USA", map.getData().toString());
        assertEquals("com.google.android.apps.maps", map.getPackage());

        click(page, R.id.shareButton);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text appends the event's url field, which event() set to the name.
        assertEquals("I'm attending an event. Follow along at: https://www.eventhub.example/event/" + name,
                share.getStringExtra(Intent.EXTRA_TEXT));

        click(page, R.id.playerDetailButton);
        Host.waitFor("player edit", () -> content(home) instanceof PlayerEdit);
    }

    @Test
    public void eventPageWithoutLinksAndForANonPlayer() throws Exception {
        user(false);
        String tag = unique();
        // Neither event has a player row for this user. The ticket event keeps its default url,
        // while none has its url stripped.
        String ticket = event(1, 2, new JSONObject().put("name", "Ticket " + tag));
        String none = event(1, 2, new JSONObject().put("name", "NoUrl " + tag).put("url", JSONObject.NULL));
        EventList home = Host.signedIn(email, PW);

        EventInfo page = openFound(home, ticket);
        // For a non-player, the player button reads Purchase Ticket and check-in is hidden with
        // GONE.
        assertEquals("Purchase Ticket", ((Button) page.getView().findViewById(R.id.playerDetailButton)).getText().toString());
        assertEquals(View.GONE, page.getView().findViewById(R.id.checkInButton).getVisibility());
        click(page, R.id.playerDetailButton);
        Intent buy = shadowOf(home).getNextStartedActivity();
        // The purchase link uses http and the event's url value, which here is the event name.
        assertEquals("http://www.eventhub.example/event/" + ticket, buy.getDataString());
        click(page, R.id.eventLinkButton);
        // The ticket event has no externalUrl, so the link button only shows this toast.
        assertEquals("No event link available for this event.", ShadowToast.getTextOfLatestToast());

        // Returns to the search screen so openFound can run a second search.
        home.getSupportFragmentManager().popBackStackImmediate();
        page = openFound(home, none);
        click(page, R.id.playerDetailButton);
        // Without a url, the player button starts nothing and only explains that the user is not a
        // player.
        assertEquals("You are not a player in this event.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void checkInSavesThePlayerAsCheckedIn() throws Exception {
        user(false);
        // Starts in 0.2 days (about 4.8 hours), inside the window of 24 hours before the start in
        // which check-in is open.
        String name = playerIn(event(0.2, 1, null));
        EventList home = Host.signedIn(email, PW);
        EventInfo page = openMine(home, name);
        Button checkIn = page.getView().findViewById(R.id.checkInButton);
        assertEquals(View.VISIBLE, checkIn.getVisibility());
        checkIn.performClick();
        DialogFragment detail = dialog(home, "fragment_player_detail");
        View d = detail.getView();
        // The detail dialog is prefilled with the signed-in address, lower-cased.
        assertEquals(email.toLowerCase(), ((EditText) d.findViewById(R.id.editText2)).getText().toString());
        ((EditText) d.findViewById(R.id.editText7)).setText("Blue Team");
        // button2 submits the dialog. The success toast is awaited before the backend row is read.
        d.findViewById(R.id.button2).performClick();
        Host.waitFor("checked in", () -> "Successfully checked in for event!.".equals(ShadowToast.getTextOfLatestToast()));
        // Reads the user's one Player row straight from the backend. It must now be checked in and
        // carry the first name given by user().
        JSONObject row = Backend.find("Player", new JSONObject().put("user", pointer("_User", userId))).getJSONObject(0);
        assertTrue(row.getBoolean("checkedIn"));
        assertEquals("Ann", row.getString("firstName"));

        // Reopening the event must reload the player state, and the button then shows the
        // checked-in label.
        home.getSupportFragmentManager().popBackStackImmediate();
        openMine(home, name);
        assertEquals("You are Checked In.", ((Button) content(home).getView().findViewById(R.id.checkInButton)).getText().toString());
    }

    @Test
    public void checkInWithoutFactionsToChooseAsksForOne() throws Exception {
        user(false);
        // The system now requires a faction, but none exist to choose from, so the dialog cannot
        // be completed.
        Backend.update("BCPGameSystem", systemId, new JSONObject().put("hasFactions", true)); // no armies entered yet
        String name = playerIn(event(0.2, 1, null));
        EventList home = Host.signedIn(email, PW);
        click(openMine(home, name), R.id.checkInButton);
        View d = dialog(home, "fragment_player_detail").getView();
        // Waits for the factions load to finish before submitting, so the refusal comes from an
        // empty choice and not from a pending load.
        Host.waitFor("factions", () -> !loading());
        d.findViewById(R.id.button2).performClick();
        assertEquals("You must enter a First Name, a Last Name, and select a Faction to check in.", ShadowToast.getTextOfLatestToast());
        // The refusal leaves the Player row unchanged in the backend.
        assertTrue(!Backend.find("Player", new JSONObject().put("user", pointer("_User", userId))).getJSONObject(0).getBoolean("checkedIn"));
    }

    @Test
    public void checkInOpensOnlyInTheDayBeforeTheStart() throws Exception {
        user(false);
        // Starts in two days, outside the window of 24 hours, so check-in is refused and no detail
        // dialog is opened.
        String name = playerIn(event(2, 3, null));
        EventList home = Host.signedIn(email, PW);
        EventInfo page = openMine(home, name);
        click(page, R.id.checkInButton);
        assertEquals("Check-in is only available 24 hours prior to the event start, and disabled once the event starts.",
                ShadowToast.getTextOfLatestToast());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("fragment_player_detail"));
    }

    @Test
    public void startedEventOpensPairingsPlacingsRosterAndPods() throws Exception {
        user(false);
        // A started event with a current round. Its check-in button is hidden with GONE.
        String name = playerIn(event(-0.1, 1, new JSONObject().put("started", true).put("currentRound", 1)));
        // Looks up the parent's objectId so a pod event can point to it through parentEvent.
        JSONObject parent = Backend.find("Event", new JSONObject().put("eventId", name)).getJSONObject(0);
        // The child event's name is given explicitly so it differs from the parent's.
        event(-0.1, 1, new JSONObject().put("name", "Pod " + unique()).put("parentEvent", pointer("Event", parent.getString("objectId"))));
        EventList home = Host.signedIn(email, PW);
        EventInfo page = openMine(home, name);
        assertEquals(View.GONE, page.getView().findViewById(R.id.checkInButton).getVisibility());

        // Each page button paired with the fragment class it must open.
        Object[][] screens = {{R.id.pairingsButton, PairingFragment.class}, {R.id.placingsButton, PlacingsFragment.class},
                {R.id.rosterButton, RosterFragment.class}};
        for (Object[] screen : screens) {
            click(page, (int) screen[0]);
            Host.waitFor(((Class<?>) screen[1]).getSimpleName(), () -> screen[1].equals(content(home).getClass()));
            dismissDialogs(home);
            // Goes back to the event page, and eventPage waits until it is shown and loaded again
            // before the next click.
            home.getSupportFragmentManager().popBackStackImmediate();
            page = eventPage(home, name);
        }
        // The lambda below needs an effectively final reference, and page was reassigned in the
        // loop.
        EventInfo shown = page;
        // The pods button appears only after the child events load, so its visibility is polled.
        Host.waitFor("pods button", () -> shown.getView().findViewById(R.id.podsButton).getVisibility() == View.VISIBLE);
        click(page, R.id.podsButton);
        dialog(home, "fragment_pod");
    }

    @Test
    public void pageButtonsFollowTheEventsState() throws Exception {
        user(false);
        String tag = unique();
        // A future event with a hidden roster, used for the refusals of a page that has not
        // started.
        String hidden = playerIn(event(1, 2, new JSONObject().put("name", "Hidden " + tag).put("hideRoster", true)));
        // A started board-game event with hidden placings. Its pairings open the seated pairing
        // screen.
        String board = playerIn(event(-0.1, 1, new JSONObject().put("name", "Board " + tag).put("started", true)
                .put("boardGameEvent", true).put("hidePlacings", true)));
        EventList home = Host.signedIn(email, PW);

        EventInfo page = openMine(home, hidden);
        click(page, R.id.rosterButton);
        // The roster is refused first because hideRoster is set. Pairings and placings are then
        // refused because the event has not started.
        assertEquals("The roster for this event is not available.", ShadowToast.getTextOfLatestToast());
        click(page, R.id.pairingsButton);
        assertEquals("You cannot view pairings until the event has started.", ShadowToast.getTextOfLatestToast());
        click(page, R.id.placingsButton);
        assertEquals("You cannot view placings until the event has started.", ShadowToast.getTextOfLatestToast());

        home.getSupportFragmentManager().popBackStackImmediate();
        page = openMine(home, board);
        click(page, R.id.placingsButton);
        // For the started event, the hidePlacings refusal applies.
        assertEquals("The TO has chosen to hide placings for this event.", ShadowToast.getTextOfLatestToast());
        click(page, R.id.pairingsButton);
        Host.waitFor("seated pairings", () -> content(home) instanceof SeatedPairingFragment);
    }

    @Test
    public void eventPageOfARemovedEventAnswersItsButtonsWithTheLoadError() throws Exception {
        user(false);
        String name = playerIn(event(-0.5, 1, null));
        EventList home = Host.signedIn(email, PW);
        // Loads the tab before deleting the event, so its row is still listed when clicked.
        tab(home, 0);
        // Deletes the event row through the REST path, leaving the player row pointing at a
        // missing event.
        Backend.parse("DELETE", "classes/Event/" + Backend.find("Event", new JSONObject().put("eventId", name)).getJSONObject(0).getString("objectId"), null);
        row(tabList(home, 0), name).performClick();
        String error = "An error occured while loading your event information.";
        // The page opens but its load fails, and the wait ends once that error toast is the
        // latest.
        Host.waitFor("load error", () -> content(home) instanceof EventInfo && !loading() && error.equals(ShadowToast.getTextOfLatestToast()));
        EventInfo page = (EventInfo) content(home);
        for (int id : new int[]{R.id.eventLinkButton, R.id.playerDetailButton, R.id.pairingsButton, R.id.placingsButton, R.id.shareButton, R.id.rosterButton}) {
            // Clears the recorded toasts so each button must raise the error itself, not pass on
            // the one left from before.
            ShadowToast.reset();
            click(page, id);
            assertEquals(error, ShadowToast.getTextOfLatestToast());
        }
        // None of the buttons started an activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void teamEventOffersOnlyTheWebPage() throws Exception {
        user(false);
        // With teamEvent set, the five player buttons are hidden as INVISIBLE.
        String name = playerIn(event(1, 2, new JSONObject().put("teamEvent", true)));
        EventList home = Host.signedIn(email, PW);
        EventInfo page = openMine(home, name);
        for (int id : new int[]{R.id.rosterButton, R.id.placingsButton, R.id.pairingsButton, R.id.checkInButton, R.id.playerDetailButton}) {
            assertEquals(View.INVISIBLE, page.getView().findViewById(id).getVisibility());
        }
        // A team event shows an alert dialog. Its positive button opens the event's web page.
        androidx.appcompat.app.AlertDialog team = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        team.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("web page", () -> true);
        // This web link uses https without a subdomain, unlike the http purchase link.
        assertEquals("https://eventhub.example/event/" + name, shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void locationCheckInWithinFiveKilometres() throws Exception {
        user(false);
        // Starts in 0.2 days, so the location check runs on opening. The second event starts in
        // ten days.
        String name = playerIn(event(0.2, 1, null));
        String later = playerIn(event(10, 11, null));
        // Granting fine location lets the page ask for a position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        EventList home = Host.signedIn(email, PW);

        tab(home, 1); // a future event: check-in opens 24 hours before the start, so no location is asked for yet
        row(tabList(home, 1), later).performClick();
        eventPage(home, later);
        Host.waitFor("settled", () -> true);
        // No Requesting Location dialog is shown for the future event.
        assertNull(locating());
        // A position reported anyway must not open the detail dialog for the future event.
        report(home, LAT, LNG);
        Host.waitFor("settled", () -> true);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("fragment_player_detail"));
        home.getSupportFragmentManager().popBackStackImmediate();

        openMine(home, name);
        arriveAt(home, LAT + 0.1, LNG); // about 11.1 km away
        // A distance of 0.1 degrees of latitude is about 11,100 m, so the toast's distance starts
        // with 111 and is over the 5000 m limit.
        Host.waitFor("too far", () -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith("You must be within 5000m of the event location to check in. You are currently 111"));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("fragment_player_detail"));

        home.getSupportFragmentManager().popBackStackImmediate();
        // The page is opened afresh so a new location request is made.
        EventInfo page = openMine(home, name);
        arriveAt(home, LAT + 0.04, LNG); // about 4.4 km away
        dialog(home, "fragment_player_detail");
        // Once the detail dialog opens, the check-in button is hidden as INVISIBLE.
        assertEquals(View.INVISIBLE, page.getView().findViewById(R.id.checkInButton).getVisibility());
    }

    // ---------- helpers: data ----------

    private void user(boolean subscribed) throws Exception {
        // A new address per call, so several users can be created within one test without
        // clashing.
        email = "events" + unique() + "@example.com";
        // firstName Ann is what the check-in test later finds copied into the Player row.
        userId = Backend.createUser(email, PW, new JSONObject().put("firstName", "Ann").put("lastName", "Lee")
                .put("subscribed", subscribed));
    }

    /**
     * Fractional counts are allowed. For example, days(-2.5) is 2.5 × 86,400,000 ms before now, or
     * 60 hours ago, truncated to whole milliseconds.
     */
    private static Date days(double n) {
        return new Date(System.currentTimeMillis() + (long) (n * DAY));
    }

    /**
     * Start of the local day of d, matching how the search filter stores a picked start date.
     */
    private static Date midnight(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static JSONObject location(double lat, double lng) throws Exception {
        // Creates a new Location row with a fixed address and a geo point, and returns a pointer
        // to it. Each default event gets its own row.
        String id = create("Location", new JSONObject().put("streetNum", "12").put("streetName", "Main St").put("city", "Springfield")
                .put("state", "IL").put("country", "USA").put("coordinate", geo(lat, lng)));
        return pointer("Location", id);
    }

    /** An event of this test's game system, owned by the user; returns its name, which is also its eventId and url. */
    private String event(double startDays, double endDays, JSONObject fields) throws Exception {
        String name = "Event " + unique();
        JSONObject row = new JSONObject().put("name", name).put("eventDate", date(days(startDays)))
                .put("eventEndDate", date(days(endDays))).put("gameType", code).put("gameSystem", pointer("BCPGameSystem", systemId))
                .put("location", location(LAT, LNG)).put("showOnline", true).put("owner", pointer("_User", userId));
        // Entries in fields override the defaults, including with JSONObject.NULL, which the loop
        // below turns into an absent field.
        if (fields != null) {
            for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                row.put(key, fields.get(key));
            }
        }
        name = row.getString("name");
        // eventId always equals the final name, so playerIn and the tests can find the event by
        // name.
        row.put("eventId", name);
        // has() is true for a key holding JSONObject.NULL. Passing url as NULL therefore skips
        // this default, and the loop below then removes the key, so the event ends with no url.
        if (!row.has("url")) {
            row.put("url", name);
        }
        // Iterates over a parsed copy's keys so that removing keys from row does not disturb the
        // iteration.
        for (Iterator<String> keys = new JSONObject(row.toString()).keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (row.isNull(key)) {
                row.remove(key);
            }
        }
        create("Event", row);
        return name;
    }

    /** Makes the user a player of the event; returns the event's name. */
    private String playerIn(String event) throws Exception {
        // Takes the first Event row whose eventId matches, so names must be unique, as unique()
        // makes them.
        String eventObjectId = Backend.find("Event", new JSONObject().put("eventId", event)).getJSONObject(0).getString("objectId");
        // Creates the Player row not checked in and not dropped. playerId is unique per call.
        create("Player", new JSONObject().put("user", pointer("_User", userId)).put("event", pointer("Event", eventObjectId))
                .put("playerId", "p" + unique()).put("checkedIn", false).put("dropped", false));
        return event;
    }

    // ---------- helpers: screens ----------

    private static Fragment content(EventList home) {
        // The fragment currently in the main content frame, or null if none is there.
        return home.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** A "Loading" progress dialog is up (the location request's dialog waits for a fix instead). */
    private static boolean loading() {
        // Excludes the location request's progress dialog, so waits on !loading() do not block
        // while that dialog waits for a fix.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing() && !"Requesting Location".equals(String.valueOf(shadowOf(d).getTitle()))) {
                return true;
            }
        }
        return false;
    }

    /** Shows tab i of my events once the load is over, and returns the names in it. */
    private static List<String> tab(EventList home, int i) {
        // First waits for the my-events screen and its view to exist.
        Host.waitFor("my events", () -> content(home) instanceof EventListTabFragment && content(home).getView() != null);
        ViewPager pager = content(home).getView().findViewById(R.id.viewpager);
        // The second argument false switches pages without animation.
        pager.setCurrentItem(i, false);
        // All three lists must be non-empty. An account with no events passes this only because
        // each list holds its placeholder row.
        Host.waitFor("my events loaded", () -> !loading() && !EventContent.EVENTS_CURRENT.isEmpty()
                && !EventContent.EVENTS_FUTURE.isEmpty() && !EventContent.EVENTS_PAST.isEmpty());
        RecyclerView list = tabList(home, i);
        // no forced layout here: the rows show only if the load told the list to redraw
        Host.waitFor("rows drawn", () -> list.getChildCount() == list.getAdapter().getItemCount());
        List<String> names = new ArrayList<>();
        for (int r = 0; r < list.getChildCount(); r++) {
            // Reads the name field of each drawn row in order, which is the order the assertions
            // compare.
            names.add(((TextView) list.getChildAt(r).findViewById(R.id.txtEventName)).getText().toString());
        }
        return names;
    }

    private static RecyclerView tabList(EventList home, int i) {
        // Finds the tab page by the tag FragmentPagerAdapter gives to each page: android:switcher,
        // the pager's id, and the position.
        return (RecyclerView) content(home).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i).getView();
    }

    private static RecyclerView layout(RecyclerView list) {
        // Measures and lays out the list at exactly 1080 by 4000 pixels, so it has room to create
        // rows for all the tests' results.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /**
     * Lays the list out first so its rows exist, then returns the first row with a text equal to
     * name.
     */
    private static View row(RecyclerView list, String name) {
        layout(list);
        for (int r = 0; r < list.getChildCount(); r++) {
            if (Host.texts(list.getChildAt(r)).contains(name)) {
                return list.getChildAt(r);
            }
        }
        // The error lists every text in the list, so a failure shows what was there instead.
        throw new AssertionError(name + " not in " + Host.texts(list));
    }

    /**
     * Extracts eventName from each item, in list order.
     */
    private static List<String> names(List<EventItem> items) {
        List<String> out = new ArrayList<>();
        for (EventItem item : items) {
            out.add(item.eventName);
        }
        return out;
    }

    private static void drawer(EventList home, int id) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Calls the activity's navigation handler directly, as a drawer tap would.
        home.onNavigationItemSelected(nav.getMenu().findItem(id));
        Host.waitFor("screen " + id, () -> true);
    }

    private static DialogFragment dialog(EventList home, String tag) {
        // The dialog fragment must exist and have created its view before its fields can be used.
        Host.waitFor(tag, () -> home.getSupportFragmentManager().findFragmentByTag(tag) != null
                && home.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void dismissDialogs(EventList home) {
        // Waits for loads first, so no dialog is dismissed while it is still being filled.
        Host.waitFor("loads", () -> !loading());
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismissAllowingStateLoss();
            }
        }
        Host.waitFor("dialogs closed", () -> true);
    }

    /** Waits until the event page shows the event, with its player state loaded. */
    private static EventInfo eventPage(EventList home, String name) {
        // Matches on the displayed name and on no loading dialog, so the page is waited for with
        // its player state loaded, not just created.
        Host.waitFor("event page " + name, () -> content(home) instanceof EventInfo && content(home).getView() != null
                && name.equals(((TextView) content(home).getView().findViewById(R.id.infoEventName)).getText().toString()) && !loading());
        return (EventInfo) content(home);
    }

    /**
     * Opens an event the user plays in from the current tab. It fails if the event is not in tab
     * 0.
     */
    private static EventInfo openMine(EventList home, String name) {
        tab(home, 0);
        row(tabList(home, 0), name).performClick();
        return eventPage(home, name);
    }

    /**
     * Opens any shown event through a search on its exact name, so it also reaches events the user
     * does not play in.
     */
    private static EventInfo openFound(EventList home, String name) {
        DialogFragment filter = openSearch(home);
        ((EditText) filter.getView().findViewById(R.id.txtEventName)).setText(name);
        filter.getView().findViewById(R.id.btnSearch).performClick();
        // Waits for results. row() then fails if this name is not among them.
        Host.waitFor("results", () -> !loading() && !EventSearchContent.EVENTS.isEmpty());
        row((RecyclerView) content(home).getView(), name).performClick();
        return eventPage(home, name);
    }

    private static void click(EventInfo page, int id) {
        page.getView().findViewById(id).performClick();
        // The condition is always true. The only effect sought is whatever Host.waitFor does
        // before it first tests it.
        Host.waitFor("click", () -> true);
    }

    /** Drawer item "Events": the search screen opens its filter, whose game systems load. */
    private static DialogFragment openSearch(EventList home) {
        drawer(home, R.id.nav_events);
        DialogFragment filter = dialog(home, "fragment_event_search_filter_dialog");
        // The spinner's adapter is set once the game systems load. pick() and the search depend on
        // it.
        Host.waitFor("game systems", () -> !loading() && ((Spinner) filter.getView().findViewById(R.id.txtGameSystem)).getAdapter() != null);
        return filter;
    }

    private static void pick(Spinner spinner, String item) {
        // The systems load asynchronously, so the adapter may not be set yet.
        Host.waitFor("choices", () -> spinner.getAdapter() != null && !loading());
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are compared by equals against the String, so the adapter must hold plain
            // names.
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                Host.waitFor("selection", () -> true);
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    /** Taps the location field and picks a place in the Places stand-in; its result comes back to the filter. */
    private static void chooseLocation(EventList home, View filter, double lat, double lng) {
        filter.findViewById(R.id.txtLocationText).performClick();
        // The started intent is the place request. It is replayed into a built activity, and its
        // result is fed back to home.
        Intent request = shadowOf(home).getNextStartedActivity();
        // setup() runs the activity through create, start and resume, so its views exist.
        Activity places = Robolectric.buildActivity(AutocompleteActivity.class, request).setup().get();
        ((EditText) find(places.getWindow().getDecorView(), EditText.class)).setText(lat + "," + lng);
        find(places.getWindow().getDecorView(), Button.class).performClick();
        // Delivers the activity's result code and intent to home as the answer to that same
        // request.
        shadowOf(home).receiveResult(request, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        Host.waitFor("place chosen", () -> !loading());
        // The filter shows the chosen place as the field's hint, and it must match the text
        // entered.
        assertEquals(lat + "," + lng, ((TextView) filter.findViewById(R.id.txtLocationText)).getHint().toString());
    }

    private static void setDate(EventList home, TextView field, Date day) {
        field.performClick();
        // The field's click opens the picker as the latest dialog.
        Dialog picker = ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.date_time_set).performClick();
        // The dialog closing marks that the pick was handled, whether accepted or refused.
        Host.waitFor("date set", () -> !picker.isShowing());
    }

    /** The phone reports a position: the network provider's fix reaches EventInfo's listener. */
    private static void arriveAt(EventList home, double lat, double lng) {
        // Waits for the page's Requesting Location dialog before reporting, so the fix reaches a
        // request that is waiting for it.
        Host.waitFor("location requested", () -> locating() != null);
        Dialog locating = locating();
        report(home, lat, lng);
        // The dialog closing shows that the fix was received.
        Host.waitFor("fix", () -> !locating.isShowing());
    }

    private static void report(EventList home, double lat, double lng) {
        LocationManager manager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // Built as a network-provider fix with the current time.
        android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // Robolectric's LocationManager shadow hands the fix to its registered listeners. If none
        // is registered, nothing follows.
        shadowOf(manager).simulateLocation(fix);
    }

    private static Dialog locating() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Matches the progress dialog by its title. loading() skips this same dialog.
            if (d.isShowing() && "Requesting Location".equals(String.valueOf(shadowOf(d).getTitle()))) {
                return d;
            }
        }
        return null;
    }

    /**
     * Pre-order depth-first search: v itself is returned first if it matches, then its children
     * are searched in index order, and null is returned if nothing matches.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        // The instanceof check in the loop condition ends the loop at once for a view that is not
        // a group.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
