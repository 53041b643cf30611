/*
 * Robolectric tests that drive each game system's native result form against the backend, from
 * opening through saving. A test builds an event with a game-system code, two players with hashed
 * PINs and a pairing, then signs in. It opens the form through EventList.launchPairingScoreForm
 * with the pairing loaded by the app, types and taps as a person would, and confirms through PIN
 * dialogs or inline PIN fields. The helpers run in that order: match builds the data; open returns
 * the new DialogFragment; type, click, pin and choose act on it; saved, nothingSaved or refused
 * judge what the server holds afterwards. The static field shown carries the last loaded Pairing
 * from open to tests that read what the form kept on it.
 */
package com.ralvalix.playerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The native result forms (jobs R1-R13), each opened by its game-system code through
 * EventList.launchPairingScoreForm with a pairing the app loads from the server, then filled,
 * confirmed with the players' PINs and saved: Games, Pairing and the players' records.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultFormsTest {
    /**
     * Every user these tests create signs in with this password, which Host.signedIn also
     * receives.
     */
    private static final String PW = "pw123456";
    /**
     * PIN1 belongs to Ann, player 1 of each match, and PIN2 to Bo, player 2; the PIN prompts ask
     * in that order, which is why typing PIN1 twice makes the message name Bo Doe.
     */
    private static final String PIN1 = "4321";
    private static final String PIN2 = "8765";
    /**
     * One day in milliseconds: 24 × 3600 = 86,400, then × 1000L = 86,400,000 in long arithmetic;
     * used to set the Adepticon event's dates around now.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /** The pairing last handed to a form: the form keeps the games it saved on it. */
    private static Pairing shown;

    /** The data of one game: two players of one event and their pairing (objectIds). */
    private static final class Match {
        /**
         * u is the unique suffix in this match's names; event, army, player1, player2 and pairing
         * hold objectIds, pairingId holds the id the app loads a pairing by, and email1 signs in
         * player 1.
         */
        String u, event, army, email1, player1, player2, pairingId, pairing;
    }

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from the state Host.reset sets up rather
        // than from the screens of the test before it.
        Host.reset();
    }

    /** An event of the game system with this code (plus the given fields), two players with PINs, and their round-1 pairing. */
    private static Match match(int code, JSONObject event) throws Exception {
        Match m = new Match();
        // The suffix goes into the system, event, army and e-mail names, so lookups by name, such
        // as pick on a spinner, find only this match's rows.
        m.u = Backend.unique();
        // The code chosen here decides which form opens; each one-per-form test asserts the
        // fragment class it gets, e.g. 0 gives GenericResultsFragment and 42
        // ArmadaResultsFragment.
        String system = Backend.create("BCPGameSystem", new JSONObject().put("name", "System " + m.u).put("code", code).put("active", true));
        // The caller's fields are already in the JSONObject and these keys are put after them, so
        // a caller cannot override enablePasswords, started, currentRound or numberOfRounds; round
        // 1 of 3 is always in progress.
        m.event = Backend.create("Event", event.put("eventId", "ev" + m.u).put("name", "Forms " + m.u)
                .put("gameSystem", Backend.pointer("BCPGameSystem", system)).put("enablePasswords", true)
                .put("started", true).put("currentRound", 1).put("numberOfRounds", 3));
        // Both players share this army, which is also the army the Malifaux tests attach their
        // masters to.
        m.army = Backend.create("Army", new JSONObject().put("name", "Army " + m.u));
        m.email1 = "ann" + m.u + "@example.com";
        // Ann is made first and becomes player1 of the pairing, so her name is on the player-1
        // labels and her PIN is asked first.
        m.player1 = player(m, m.email1, "Ann", PIN1);
        m.player2 = player(m, "bo" + m.u + "@example.com", "Bo", PIN2);
        // Round 1 matches the event's currentRound; later rounds come from calling pairing again.
        pairing(m, 1);
        return m;
    }

    /** A player whose PIN is stored as Player.changePassword stores it: HMAC-SHA256 of the PIN keyed with the salt, in hex. */
    private static String player(Match m, String email, String first, String pin) throws Exception {
        String user = Backend.createUser(email, PW, new JSONObject().put("firstName", first).put("lastName", "Doe"));
        // A fresh salt per player means two players with the same PIN still get different hashes.
        String salt = "salt" + Backend.unique();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // Signum 1 makes BigInteger read the 32-byte MAC as unsigned, and %064x pads back the
        // leading zeros BigInteger drops, so a MAC starting with a zero byte still gives exactly
        // 64 hex digits.
        String hash = String.format("%064x", new BigInteger(1, mac.doFinal(pin.getBytes(StandardCharsets.UTF_8))));
        // The salt and hash go on the Player row with its event, user and army; deleting
        // passwordSalt later, as a passwordless test does, leaves the player without a PIN to
        // check.
        return Backend.create("Player", new JSONObject().put("playerId", "pl" + Backend.unique())
                .put("event", Backend.pointer("Event", m.event)).put("user", Backend.pointer("_User", user))
                .put("army", Backend.pointer("Army", m.army)).put("passwordSalt", salt).put("passwordHash", hash));
    }

    /** A pairing of the two players in this round; it becomes the match's current pairing. */
    private static void pairing(Match m, int round) throws Exception {
        // Each call makes a new pairing and overwrites pairingId and pairing, so later calls to
        // open, saved or nothingSaved work on the newest round.
        m.pairingId = "pa" + Backend.unique();
        // isDone starts false: saved asserts it turns true, nothingSaved that it stays false.
        m.pairing = Backend.create("Pairing", new JSONObject().put("pairingId", m.pairingId).put("event", Backend.pointer("Event", m.event))
                .put("player1", Backend.pointer("Player", m.player1)).put("player2", Backend.pointer("Player", m.player2))
                .put("round", round).put("table", 3).put("isDone", false));
    }

    /** The pairing loaded by the app's own loader, handed to launchPairingScoreForm; returns the form once shown. */
    private static DialogFragment open(EventList home, String pairingId) {
        // The loader answers through a callback, so its result is collected into this list and
        // waited for below.
        ArrayList<Pairing> loaded = new ArrayList<>();
        Pairing.loadPairingWithPairingId(pairingId, new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList list, Exception e) {
                // Only the first pairing in the loaded list is used.
                loaded.add((Pairing) list.get(0));
            }
        });
        // Blocks until the callback has added the pairing.
        Host.waitFor("pairing loaded", () -> !loaded.isEmpty());
        // The loaded object is kept in shown so a test can later read what the form stored on it,
        // as the Shadespire test does with player1Game.
        Pairing pairing = shown = loaded.get(0);
        // The dialog-chain forms read the event of the pairing list the person is looking at.
        PairingsContent.currentEvent = pairing.event;
        // The fragments already present are recorded so the wait below can pick the form as the
        // DialogFragment that is new, not one left from an earlier open on the same activity.
        List<Fragment> before = new ArrayList<>(home.getSupportFragmentManager().getFragments());
        home.launchPairingScoreForm(true, pairing, false);
        DialogFragment[] form = new DialogFragment[1];
        Host.waitFor("result form shown", () -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                // A view is required too, so the form is returned only once its layout exists and
                // the findViewById calls in the tests can succeed.
                if (f instanceof DialogFragment && f.getView() != null && !before.contains(f)) {
                    form[0] = (DialogFragment) f;
                }
            }
            // The one-element array lets the lambda hand back the match, since a lambda may only
            // capture effectively final locals.
            return form[0] != null;
        });
        return form[0];
    }

    private static DialogFragment open(Match m) throws Exception {
        // Signs in as player 1 (Ann) through Host.signedIn and opens the match's current pairing
        // from the EventList it returns.
        return open(Host.signedIn(m.email1, PW), m.pairingId);
    }

    private static void type(DialogFragment form, Object... idsAndTexts) {
        // Arguments come in pairs, a view id then its text, e.g. type(form, idA, "15", idB, "9")
        // fills two fields; an odd count throws ArrayIndexOutOfBoundsException after the last id.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) form.getView().findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    private static void click(DialogFragment form, int id) {
        // performClick calls the view's click listener at once, as a tap would, so any toast or
        // dialog it raises can be checked on the next line.
        form.getView().findViewById(id).performClick();
    }

    /** Types into the PIN dialog now showing and taps Submit. */
    private static void pin(String pin) {
        // The latest AlertDialog is taken to be the PIN prompt the previous click opened; if some
        // other dialog came last, the PIN would be typed there.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The PIN field is found by walking the dialog's decor view, since no id for it is used
        // here.
        editText(dialog.getWindow().getDecorView()).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition holds at once, so this call adds no check of its own; it only gives
        // Host.waitFor its turn after the tap.
        Host.waitFor("PIN taken", () -> true);
    }

    /** Taps Cancel on the PIN dialog now showing. */
    private static void cancelPin() {
        // Cancel is the negative button; the tests then check that the form's Submit button is
        // enabled again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.waitFor("PIN cancelled", () -> true);
    }

    /** Picks an item of the list dialog now showing (a sportsmanship rating, a winner). */
    private static void choose(String title, int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the title first makes the test fail on the wrong dialog, such as a PIN prompt,
        // instead of clicking an item in it.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        // Items are zero-based: in the sportsmanship list items 0 and 2 are stored as
        // sportsThumbResult 0 and 2, and in the Armada winner list item 1 gives player 2 the win.
        shadowOf(dialog).clickOnItem(item);
    }

    private static EditText editText(View view) {
        // Depth-first: the view itself, then each child in order, returning the first EditText
        // found, or null when the tree holds none, in which case pin fails with a
        // NullPointerException.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits until the form closed with this toast, then checks what the server holds: the pairing
     * done and linked to one Game per player for its round, and each player's record recomputed by
     * the cloud function from the player's Games. Returns both Games of the round.
     */
    private static JSONObject[] saved(Match m, DialogFragment form, String toast) throws Exception {
        // The form leaving its FragmentManager marks the end of the save; the toast is read only
        // after that.
        Host.waitFor("form closed after saving", () -> !form.isAdded());
        // getTextOfLatestToast gives only the last toast, so a later failure toast would make this
        // comparison fail.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        JSONObject pairing = Backend.get("Pairing", m.pairing);
        assertTrue(pairing.getBoolean("isDone"));
        JSONObject[] games = new JSONObject[2];
        String[] players = {m.player1, m.player2};
        for (int i = 0; i < 2; i++) {
            // Exactly one Game per player with gameNumber equal to the pairing's round is
            // required, so a resubmission that made a second Game instead of updating the first
            // fails here.
            JSONArray found = Backend.find("Game", new JSONObject().put("player", Backend.pointer("Player", players[i])).put("gameNumber", pairing.getInt("round")));
            assertEquals(1, found.length());
            games[i] = found.getJSONObject(0);
            // The pairing's player1Game and player2Game pointers must name those same rows.
            assertEquals(games[i].getString("objectId"), pairing.getJSONObject("player" + (i + 1) + "Game").getString("objectId"));
            // record holds battle points, Swiss points and margin in that order, summed over every
            // Game of the player in all rounds, so after several rounds it checks totals, not one
            // round.
            int[] record = new int[3];
            JSONArray all = Backend.find("Game", new JSONObject().put("player", Backend.pointer("Player", players[i])));
            for (int j = 0; j < all.length(); j++) {
                record[0] += all.getJSONObject(j).getInt("gamePoints");
                // gameResult 0, 1 and 2 (loss, tie, win, as the tests use them) map to 0, 1 and 3
                // Swiss points; a win and a tie add up to 4.
                record[1] += new int[]{0, 1, 3}[all.getJSONObject(j).getInt("gameResult")];
                record[2] += all.getJSONObject(j).getInt("marginOfVictory");
            }
            // The totals must equal the fields on the freshly read Player row; e.g. a single 15-9
            // win leaves 15 battle points, 3 Swiss points and margin 6.
            JSONObject player = Backend.get("Player", players[i]);
            assertEquals(record[0], player.getInt("battlePoints"));
            assertEquals(record[1], player.getInt("swissPoints"));
            assertEquals(record[2], player.getInt("marginOfVictory"));
        }
        // Index 0 is player 1's Game and index 1 player 2's, the order every has check below
        // follows.
        return games;
    }

    /** Checks number fields of a saved row: name, value, name, value … */
    private static void has(JSONObject game, Object... namesAndValues) throws Exception {
        // Pairs again: a field name then its expected value, which must be an Integer or the cast
        // fails.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // The whole game row is the assertion message, so a failure shows every stored field.
            assertEquals(game + "", ((Integer) namesAndValues[i + 1]).intValue(), game.getInt((String) namesAndValues[i]));
        }
    }

    // ---------- one test per form ----------

    @Test
    public void r1GenericScoresDecideTheResult() throws Exception {
        // Code 0 with no extra event fields gives the generic form; scores 15 and 9 become results
        // 2 and 0 with margins +6 and -6.
        Match m = match(0, new JSONObject());
        DialogFragment form = open(m);
        assertTrue(form instanceof GenericResultsFragment);
        // The label is built from player 1's first and last name.
        assertEquals("Ann Doe Score:", ((TextView) form.getView().findViewById(R.id.player1ScoreLabel)).getText().toString());
        type(form, R.id.player1ScoreValue, "15", R.id.player2ScoreValue, "9");
        click(form, R.id.genericResultsSubmitButton);
        // Two PIN prompts follow the submit, player 1's first.
        pin(PIN1);
        pin(PIN2);
        JSONObject[] g = saved(m, form, "Scores submitted.");
        has(g[0], "gamePoints", 15, "gameResult", 2, "marginOfVictory", 6);
        has(g[1], "gamePoints", 9, "gameResult", 0, "marginOfVictory", -6);
    }

    @Test
    public void r2GamesWorkshopFormChecksInlinePins() throws Exception {
        // Code 1 opens the Games Workshop form with the WHArmyPoints placing metric on; the test
        // expects the points-destroyed fields visible and their values stored as WHArmyPoints.
        Match m = match(1, new JSONObject().put("placingMetrics", new JSONArray().put(new JSONObject().put("key", "WHArmyPoints").put("isOn", true))));
        DialogFragment form = open(m);
        assertTrue(form instanceof GWGameResultsFragment);
        assertEquals(View.VISIBLE, form.getView().findViewById(R.id.player1PDValue).getVisibility());
        // Only player 2's points destroyed is typed, so the first submit must be refused before
        // any PIN check.
        type(form, R.id.player2PDValue, "1500");
        click(form, R.id.genericResultsSubmitButton);
        assertEquals("You must enter a score for both players.", ShadowToast.getTextOfLatestToast());
        // Everything but one side's points destroyed: refused before saving (one Game each below).
        type(form, R.id.player1GRText, "20", R.id.player2GRText, "12", R.id.player1PDValue, "1200", R.id.player2PDValue, "",
                R.id.playerOnePINvalue, PIN1, R.id.playerTwoPINvalue, PIN2);
        // Both scores and PINs are filled but player 2's points destroyed is blank, which is
        // refused by the same message.
        click(form, R.id.genericResultsSubmitButton);
        assertEquals("You must enter a score for both players.", ShadowToast.getTextOfLatestToast());
        // After the refusal the form must still be showing with Submit enabled, so the corrected
        // entry below can be sent.
        Host.waitFor("any save to run", () -> true);
        assertTrue(form.isAdded());
        assertTrue(form.getView().findViewById(R.id.genericResultsSubmitButton).isEnabled());
        // Player 1 now loses 12-20: results 0 and 2, margins -8 and +8, and points destroyed 900
        // and 1500 kept as WHArmyPoints.
        type(form, R.id.player1GRText, "12", R.id.player2GRText, "20", R.id.player1PDValue, "900", R.id.player2PDValue, "1500",
                R.id.playerOnePINvalue, PIN1, R.id.playerTwoPINvalue, PIN2);
        // This form reads the PINs from its own fields, so no pin calls follow the click.
        click(form, R.id.genericResultsSubmitButton);
        JSONObject[] g = saved(m, form, "Scores submitted.");
        has(g[0], "gamePoints", 12, "gameResult", 0, "marginOfVictory", -8, "WHArmyPoints", 900);
        has(g[1], "gamePoints", 20, "gameResult", 2, "marginOfVictory", 8, "WHArmyPoints", 1500);
    }

    @Test
    public void r3WarhammerFormTakesWinnerAndPoints() throws Exception {
        // Code 2 opens the Warhammer form, where winner and loser are chosen with buttons.
        Match m = match(2, new JSONObject());
        DialogFragment form = open(m);
        assertTrue(form instanceof WHResultsFragment);
        // Player 2 is marked winner and player 1 loser, saved as gameResult 2 and 0.
        click(form, R.id.winnerPlayer2);
        click(form, R.id.loserPlayer1);
        // player2APValue is still empty, so the first submit is refused.
        type(form, R.id.player1CPValue, "3", R.id.player2CPValue, "7", R.id.player1APValue, "400");
        click(form, R.id.genericResultsSubmitButton);
        assertEquals("You must enter scores for both players.", ShadowToast.getTextOfLatestToast());
        type(form, R.id.player2APValue, "1100");
        click(form, R.id.genericResultsSubmitButton);
        pin(PIN1);
        pin(PIN2);
        JSONObject[] g = saved(m, form, "Submission successful!");
        // This form leaves game points and margin at 0; control points go to WHControlPoints and
        // army points to WHArmyPoints.
        has(g[0], "gamePoints", 0, "gameResult", 0, "marginOfVictory", 0, "WHControlPoints", 3, "WHArmyPoints", 400);
        has(g[1], "gamePoints", 0, "gameResult", 2, "marginOfVictory", 0, "WHControlPoints", 7, "WHArmyPoints", 1100);
    }

    @Test
    public void r4XWingWinnerMustOutscoreAndMarginAddsEventPoints() throws Exception {
        // pointsValue 200 on the event enters the margin: with scores 150 and 90 the winner gets
        // 200 + 60 = 260 and the loser 200 − 60 = 140.
        Match m = match(3, new JSONObject().put("pointsValue", 200));
        DialogFragment form = open(m);
        assertTrue(form instanceof XWingResultsFragment);
        // Player 1 is marked winner while scoring less, 90 to 150, which the form refuses.
        click(form, R.id.winnerPlayer1);
        type(form, R.id.player1ScoreValue, "90", R.id.player2ScoreValue, "150");
        click(form, R.id.genericResultsSubmitButton);
        assertEquals("The winner must score more points than the loser.", ShadowToast.getTextOfLatestToast());
        type(form, R.id.player1ScoreValue, "150", R.id.player2ScoreValue, "90");
        click(form, R.id.genericResultsSubmitButton);
        pin(PIN1);
        pin(PIN2);
        JSONObject[] g = saved(m, form, "Submission successful!");
        has(g[0], "gamePoints", 0, "gameResult", 2, "marginOfVictory", 260, "WHArmyPoints", 150);
        has(g[1], "gamePoints", 0, "gameResult", 0, "marginOfVictory", 140, "WHArmyPoints", 90);
    }

    @Test
    public void r5MalifauxFormTakesMastersAndSchemes() throws Exception {
        // Code 6 opens the Malifaux form; two sub-factions on the players' army and two active
        // schemes are made first, and picked by name in its spinners below.
        Match m = match(6, new JSONObject());
        String lady = Backend.create("BCPSubFaction", new JSONObject().put("name", "Lady " + m.u).put("army", Backend.pointer("Army", m.army)));
        Backend.create("BCPSubFaction", new JSONObject().put("name", "Lord " + m.u).put("army", Backend.pointer("Army", m.army)));
        String breakthrough = Backend.create("BCPScheme", new JSONObject().put("name", "Breakthrough " + m.u).put("active", true));
        String hold = Backend.create("BCPScheme", new JSONObject().put("name", "Hold Up " + m.u).put("active", true));
        MalifauxSecondResultsFragment form = (MalifauxSecondResultsFragment) open(m);
        // The four flags mark both players' master and scheme lists as loaded; picking earlier
        // would find empty spinners and fail in pick.
        Host.waitFor("masters and schemes loaded", () -> form.p1SFLoaded && form.p2SFLoaded && form.p1SCLoaded && form.p2SCLoaded);
        assertEquals("Ann Doe", form.player1Name.getText().toString());
        pick(form.player1MasterSpinner, "Lady " + m.u);
        pick(form.player2MasterSpinner, "Lord " + m.u);
        pick(form.player1Scheme1LabelSpinner, "Breakthrough " + m.u);
        pick(form.player1Scheme2LabelSpinner, "Hold Up " + m.u);
        pick(form.player2Scheme1LabelSpinner, "Hold Up " + m.u);
        pick(form.player2Scheme2LabelSpinner, "Breakthrough " + m.u);
        // Player 1 scores 3 + 2 + 1 = 6 and player 2 scores 1 + 2 + 0 = 3, so player 1 wins by 3.
        type(form, R.id.player1StratVPInput, "3", R.id.player1Scheme1VPInput, "2", R.id.player1Scheme2VPInput, "1",
                R.id.player2StratVPInput, "1", R.id.player2Scheme1VPInput, "2", R.id.player2Scheme2VPInput, "0");
        click(form, R.id.genericResultsSubmitButton);
        pin(PIN1);
        pin(PIN2);
        JSONObject[] g = saved(m, form, "Scores submitted.");
        has(g[0], "gamePoints", 6, "gameResult", 2, "marginOfVictory", 3, "MFStrategyPoints", 3, "MFScheme1Points", 2, "MFScheme2Points", 1);
        has(g[1], "gamePoints", 3, "gameResult", 0, "marginOfVictory", -3, "MFStrategyPoints", 1, "MFScheme1Points", 2, "MFScheme2Points", 0);
        // Each pick is checked by the objectId on the Game: Lady as player 1's master, and the
        // schemes in the order chosen.
        assertEquals(lady, g[0].getJSONObject("MFMaster").getString("objectId"));
        assertEquals(breakthrough, g[0].getJSONObject("MFScheme1").getString("objectId"));
        assertEquals(hold, g[0].getJSONObject("MFScheme2").getString("objectId"));
        assertEquals(hold, g[1].getJSONObject("MFScheme1").getString("objectId"));
    }

    private static void pick(Spinner spinner, String name) {
        // Items are compared by equals against the name String, so the adapter must hold plain
        // names; a missing name fails the test rather than leaving the default selection.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no " + name + " in the spinner");
    }

    @Test
    public void r6BloodBowlFormTakesTouchdownsCasualtiesAndFouls() throws Exception {
        // Code 8 opens the Blood Bowl form.
        Match m = match(8, new JSONObject());
        DialogFragment form = open(m);
        assertTrue(form instanceof BloodBowlResultsFragment);
        // player2Fouls is left empty, so the first submit is refused.
        type(form, R.id.player1Touchdowns, "1", R.id.player2Touchdowns, "3", R.id.player1Casualties, "2", R.id.player2Casualties, "4",
                R.id.player1Fouls, "1");
        click(form, R.id.genericResultsSubmitButton);
        assertEquals("You must enter a score for both players.", ShadowToast.getTextOfLatestToast());
        type(form, R.id.player2Fouls, "0");
        click(form, R.id.genericResultsSubmitButton);
        // PIN1, then Cancel on the second prompt, stops the save; the next submit asks for both
        // PINs again.
        pin(PIN1);
        cancelPin();
        click(form, R.id.genericResultsSubmitButton);
        pin(PIN1);
        pin(PIN2);
        JSONObject[] g = saved(m, form, "Scores submitted.");
        // Player 1 loses 1-3 on touchdowns: margins -2 and +2, game points 10 and 65.
        has(g[0], "bloodBowlTouchDowns", 1, "bloodBowlCasualties", 2, "bloodBowlFouls", 1, "gamePoints", 10, "gameResult", 0, "marginOfVictory", -2);
        has(g[1], "bloodBowlTouchDowns", 3, "bloodBowlCasualties", 4, "bloodBowlFouls", 0, "gamePoints", 65, "gameResult", 2, "marginOfVictory", 2);
    }

    @Test
    public void r7ShadespireWinsDecideAndGloryScores() throws Exception {
        // usingSports adds the sportsmanship question after each PIN.
        Match m = match(9, new JSONObject().put("usingSports", true));
        DialogFragment form = open(m);
        assertTrue(form instanceof ShadespireResultsFragment);
        // Here the PD fields are saved as numberOfWins and the GR fields as gamePoints; player 2's
        // wins are left empty for the first, refused submit.
        type(form, R.id.player1PDValue, "2", R.id.player1GRText, "9", R.id.player2GRText, "12");
        click(form, R.id.genericResultsSubmitButton);
        assertEquals("You must enter a score for both players.", ShadowToast.getTextOfLatestToast());
        type(form, R.id.player2PDValue, "1");
        click(form, R.id.genericResultsSubmitButton);
        pin(PIN1);
        // The first rating chosen (2) ends on player 1's Game and the second (0) on player 2's.
        choose("How was your opponent's sportsmanship?", 2);
        pin(PIN2);
        choose("How was your opponent's sportsmanship?", 0);
        JSONObject[] g = saved(m, form, "Submission successful!");
        // Player 1 wins on wins, 2 to 1, while scoring less glory, 9 to 12: the margin follows
        // glory (-3) and each side's losses equal the other's wins.
        has(g[0], "gamePoints", 9, "gameResult", 2, "marginOfVictory", -3, "numberOfWins", 2, "numberOfLosses", 1, "sportsThumbResult", 2);
        has(g[1], "gamePoints", 12, "gameResult", 0, "marginOfVictory", 3, "numberOfWins", 1, "numberOfLosses", 2, "sportsThumbResult", 0);
        // The games the form leaves on the pairing agree with the saved rows.
        Game kept = shown.player1Game;
        // The Game kept on the loaded pairing must carry 2 wins, 1 loss and rating 2, like the
        // saved row.
        assertEquals("[2, 1, 2]", Arrays.toString(new int[]{kept.numberOfWins, kept.numberOfLosses, kept.sportsThumbResult}));
    }

    @Test
    public void r8L5RModifiedWinScoresSixToNothing() throws Exception {
        // Code 10 opens the L5R form.
        Match m = match(10, new JSONObject());
        // Spinners as on a device: a listener hears only of a changed selection, after layout (Robolectric's
        // default calls it on every setSelection, so the two mirroring listeners would call each other forever).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            DialogFragment form = open(m);
            assertTrue(form instanceof L5RGameResultsFragment);
            ((Spinner) form.getView().findViewById(R.id.player1GRspinner)).setSelection(3);
            Spinner other = form.getView().findViewById(R.id.player2GRSpinner);
            // Index 3 on player 1's spinner must show on player 2's as Modified Win; saving then
            // gives player 2 six points and the win, player 1 none, margins ±6.
            Host.waitFor("the opponent's result mirrored", () -> "Modified Win".equals(other.getSelectedItem()));
            // This form has its own submit id, l5rResultsSubmitButton.
            click(form, R.id.l5rResultsSubmitButton);
            pin(PIN1);
            pin(PIN2);
            JSONObject[] g = saved(m, form, "Submission successful!");
            has(g[0], "gamePoints", 0, "gameResult", 0, "marginOfVictory", -6);
            has(g[1], "gamePoints", 6, "gameResult", 2, "marginOfVictory", 6);
        } finally {
            // Cleared in finally, so later tests get Robolectric's default spinner behaviour even
            // when this one fails.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void r9BoltActionTieTakesPointsDestroyed() throws Exception {
        // Code 11 opens the Bolt Action form; Tie saves gameResult 1 for both, while scores 7 and
        // 5 still give margins +2 and -2.
        Match m = match(11, new JSONObject());
        DialogFragment form = open(m);
        assertTrue(form instanceof BoltActionResultsFragment);
        click(form, R.id.winnerTie);
        type(form, R.id.player1ScoreValue, "7", R.id.player2ScoreValue, "5");
        click(form, R.id.genericResultsSubmitButton);
        pin(PIN1);
        pin(PIN2);
        JSONObject[] g = saved(m, form, "Submission successful!");
        has(g[0], "gamePoints", 7, "gameResult", 1, "marginOfVictory", 2);
        has(g[1], "gamePoints", 5, "gameResult", 1, "marginOfVictory", -2);
    }

    @Test
    public void r10InfinityWithSportsmanshipStoresTheRatingReceived() throws Exception {
        // Code 12 opens the Infinity form; usingSports adds the rating prompts after the PINs.
        Match m = match(12, new JSONObject().put("usingSports", true));
        DialogFragment form = open(m);
        assertTrue(form instanceof InfinityResultsFragment);
        // player2APValue is empty for the first, refused submit; the AP values end up as
        // WHArmyPoints.
        type(form, R.id.player1ScoreValue, "4", R.id.player2ScoreValue, "7", R.id.player1APValue, "150");
        click(form, R.id.genericResultsSubmitButton);
        assertEquals("You must enter scores for both players.", ShadowToast.getTextOfLatestToast());
        type(form, R.id.player2APValue, "90");
        click(form, R.id.genericResultsSubmitButton);
        pin(PIN1);
        // Ratings 0 then 2 are stored as sportsThumbResult 0 on player 1's Game and 2 on player
        // 2's.
        choose("How was your opponent's sportsmanship?", 0);
        pin(PIN2);
        choose("How was your opponent's sportsmanship?", 2);
        JSONObject[] g = saved(m, form, "Submission successful!");
        has(g[0], "gamePoints", 4, "gameResult", 0, "marginOfVictory", -3, "WHArmyPoints", 150, "sportsThumbResult", 0);
        has(g[1], "gamePoints", 7, "gameResult", 2, "marginOfVictory", 3, "WHArmyPoints", 90, "sportsThumbResult", 2);
    }

    @Test
    public void r11KillTeamPointsTieGoesToObjectives() throws Exception {
        // Code 26 opens the Kill Team form.
        Match m = match(26, new JSONObject());
        DialogFragment form = open(m);
        assertTrue(form instanceof KillTeamResultsFragment);
        // Points tie 12-12, so margin is 0, but objectives 1 against 3 give player 2 the win;
        // objectives are stored as WHControlPoints and secondaries as numberOfSecondaries.
        type(form, R.id.player1ScoreValue, "12", R.id.player2ScoreValue, "12", R.id.player1ObjectivesValue, "1",
                R.id.player2ObjectivesValue, "3", R.id.player1SecondariesValue, "2", R.id.player2SecondariesValue, "1");
        click(form, R.id.genericResultsSubmitButton);
        pin(PIN1);
        pin(PIN2);
        JSONObject[] g = saved(m, form, "Submission successful!");
        has(g[0], "gamePoints", 12, "gameResult", 0, "marginOfVictory", 0, "WHControlPoints", 1, "numberOfSecondaries", 2);
        has(g[1], "gamePoints", 12, "gameResult", 2, "marginOfVictory", 0, "WHControlPoints", 3, "numberOfSecondaries", 1);
    }

    @Test
    public void r12ArmadaMarginGivesTournamentPoints() throws Exception {
        // Code 42 opens the Armada form.
        Match m = match(42, new JSONObject());
        DialogFragment form = open(m);
        assertTrue(form instanceof ArmadaResultsFragment);
        // 350 to 200 is a margin of 150, saved as 8 tournament points to 3; the loser's margin is
        // stored as 0, not -150.
        type(form, R.id.player1ScoreValue, "350", R.id.player2ScoreValue, "200");
        click(form, R.id.genericResultsSubmitButton);
        pin(PIN1);
        cancelPin();
        // After the cancelled PIN, Submit must be enabled again before the retry.
        assertTrue(form.getView().findViewById(R.id.genericResultsSubmitButton).isEnabled());
        click(form, R.id.genericResultsSubmitButton);
        pin(PIN1);
        pin(PIN2);
        JSONObject[] g = saved(m, form, "Scores submitted.");
        has(g[0], "gamePoints", 8, "gameResult", 2, "marginOfVictory", 150, "WHArmyPoints", 350);
        has(g[1], "gamePoints", 3, "gameResult", 0, "marginOfVictory", 0, "WHArmyPoints", 200);
    }

    // ---------- the rules the forms rest on ----------

    /** Blood Bowl points by touchdown margin; a passwordless event lets a player of the game score it without PINs. */
    @Test
    public void bloodBowlPointsFollowTheMarginAndPlayersScoreWithoutPins() throws Exception {
        // With passwordlessScoring on and Ann signed in, she scores without any PIN prompt.
        Match m = match(8, new JSONObject().put("passwordlessScoring", true));
        EventList home = Host.signedIn(m.email1, PW);
        // Each row: touchdowns of players 1 and 2, expected game points of each, expected
        // gameResult of each; e.g. 2-1 gives 60 and 15 with results 2 and 0, and 1-1 gives 30 each
        // as a tie.
        int[][] cases = {{1, 1, 30, 30, 1, 1}, {2, 1, 60, 15, 2, 0}, {0, 3, 10, 80, 0, 2}};
        for (int i = 0; i < cases.length; i++) {
            // Each case after the first needs a fresh pairing, as saved looks up Games by the
            // pairing's round and the earlier pairing is already done.
            if (i > 0) {
                pairing(m, i + 1);
            }
            DialogFragment form = open(home, m.pairingId);
            type(form, R.id.player1Touchdowns, "" + cases[i][0], R.id.player2Touchdowns, "" + cases[i][1], R.id.player1Casualties, "0",
                    R.id.player2Casualties, "0", R.id.player1Fouls, "0", R.id.player2Fouls, "0");
            // Clearing the dialog record before the click lets the null check after saving show
            // that no PIN prompt opened.
            ShadowAlertDialog.reset();
            click(form, R.id.genericResultsSubmitButton);
            // saved sums all of a player's Games, so by the third case it checks totals over three
            // rounds.
            JSONObject[] g = saved(m, form, "Scores submitted.");
            assertEquals("no PIN asked", null, ShadowAlertDialog.getLatestAlertDialog());
            // Margins are the touchdown differences, e.g. 0-3 gives -3 and +3.
            has(g[0], "gamePoints", cases[i][2], "gameResult", cases[i][4], "marginOfVictory", cases[i][0] - cases[i][1]);
            has(g[1], "gamePoints", cases[i][3], "gameResult", cases[i][5], "marginOfVictory", cases[i][1] - cases[i][0]);
        }
    }

    /** In a passwordless event only the two players may score: the PIN-dialog forms and the inline-PIN form refuse anyone else. */
    @Test
    public void passwordlessScoringRefusesOtherUsers() throws Exception {
        // Two passwordless events: one uses the generic form with PIN dialogs, the other the Games
        // Workshop form with inline PINs.
        Match generic = match(0, new JSONObject().put("passwordlessScoring", true));
        Match gw = match(1, new JSONObject().put("passwordlessScoring", true));
        String email = "cy" + Backend.unique() + "@example.com";
        Backend.createUser(email, PW, new JSONObject().put("firstName", "Cy").put("lastName", "Doe"));
        // Cy has no Player row in either event and is the one signed in to score.
        EventList home = Host.signedIn(email, PW);

        DialogFragment form = open(home, generic.pairingId);
        type(form, R.id.player1ScoreValue, "3", R.id.player2ScoreValue, "4");
        click(form, R.id.genericResultsSubmitButton);
        // The refusal comes right on submit, before any PIN prompt.
        assertEquals("Sorry, only the players of this game can score it.", ShadowToast.getTextOfLatestToast());
        nothingSaved(generic, form);

        form = open(home, gw.pairingId);
        // In a passwordless event the Games Workshop form hides its PIN field.
        assertEquals(View.GONE, form.getView().findViewById(R.id.playerOnePIN).getVisibility());
        type(form, R.id.player1GRText, "3", R.id.player2GRText, "4");
        click(form, R.id.genericResultsSubmitButton);
        // This form's wording differs from the generic form's: "only players", not "only the
        // players".
        assertEquals("Sorry, only players of this game can score it.", ShadowToast.getTextOfLatestToast());
        nothingSaved(gw, form);
    }

    /** In a passwordless event the inline-PIN form also takes players who never set a PIN. */
    @Test
    public void passwordlessGamesWorkshopFormTakesPlayersWithoutPins() throws Exception {
        Match m = match(1, new JSONObject().put("passwordlessScoring", true));
        for (String player : new String[] {m.player1, m.player2}) {
            // The Delete operation removes passwordSalt from both players, so neither has a PIN to
            // check.
            Backend.update("Player", player, new JSONObject().put("passwordSalt", new JSONObject().put("__op", "Delete")));
        }
        DialogFragment form = open(m);
        // No PIN fields are filled and no pin calls follow, yet the save goes through.
        type(form, R.id.player1GRText, "12", R.id.player2GRText, "20", R.id.player1PDValue, "900", R.id.player2PDValue, "1500");
        click(form, R.id.genericResultsSubmitButton);
        has(saved(m, form, "Scores submitted.")[0], "gamePoints", 12, "gameResult", 0);
    }

    /** A wrong PIN saves nothing and is refused with the form's own message. */
    @Test
    public void wrongPinIsRefusedWithTheFormsMessage() throws Exception {
        // Code 99 must open the generic form, code 4 the Games Workshop form and code 2 the
        // Warhammer form; all three are scored while signed in as the Warhammer match's player 1.
        Match generic = match(99, new JSONObject());
        Match gw = match(4, new JSONObject());
        Match wh = match(2, new JSONObject());
        EventList home = Host.signedIn(wh.email1, PW);

        DialogFragment form = open(home, generic.pairingId);
        assertTrue(form instanceof GenericResultsFragment);
        type(form, R.id.player1ScoreValue, "3", R.id.player2ScoreValue, "4");
        click(form, R.id.genericResultsSubmitButton);
        pin(PIN1);
        // PIN1 typed again for player 2 fails that check, so the message names Bo Doe.
        pin(PIN1);
        assertEquals("Bo Doe event PIN is incorrect. You can change your PIN from the Player Details button on the Event screen.",
                ShadowToast.getTextOfLatestToast());
        nothingSaved(generic, form);

        form = open(home, gw.pairingId);
        assertTrue(form instanceof GWGameResultsFragment);
        // PIN2 in player one's field fails, and the message names Ann Doe.
        type(form, R.id.player1GRText, "3", R.id.player2GRText, "4", R.id.player1PDValue, "0", R.id.player2PDValue, "0",
                R.id.playerOnePINvalue, PIN2, R.id.playerTwoPINvalue, PIN2);
        click(form, R.id.genericResultsSubmitButton);
        assertEquals("Ann Doe event PIN is incorrect. You can change your PIN from the Player Details button on the Event screen.",
                ShadowToast.getTextOfLatestToast());
        nothingSaved(gw, form);

        form = open(home, wh.pairingId);
        click(form, R.id.winnerPlayer1);
        click(form, R.id.loserPlayer2);
        type(form, R.id.player1CPValue, "1", R.id.player2CPValue, "1", R.id.player1APValue, "1", R.id.player2APValue, "1");
        click(form, R.id.genericResultsSubmitButton);
        // A wrong first PIN on the Warhammer form gives its shorter message.
        pin("0000");
        assertEquals("Your event PIN is incorrect.", ShadowToast.getTextOfLatestToast());
        nothingSaved(wh, form);
    }

    private static void nothingSaved(Match m, DialogFragment form) throws Exception {
        // The condition holds at once; the call only gives a save that was started its turn before
        // the checks below.
        Host.waitFor("any save to run", () -> true);
        assertTrue(form.isAdded());
        // Only player 1's Games are counted: none may exist, and the pairing must not be done.
        assertEquals(0, Backend.find("Game", new JSONObject().put("player", Backend.pointer("Player", m.player1))).length());
        assertEquals(false, Backend.get("Pairing", m.pairing).getBoolean("isDone"));
        // The form is dismissed so the next open on the same home screen shows a form of its own.
        form.dismiss();
    }

    /** Armada: equal scores ask who won (6-5 to the winner); the margin is capped at 400 (10-1). */
    @Test
    public void armadaTieAsksWhoWonAndMarginIsCapped() throws Exception {
        Match m = match(42, new JSONObject());
        EventList home = Host.signedIn(m.email1, PW);
        DialogFragment form = open(home, m.pairingId);
        // Equal scores of 120 bring up the winner list; item 1 picks player 2, who gets 6 points
        // to 5, with margin 0 for both.
        type(form, R.id.player1ScoreValue, "120", R.id.player2ScoreValue, "120");
        click(form, R.id.genericResultsSubmitButton);
        choose("Which player won?", 1);
        pin(PIN1);
        pin(PIN2);
        JSONObject[] g = saved(m, form, "Scores submitted.");
        has(g[0], "gamePoints", 5, "gameResult", 0, "marginOfVictory", 0);
        has(g[1], "gamePoints", 6, "gameResult", 2, "marginOfVictory", 0);

        // A round-2 pairing for the capped case.
        pairing(m, 2);
        form = open(home, m.pairingId);
        // 20 to 450 is a 430-point margin, stored as the cap of 400 and scored 10 to 1; the
        // loser's margin is 0.
        type(form, R.id.player1ScoreValue, "20", R.id.player2ScoreValue, "450");
        click(form, R.id.genericResultsSubmitButton);
        pin(PIN1);
        pin(PIN2);
        g = saved(m, form, "Scores submitted.");
        has(g[0], "gamePoints", 1, "gameResult", 0, "marginOfVictory", 0);
        has(g[1], "gamePoints", 10, "gameResult", 2, "marginOfVictory", 400);
    }

    /** Opening a scored pairing again shows its scores; new ones update the same Games. */
    @Test
    public void rescoringUpdatesTheSameGames() throws Exception {
        Match m = match(0, new JSONObject());
        EventList home = Host.signedIn(m.email1, PW);
        DialogFragment form = open(home, m.pairingId);
        // A 5-5 first score is a tie: gameResult 1 and margin 0.
        type(form, R.id.player1ScoreValue, "5", R.id.player2ScoreValue, "5");
        click(form, R.id.genericResultsSubmitButton);
        pin(PIN1);
        pin(PIN2);
        JSONObject[] first = saved(m, form, "Scores submitted.");
        has(first[0], "gameResult", 1, "marginOfVictory", 0);

        form = open(home, m.pairingId);
        // The reopened form shows player 2's saved score of 5.
        assertEquals("5", ((TextView) form.getView().findViewById(R.id.player2ScoreValue)).getText().toString());
        // Only player 2's score changes, to 8; player 1 keeps 5, so the update gives 5-8 with
        // margins -3 and +3.
        type(form, R.id.player2ScoreValue, "8");
        click(form, R.id.genericResultsSubmitButton);
        pin(PIN1);
        pin(PIN2);
        JSONObject[] again = saved(m, form, "Scores submitted.");
        // Player 2's Game keeps its objectId, so it was updated in place; saved also found just
        // one Game per player for round 1.
        assertEquals(first[1].getString("objectId"), again[1].getString("objectId"));
        has(again[0], "gamePoints", 5, "gameResult", 0, "marginOfVictory", -3);
        has(again[1], "gamePoints", 8, "gameResult", 2, "marginOfVictory", 3);
    }

    /** A save the server refuses is reported with its message; nothing claims success and Submit works again. */
    @Test
    public void aRefusedSaveIsReportedAndTheFormStaysOpen() throws Exception {
        // An ACL granting read to everyone and write to no one makes the row refuse updates; the
        // server then answers "Object not found.", which refused waits for.
        JSONObject readOnly = new JSONObject().put("ACL", new JSONObject().put("*", new JSONObject().put("read", true)));
        Match m = match(0, new JSONObject());
        EventList home = Host.signedIn(m.email1, PW);
        DialogFragment form = open(home, m.pairingId);
        type(form, R.id.player1ScoreValue, "5", R.id.player2ScoreValue, "3");
        click(form, R.id.genericResultsSubmitButton);
        pin(PIN1);
        pin(PIN2);
        JSONObject[] g = saved(m, form, "Scores submitted.");
        // player 1's Game refuses the new scores
        Backend.update("Game", g[0].getString("objectId"), readOnly);
        // Reopening loads the scored pairing with its Games, now including the read-only one.
        form = open(home, m.pairingId);
        type(form, R.id.player1ScoreValue, "2");
        click(form, R.id.genericResultsSubmitButton);
        pin(PIN1);
        pin(PIN2);
        // Saving player 1's Game fails, so the refusal shows and the form stays open.
        refused(form);
        // the pairing refuses being marked done, after the PINs and in a passwordless event
        pairing(m, 2);
        // Round 2's fresh pairing is made read-only before the form opens.
        Backend.update("Pairing", m.pairing, readOnly);
        form = open(home, m.pairingId);
        type(form, R.id.player1ScoreValue, "5", R.id.player2ScoreValue, "3");
        click(form, R.id.genericResultsSubmitButton);
        pin(PIN1);
        pin(PIN2);
        refused(form);
        // A passwordless event reaches the same refusal with no PIN prompt at all.
        Match free = match(0, new JSONObject().put("passwordlessScoring", true));
        Backend.update("Pairing", free.pairing, readOnly);
        form = open(free);
        type(form, R.id.player1ScoreValue, "5", R.id.player2ScoreValue, "3");
        click(form, R.id.genericResultsSubmitButton);
        refused(form);
    }

    private static void refused(DialogFragment form) {
        // Waits for this exact text, since the refusal arrives only when the server answers.
        Host.waitFor("the refusal shown", () -> "Object not found.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(form.isAdded());
        assertTrue(form.getView().findViewById(R.id.genericResultsSubmitButton).isEnabled());
        // Cleared so the next refused or saved call sees only a new toast, not this one.
        ShadowToast.reset();
    }

    /** A pairing with one player (a bye) goes through the PIN dialogs, the missing one shown as dashes, and saves that player's Game. */
    @Test
    public void aByeIsScoredThroughThePinDialogs() throws Exception {
        Match m = match(0, new JSONObject());
        EventList home = Host.signedIn(m.email1, PW);
        // A Delete operation as a field value removes the player pointer from the pairing, leaving
        // a bye.
        JSONObject none = new JSONObject().put("__op", "Delete");
        Backend.update("Pairing", m.pairing, new JSONObject().put("player1", none));
        DialogFragment form = open(home, m.pairingId);
        // With player 1 missing, the first prompt is titled with dashes in place of a name.
        type(form, R.id.player1ScoreValue, "0", R.id.player2ScoreValue, "5");
        click(form, R.id.genericResultsSubmitButton);
        assertEquals("------ Event PIN:", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Cancelling it leaves Submit enabled and saves nothing; the form is then dismissed.
        cancelPin();
        assertTrue(form.getView().findViewById(R.id.genericResultsSubmitButton).isEnabled());
        form.dismiss();

        pairing(m, 2);
        // In round 2 player 2 is the missing one, so Ann's PIN comes first and the dashed prompt
        // second.
        Backend.update("Pairing", m.pairing, new JSONObject().put("player2", none));
        DialogFragment bye = open(home, m.pairingId);
        type(bye, R.id.player1ScoreValue, "5", R.id.player2ScoreValue, "0");
        click(bye, R.id.genericResultsSubmitButton);
        pin(PIN1);
        assertEquals("------ Event PIN:", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // An empty PIN is accepted for the missing player.
        pin("");
        Host.waitFor("form closed after saving", () -> !bye.isAdded());
        assertEquals("Scores submitted.", ShadowToast.getTextOfLatestToast());
        JSONObject pairing = Backend.get("Pairing", m.pairing);
        assertTrue(pairing.getBoolean("isDone"));
        // Only player 1's Game is checked, since saved needs two players: 5 to 0 is a win with
        // margin 5.
        has(Backend.get("Game", pairing.getJSONObject("player1Game").getString("objectId")), "gamePoints", 5, "gameResult", 2, "marginOfVictory", 5);
    }

    /** A save failing after player 1's Game is made keeps that Game for the next submit; failing for player 1 leaves the pairing not done. */
    @Test
    public void aSaveFailingForOnePlayerLeavesThePairingOpenAndMakesNoSecondGame() throws Exception {
        Match m = match(2, new JSONObject());
        EventList home = Host.signedIn(m.email1, PW);
        // player 2's Game of round 1 refuses the save, twice
        String refusing = Backend.create("Game", new JSONObject().put("player", Backend.pointer("Player", m.player2)).put("gameNumber", 1)
                .put("gamePoints", 0).put("gameResult", 0).put("marginOfVictory", 0)
                .put("ACL", new JSONObject().put("*", new JSONObject().put("read", true))));
        // Linking the read-only Game as player2Game makes player 2's save fail with "Object not
        // found.", as the two submits below expect.
        Backend.update("Pairing", m.pairing, new JSONObject().put("player2Game", Backend.pointer("Game", refusing)));
        DialogFragment form = open(home, m.pairingId);
        whSubmit(form, "Object not found.");
        whSubmit(form, "Object not found.");
        // After two failed submits player 1 still has one Game: the one made on the first try was
        // reused by the second.
        assertEquals(1, Backend.find("Game", new JSONObject().put("player", Backend.pointer("Player", m.player1))).length());
        form.dismiss();
        // in round 2 player 1's record update fails (its playerId changed after loading), for a new Game and then for its update
        pairing(m, 2);
        form = open(home, m.pairingId);
        // The playerId is changed on the server after the form loaded the pairing, and restored
        // before the last submit.
        String playerId = Backend.get("Player", m.player1).getString("playerId");
        Backend.update("Player", m.player1, new JSONObject().put("playerId", "gone" + playerId));
        // Both failing tries must leave the pairing not done.
        for (int i = 0; i < 2; i++) {
            whSubmit(form, "Player not found");
            assertEquals(false, Backend.get("Pairing", m.pairing).getBoolean("isDone"));
        }
        Backend.update("Player", m.player1, new JSONObject().put("playerId", playerId));
        // With the playerId back, a null failure skips the error checks, and saved then confirms
        // one Game per player for round 2.
        whSubmit(form, null);
        saved(m, form, "Submission successful!");
    }

    /** The form gone while its save runs (as when the activity is recreated): the save still completes, and its answers fail nothing. */
    @Test
    public void aFormGoneDuringItsSaveLetsTheSaveFinish() throws Exception {
        // Code 11 opens the Bolt Action form.
        Match m = match(11, new JSONObject());
        DialogFragment form = open(m);
        click(form, R.id.winnerPlayer1);
        type(form, R.id.player1ScoreValue, "7", R.id.player2ScoreValue, "5");
        click(form, R.id.genericResultsSubmitButton);
        pin(PIN1);
        pin(PIN2);
        // The form is dismissed right after the second PIN, while its save is running.
        form.dismissAllowingStateLoss();
        Host.waitFor("the pairing saved", () -> {
            try {
                return Backend.get("Pairing", m.pairing).getBoolean("isDone");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // A further second of wall-clock time lets late answers arrive while the test still runs,
        // where an error they raise would fail it.
        long end = System.currentTimeMillis() + 1000;
        Host.waitFor("the last answer", () -> System.currentTimeMillis() > end);
    }

    /** Player 1 wins on the Warhammer form; a failure is shown with this message and leaves the form open. */
    private static void whSubmit(DialogFragment form, String failure) {
        // Every call sets the same winner, loser and scores, so repeated calls submit identical
        // data.
        click(form, R.id.winnerPlayer1);
        click(form, R.id.loserPlayer2);
        type(form, R.id.player1CPValue, "5", R.id.player2CPValue, "2", R.id.player1APValue, "900", R.id.player2APValue, "400");
        click(form, R.id.genericResultsSubmitButton);
        pin(PIN1);
        pin(PIN2);
        if (failure != null) {
            // The form puts this text before the server's message, e.g. a refused Game gives this
            // prefix followed by "Object not found.".
            String shown = "An error occured while saving your submission: " + failure;
            Host.waitFor("the failure shown", () -> shown.equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(form.isAdded());
            // Cleared so the next wait cannot pass on this toast.
            ShadowToast.reset();
        }
    }

    // ---------- the Adepticon form, reached from the pairing list ----------

    /** P5/R13: in an Adepticon team event a pairing row opens the team form; its scores go to the team-score function. */
    @Test
    public void adepticonFormFromThePairingListSubmitsTeamScores() throws Exception {
        String u = Backend.unique();
        long now = System.currentTimeMillis();
        // The event runs from a day before now to a day after, and adepticonTeamEvent marks it as
        // a team event.
        String event = Backend.create("Event", new JSONObject().put("eventId", "ev" + u).put("name", "Adepticon " + u)
                .put("started", true).put("currentRound", 1).put("numberOfRounds", 3).put("adepticonTeamEvent", true)
                .put("eventDate", Backend.date(new Date(now - DAY))).put("eventEndDate", Backend.date(new Date(now + DAY))));
        String email = "dee" + u + "@example.com";
        String dee = Backend.createUser(email, PW, new JSONObject().put("firstName", "Dee").put("lastName", "Doe"));
        String eve = Backend.createUser("eve" + u + "@example.com", PW, new JSONObject().put("firstName", "Eve").put("lastName", "Doe"));
        // Dee, the user signed in below, captains Red, so the team form is opened by a captain.
        String red = Backend.create("TeamPlayer", new JSONObject().put("name", "Red " + u).put("event", Backend.pointer("Event", event))
                .put("teamCaptain", Backend.pointer("_User", dee)));
        String blue = Backend.create("TeamPlayer", new JSONObject().put("name", "Blue " + u).put("event", Backend.pointer("Event", event))
                .put("teamCaptain", Backend.pointer("_User", eve)));
        // This TeamPairing is what the submit must mark done and link to the two Games.
        String teamPairing = Backend.create("TeamPairing", new JSONObject().put("pairingId", "tp" + u).put("event", Backend.pointer("Event", event))
                .put("teamPlayer1", Backend.pointer("TeamPlayer", red)).put("teamPlayer2", Backend.pointer("TeamPlayer", blue))
                .put("round", 1).put("table", 1).put("isDone", false));
        // The pairing list row lives at this Firebase path under the event's eventId and carries
        // the TeamPairing's objectId, which the row tap passes on.
        Backend.firebasePut("BCPPairings/ev" + u, new JSONObject().put("pk" + u, new JSONObject().put("player1FirstName", "Red")
                .put("player1LastName", u).put("player2FirstName", "Blue").put("player2LastName", u).put("teamPairingId", teamPairing)
                .put("tableNumber", 1).put("roundNumber", 1).put("isDone", false)));
        EventList home = Host.signedIn(email, PW);

        // the event opened from its row on the home list, then its pairings, then the row
        LinkedTreeMap<String, Object> row = new LinkedTreeMap<>();
        // The row is built as a Gson-parsed event: its eventId and an end date one day ahead,
        // written as a date-time string.
        row.put("eventId", "ev" + u);
        row.put("eventEndDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date(now + DAY)));
        // Opens the event the way a tap on its home-list row does.
        home.onListFragmentInteraction(new EventItem(row));
        EventInfo info = screen(home, EventInfo.class);
        Host.waitFor("the event's details", () -> Host.texts(info.getView()).contains("Adepticon " + u));
        info.getView().findViewById(R.id.pairingsButton).performClick();
        ViewGroup pairings = (ViewGroup) screen(home, PairingFragment.class).getView();
        // The RecyclerView is taken as the last child of the pairings view.
        RecyclerView list = (RecyclerView) pairings.getChildAt(pairings.getChildCount() - 1);
        View[] pairingRow = new View[1];
        Host.waitFor("the pairing row", () -> {
            // The list is measured and laid out on every poll, as a RecyclerView only creates its
            // rows during layout; 1080 by 4000 pixels leaves room for the row.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (Host.texts(list.getChildAt(i)).contains("Red " + u)) {
                    pairingRow[0] = list.getChildAt(i);
                }
            }
            return pairingRow[0] != null;
        });
        // Tapping the row opens the Adepticon form in the content frame.
        pairingRow[0].performClick();

        AdepticonResultsFragment form = screen(home, AdepticonResultsFragment.class);
        assertEquals("Red " + u, form.team1Label.getText().toString());
        assertEquals("Blue " + u, form.team2Label.getText().toString());
        // Submitting with no game points is refused.
        form.submitButton.performClick();
        assertEquals("You must enter a score for both players.", ShadowToast.getTextOfLatestToast());
        form.team1GamePoints.setText("14");
        form.team2GamePoints.setText("6");
        // Team 1 takes Slay the Warlord and team 2 First Blood; softScores then hold Warlord 1 and
        // 0, First Blood 0 and 1, and Linebreaker 0 for both.
        form.team1SlayTheWarlord.performClick();
        form.team2FirstBlood.performClick();
        form.submitButton.performClick();
        // After the submit the pairing list is back in the content frame.
        screen(home, PairingFragment.class);
        assertEquals("Scores submitted.", ShadowToast.getTextOfLatestToast());

        JSONObject saved = Backend.get("TeamPairing", teamPairing);
        assertTrue(saved.getBoolean("isDone"));
        JSONObject g1 = Backend.get("Game", saved.getJSONObject("player1Game").getString("objectId"));
        JSONObject g2 = Backend.get("Game", saved.getJSONObject("player2Game").getString("objectId"));
        has(g1, "gamePoints", 14, "gameResult", 2);
        has(g2, "gamePoints", 6, "gameResult", 0);
        has(g1.getJSONObject("softScores"), "Warlord", 1, "First Blood", 0, "Linebreaker", 0);
        has(g2.getJSONObject("softScores"), "Warlord", 0, "First Blood", 1, "Linebreaker", 0);
        // Red's battlePoints equal team 1's 14 game points.
        assertEquals(14, Backend.get("TeamPlayer", red).getInt("battlePoints"));

        // scored again, and Back pressed before the answer: the answer lands after the form has gone
        ViewGroup shownPairings = (ViewGroup) screen(home, PairingFragment.class).getView();
        // The returned screen has a new RecyclerView, so it is found and laid out again.
        RecyclerView rows = (RecyclerView) shownPairings.getChildAt(shownPairings.getChildCount() - 1);
        Host.waitFor("the pairing row again", () -> {
            rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 1080, 4000);
            return rows.getChildCount() > 0 && Host.texts(rows.getChildAt(0)).contains("Red " + u);
        });
        rows.getChildAt(0).performClick();
        AdepticonResultsFragment again = screen(home, AdepticonResultsFragment.class);
        again.team1GamePoints.setText("9");
        again.submitButton.performClick();
        // Back is pressed right after submit, before the server answers.
        home.onBackPressed();
        // Three seconds of wall-clock time let the answer land after the form is gone.
        long answered = System.currentTimeMillis() + 3000;
        Host.waitFor("the answer", () -> System.currentTimeMillis() > answered);
        // Red now has 9, not 14 + 9 = 23, so the rescore replaced the first result.
        assertEquals(9, Backend.get("TeamPlayer", red).getInt("battlePoints"));
    }

    /** Turning the device recreates the screen: the form shows its pairing again (the bus still holds the last one posted). */
    @Test
    public void aRecreatedFormShowsItsPairingAgain() throws Exception {
        // An Armada match, whose form is shown as a dialog.
        Match m = match(42, new JSONObject());
        EventList home = Host.signedIn(m.email1, PW);
        // The dialog from before recreation is kept so the wait can tell the new one from it.
        Dialog before = open(home, m.pairingId).getDialog();
        home.recreate();
        Host.waitFor("the form shown again", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        // The new dialog shows player 1's name, so the pairing reached the recreated form.
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Ann Doe"));

        // a doubles form, opened from its pairing row, keeps its team scoring
        Match d = match(42, new JSONObject().put("doublesEvent", true));
        // A TeamPairing for the doubles event, with two TeamPlayers each captained by a new user.
        JSONObject tp = new JSONObject().put("pairingId", "tp" + d.u).put("event", Backend.pointer("Event", d.event)).put("round", 1);
        for (String side : new String[]{"1", "2"}) {
            tp.put("teamPlayer" + side, Backend.pointer("TeamPlayer", Backend.create("TeamPlayer",
                    new JSONObject().put("name", "Team" + side + " " + d.u).put("event", Backend.pointer("Event", d.event)).put("teamCaptain",
                    Backend.pointer("_User", Backend.createUser("cap" + side + d.u + "@example.com", PW, null))))));
        }
        Backend.create("TeamPairing", tp);
        EventList doubles = Host.signedIn(d.email1, PW);
        // Opens the doubles form as a tap on its pairing row does, with the TeamPairing's id.
        doubles.onListFragmentInteraction(new BCPPairingListModel("tp" + d.u, new java.util.HashMap(), true), true);
        Host.waitFor("the doubles form", () -> ShadowDialog.getLatestDialog() != null && Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Team1 " + d.u));
        // Kept so the wait after recreation can tell the new dialog from this one.
        Dialog shownFirst = ShadowDialog.getLatestDialog();
        doubles.recreate();
        Host.waitFor("the doubles form shown again", () -> ShadowDialog.getLatestDialog() != shownFirst && ShadowDialog.getLatestDialog().isShowing());
        // After recreation the dialog still shows Team1's name, so it kept its team scoring.
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Team1 " + d.u));
    }

    /** The Games Workshop and Malifaux forms report a refused save and stay open; a Malifaux bye asks for both masters. */
    @Test
    public void gamesWorkshopAndMalifauxReportARefusedSave() throws Exception {
        // The same read-only ACL: everyone may read, no one may write.
        JSONObject readOnly = new JSONObject().put("ACL", new JSONObject().put("*", new JSONObject().put("read", true)));
        Match gw = match(1, new JSONObject());
        // The Games Workshop pairing is made read-only before opening, so its inline-PIN save is
        // refused.
        Backend.update("Pairing", gw.pairing, readOnly);
        EventList home = Host.signedIn(gw.email1, PW);
        DialogFragment form = open(home, gw.pairingId);
        type(form, R.id.player1GRText, "20", R.id.player2GRText, "12", R.id.player1PDValue, "9", R.id.player2PDValue, "7",
                R.id.playerOnePINvalue, PIN1, R.id.playerTwoPINvalue, PIN2);
        click(form, R.id.genericResultsSubmitButton);
        refused(form);

        // Only one master and one scheme exist here, and the values are typed without picking from
        // the spinners.
        Match mf = match(6, new JSONObject());
        Backend.create("BCPSubFaction", new JSONObject().put("name", "Lady " + mf.u).put("army", Backend.pointer("Army", mf.army)));
        Backend.create("BCPScheme", new JSONObject().put("name", "Breakthrough " + mf.u).put("active", true));
        Backend.update("Pairing", mf.pairing, readOnly);
        MalifauxSecondResultsFragment malifaux = (MalifauxSecondResultsFragment) open(home, mf.pairingId);
        Host.waitFor("masters and schemes", () -> malifaux.p1SFLoaded && malifaux.p2SFLoaded && malifaux.p1SCLoaded && malifaux.p2SCLoaded);
        type(malifaux, R.id.player1StratVPInput, "3", R.id.player1Scheme1VPInput, "2", R.id.player1Scheme2VPInput, "1",
                R.id.player2StratVPInput, "1", R.id.player2Scheme1VPInput, "2", R.id.player2Scheme2VPInput, "0");
        click(malifaux, R.id.genericResultsSubmitButton);
        pin(PIN1);
        pin(PIN2);
        refused(malifaux);

        // A round-2 bye for Malifaux: player 2 is removed from the pairing.
        pairing(mf, 2);
        Backend.update("Pairing", mf.pairing, new JSONObject().put("player2", new JSONObject().put("__op", "Delete")));
        MalifauxSecondResultsFragment bye = (MalifauxSecondResultsFragment) open(home, mf.pairingId);
        // Only player 1's lists are waited for, the pairing having no player 2.
        Host.waitFor("masters and schemes", () -> bye.p1SFLoaded && bye.p1SCLoaded);
        click(bye, R.id.genericResultsSubmitButton);
        // Submitting the bye with nothing chosen or typed is refused with the masters message.
        assertEquals("You must select Masters, Schemes, and enter values for both players.", ShadowToast.getTextOfLatestToast());
    }

    private static <T extends Fragment> T screen(EventList home, Class<T> type) {
        Fragment[] shown = new Fragment[1];
        // The fragment in flContent is stored on every poll; the wait ends once it is of the
        // wanted type and has a view. The local array named shown hides the static field of that
        // name in this method.
        Host.waitFor(type.getSimpleName(), () -> type.isInstance(shown[0] = home.getSupportFragmentManager()
                .findFragmentById(R.id.flContent)) && shown[0].getView() != null);
        // type.cast returns the fragment as T without an unchecked cast.
        return type.cast(shown[0]);
    }
}
