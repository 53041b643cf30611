/*
 * Robolectric tests that drive the event screens the way a user does, against rows and
 * realtime-tree entries written through the Backend helpers, then read back what the lists,
 * toasts, dialogs and started activities show. Every test first calls signIn, which sets home and
 * userId, then event, which sets eventObjectId; the player, pairingToScore and teamPlayer helpers
 * attach their rows to that last-made event, so they must run after event. Screens are reached
 * through openEvent and open, and each result is read through screen, dialog, recycler, rows and
 * row, which lay the list out before reading its texts. The pairing, placing, table and seat
 * builders shape JSON the way the realtime tree holds it.
 */
package com.ralvalix.playerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Pairings, placings, roster and seated pairings, each opened from an event's screen (EventInfo) the way
 * the home list opens it, on data made through the server's APIs (Parse rows, the realtime tree).
 */
@RunWith(RobolectricTestRunner.class)
public class PairingsTest {
    /**
     * The same value is stored as each player's passwordSalt and used by pinHash as the HMAC key,
     * so each stored passwordHash is made with the salt stored beside it.
     */
    private static final String PIN_SALT = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms; the L makes the product a long, so adding it to
     * currentTimeMillis stays in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Shared test state: signIn sets home and userId, and event sets eventObjectId; helpers read
     * these fields rather than taking them as parameters.
     */
    private EventList home;
    private String userId;
    /**
     * The Parse objectId of the last event made by event(), distinct from the eventId used as the
     * realtime-tree key.
     */
    private String eventObjectId;

    @Before
    public void setUp() {
        // Runs before each test, so no test relies on Host state left by an earlier one.
        Host.reset();
    }

    // ---------- P1-P5: pairings ----------

    @Test
    public void livePairingsShowTheRoundWithTimerAndSearch() throws Exception {
        signIn(false);
        // currentRound 2 overrides event()'s default of 1, so the screen opens on round 2 rather
        // than round 1.
        String eventId = event(new JSONObject().put("currentRound", 2));
        // Keys a, b and c are out of table order on purpose: key a is round 1 table 2 and key b is
        // round 1 table 1, so the row order asserted below comes from table numbers, not keys.
        Backend.firebasePut("BCPPairings/" + eventId, new JSONObject()
                .put("a", pairing(1, 2, "Cid Cole", "Dan Drew", null))
                .put("b", pairing(1, 1, "Ann Abel", "Bob Bush", null))
                .put("c", pairing(2, 1, "Ann Abel", "Dan Drew", null)));
        // pausedTimeRemaining is in seconds: 3725 = 3600 + 120 + 5, which the timer shows as
        // 01:02:05.
        Backend.firebasePut("BCPEventTimers/" + eventId + "/2", new JSONObject().put("startTime", time(-DAY))
                .put("endTime", time(DAY)).put("timerPaused", true).put("pausedTimeRemaining", 3725));
        PairingFragment pairings = openPairings(eventId, PairingFragment.class);
        RecyclerView list = recycler(pairings);
        TextView timer = pairings.getView().findViewById(R.id.pairingsCountdownTimer);
        // Waits for both the round 2 row and the formatted timer, because the pairings and the
        // timer come from two tree paths.
        Host.waitFor("round 2 and its timer", () -> rows(list).contains("Dan Drew") && "Time Left: 01:02:05".equals(timer.getText().toString()));
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals("Round #2", text(pairings, R.id.roundNumber));
        // With one pairing in round 2, the first four texts are its table number, both names, and
        // Incomplete because the pairing's isDone is false.
        assertEquals(Arrays.asList("1", "Ann Abel", "Dan Drew", "Incomplete"), rows(list).subList(0, 4));

        pairings.getView().findViewById(R.id.prevRoundPairingsButton).performClick();
        assertEquals("Round #1", text(pairings, R.id.roundNumber));
        List<String> round1 = rows(list);
        // Bob Bush is at table 1 and Cid Cole at table 2, so Bob's row must come first even though
        // Cid's pairing sits under the earlier key.
        assertTrue(round1.toString(), round1.indexOf("Bob Bush") < round1.indexOf("Cid Cole"));
        // The search is lowercase and matches the player1SearchString "cid cole", which leaves
        // only Cid and Dan's pairing.
        search(pairings, R.id.pairingsSearch, "cid");
        assertFalse(rows(list).contains("Ann Abel"));
        assertTrue(rows(list).contains("Dan Drew"));
        pairings.getView().findViewById(R.id.cancelFilterButton).performClick();
        assertTrue(rows(list).contains("Ann Abel"));
        pairings.getView().findViewById(R.id.nextRoundPairingsButton).performClick();
        assertEquals("Round #2", text(pairings, R.id.roundNumber));
        // Back on round 2, only Ann and Dan's pairing shows; Bob plays only in round 1.
        assertFalse(rows(list).contains("Bob Bush"));
    }

