/*
 * Tests the casual games screens end to end under Robolectric against the stub server. Each test
 * makes its own user, game systems, games, score cards, factions and armies through Backend with
 * unique names, signs in through Host and drives the drawer, lists, forms and dialogs by calling
 * their views directly. Checks cover both what the screens show and the rows the server then
 * holds. Loading is asynchronous, so every step that waits goes through Host.waitFor with a
 * description and a condition; screens are read from the fragment in flContent, and a tap scrolls
 * and lays out the list first so the row's view holder exists.
 */
package com.ralvalix.playerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * Casual games, from the drawer's Casual games item (jobs CG1-CG5): my games (get-pairings), a game's
 * web scorecard (generate-web-token), choosing the game system, creating a game
 * (create-update-casualpairing) and picking factions.
 */
@RunWith(RobolectricTestRunner.class)
public class CasualGamesTest {
    /**
     * The one password every user made here signs up and signs in with.
     */
    private static final String PW = "casual-pw-1";

    /** A game system made for one test: its own manufacturer, so its header is the test's own. */
    private static class Sys {
        /**
         * Kept so a test can find the system's row by name, its header by maker and its loaded
         * entry by code.
         */
        String id, name, maker;
        int code;
    }

    @Before
    public void setUp() {
        // Runs before each test, so no test starts from the host state another left behind.
        Host.reset();
    }

    // ---------- CG1 ----------

    @Test
    public void listsMyCasualGamesFromTheDrawer() throws Exception {
        String email = user(false);
        String me = userId(email);
        Sys sys = system(false, null);
        game(me, sys, "Older game", null, null);
        game(me, sys, "Newer game", 12.0, 7.0);
        // The second system is retired after it is made, and its game is still expected in the
        // list, with no system name in its row.
        Sys retired = system(false, null);
        Backend.update("BCPGameSystem", retired.id, new JSONObject().put("active", false));
        game(me, retired, "Retired system game", null, null);
        // A game owned by another user, which must never show in this user's list.
        game(Backend.createUser("other" + Backend.unique() + "@example.com", PW, null), sys, "Not mine", null, null);

        RecyclerView list = recycler(casualGames(open(email, sys)));
        // All games are made during the test, so each row shows today's date in this format.
        String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
        // The newer game's row: title, date, system name, then each player followed by points,
        // which show only because they were set.
        String newer = "Newer game|" + today + "|" + sys.name + "|Ann Lee|12.0|Bob Roe|7.0";
        // one row high and no view cache: scrolling 0, 2, 1 shows the newer game in the row view of the retired one
        list.setItemViewCacheSize(0);
        for (int i : new int[]{0, 2, 1}) {
            list.scrollToPosition(i);
            // With a height of 1 pixel each layout binds only the row scrolled to, so the final
            // pass at position 1 rebinds a view used before.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1);
        }
        // The rebound row must show the system name and points, with nothing left over from the
        // retired game's row, which has neither.
        assertEquals(newer, String.join("|", Host.texts(list.findViewHolderForAdapterPosition(1).itemView)));
        // Newest first: the retired system's game was made last so it leads, and rows whose games
        // have no points show only the names.
        assertEquals(Arrays.asList("Retired system game|" + today + "|Ann Lee|Bob Roe", newer,
                "Older game|" + today + "|" + sys.name + "|Ann Lee|Bob Roe"), rows(list));
    }

    @Test
    public void nonSubscribersSeeTheirTenNewestGamesSubscribersAll() throws Exception {
        String email = user(false);
        String me = userId(email);
        Sys sys = system(false, null);
        for (int i = 1; i <= 12; i++) {
            game(me, sys, String.format("Game %02d", i), null, null);
            // A few milliseconds apart, so the twelve games have distinct creation times and a
            // strict newest-first order.
            Thread.sleep(3);
        }
        casualGames(open(email, sys));
        // A non-subscriber sees the ten newest: Game 12 down to Game 03.
        assertEquals(names(12, 3), names());

        // Subscription is set on the server; open signs in again so the app reads it, and then all
        // twelve show, Game 12 down to Game 01.
        Backend.update("_User", me, new JSONObject().put("subscribed", true));
        casualGames(open(email, sys));
        assertEquals(names(12, 1), names());
    }