    @Test
    public void roundNavigationStopsAtRoundOneAndTheCurrentRound() throws Exception {
        // event() leaves currentRound at 1, so round 1 is both the first round and the current
        // round here.
        signIn(false);
        String eventId = event(new JSONObject());
        Backend.firebasePut("BCPPairings/" + eventId, new JSONObject().put("k", pairing(1, 1, "Ann Abel", "Bob Bush", null)));
        PairingFragment pairings = openPairings(eventId, PairingFragment.class);
        Host.waitFor("round 1", () -> rows(recycler(pairings)).contains("Ann Abel"));
        // Previous at round 1 leaves the heading unchanged.
        pairings.getView().findViewById(R.id.prevRoundPairingsButton).performClick();
        assertEquals("Round #1", text(pairings, R.id.roundNumber));
        pairings.getView().findViewById(R.id.nextRoundPairingsButton).performClick();
        // Next at the current round of a running event gives the not-ready toast and keeps the
        // round.
        assertEquals("Next round is not ready yet.", ShadowToast.getTextOfLatestToast());
        assertEquals("Round #1", text(pairings, R.id.roundNumber));

        // Marks the event ended, then pops back to its page and reopens pairings so the updated
        // row is read afresh.
        Backend.update("Event", eventObjectId, new JSONObject().put("ended", true));
        home.getSupportFragmentManager().popBackStackImmediate();
        PairingFragment again = openPairings(eventId, PairingFragment.class);
        Host.waitFor("round 1 again", () -> rows(recycler(again)).contains("Ann Abel"));
        again.getView().findViewById(R.id.nextRoundPairingsButton).performClick();
        // Once the event has ended, the same Next tap reports that there are no more rounds
        // instead.
        assertEquals("There are no more rounds in this tournament.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultsOpenTheWebScorecardWithAToken() throws Exception {
        signIn(false);
        String eventId = event(new JSONObject());
        // Creates Ann and Bob, a Parse Pairing row and its tree entry; the returned objectId is
        // what the scorecard URL must carry.
        String pairingObjectId = pairingToScore(eventId);
        // A pairing whose objectId and player1Id match no Parse row, so picking its first entry
        // has no game to score.
        Backend.firebasePut("BCPPairings/" + eventId + "/unknown", pairing(1, 2, "Cid Cole", "Dan Drew", "nothing").put("player1Id", "x"));
        RecyclerView list = recycler(openPairings(eventId, PairingFragment.class));
        Host.waitFor("pairings", () -> rows(list).contains("Cid Cole") && rows(list).contains("Ann Abel"));

        // Entry 0 of a pairing's menu is the results action.
        chooseInRow(list, "Cid Cole", 0);
        Host.waitFor("no game to score", () -> "Please speak to your event organizer to submit results for this game."
                .equals(ShadowToast.getTextOfLatestToast()));

        chooseInRow(list, "Ann Abel", 0);
        // Ann's pairing has a real row, so the same choice opens the web scorecard in the content
        // area.
        ScoringFormWebFragment web = screen(ScoringFormWebFragment.class);
        String url = shadowOf((WebView) web.getView().findViewById(R.id.webview)).getLastLoadedUrl();
        // The URL must name the pairing's objectId and carry a jwt query parameter, which claims()
        // reads below.
        assertTrue(url, url.startsWith("https://tourney.example/game/pairing/" + pairingObjectId + "?embed=true&jwt="));
        JSONObject claims = claims(web);
        assertEquals(pairingObjectId, claims.getString("pairingId"));
        // The token's subject is the signed-in user's objectId from signIn.
        assertEquals(userId, claims.getString("sub"));
        assertTrue("no scorecard: the game system's default form", claims.getBoolean("useGSD"));
    }

    @Test
    public void aRequiredScorecardOpensAtOnceAndAnOptionalOneIsOffered() throws Exception {
        signIn(false);
        // A scorecard row the event points at; with scorecardRequired true it should open without
        // asking.
        String card = Backend.create("BCPScorecard", new JSONObject().put("name", "Detailed").put("type", "Pairing"));
        String eventId = event(new JSONObject().put("scorecard", Backend.pointer("BCPScorecard", card)).put("scorecardRequired", true));
        pairingToScore(eventId);
        RecyclerView list = recycler(openPairings(eventId, PairingFragment.class));
        Host.waitFor("pairings", () -> rows(list).contains("Ann Abel"));
        chooseInRow(list, "Ann Abel", 0);
        // useGSD false means the token asks for the event's own scorecard rather than the game
        // system's default form.
        assertFalse(claims(screen(ScoringFormWebFragment.class)).getBoolean("useGSD"));

        // Making the scorecard optional turns the direct open into a choice.
        Backend.update("Event", eventObjectId, new JSONObject().put("scorecardRequired", false));
        RecyclerView again = recycler(openPairings(eventId, PairingFragment.class));
        Host.waitFor("pairings again", () -> rows(again).contains("Ann Abel"));
        chooseInRow(again, "Ann Abel", 0);
        // The row's own menu dialog is captured so the wait below can detect the next dialog, the
        // scorecard question.
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        Host.waitFor("the scorecard choice", () -> ShadowAlertDialog.getLatestAlertDialog() != options);
        assertEquals("Do you want to view the detailed scorecard?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Item 1 declines the detailed scorecard, so the token falls back to the default form
        // (useGSD true).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(claims(screen(ScoringFormWebFragment.class)).getBoolean("useGSD"));
    }

    @Test
    public void playersListFromAPairingOpensAsHtmlOrFile() throws Exception {
        signIn(false);
        String eventId = event(new JSONObject());
        // A Player row for the signed-in user, which makes the user a player of the event and lets
        // the list actions pass the players-only rule.
        player(eventObjectId, "Pat", "Player", userId);
        String ann = player(eventObjectId, "Ann", "Abel", null, new JSONObject().put("armyListHTML", "<p>Ann's list</p>"));
        // The file name includes the eventId so the sticky event checked later belongs to this
        // test's player.
        String bob = player(eventObjectId, "Bob", "Bush", null, new JSONObject().put("armyList", "bob-" + eventId + ".pdf"));
        Backend.firebasePut("BCPPairings/" + eventId, new JSONObject()
                .put("k", pairing(1, 1, "Ann Abel", "Bob Bush", null).put("player1Id", ann).put("player2Id", bob))
                .put("m", pairing(1, 2, "Cid Cole", "Dan Drew", null).put("player1Id", "gone" + eventId)));
        PairingFragment pairings = openPairings(eventId, PairingFragment.class);
        RecyclerView list = recycler(pairings);
        // Also waits for userIsPlayer, since the list actions check it and it is set apart from
        // the rows appearing.
        Host.waitFor("pairings of a player", () -> rows(list).contains("Ann Abel") && PairingsContent.currentEvent.userIsPlayer);

        // Entry 2 is the second player's list; Bob is player 2 and has only a file list, so the
        // file viewer starts.
        chooseInRow(list, "Bob Bush", 2);
        assertFileListOpened("bob-" + eventId + ".pdf");

        // Entry 1 is the first player's list.
        chooseInRow(list, "Cid Cole", 1); // a player without a row
        Host.waitFor("the load error", () -> "An error occured while loading this player's information.".equals(ShadowToast.getTextOfLatestToast()));
        chooseInRow(list, "Ann Abel", 1);
        // Ann has only armyListHTML, so her list opens as HTML with that string passed in the
        // fragment arguments.
        HtmlListFragment html = screen(HtmlListFragment.class);
        assertEquals("<p>Ann's list</p>", html.getArguments().getString("html"));
    }

    @Test
    public void adepticonTeamScoresAreSubmitted() throws Exception {
        signIn(false);
        // adepticonTeamEvent makes a row tap open the team results form instead of the usual menu.
        String eventId = event(new JSONObject().put("adepticonTeamEvent", true));
        // Two TeamPlayer rows captained by the signed-in user, named Alpha and Beta, which the
        // form shows as its team labels.
        String alpha = teamPlayer("Alpha"), beta = teamPlayer("Beta");
        // The TeamPairing row the tree pairing points at through teamPairingId; the form saves
        // into it.
        String teamPairing = Backend.create("TeamPairing", new JSONObject().put("pairingId", "tp" + eventId).put("round", 1)
                .put("table", 1).put("teamPlayer1", Backend.pointer("TeamPlayer", alpha))
                .put("teamPlayer2", Backend.pointer("TeamPlayer", beta)).put("event", Backend.pointer("Event", eventObjectId)));
        Backend.firebasePut("BCPPairings/" + eventId, new JSONObject()
                .put("k", pairing(1, 1, "Alpha Team", "Beta Team", null).put("teamPairingId", teamPairing)));
        PairingFragment pairings = openPairings(eventId, PairingFragment.class);
        Host.waitFor("pairings", () -> rows(recycler(pairings)).contains("Alpha Team"));

        // A plain click here, not chooseInRow, because this event's rows open the form directly.
        row(recycler(pairings), "Alpha Team").performClick();
        AdepticonResultsFragment form = screen(AdepticonResultsFragment.class);
        assertEquals("Alpha", text(form, R.id.team1Label));
        assertEquals("Beta", text(form, R.id.team2Label));
        ((EditText) form.getView().findViewById(R.id.team1GamePoints)).setText("15");
        ((EditText) form.getView().findViewById(R.id.team2GamePoints)).setText("5");
        form.getView().findViewById(R.id.team1SlayTheWarlord).performClick();
        form.getView().findViewById(R.id.submitButton).performClick();
        // Submitting returns to the pairings screen; waiting for it keeps the toast check below
        // from racing the save.
        screen(PairingFragment.class);
        assertEquals("Scores submitted.", ShadowToast.getTextOfLatestToast());

        JSONObject saved = Backend.get("TeamPairing", teamPairing);
        assertTrue(saved.getBoolean("isDone"));
        JSONObject game1 = Backend.get("Game", saved.getJSONObject("player1Game").getString("objectId"));
        assertEquals(15, game1.getInt("gamePoints"));
        // Team 1 scored 15 against 5, so its game result is 2, a win on the W=2 D=1 L=0 scale used
        // by placing().
        assertEquals(2, game1.getInt("gameResult"));
        // Slay the Warlord was tapped for team 1, so Warlord is 1; Linebreaker was left off and
        // saves as 0.
        assertEquals(1, game1.getJSONObject("softScores").getInt("Warlord"));
        assertEquals(0, game1.getJSONObject("softScores").getInt("Linebreaker"));
    }

    // ---------- PL1-PL3: placings ----------

    @Test
    public void standingsAreSortedSearchableAndShowTheOverallView() throws Exception {
        signIn(false);
        // displayOverall shows the button that swaps between placings and overall standings.
        String eventId = event(new JSONObject().put("displayOverall", true));
        // Placings 1, 2, 3 go to Ann, Bob and Cid, but overall places 3, 1, 2; results give Ann
        // WW, Bob WL and Cid LD.
        Backend.firebasePut("BCPPlacings/" + eventId, new JSONObject()
                .put("b", placing("b", "Bob Bush", 2, 1, 0, 2, 0)).put("c", placing("c", "Cid Cole", 3, 2, 0, 0, 1))
                .put("a", placing("a", "Ann Abel", 1, 3, 0, 2, 2)));
        RecyclerView list = recycler(open(eventId, R.id.placingsButton, PlacingsFragment.class));
        Host.waitFor("standings", () -> rows(list).contains("Cid Cole"));
        List<String> rows = rows(list);
        // Sorted by placing: Ann (1), Bob (2), Cid (3).
        assertTrue(rows.toString(), rows.indexOf("Ann Abel") < rows.indexOf("Bob Bush") && rows.indexOf("Bob Bush") < rows.indexOf("Cid Cole"));
        // Two texts after a name comes the primaryString label of the ranking metric.
        assertEquals("Swiss Points", rows.get(rows.indexOf("Ann Abel") + 2));
        // Team text is armyName then teamName, e.g. Orks - Team A for Ann; each record letter
        // follows one game result.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Orks - Team A", "WW", "WL", "LD")));

        ((EditText) list.findViewById(R.id.placingsSearch)).setText("bob");
        list.findViewById(R.id.placingsSearchButton).performClick();
        assertTrue(rows(list).contains("Bob Bush"));
        assertFalse(rows(list).contains("Ann Abel"));
        list.findViewById(R.id.cancelFilterButton).performClick();
        assertTrue(rows(list).contains("Ann Abel"));
        ((EditText) list.findViewById(R.id.placingsSearch)).setText("zzzz-nobody");
        list.findViewById(R.id.placingsSearchButton).performClick();
        assertFalse(rows(list).contains("Ann Abel"));
        // A search matching nobody still leaves the header with its cancel button.
        list.findViewById(R.id.cancelFilterButton).performClick(); // the header stays, so the search can be cleared
        assertTrue(rows(list).contains("Ann Abel"));

        ((TextView) list.findViewById(R.id.swapToPodsButton)).performClick();
        // In the overall view Bob (overall 1) comes before Ann (overall 3).
        Host.waitFor("the overall standings", () -> rows(list).indexOf("Bob Bush") >= 0 && rows(list).indexOf("Bob Bush") < rows(list).indexOf("Ann Abel"));
        rows = rows(list);
        // Cid (overall 2) also comes before Ann, and the button now offers to hide the overall
        // view.
        assertTrue(rows.toString(), rows.contains("Hide Overall") && rows.indexOf("Cid Cole") < rows.indexOf("Ann Abel"));
        ((TextView) list.findViewById(R.id.swapToPodsButton)).performClick();
        Host.waitFor("the placings again", () -> rows(list).indexOf("Ann Abel") >= 0 && rows(list).indexOf("Ann Abel") < rows(list).indexOf("Bob Bush"));
        assertTrue(rows(list).contains("Show Overall"));

        ((EditText) list.findViewById(R.id.placingsSearch)).setText("zzzz-nobody");
        list.findViewById(R.id.placingsSearchButton).performClick();
        home.getSupportFragmentManager().popBackStackImmediate();
        RecyclerView again = recycler(open(eventId, R.id.placingsButton, PlacingsFragment.class));
        // The reopened screen lists Cid again, so the filter did not carry over.
        Host.waitFor("standings unfiltered", () -> rows(again).contains("Cid Cole"));
    }

    @Test
    public void podStandingsAreGroupedByBracketOnceThePodRoundIsReached() throws Exception {
        signIn(false);
        // podRound equals currentRound, so the pod round has been reached and rows are grouped by
        // podNum.
        String eventId = event(new JSONObject().put("podRound", 2).put("currentRound", 2));
        // podNum 1 holds Ann and Bob, 2 holds Cid, 0 holds Dan; each player has three games.
        Backend.firebasePut("BCPPlacings/" + eventId, new JSONObject()
                .put("a", placing("a", "Ann Abel", 1, 1, 1, 0, 2, 2)).put("b", placing("b", "Bob Bush", 2, 2, 1, 2, 0, 2))
                .put("c", placing("c", "Cid Cole", 3, 3, 2, 2, 2, 0)).put("d", placing("d", "Dan Drew", 4, 4, 0, 0, 0, 0)));
        RecyclerView list = recycler(open(eventId, R.id.placingsButton, PlacingsFragment.class));
        Host.waitFor("standings", () -> rows(list).contains("Dan Drew"));
        List<String> rows = rows(list);
        int top = rows.indexOf("Top Cut"), second = rows.indexOf("Bracket 2"), none = rows.indexOf("No Bracket");
        // Expected order: Top Cut, Ann, Bob, Bracket 2, Cid, No Bracket, Dan; podNum 0 is the No
        // Bracket group.
        assertTrue(rows.toString(), top >= 0 && top < rows.indexOf("Ann Abel") && rows.indexOf("Bob Bush") < second
                && second < rows.indexOf("Cid Cole") && rows.indexOf("Cid Cole") < none && none < rows.indexOf("Dan Drew"));
        // Records start at game 2, the pod round: Ann's 0,2,2 gives WW, Bob's 2,0,2 gives LW,
        // Cid's 2,2,0 gives WL.
        assertTrue("records count from the pod round: " + rows, rows.containsAll(Arrays.asList("WW", "LW", "WL")));
    }

    @Test
    public void aPlacingOpensThePlayersProfileWithItsMetrics() throws Exception {
        signIn(false);
        String eventId = event(new JSONObject());
        // Two metrics, one on and one off; only isOn metrics should be listed.
        JSONArray metrics = new JSONArray()
                .put(new JSONObject().put("name", "Swiss Points").put("key", "swissPoints").put("description", "3 a win").put("isOn", true))
                .put(new JSONObject().put("name", "Secret").put("key", "battlePoints").put("description", "-").put("isOn", false));
        Backend.firebasePut("BCPPlacings/" + eventId, new JSONObject().put("a", placing("a", "Ann Abel", 1, 1, 0, 2))
                .put("b", placing("b", "Bob Bush", 2, 2, 0, 0).put("metrics", metrics).put("battlePoints", 12)));
        RecyclerView list = recycler(open(eventId, R.id.placingsButton, PlacingsFragment.class));
        Host.waitFor("standings", () -> rows(list).contains("Bob Bush"));
        // RosterContent keeps the last roster's event and wins over the placings' one (left as the code has it)
        RosterContent.currentEvent = null;

        row(list, "Bob Bush").performClick();
        // The profile opens as a dialog fragment under the tag "tag".
        PlayerProfile profile = (PlayerProfile) dialog("tag");
        RecyclerView metricRows = profile.getView().findViewById(R.id.metricsList);
        Host.waitFor("the metrics", () -> rows(metricRows).contains("Swiss Points"));
        // The header texts are Bob's placing, his name and army with team (Team B from the first
        // letter of Bob).
        assertEquals(Arrays.asList("2", "Bob Bush", "Orks - Team B"), Host.texts(profile.getView()).subList(0, 3));
        // Exactly one metric row: Swiss Points with its description and value 8 - 2 = 6 shown as
        // 6.0; the switched-off Secret metric is left out.
        assertEquals(Arrays.asList("Swiss Points", "3 a win", "6.0"), rows(metricRows));
    }

    @Test
    public void aPlayersFileListOpensFromThePlacings() throws Exception {
        signIn(false);
        String eventId = event(new JSONObject());
        // The signed-in user's Player row makes the user a player here.
        player(eventObjectId, "Pat", "Player", userId);
        String bob = player(eventObjectId, "Bob", "Bush", null, new JSONObject().put("armyList", "bob-" + eventId + ".pdf"));
        // The placing is keyed by Bob's playerId, which is how the list action finds his Player
        // row.
        Backend.firebasePut("BCPPlacings/" + eventId, new JSONObject().put(bob, placing(bob, "Bob Bush", 1, 1, 0, 2)));
        RecyclerView list = recycler(open(eventId, R.id.placingsButton, PlacingsFragment.class));
        Host.waitFor("standings of a player", () -> rows(list).contains("Bob Bush") && PlacingsContent.currentEvent.userIsPlayer);

        // The list button inside the row, not the row itself, opens the list.
        row(list, "Bob Bush").findViewById(R.id.placingsArmyList).performClick();
        assertFileListOpened("bob-" + eventId + ".pdf");
    }

    // ---------- RO1-RO2: roster ----------

    @Test
    public void theRosterListsPlayersByNameWithTheirStatus() throws Exception {
        signIn(false);
        String eventId = event(new JSONObject());
        String orks = Backend.create("Army", new JSONObject().put("name", "Orks"));
        // Zed has an army pointer and is checked in, so his row shows the army name and Checked
        // In.
        player(eventObjectId, "Zed", "Adams", null, new JSONObject().put("army", Backend.pointer("Army", orks)).put("checkedIn", true));
        // Dropped and checked in at once; the asserted status is Dropped.
        player(eventObjectId, "ann", "Baker", null, new JSONObject().put("dropped", true).put("checkedIn", true));
        player(eventObjectId, "Bob", "Carter", null);
        RecyclerView list = recycler(open(eventId, R.id.rosterButton, RosterFragment.class));
        Host.waitFor("the roster", () -> rows(list).contains("Zed Adams"));
        List<String> rows = rows(list);
        // Rows sort by first name ignoring case: ann, Bob, Zed; a last-name sort (Adams, Baker,
        // Carter) would put Zed first.
        assertTrue(rows.toString(), rows.indexOf("ann Baker") < rows.indexOf("Bob Carter") && rows.indexOf("Bob Carter") < rows.indexOf("Zed Adams"));
        assertEquals(Arrays.asList("Zed Adams", "Orks", "Checked In"), rows.subList(rows.indexOf("Zed Adams"), rows.indexOf("Zed Adams") + 3));
        assertEquals("Not Checked In", rows.get(rows.indexOf("Bob Carter") + 1));
        assertEquals("Dropped", rows.get(rows.indexOf("ann Baker") + 1));
    }

    // Roster, pairings, seated pairings and placings of an event gone since its page opened close their
    // loading dialog and say that they could not load
    @Test
    public void screensOfARemovedEventSayTheyCouldNotLoad() throws Exception {
        signIn(false);
        // Each entry: button to tap, extra event fields, screen type expected, toast expected;
        // boardGameEvent makes the pairings button open seated pairings.
        Object[][] screens = {
                {R.id.rosterButton, new JSONObject(), RosterFragment.class, "An error occured while loading the roster."},
                {R.id.pairingsButton, new JSONObject(), PairingFragment.class, "An error occured while loading pairings."},
                {R.id.pairingsButton, new JSONObject().put("boardGameEvent", true), SeatedPairingFragment.class, "An error occured while loading pairings."},
                {R.id.placingsButton, new JSONObject(), PlacingsFragment.class, "An error occured while loading placings."}};
        for (Object[] s : screens) {
            EventInfo info = openEvent(event((JSONObject) s[1]));
            // Deletes the event after its page has loaded, so the screen opened next loads against
            // a missing row.
            Backend.parse("DELETE", "classes/Event/" + eventObjectId, null);
            // Clears the previous loop's toast so the wait below matches this screen's message
            // only.
            ShadowToast.reset();
            info.getView().findViewById((int) s[0]).performClick();
            screen((Class<? extends Fragment>) s[2]);
            Host.waitFor((String) s[3], () -> s[3].equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the screen's loading dialog
        }
    }

    @Test
    public void aPlayersListOpensFromTheRoster() throws Exception {
        signIn(false);
        String eventId = event(new JSONObject());
        player(eventObjectId, "Pat", "Player", userId);
        // Ann has both a file and HTML list; the HTML one is expected to open.
        player(eventObjectId, "Ann", "Abel", null, new JSONObject().put("armyList", "ann.pdf").put("armyListHTML", "<p>Ann's list</p>"));
        player(eventObjectId, "Bob", "Bush", null);
        RecyclerView list = recycler(open(eventId, R.id.rosterButton, RosterFragment.class));
        Host.waitFor("the roster of a player", () -> rows(list).contains("Bob Bush") && RosterContent.currentEvent.userIsPlayer);

        row(list, "Bob Bush").findViewById(R.id.rosterArmyList).performClick();
        // Bob has neither list, so a toast names him instead.
        assertEquals("No List Found for Bob Bush.", ShadowToast.getTextOfLatestToast());
        row(list, "Ann Abel").findViewById(R.id.rosterArmyList).performClick();
        assertEquals("<p>Ann's list</p>", screen(HtmlListFragment.class).getArguments().getString("html"));
    }

    // ---------- the list-viewing gate ----------

    @Test
    public void listsAreRefusedToOutsidersButOpenOnSponsoredEvents() throws Exception {
        // The user is not a player of this event and is not subscribed.
        signIn(false);
        String eventId = event(new JSONObject());
        String ann = player(eventObjectId, "Ann", "Abel", null, new JSONObject().put("armyListHTML", "<p>list</p>").put("armyList", "a"));
        Backend.firebasePut("BCPPairings/" + eventId, new JSONObject().put("k", pairing(1, 1, "Ann Abel", "Bob Bush", null).put("player1Id", ann)));
        Backend.firebasePut("BCPPlacings/" + eventId, new JSONObject().put(ann, placing(ann, "Ann Abel", 1, 1, 0, 2)));
        // The same refusal is expected from pairings, placings and roster.
        String refused = "Sorry, only players of this event can view lists.";

        RecyclerView pairings = recycler(openPairings(eventId, PairingFragment.class));
        Host.waitFor("pairings", () -> rows(pairings).contains("Ann Abel"));
        // Entry 1 asks for the first player's list, which is refused here.
        chooseInRow(pairings, "Ann Abel", 1);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        RecyclerView placings = recycler(open(eventId, R.id.placingsButton, PlacingsFragment.class));
        Host.waitFor("placings", () -> rows(placings).contains("Ann Abel"));
        // Cleared between screens so each assertion reads that screen's own toast.
        ShadowToast.reset();
        row(placings, "Ann Abel").findViewById(R.id.placingsArmyList).performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        RecyclerView roster = recycler(open(eventId, R.id.rosterButton, RosterFragment.class));
        Host.waitFor("roster", () -> rows(roster).contains("Ann Abel"));
        ShadowToast.reset();
        row(roster, "Ann Abel").findViewById(R.id.rosterArmyList).performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());

        // A sponsored event lifts the players-only rule for non-subscribers.
        Backend.update("Event", eventObjectId, new JSONObject().put("sponsored", true));
        RecyclerView sponsored = recycler(open(eventId, R.id.placingsButton, PlacingsFragment.class));
        // Also waits for the loaded event to be marked sponsored before tapping.
        Host.waitFor("placings of a sponsored event", () -> rows(sponsored).contains("Ann Abel") && PlacingsContent.currentEvent.sponsored);
        row(sponsored, "Ann Abel").findViewById(R.id.placingsArmyList).performClick();
        assertEquals("<p>list</p>", screen(HtmlListFragment.class).getArguments().getString("html"));
    }

    @Test
    public void subscribersSeeListsUnlessTheyAreHidden() throws Exception {
        // A subscribed user who is not a player of the event.
        signIn(true);
        // hideLists blocks the lists even for a subscriber.
        String eventId = event(new JSONObject().put("hideLists", true));
        String ann = player(eventObjectId, "Ann", "Abel", null, new JSONObject().put("armyListHTML", "<p>list</p>").put("armyList", "a"));
        Backend.firebasePut("BCPPairings/" + eventId, new JSONObject().put("k", pairing(1, 1, "Ann Abel", "Bob Bush", null).put("player1Id", ann)));
        Backend.firebasePut("BCPPlacings/" + eventId, new JSONObject().put(ann, placing(ann, "Ann Abel", 1, 1, 0, 2)));
        // Expected on all three screens while the event hides its lists.
        String hidden = "Lists for this event are currently being hidden by the Tournament Organizer. Lists will be available "
                + "when the Organizer chooses to unhide them, or the event has ended.";

        RecyclerView placings = recycler(open(eventId, R.id.placingsButton, PlacingsFragment.class));
        Host.waitFor("placings", () -> rows(placings).contains("Ann Abel"));
        row(placings, "Ann Abel").findViewById(R.id.placingsArmyList).performClick();
        assertEquals(hidden, ShadowToast.getTextOfLatestToast());
        RecyclerView roster = recycler(open(eventId, R.id.rosterButton, RosterFragment.class));
        Host.waitFor("roster", () -> rows(roster).contains("Ann Abel"));
        ShadowToast.reset();
        row(roster, "Ann Abel").findViewById(R.id.rosterArmyList).performClick();
        assertEquals(hidden, ShadowToast.getTextOfLatestToast());
        RecyclerView pairings = recycler(openPairings(eventId, PairingFragment.class));
        Host.waitFor("pairings", () -> rows(pairings).contains("Ann Abel"));
        ShadowToast.reset();
        chooseInRow(pairings, "Ann Abel", 1);
        assertEquals(hidden, ShadowToast.getTextOfLatestToast());

        // Unhiding lets the subscriber open the list without being a player.
        Backend.update("Event", eventObjectId, new JSONObject().put("hideLists", false));
        RecyclerView shown = recycler(openPairings(eventId, PairingFragment.class));
        // Waits until the reloaded event no longer hides lists, since the rows can appear before
        // it is read.
        Host.waitFor("pairings with lists", () -> rows(shown).contains("Ann Abel") && !PairingsContent.currentEvent.hideLists);
        chooseInRow(shown, "Ann Abel", 1);
        assertEquals("<p>list</p>", screen(HtmlListFragment.class).getArguments().getString("html"));
    }

    // ---------- SP1-SP2: seated pairings ----------

    @Test
    public void seatedPairingsShowTablesSeatsAndThePausedTimer() throws Exception {
        signIn(false);
        // boardGameEvent makes the pairings button open seated pairings.
        String eventId = event(new JSONObject().put("boardGameEvent", true));
        // Keys t2 then t1, so the asserted order comes from tableNumber, not from the keys.
        Backend.firebasePut("BCPSeatedPairings/" + eventId + "/1", new JSONObject()
                .put("t2", table(2, seat("a", "Ann Abel", 1), seat("b", "Bob Bush", 2)))
                .put("t1", table(1, seat("c", "Cid Cole", 1), seat("d", "Dan Drew", 2))));
        // 600 seconds paused shows as 00:10:00.
        Backend.firebasePut("BCPEventTimers/" + eventId + "/1", new JSONObject().put("startTime", time(-DAY))
                .put("endTime", time(DAY)).put("timerPaused", true).put("pausedTimeRemaining", 600));
        SeatedPairingFragment seated = openPairings(eventId, SeatedPairingFragment.class);
        RecyclerView list = recycler(seated);
        View pause = seated.getView().findViewById(R.id.pauseButton);
        Host.waitFor("tables and timer", () -> rows(list).contains("Bob Bush") && "Time Left: 00:10:00".equals(text(seated, R.id.pairingsCountdownTimer)));
        // The pause button is visible while the round's timer is paused.
        assertEquals(View.VISIBLE, pause.getVisibility());
        // Each table shows its number, then each seat name followed by its player.
        assertEquals(Arrays.asList("Table 1", "Seat 1", "Cid Cole", "Seat 2", "Dan Drew", "Table 2", "Seat 1", "Ann Abel"),
                rows(list).subList(0, 8));

        search(seated, R.id.pairingsSearch, "bob");
        // Searching bob keeps Bob's whole table, Ann included, not just his seat.
        assertEquals(Arrays.asList("Table 2", "Seat 1", "Ann Abel", "Seat 2", "Bob Bush"), rows(list));
        // an update with no pairings left empties the rows on screen (no forced layout)
        Backend.firebasePut("BCPSeatedPairings/" + eventId, JSONObject.NULL);
        // Writing null removes the event's pairings and the list must end with no texts.
        Host.waitFor("the emptied list", () -> Host.texts(list).isEmpty());

        // A second event, opened later, checks that writes to the first event's tree reach only
        // the first event's list.
        String other = event(new JSONObject().put("boardGameEvent", true));
        Backend.firebasePut("BCPSeatedPairings/" + other + "/1", new JSONObject().put("t1", table(1, seat("e", "Eve East", 1), seat("f", "Fay Ford", 2))));
        RecyclerView otherList = recycler(openPairings(other, SeatedPairingFragment.class));
        Host.waitFor("the other event's tables", () -> rows(otherList).contains("Fay Ford"));
        // A new table under the first event while the second event's screen is shown.
        Backend.firebasePut("BCPSeatedPairings/" + eventId + "/1/t3", table(3, seat("g", "Gus Gray", 1), seat("h", "Hal Hunt", 2)));
        // 3000 ms past now; the wait below only lets time pass so any update reaching the open
        // screen has time to land.
        long polled = System.currentTimeMillis() + 3000;
        Host.waitFor("a few polls of the tree", () -> System.currentTimeMillis() > polled);
        // The other event's list still shows only its own table.
        assertEquals(Arrays.asList("Table 1", "Seat 1", "Eve East", "Seat 2", "Fay Ford"), rows(otherList));
    }

    @Test
    public void aTableIsScoredWithTwoCorrectPins() throws Exception {
        signIn(false);
        // enablePasswords makes saving a table's scores ask for players' PINs.
        String eventId = event(new JSONObject().put("boardGameEvent", true).put("enablePasswords", true));
        // Ann's PIN is 1111 and Bob's 2222, stored as HMAC hashes with the shared salt.
        String ann = player(eventObjectId, "Ann", "Abel", null, new JSONObject().put("passwordSalt", PIN_SALT).put("passwordHash", pinHash("1111")));
        String bob = player(eventObjectId, "Bob", "Bush", null, new JSONObject().put("passwordSalt", PIN_SALT).put("passwordHash", pinHash("2222")));
        Backend.firebasePut("BCPSeatedPairings/" + eventId + "/1", new JSONObject().put("t1", table(1, seat(ann, "Ann Abel", 1), seat(bob, "Bob Bush", 2))));
        RecyclerView list = recycler(openPairings(eventId, SeatedPairingFragment.class));
        Host.waitFor("the table", () -> rows(list).contains("Bob Bush"));

        // Tapping the table header row opens the scoring form as a dialog fragment tagged
        // "fragment".
        row(list, "Table 1").performClick();
        SeatedPairingScoringFragment form = (SeatedPairingScoringFragment) dialog("fragment");
        // Waits until both seats have their Player loaded, since PIN checks need each player's
        // hash and salt.
        Host.waitFor("the players' PINs", () -> SeatedPairingScoringContent.PLAYERS.size() == 2
                && SeatedPairingScoringContent.PLAYERS.stream().allMatch(p -> p.player != null));
        RecyclerView scores = findRecycler(form.getView());
        rows(scores);
        ((EditText) row(scores, "Ann Abel").findViewById(R.id.playerPoints)).setText("7");
        ((android.widget.Switch) row(scores, "Ann Abel").findViewById(R.id.swWinner)).setChecked(true);
        ((EditText) row(scores, "Bob Bush").findViewById(R.id.playerPoints)).setText("3");

        // One wrong PIN (9999 for Ann) and one right leaves fewer than two correct, so saving is
        // refused and Ann is named.
        enterPins(form, "9999", "2222");
        assertEquals("You must enter at least two correct PINs to score this game. Incorrect PINs were entered for the "
                + "following players: Ann Abel", ShadowToast.getTextOfLatestToast());
        enterPins(form, "1111", "2222");
        // Both PINs correct, so the results are saved.
        Host.waitFor("results saved", () -> "Results saved.".equals(ShadowToast.getTextOfLatestToast()));
        // The table in the tree is marked done.
        assertTrue(new JSONObject(Backend.firebaseGet("BCPSeatedPairings/" + eventId + "/1/t1")).getBoolean("isDone"));
        // The seated list then shows each player's points, with the winner marked.
        Host.waitFor("the table's results", () -> rows(list).contains("7 pts (winner)") && rows(list).contains("3 pts"));
    }

    /** A scoring row reused while scrolling keeps the next player's draw instead of writing its own switch over it. */
    @Test
    public void aReusedScoringRowKeepsTheNextPlayersResult() throws Exception {
        signIn(false);
        String eventId = event(new JSONObject().put("boardGameEvent", true));
        // Eight seats, more than fit in the 150-pixel-high list below, so rows are reused while
        // scrolling.
        JSONObject[] seats = new JSONObject[8];
        for (int i = 0; i < seats.length; i++) {
            // Seat 0 is a win (2) and every other seat a draw (1), so a row bound first to seat 0
            // carries a different switch state into reuse.
            seats[i] = seat("p" + i, "Pat No" + i, i + 1).put("gameResult", i == 0 ? 2 : 1);
        }
        Backend.firebasePut("BCPSeatedPairings/" + eventId + "/1", new JSONObject().put("t1", table(1, seats)));
        RecyclerView list = recycler(openPairings(eventId, SeatedPairingFragment.class));
        Host.waitFor("the table", () -> rows(list).contains("Pat No7"));
        row(list, "Table 1").performClick();
        RecyclerView scores = findRecycler(dialog("fragment").getView());
        Host.waitFor("the seats", () -> SeatedPairingScoringContent.PLAYERS.size() == 8);
        for (int i = 0; i < seats.length; i++) {
            // Measuring and laying out before each scroll makes the list bind and recycle rows at
            // each position.
            scores.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
            scores.layout(0, 0, 1080, 150);
            scores.scrollToPosition(i);
        }
        // Seats 1 to 7 must still hold a draw after their rows were bound from reused views.
        for (int i = 1; i < seats.length; i++) {
            assertEquals(1, SeatedPairingScoringContent.PLAYERS.get(i).gameResult);
        }
    }

    // ---------- helpers ----------

    /** Signs up a user and opens the app signed in, at the home screen. */
    private void signIn(boolean subscribed) throws Exception {
        // Backend.unique() keeps each run's email distinct.
        String email = "pairings-" + Backend.unique() + "@example.com";
        userId = Backend.createUser(email, "pw-secret", new JSONObject().put("firstName", "Pat").put("lastName", "Player")
                .put("subscribed", subscribed));
        // The home activity, signed in as the new user; helpers open screens from it.
        home = Host.signedIn(email, "pw-secret");
    }

    /** A started event in round 1 that ends tomorrow, with the given fields on top; returns its eventId. */
    private String event(JSONObject fields) throws Exception {
        String eventId = "ev" + Backend.unique();
        // Defaults: started, round 1 of 3, began yesterday and ends tomorrow; the name is Event
        // plus the eventId, which openEvent waits for.
        JSONObject row = new JSONObject().put("eventId", eventId).put("name", "Event " + eventId).put("started", true)
                .put("currentRound", 1).put("numberOfRounds", 3).put("eventDate", Backend.date(new Date(System.currentTimeMillis() - DAY)))
                .put("eventEndDate", Backend.date(new Date(System.currentTimeMillis() + DAY)));
        // Given fields are put after the defaults, so they override them, e.g. currentRound 2
        // replaces 1.
        for (java.util.Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            row.put(key, fields.get(key));
        }
        // Sets the shared eventObjectId; later player and pairing helpers attach to this event.
        eventObjectId = Backend.create("Event", row);
        return eventId;
    }

    private String player(String eventObject, String first, String last, String user) throws Exception {
        return player(eventObject, first, last, user, new JSONObject());
    }

    /** A Player of the event (for a new user with that name, unless a user is given); returns its playerId. */
    private String player(String eventObject, String first, String last, String user, JSONObject fields) throws Exception {
        // Without a user, a new user with that first and last name is made so the player has a
        // name to show.
        if (user == null) {
            user = Backend.createUser(first + Backend.unique() + "@example.com", "pw-secret",
                    new JSONObject().put("firstName", first).put("lastName", last));
        }
        String playerId = "pl" + Backend.unique();
        // Adds to the caller's fields object, then saves it as the Player row.
        fields.put("playerId", playerId).put("event", Backend.pointer("Event", eventObject))
                .put("user", Backend.pointer("_User", user));
        Backend.create("Player", fields);
        return playerId;
    }

    /** Ann and Bob paired at table 1 of round 1, in the tree and as a Parse Pairing row; returns the row's objectId. */
    private String pairingToScore(String eventId) throws Exception {
        // Two new players, Ann and Bob, of the last-made event.
        String ann = player(eventObjectId, "Ann", "Abel", null), bob = player(eventObjectId, "Bob", "Bush", null);
        // pairingId pk plus the eventId is also the tree key below, so both records name the same
        // game.
        String objectId = Backend.create("Pairing", new JSONObject().put("pairingId", "pk" + eventId)
                .put("player1", playerPointer(ann)).put("player2", playerPointer(bob)).put("round", 1).put("table", 1)
                .put("event", Backend.pointer("Event", eventObjectId)));
        // The tree entry carries the Parse objectId and both playerIds, which the results action
        // needs.
        Backend.firebasePut("BCPPairings/" + eventId + "/pk" + eventId,
                pairing(1, 1, "Ann Abel", "Bob Bush", objectId).put("player1Id", ann).put("player2Id", bob));
        return objectId;
    }

    /** The claims of the token in the web scorecard's URL. */
    private static JSONObject claims(ScoringFormWebFragment web) throws Exception {
        String url = shadowOf((WebView) web.getView().findViewById(R.id.webview)).getLastLoadedUrl();
        // Takes the text after jwt=, then the middle of its three dot-separated parts (the
        // payload), and decodes it as URL-safe Base64 into JSON.
        return new JSONObject(new String(Base64.decode(url.split("jwt=")[1].split("\\.")[1], Base64.URL_SAFE)));
    }

    private JSONObject playerPointer(String playerId) throws Exception {
        // Looks up the Player row by playerId and uses the first match's objectId for the pointer.
        String objectId = Backend.find("Player", new JSONObject().put("playerId", playerId)).getJSONObject(0).getString("objectId");
        return Backend.pointer("Player", objectId);
    }

    /** A pairing as the realtime tree holds it under BCPPairings/{eventId}. */
    private static JSONObject pairing(int round, int table, String name1, String name2, String objectId) throws Exception {
        // Names split on a space; each must have at least two words, or p1[1] throws.
        String[] p1 = name1.split(" "), p2 = name2.split(" ");
        JSONObject p = new JSONObject().put("player1FirstName", p1[0]).put("player1LastName", p1[1])
                .put("player2FirstName", p2[0]).put("player2LastName", p2[1])
                .put("player1SearchString", name1.toLowerCase()).put("player2SearchString", name2.toLowerCase())
                .put("tableNumber", table).put("roundNumber", round).put("isDone", false);
        // objectId is added only when given, as for pairings with a Parse row.
        return objectId == null ? p : p.put("objectId", objectId);
    }

    /** A time as the timers in the realtime tree hold it, offset from now. */
    private static String time(long offset) {
        // The Z pattern writes the numeric zone offset of the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(System.currentTimeMillis() + offset));
    }

    /** Opens the event as a tap on its row in the home list does, and waits for its details. */
    private EventInfo openEvent(String eventId) {
        // A LinkedTreeMap stands in for the row as parsed from JSON, holding only the eventId and
        // end date.
        LinkedTreeMap<String, Object> row = new LinkedTreeMap<>();
        row.put("eventId", eventId);
        row.put("eventEndDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date(System.currentTimeMillis() + DAY)));
        // The same call the home list makes on a row tap.
        home.onListFragmentInteraction(new EventItem(row));
        EventInfo info = screen(EventInfo.class);
        // Waits until the details load, matching the name event() gave the event.
        Host.waitFor("the event's details", () -> ("Event " + eventId).equals(text(info, R.id.infoEventName)));
        return info;
    }

    private <T extends Fragment> T openPairings(String eventId, Class<T> type) {
        return open(eventId, R.id.pairingsButton, type);
    }

    /** Opens the event and taps one of its buttons. */
    private <T extends Fragment> T open(String eventId, int button, Class<T> type) {
        // Reopens the event's page each time, so the screen reads the event row as it now is.
        openEvent(eventId).getView().findViewById(button).performClick();
        return screen(type);
    }

    /** PDFActivity was started (in a task of its own: from the application) for the list's file. */
    private static void assertFileListOpened(String file) {
        // A one-element array lets the lambda keep the Intent it found.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the Intent it returns, so each check consumes one start.
        Host.waitFor("the file list viewer", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(PDFActivity.class.getName(), started[0].getComponent().getClassName());
        // The file name is handed to the viewer as a sticky String event on the default bus.
        assertEquals(file, EventBus.getDefault().getStickyEvent(String.class));
    }

    private String teamPlayer(String name) throws Exception {
        // The signed-in user is team captain, with an empty players array.
        return Backend.create("TeamPlayer", new JSONObject().put("name", name).put("event", Backend.pointer("Event", eventObjectId))
                .put("teamCaptain", Backend.pointer("_User", userId)).put("players", new JSONArray()));
    }

    /** A player's standing as the realtime tree holds it under BCPPlacings/{eventId}/{playerId}; results W=2 D=1 L=0. */
    private static JSONObject placing(String playerId, String name, int placing, int overall, int podNum, int... results) throws Exception {
        JSONArray games = new JSONArray();
        for (int i = 0; i < results.length; i++) {
            // Games are numbered from 1, each with 10 game points.
            games.put(new JSONObject().put("gameNum", i + 1).put("gameResult", results[i]).put("gamePoints", 10));
        }
        // teamName uses the first letter of the name, e.g. Bob Bush gives Team B; swissPoints is 8
        // - placing, e.g. placing 2 gives 6.
        return new JSONObject().put("playerId", playerId).put("name", name).put("armyName", "Orks")
                .put("teamName", "Team " + name.charAt(0)).put("placing", placing).put("overall_placing", overall)
                .put("podNum", podNum).put("isITC", false).put("primaryKey", "swissPoints").put("primaryString", "Swiss Points")
                .put("swissPoints", 8 - placing).put("games", games);
    }

    /** A seated pairing as the realtime tree holds it under BCPSeatedPairings/{eventId}/{round}. */
    private static JSONObject table(int number, JSONObject... seats) throws Exception {
        // Seats keep the order given.
        return new JSONObject().put("tableNumber", number).put("isDone", false).put("players", new JSONArray(Arrays.asList(seats)));
    }

    private static JSONObject seat(String playerId, String name, int seat) throws Exception {
        // Seat names are Seat plus the number; points and result start at 0.
        return new JSONObject().put("playerId", playerId).put("playerName", name).put("searchString", name.toLowerCase())
                .put("seatName", "Seat " + seat).put("gamePoints", 0).put("gameResult", 0);
    }

    /** A player's event PIN as the server keeps it: hex HMAC-SHA256 keyed by the salt. */
    private static String pinHash(String pin) throws Exception {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(PIN_SALT.getBytes(), "HmacSHA256"));
        // %064x pads the digest to 64 hex digits, keeping leading zeros the BigInteger drops;
        // signum 1 keeps it positive.
        return String.format("%064x", new java.math.BigInteger(1, mac.doFinal(pin.getBytes())));
    }

    /** Taps Save on the scoring form and enters the players' PINs in the dialog it opens. */
    private static void enterPins(SeatedPairingScoringFragment form, String... pins) {
        // Cleared so the toast read after this call comes from this save attempt.
        ShadowToast.reset();
        form.getView().findViewById(R.id.btnSave).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view holds one EditText per PIN, filled in order.
        android.view.ViewGroup fields = (android.view.ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < pins.length; i++) {
            ((EditText) fields.getChildAt(i)).setText(pins[i]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper's queued work so the save's result is posted before returning.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The fragment shown in the content area once it is of the given type and has its view. */
    private <T extends Fragment> T screen(Class<T> type) {
        // A one-element array lets the lambda keep the fragment it found.
        Fragment[] shown = new Fragment[1];
        // Waits until the content area holds the requested type and its view exists, so callers
        // can search it at once.
        Host.waitFor(type.getSimpleName(), () -> type.isInstance(shown[0] = home.getSupportFragmentManager()
                .findFragmentById(R.id.flContent)) && shown[0].getView() != null);
        return type.cast(shown[0]);
    }

    /** The dialog fragment shown under the tag, once it has its view. */
    private Fragment dialog(String tag) {
        Fragment[] shown = new Fragment[1];
        // Waits for the tag and for the dialog's view, which is created after the fragment is
        // added.
        Host.waitFor("dialog " + tag, () -> (shown[0] = home.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && shown[0].getView() != null);
        return shown[0];
    }

    private static RecyclerView recycler(Fragment fragment) {
        View view = fragment.getView();
        // Uses the fragment's root view if it is the list, else one of its direct children.
        return view instanceof RecyclerView ? (RecyclerView) view : findRecycler(view);
    }

    private static RecyclerView findRecycler(View view) {
        // Only direct children are searched, not deeper levels.
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (((android.view.ViewGroup) view).getChildAt(i) instanceof RecyclerView) {
                return (RecyclerView) ((android.view.ViewGroup) view).getChildAt(i);
            }
        }
        throw new AssertionError("no list");
    }

    /** The texts of the list's rows as laid out on a phone-sized screen. */
    private static List<String> rows(RecyclerView list) {
        // A 1080 by 6000 pixel layout is tall enough for these tests' lists to lay out every row
        // at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return Host.texts(list);
    }

    /** The row showing the text (laid out first). */
    private static View row(RecyclerView list, String shows) {
        // Lays the list out first so its children are the current rows.
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(shows)) {
                return list.getChildAt(i);
            }
        }
        // The failure lists the texts on screen to show what was there instead.
        throw new AssertionError("no row shows " + shows + ": " + rows(list));
    }

    /** Taps the pairing row and picks an entry of the dialog it opens. */
    private static void chooseInRow(RecyclerView list, String shows, int item) {
        row(list, shows).performClick();
        // The row's tap has just shown this dialog, so it is the latest one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
    }

    private static void search(Fragment fragment, int field, String text) {
        EditText search = fragment.getView().findViewById(field);
        search.setText(text);
        // Sends the search action, as the keyboard's search key does, so the screen applies the
        // filter.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }
}