    // ---------- CG2 ----------

    @Test
    public void opensAGamesScorecardWithItsToken() throws Exception {
        String email = user(false);
        String me = userId(email);
        Sys sys = system(false, null);
        String gameId = game(me, sys, "Scored game", null, null);
        String gone = game(me, sys, "Deleted game", null, null);
        EventList home = open(email, sys);
        RecyclerView list = recycler(casualGames(home));
        // a game deleted since the list loaded gets no token: the list stays and says why
        Backend.parse("DELETE", "classes/BCPCasualPairing/" + gone, null);
        // The deleted game was made last, so it is at position 0 of the newest-first list.
        tapAt(list, 0);
        // The toast carries the server's error text for the vanished row.
        Host.waitFor("the token error", () -> "status code: 404, reason phrase: Not Found".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(content(home) instanceof CasualPairingListFragment);
        tapAt(list, 1);

        // The scorecard's view must exist before its WebView can be read.
        Host.waitFor("the scorecard", () -> content(home) instanceof ScoringFormWebFragment && content(home).getView() != null);
        String url = shadowOf((WebView) content(home).getView().findViewById(R.id.webview)).getLastLoadedUrl();
        String prefix = "https://web.tournament-app.example/game-scorecard.php?embed=true&jwt=";
        assertTrue(url, url.startsWith(prefix));
        // The token is a JWT: splitting on dots gives header, payload and signature. The payload,
        // part 1, is base64url JSON whose claims name the game and, as sub, the user's objectId;
        // the signature is not checked here.
        String[] jwt = url.substring(prefix.length()).split("\\.");
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8));
        assertEquals(gameId, claims.getString("casualPairingId"));
        assertEquals(me, claims.getString("sub"));
    }

    // ---------- CG3 ----------

    @Test
    public void choosesTheGameSystemForANewGame() throws Exception {
        String email = user(false);
        Sys sys = system(false, null);
        // Another system with its own card, so any card offered for this system would have to be
        // the other's.
        scorecard(system(false, null), "Other card " + Backend.unique());
        EventList home = open(email, sys);
        CasualPairingCreationFragment form = newGameForm(home, sys);

        // The form shows the chosen system, and the faction fields stay hidden because it was made
        // with hasFactions false.
        assertEquals(sys.name, text(form, R.id.txtGameSystem));
        assertEquals(View.GONE, form.getView().findViewById(R.id.txtFactionOne).getVisibility());
        assertEquals(View.GONE, form.getView().findViewById(R.id.txtFactionTwo).getVisibility());

        // no score card for this system: the game is made without one
        type(form, R.id.txtGameTitle, "No card game");
        type(form, R.id.txtPlayerOneFirst, "Ann");
        type(form, R.id.txtPlayerOneLast, "Lee");
        type(form, R.id.txtPlayerTwoFirst, "Bob");
        type(form, R.id.txtPlayerTwoLast, "Roe");
        form.getView().findViewById(R.id.btnCreateCasualGame).performClick();
        listLoaded(home);
        // The game the user just made is their only one, so row 0 is it, and it holds no
        // scorecardId.
        assertFalse(Backend.find("BCPCasualPairing", new JSONObject().put("owner", Backend.pointer("_User", userId(email))))
                .getJSONObject(0).has("scorecardId"));
    }

    @Test
    public void aGameSystemMustBeSelectedToGoOn() throws Exception {
        String email = user(false);
        Sys sys = system(false, null);
        // The sibling shares the manufacturer, so that header opens to two systems.
        Sys sibling = system(false, sys.maker);
        // Signing in waits on the sibling's code; gameSystems then waits for the shared header in
        // the picker.
        EventList home = open(email, sibling);
        ((Button) casualGames(home).getView().findViewById(R.id.btnNewGame)).performClick();
        GameSystemFragment pick = gameSystems(home, sys);
        RecyclerView list = recycler(pick);
        Button save = pick.getView().findViewById(R.id.btnSaveGamesystem);

        save.performClick();
        assertEquals("You must select a game system to save.", ShadowToast.getTextOfLatestToast());

        // a manufacturer opens to its systems, right below it; choosing one, then closing the
        // manufacturer again, drops the choice and the rows
        int header = GameSystemContent.GAMESYSTEMS.indexOf(new GameSystemEntry(sys.maker));
        tapAt(list, header);
        // The two systems take the two positions right after the header, in either order, hence
        // the comparison as sets.
        assertEquals(new HashSet<>(Arrays.asList(header + 1, header + 2)),
                new HashSet<>(Arrays.asList(systemRow(sys), systemRow(sibling))));
        tapAt(list, systemRow(sys));
        assertEquals(sys.code, GameSystemContent.selectedGameSystem.code);
        tapAt(list, header);
        // Both lookups give -1: closing the header removed the system rows from GAMESYSTEMS.
        assertEquals(Arrays.asList(-1, -1), Arrays.asList(systemRow(sys), systemRow(sibling)));
        // opened again, its rows reuse the row views of before: none shows the dropped choice
        tapAt(list, header);
        // All rows must be laid out before their view holders can be read.
        layout(list);
        for (int row : new int[]{header + 1, header + 2}) {
            assertEquals(home.getResources().getColor(R.color.white),
                    ((ColorDrawable) list.findViewHolderForAdapterPosition(row).itemView.getBackground()).getColor());
        }
        // Cleared so the check below sees a new toast and not the one left from the first refusal.
        ShadowToast.reset();
        save.performClick();
        assertEquals("You must select a game system to save.", ShadowToast.getTextOfLatestToast());
        // A refused save keeps the picker in place.
        assertSame(pick, content(home));
    }

    // ---------- CG4 ----------

    @Test
    public void createsACasualGameThatThenAppearsInMyList() throws Exception {
        String email = user(false);
        String me = userId(email);
        String opponentEmail = "opp" + Backend.unique() + "@example.com";
        // A registered user whose names the form's email lookup should fill in.
        String opponent = Backend.createUser(opponentEmail, PW, new JSONObject().put("firstName", "Cleo").put("lastName", "Dunn"));
        Sys sys = system(false, null);
        Sys otherSys = system(false, null);
        String card = scorecard(sys, "Card " + Backend.unique());
        // A card for another system, which the spinner must not offer: only this system's one card
        // is counted.
        scorecard(otherSys, "Other card " + Backend.unique());
        EventList home = open(email, sys);
        CasualPairingCreationFragment form = newGameForm(home, sys);

        Spinner cards = form.getView().findViewById(R.id.spnScoreCard);
        assertEquals(1, cards.getAdapter().getCount());
        String title = "Friendly " + Backend.unique();
        type(form, R.id.txtGameTitle, title);
        // a user looked up for player 1 is not sent once the email is cleared
        EditText myMail = form.getView().findViewById(R.id.txtPlayerOneEmail);
        myMail.requestFocus();
        myMail.setText(opponentEmail);
        form.getView().findViewById(R.id.txtPlayerOneFirst).requestFocus();
        Host.waitFor("the looked-up names", () -> text(form, R.id.txtPlayerOneLast).equals("Dunn"));
        myMail.setText("");
        type(form, R.id.txtPlayerOneFirst, "Ann");
        type(form, R.id.txtPlayerOneLast, "Lee");
        // the opponent is looked up by email when the field loses focus
        EditText opponentMail = form.getView().findViewById(R.id.txtPlayerTwoEmail);
        opponentMail.requestFocus();
        // Spaces and upper case around the address still find the user; the stored email below
        // keeps the upper case without the spaces.
        opponentMail.setText(" " + opponentEmail.toUpperCase() + " ");
        form.getView().findViewById(R.id.txtPlayerTwoFirst).requestFocus();
        Host.waitFor("the opponent's names", () -> text(form, R.id.txtPlayerTwoLast).equals("Dunn"));
        assertEquals("Cleo", text(form, R.id.txtPlayerTwoFirst));

        form.getView().findViewById(R.id.btnCreateCasualGame).performClick();
        listLoaded(home);
        // The list after creation holds only the new game.
        assertEquals(Arrays.asList(title), names());

        JSONObject row = Backend.find("BCPCasualPairing", new JSONObject().put("owner", Backend.pointer("_User", me))).getJSONObject(0);
        assertEquals(sys.id, row.getJSONObject("gameSystem").getString("objectId"));
        assertEquals(card, row.getString("scorecardId"));
        assertEquals("Ann", row.getJSONObject("player1").getString("firstName"));
        // The player 1 lookup was made and then its email cleared, so no userId is sent for that
        // player.
        assertFalse(row.getJSONObject("player1").has("userId"));
        JSONObject p2 = row.getJSONObject("player2");
        assertEquals(opponent, p2.getString("userId"));
        assertEquals(opponentEmail.toUpperCase(), p2.getString("email"));
        assertEquals("Dunn", p2.getString("lastName"));
    }

    @Test
    public void aGameNeedsATitleAndBothPlayersNames() throws Exception {
        String email = user(false);
        String me = userId(email);
        Sys sys = system(false, null);
        scorecard(sys, "Card " + Backend.unique());
        EventList home = open(email, sys);
        CasualPairingCreationFragment form = newGameForm(home, sys);
        View create = form.getView().findViewById(R.id.btnCreateCasualGame);
        type(form, R.id.txtGameTitle, "No opponent");
        type(form, R.id.txtPlayerOneFirst, "Ann");
        type(form, R.id.txtPlayerOneLast, "Lee");
        type(form, R.id.txtPlayerTwoFirst, "Bob");
        // A last name of spaces only counts as missing.
        type(form, R.id.txtPlayerTwoLast, "   ");

        create.performClick();
        assertEquals("You must enter names for both players and a title for the game.", ShadowToast.getTextOfLatestToast());
        type(form, R.id.txtPlayerTwoLast, "Roe");
        type(form, R.id.txtGameTitle, " ");
        // Cleared so the second refusal is seen as its own toast.
        ShadowToast.reset();
        create.performClick();
        assertEquals("You must enter names for both players and a title for the game.", ShadowToast.getTextOfLatestToast());
        // A full second lets any request the refused form might send reach the server before the
        // checks below.
        long until = System.currentTimeMillis() + 1000;
        Host.waitFor("a second", () -> System.currentTimeMillis() > until);
        assertSame(form, content(home));
        assertEquals(0, Backend.find("BCPCasualPairing", new JSONObject().put("owner", Backend.pointer("_User", me))).length());
    }

    @Test
    public void aGameOrListTheServerRefusesSaysWhy() throws Exception {
        String email = user(false);
        String me = userId(email);
        Sys sys = system(false, null);
        EventList home = open(email, sys);
        CasualPairingCreationFragment form = newGameForm(home, sys);
        type(form, R.id.txtGameTitle, "Refused game");
        type(form, R.id.txtPlayerOneFirst, "Ann");
        type(form, R.id.txtPlayerOneLast, "Lee");
        type(form, R.id.txtPlayerTwoFirst, "Bob");
        type(form, R.id.txtPlayerTwoLast, "Roe");
        // the account is removed on the server: the game is refused and the form stays, saying why
        Backend.parse("DELETE", "classes/_User/" + me, null);
        form.getView().findViewById(R.id.btnCreateCasualGame).performClick();
        Host.waitFor("the refusal", () -> "status code: 404, reason phrase: Not Found".equals(ShadowToast.getTextOfLatestToast()));
        assertSame(form, content(home));
        // my games cannot load either: the list stays empty and says why
        ShadowToast.reset();
        // The list loads and, with the user gone, is refused: the toast gives why and no pairings
        // are held.
        casualGames(home);
        assertEquals("status code: 404, reason phrase: Not Found", ShadowToast.getTextOfLatestToast());
        assertEquals(0, CasualPairingContent.PAIRINGS.size());
    }

    // ---------- CG5 ----------

    @Test
    public void picksAFactionForEachPlayer() throws Exception {
        String email = user(false);
        String me = userId(email);
        // Made with factions, so the form shows both faction fields and requires them.
        Sys sys = system(true, null);
        scorecard(sys, "Card " + Backend.unique());
        String order = faction("Order"), chaos = faction("Chaos");
        // Armies belong to a system through its code in gameType and to a faction through a
        // pointer: Marines and Knights under Order, Legion under Chaos.
        army(sys, "Marines", order);
        String knights = army(sys, "Knights", order);
        String legion = army(sys, "Legion", chaos);
        EventList home = open(email, sys);
        CasualPairingCreationFragment form = newGameForm(home, sys);
        type(form, R.id.txtGameTitle, "Faction game");
        type(form, R.id.txtPlayerOneFirst, "Ann");
        type(form, R.id.txtPlayerOneLast, "Lee");
        type(form, R.id.txtPlayerTwoFirst, "Bob");
        type(form, R.id.txtPlayerTwoLast, "Roe");
        form.getView().findViewById(R.id.btnCreateCasualGame).performClick();
        // Creating without factions is refused before anything is sent.
        assertEquals("You must select factions for both players.", ShadowToast.getTextOfLatestToast());

        // player 1: the factions come as collapsed headers in name order; opening one lists its armies by name
        FactionFragment dialog = factions(home, form, R.id.txtFactionOne, null);
        assertEquals(Arrays.asList("Chaos", "Order"), factionNames());
        RecyclerView armies = dialog.getView().findViewById(R.id.list);
        // Position 1 is the Order header; opening it lists Knights and Marines after the headers.
        tapAt(armies, 1);
        assertEquals(Arrays.asList("Chaos", "Order", "Knights", "Marines"), factionNames());
        // Position 2 is Knights, the first army under Order.
        tapAt(armies, 2);
        // opening another faction drops the choice: no reused row keeps the highlight
        tapAt(armies, 0);
        layout(armies);
        for (int i = 0; i < armies.getChildCount(); i++) {
            Drawable row = armies.getChildAt(i).getBackground();
            assertFalse(row instanceof ColorDrawable && ((ColorDrawable) row).getColor() == home.getColor(R.color.darkgreen));
        }
        // After Chaos opens, position 3 is expected to hold Knights, which the field's text then
        // shows.
        tapAt(armies, 3);
        dialog.getView().findViewById(R.id.btnSaveFaction).performClick();
        assertEquals("Knights", text(form, R.id.txtFactionOne));

        // player 2: Select without a choice is refused
        FactionFragment second = factions(home, form, R.id.txtFactionTwo, dialog);
        ShadowToast.reset();
        second.getView().findViewById(R.id.btnSaveFaction).performClick();
        assertEquals("You must select a faction to save.", ShadowToast.getTextOfLatestToast());
        armies = second.getView().findViewById(R.id.list);
        // Chaos is the first header and Legion its only army, at position 1 once Chaos is open.
        tapAt(armies, 0);
        tapAt(armies, 1);
        second.getView().findViewById(R.id.btnSaveFaction).performClick();
        assertEquals("Legion", text(form, R.id.txtFactionTwo));

        form.getView().findViewById(R.id.btnCreateCasualGame).performClick();
        listLoaded(home);
        // The user's only game, checked for both players' army ids and names.
        JSONObject row = Backend.find("BCPCasualPairing", new JSONObject().put("owner", Backend.pointer("_User", me))).getJSONObject(0);
        assertEquals(knights, row.getJSONObject("player1").getString("armyId"));
        assertEquals("Knights", row.getJSONObject("player1").getString("armyName"));
        assertEquals(legion, row.getJSONObject("player2").getString("armyId"));
        assertEquals("Legion", row.getJSONObject("player2").getString("armyName"));
    }

    // ---------- data ----------

    private static String user(boolean subscribed) throws Exception {
        // A unique address, already lowercase, so it equals the username the server stores.
        String email = "casual" + Backend.unique() + "@example.com";
        Backend.createUser(email, PW, new JSONObject().put("firstName", "Ann").put("lastName", "Lee").put("subscribed", subscribed));
        return email;
    }

    private static String userId(String email) throws Exception {
        // Finds the user by username, which createUser set to the lowercased email;
        // getJSONObject(0) throws when none matches.
        return Backend.find("_User", new JSONObject().put("username", email)).getJSONObject(0).getString("objectId");
    }

    private static Sys system(boolean factions, String maker) throws Exception {
        Sys s = new Sys();
        String u = Backend.unique();
        s.name = "System " + u;
        s.maker = maker != null ? maker : "Maker " + u;
        // nextInt(2000000000) gives 0 to 1999999999, so codes run from 100000 to 2000099999,
        // within int range.
        s.code = 100000 + new Random().nextInt(2000000000);
        // Going through Backend.create also retires the game systems of earlier tests.
        s.id = Backend.create("BCPGameSystem", new JSONObject().put("name", s.name).put("code", s.code)
                .put("manufacturer", s.maker).put("hasFactions", factions).put("active", true));
        return s;
    }

    private static String game(String owner, Sys sys, String name, Double p1Points, Double p2Points) throws Exception {
        JSONObject p1 = new JSONObject().put("firstName", "Ann").put("lastName", "Lee");
        JSONObject p2 = new JSONObject().put("firstName", "Bob").put("lastName", "Roe");
        // Points go under game.gamePoints only when given; a null leaves the player without a game
        // object.
        if (p1Points != null) p1.put("game", new JSONObject().put("gamePoints", p1Points));
        if (p2Points != null) p2.put("game", new JSONObject().put("gamePoints", p2Points));
        return Backend.create("BCPCasualPairing", new JSONObject().put("owner", Backend.pointer("_User", owner))
                .put("pairingType", "Pairing").put("pairingName", name).put("isDone", false)
                .put("gameSystem", Backend.pointer("BCPGameSystem", sys.id)).put("player1", p1).put("player2", p2));
    }

    private static String scorecard(Sys sys, String name) throws Exception {
        return Backend.create("BCPScorecard", new JSONObject().put("name", name).put("type", "Pairing").put("public", true)
                .put("gameSystem", Backend.pointer("BCPGameSystem", sys.id)));
    }

    private static String faction(String name) throws Exception {
        return Backend.create("ITCFaction", new JSONObject().put("name", name));
    }

    private static String army(Sys sys, String name, String faction) throws Exception {
        // An army ties to its system by the system's code, not by a pointer.
        return Backend.create("Army", new JSONObject().put("name", name).put("gameType", sys.code)
                .put("ITCFaction", Backend.pointer("ITCFaction", faction)));
    }

    // ---------- screens ----------

    /** Signs in and waits until the app has loaded the test's game system. */
    private static EventList open(String email, Sys sys) throws Exception {
        EventList home = Host.signedIn(email, PW);
        // ALL_GAME_SYSTEMS is null until the app first loads them, so the null check comes first.
        Host.waitFor("the game systems", () -> BCPGameSystem.ALL_GAME_SYSTEMS != null
                && BCPGameSystem.ALL_GAME_SYSTEMS.containsKey(sys.code));
        return home;
    }

    /** The drawer's Casual games item, as the NavigationView hands it to the activity. */
    private static CasualPairingListFragment casualGames(EventList home) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Calls the activity's handler with the menu item, as a tap in the drawer would, without
        // opening the drawer.
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_casual_games));
        return listLoaded(home);
    }

    private static CasualPairingListFragment listLoaded(EventList home) {
        // Loaded means the list fragment is in place, its progress dialog exists and it no longer
        // shows; a null dialog means loading has not begun.
        Host.waitFor("my casual games", () -> content(home) instanceof CasualPairingListFragment
                && ((CasualPairingListFragment) content(home)).progress != null
                && !((CasualPairingListFragment) content(home)).progress.isShowing());
        return (CasualPairingListFragment) content(home);
    }

    /** New Game, open the system's manufacturer, tap the system, Continue: the creation form with its score cards. */
    private static CasualPairingCreationFragment newGameForm(EventList home, Sys sys) {
        ((Button) casualGames(home).getView().findViewById(R.id.btnNewGame)).performClick();
        GameSystemFragment pick = gameSystems(home, sys);
        RecyclerView list = recycler(pick);
        // Opens the system's manufacturer, which puts the system rows into the list for systemRow
        // to find.
        tapAt(list, GameSystemContent.GAMESYSTEMS.indexOf(new GameSystemEntry(sys.maker)));
        tapAt(list, systemRow(sys));
        pick.getView().findViewById(R.id.btnSaveGamesystem).performClick();
        // The spinner gets its adapter once the system's score cards have loaded.
        Host.waitFor("the new game form", () -> content(home) instanceof CasualPairingCreationFragment
                && ((Spinner) content(home).getView().findViewById(R.id.spnScoreCard)).getAdapter() != null);
        return (CasualPairingCreationFragment) content(home);
    }

    private static GameSystemFragment gameSystems(EventList home, Sys sys) {
        // The picker counts as ready once the test's manufacturer header is in its list.
        Host.waitFor("the game system list", () -> content(home) instanceof GameSystemFragment
                && GameSystemContent.GAMESYSTEMS.contains(new GameSystemEntry(sys.maker)));
        return (GameSystemFragment) content(home);
    }

    private static int systemRow(Sys sys) {
        // Searches by system name across the whole list; -1 when the system has no row, e.g. while
        // its manufacturer is closed.
        for (int i = 0; i < GameSystemContent.GAMESYSTEMS.size(); i++) {
            BCPGameSystem s = GameSystemContent.GAMESYSTEMS.get(i).gameSystem;
            if (s != null && s.name.equals(sys.name)) {
                return i;
            }
        }
        return -1;
    }

    /** Focuses a faction field, which opens the faction dialog; waits until its factions are loaded. */
    private static FactionFragment factions(EventList home, CasualPairingCreationFragment form, int field, FactionFragment previous) {
        form.getView().findViewById(field).requestFocus();
        // A one-element array lets the lambda keep the fragment it found.
        FactionFragment[] f = new FactionFragment[1];
        // The dialog is found by its "Dialog" tag and must differ from the previous one and have
        // finished loading.
        Host.waitFor("the faction dialog", () -> (f[0] = (FactionFragment) home.getSupportFragmentManager().findFragmentByTag("Dialog")) != null
                && f[0] != previous && f[0].progress != null && !f[0].progress.isShowing());
        return f[0];
    }

    private static List<String> factionNames() {
        List<String> out = new ArrayList<>();
        for (FactionEntry e : FactionContent.FACTIONS) {
            // Header entries carry no army, so each shows as its faction name.
            out.add(e.army != null ? e.army.name : e.factionHeader);
        }
        return out;
    }

    private static Fragment content(EventList home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    private static RecyclerView recycler(Fragment f) {
        // Only direct children are searched, and the first RecyclerView wins; a fragment without
        // one fails the test.
        ViewGroup root = (ViewGroup) f.getView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof RecyclerView) {
                return (RecyclerView) root.getChildAt(i);
            }
        }
        throw new AssertionError("no list in " + f);
    }

    private static void layout(RecyclerView list) {
        // A fixed 1080 by 4000 layout, tall enough to bind every row these tests make.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /** Taps the row at an adapter position, as a finger would. */
    private static void tapAt(RecyclerView list, int position) {
        // Scrolling then laying out binds the row; without that findViewHolderForAdapterPosition
        // would return null.
        list.scrollToPosition(position);
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The rows as shown: each row's visible texts joined with "|". */
    private static List<String> rows(RecyclerView list) {
        // Children are read in layout order, which is the order shown after scrolling to the top.
        layout(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(String.join("|", Host.texts(list.getChildAt(i))));
        }
        return out;
    }

    /** The names of the games in my list, in the order shown. */
    private static List<String> names() {
        List<String> out = new ArrayList<>();
        for (BCPCasualPairing p : CasualPairingContent.PAIRINGS) {
            out.add(p.pairingName);
        }
        return out;
    }

    private static List<String> names(int from, int to) {
        List<String> out = new ArrayList<>();
        // Descending names, e.g. names(12, 3) gives Game 12 down to Game 03, ten in all.
        for (int i = from; i >= to; i--) {
            out.add(String.format("Game %02d", i));
        }
        return out;
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static void type(Fragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }
}
