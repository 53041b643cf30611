package com.ralvalix.playerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.parse.ParseUser;

import org.json.JSONArray;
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

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Random;

/**
 * Start, sign-in and account jobs (S1, S2, C1, L1-L5, E4, E5, US1-US3) and the rules they rest on,
 * each driven from the launcher the way the app joins it, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static final String PW = "secret-1";

    @Before
    public void setUp() {
        Host.reset();
    }

    @After
    public void tearDown() {
        // minVersion is static and outlives this app; the next app's config fetch sets it again, but only
        // once its looper runs, after a stale value could already have been read
        PlayerApplication.minVersion = 0;
    }

    // S1 + C1 (default minimum 0): Remote Config defaults -> Parse -> BCPGameSystem rows -> SUCCESS -> LoginActivity
    @Test
    public void s1_startLoadsConfigAndGameSystemsThenLogin() throws Exception {
        int code = 100000 + new Random().nextInt(800000);
        String name = "System " + Backend.unique();
        String id = Backend.create("BCPGameSystem", new JSONObject().put("name", name).put("code", code)
                .put("active", true).put("hasFactions", true).put("manufacturer", "Maker"));
        try {
            PlayerApplication.configFetched = PlayerApplication.CONFIG_FETCHED_INCOMPLETE; // as in a new process
            Activity next = Host.launch();
            assertTrue(next instanceof LoginActivity);
            assertEquals(PlayerApplication.CONFIG_FETCHED_SUCCESS, PlayerApplication.configFetched);
            assertEquals("http://localhost:1337/parse/", PlayerApplication.server);
            assertEquals("playerapp", PlayerApplication.applicationID);
            BCPGameSystem system = BCPGameSystem.ALL_GAME_SYSTEMS.get(code);
            assertEquals(name, system.name);
            assertTrue(system.hasFactions);
            assertEquals("Maker", system.manufacturerName);
        } finally {
            Backend.update("BCPGameSystem", id, new JSONObject().put("active", false));
        }
    }

    // S2
    @Test
    public void s2_notificationChannelExists() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(PlayerApplication.notification_channel_1);
        assertEquals("RalvaLix", channel.getName().toString());
    }

    // C1: a minimum above 202 (from Remote Config) stops at the update dialog, whose only button opens the store
    @Test
    public void c1_minimumAbove202ShowsUpdateDialog() throws Exception {
        Activity config = startConfigWithMinimum("203");
        AlertDialog dialog = dialog("New version available");
        assertNull(shadowOf(config).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(config).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.ralvalix.playerapp", store.getDataString());
    }

    // C1 rule: exactly 202 (this build) is not above the minimum, so login opens
    @Test
    public void c1_minimumEqualTo202GoesToLogin() throws Exception {
        Activity config = startConfigWithMinimum("202");
        assertTrue(Host.next(config) instanceof LoginActivity);
    }

    // L1: a cached session skips the form; the user is refreshed from _User
    @Test
    public void l1_cachedSessionSkipsForm() throws Exception {
        String email = "l1-" + Backend.unique() + "@example.com";
        Backend.createUser(email, PW, new JSONObject().put("firstName", "Cached").put("subscribed", true).put("storePoints", 7));
        EventList home = Host.signedIn(email, PW);
        assertNotNull(home);
        assertEquals("Cached", User.getCurrentUser().firstName);
        assertTrue(User.getCurrentUser().subscribed);
        assertEquals(7, User.getCurrentUser().storePoints);
    }

    // L1 rule: a cached session the server no longer knows is logged out with a toast at the next start, and the
    // form stays
    @Test
    public void l1_expiredSessionIsLoggedOut() throws Exception {
        String email = "l1x-" + Backend.unique() + "@example.com";
        String userId = Backend.createUser(email, PW, null);
        Host.launch();
        ParseUser.logIn(email, PW);
        JSONArray sessions = Backend.find("_Session", new JSONObject().put("user", Backend.pointer("_User", userId)));
        for (int i = 0; i < sessions.length(); i++) {
            Backend.parse("DELETE", "classes/_Session/" + sessions.getJSONObject(i).getString("objectId"), null);
        }
        PlayerApplication.configFetched = PlayerApplication.CONFIG_FETCHED_INCOMPLETE; // the app starts anew
        RuntimeEnvironment.getApplication().onCreate();
        Activity login = Host.launch();
        Host.waitFor("the expiry toast", () -> "Your login session has expired. Please log in again.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // L4: the link toggles between the sign-up form (the layout's start) and the login form
    @Test
    public void l4_switchForms() {
        LoginActivity login = (LoginActivity) Host.launch();
        View firstName = login.findViewById(R.id.firstName);
        TextView button = login.findViewById(R.id.btnLogin);
        assertEquals(View.VISIBLE, firstName.getVisibility());
        assertEquals("Sign Up", button.getText().toString());
        login.findViewById(R.id.txtSignUp).performClick();
        assertEquals(View.GONE, firstName.getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.passwordVerify).getVisibility());
        assertEquals("Login", button.getText().toString());
        assertFalse(login.createUser);
        login.findViewById(R.id.txtSignUp).performClick();
        assertEquals(View.VISIBLE, firstName.getVisibility());
        assertEquals("Sign Up", button.getText().toString());
        assertTrue(login.createUser);
    }

    // L2: log in through the form (mixed case and spaces are trimmed and lowercased)
    @Test
    public void l2_logInThroughForm() throws Exception {
        String email = "l2-" + Backend.unique() + "@example.com";
        Backend.createUser(email, PW, new JSONObject().put("firstName", "Lena").put("lastName", "Two"));
        LoginActivity login = loginForm(" " + email.toUpperCase() + " ", PW);
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue(Host.next(login) instanceof EventList);
        assertEquals(email, User.getCurrentUser().email);
        assertEquals("Lena", User.getCurrentUser().firstName);
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
    }

    // L2 rule: a wrong password is refused with Parse's message, an inactive account with its own, and the
    // app stays on the form, signed out
    @Test
    public void l2_wrongPasswordOrInactiveAccountIsRefused() throws Exception {
        String email = "l2w-" + Backend.unique() + "@example.com";
        Backend.createUser(email, PW, null);
        LoginActivity login = loginForm(email, "wrong-password");
        login.findViewById(R.id.btnLogin).performClick();
        Host.waitFor("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid username/password.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(User.getCurrentUser());

        String inactive = "l2i-" + Backend.unique() + "@example.com";
        Backend.createUser(inactive, PW, new JSONObject().put("active", false));
        ((EditText) login.findViewById(R.id.email)).setText(inactive);
        ((EditText) login.findViewById(R.id.password)).setText(PW);
        login.findViewById(R.id.btnLogin).performClick();
        Host.waitFor("the inactive toast", () -> "This account is inactive.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(ParseUser.getCurrentUser());
    }

    // L3: sign up through the privacy notice creates an active _User and opens the app
    @Test
    public void l3_signUpNewAccount() throws Exception {
        String email = "l3-" + Backend.unique() + "@example.com";
        LoginActivity login = signUpForm(email, "New", "Player");
        dialog("Privacy Notice").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.next(login) instanceof EventList);
        JSONObject row = Backend.find("_User", new JSONObject().put("username", email)).getJSONObject(0);
        assertTrue(row.getBoolean("active"));
        assertEquals("New", row.getString("firstName"));
        assertEquals(email, row.getString("email"));
    }

    // L3: an inactive account is reactivated only from its mail: the first sign-up is refused and leaves it as it
    // was; once the mailed confirmation is followed, the same sign-up renames it and sets the typed password
    @Test
    public void l3_reactivateInactiveAccount() throws Exception {
        String email = "l3r-" + Backend.unique() + "@example.com";
        String userId = Backend.createUser(email, "old-password", new JSONObject().put("active", false).put("firstName", "Old"));
        LoginActivity login = signUpForm(email.toUpperCase(), "Back", "Again"); // typed in capitals
        dialog("Privacy Notice").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the refusal toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This email address has an account. Confirm it from the email we sent, then sign up again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("Old", Backend.get("_User", userId).getString("firstName"));
        Backend.parse("GET", "login?username=" + email + "&password=old-password", null); // throws if the password changed
        String token = Backend.find("MailLog", new JSONObject().put("to", email)).getJSONObject(0).getString("token");
        Backend.parse("POST", "functions/confirmAccount", new JSONObject().put("token", token)); // the link in the mail

        login.findViewById(R.id.btnLogin).performClick();
        dialog("Privacy Notice").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.next(login) instanceof EventList);
        JSONObject row = Backend.get("_User", userId);
        assertTrue(row.getBoolean("active"));
        assertEquals("Back", row.getString("firstName"));
        Backend.parse("GET", "login?username=" + email + "&password=" + PW, null); // throws if the password is not the new one
    }

    // L3 rules: dismissing the privacy notice closes the progress dialog too; a mistyped verify field is refused
    @Test
    public void l3_dismissedNoticeAndMismatchedPasswords() throws Exception {
        String email = "l3d-" + Backend.unique() + "@example.com";
        LoginActivity login = signUpForm(email, "New", "Player");
        dialog("Privacy Notice").cancel(); // back button
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
        ((EditText) login.findViewById(R.id.passwordVerify)).setText("secret-2");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("The passwords do not match.", ShadowToast.getTextOfLatestToast());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
    }

    // L3 rule: an existing active account is refused and left as it was
    @Test
    public void l3_existingActiveAccountIsRefused() throws Exception {
        String email = "l3x-" + Backend.unique() + "@example.com";
        String userId = Backend.createUser(email, "their-password", new JSONObject().put("firstName", "Owner"));
        LoginActivity login = signUpForm(email, "Other", "Person");
        dialog("Privacy Notice").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the refusal toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("User already exists", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("Owner", Backend.get("_User", userId).getString("firstName"));
    }

    // L5: "Forgot password?" asks the server to mail a reset; an empty or unknown address is caught
    @Test
    public void l5_passwordResetRequest() throws Exception {
        String email = "l5-" + Backend.unique() + "@example.com";
        String userId = Backend.createUser(email, PW, null);
        LoginActivity login = (LoginActivity) Host.launch();
        View forgot = withText(login.getWindow().getDecorView(), "Forgot password?");
        forgot.performClick();
        assertEquals("Please enter an email address.", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.email)).setText("nobody-" + Backend.unique() + "@example.com");
        forgot.performClick();
        Host.waitFor("the unknown-address toast", () -> "Email address doesn't exist.".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) login.findViewById(R.id.email)).setText(email.toUpperCase());
        forgot.performClick();
        Host.waitFor("the sent toast", () -> "Password reset email sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Backend.find("MailLog", new JSONObject().put("user", Backend.pointer("_User", userId))).length());
    }

    // E4: drawer "Log out" ends the session and returns to LoginActivity
    @Test
    public void e4_logOutFromDrawer() throws Exception {
        String email = "e4-" + Backend.unique() + "@example.com";
        Backend.createUser(email, PW, null);
        EventList home = Host.signedIn(email, PW);
        drawerItem(home, R.id.nav_logout);
        Activity login = Host.next(home);
        assertTrue(login instanceof LoginActivity);
        assertTrue(home.isFinishing());
        assertNull(ParseUser.getCurrentUser());
        assertNull(User.getCurrentUser());
    }

    // E5: ForceUpdateChecker in EventList asks for the update; "No, thanks" closes the app's screen.
    // The minimum is raised after ConfigActivity's own gate (which would stop at its dialog), the way the
    // config fetch sets it.
    @Test
    public void e5_newVersionPromptInEventList() throws Exception {
        String email = "e5-" + Backend.unique() + "@example.com";
        Backend.createUser(email, PW, null);
        LoginActivity login = loginForm(email, PW);
        shadowOf(Looper.getMainLooper()).idle(); // this app's config fetch has run
        PlayerApplication.minVersion = 203;
        login.findViewById(R.id.btnLogin).performClick();
        EventList home = (EventList) Host.next(login);
        dialog("New version available").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    // US1: settings shows the profile; an empty field is refused; a save writes _User (email = username)
    @Test
    public void us1_editProfile() throws Exception {
        String email = "us1-" + Backend.unique() + "@example.com";
        String userId = Backend.createUser(email, PW, new JSONObject().put("firstName", "Ann").put("lastName", "Before"));
        View settings = settings(Host.signedIn(email, PW));
        EditText first = settings.findViewById(R.id.firstName);
        assertEquals("Ann", first.getText().toString());
        assertEquals(email, ((TextView) settings.findViewById(R.id.email)).getText().toString());

        first.setText("");
        settings.findViewById(R.id.btnSaveChanges).performClick();
        assertEquals("You must enter values for all page fields.", ShadowToast.getTextOfLatestToast());

        String newEmail = "us1-new-" + Backend.unique() + "@example.com";
        first.setText("Anna");
        ((EditText) settings.findViewById(R.id.lastName)).setText("After");
        ((EditText) settings.findViewById(R.id.email)).setText(newEmail.toUpperCase());
        settings.findViewById(R.id.btnSaveChanges).performClick();
        Host.waitFor("the save toast", () -> "Save Successful!".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject row = Backend.get("_User", userId);
        assertEquals("Anna", row.getString("firstName"));
        assertEquals("After", row.getString("lastName"));
        assertEquals(newEmail, row.getString("username"));
        assertEquals(newEmail, row.getString("email"));
    }

    // US2: "Reset Password" in settings mails a reset to the address in the field, also when the person
    // leaves the screen (back) before the answer arrives
    @Test
    public void us2_passwordResetFromSettings() throws Exception {
        String email = "us2-" + Backend.unique() + "@example.com";
        String userId = Backend.createUser(email, PW, null);
        EventList home = Host.signedIn(email, PW);
        View settings = settings(home);
        settings.findViewById(R.id.btnPasswordChange).performClick();
        Host.waitFor("the sent toast", () -> "Password reset email sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Backend.find("MailLog", new JSONObject().put("user", Backend.pointer("_User", userId))).length());

        settings.findViewById(R.id.btnPasswordChange).performClick();
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false); // opened by the helper
        home.onBackPressed();
        long end = System.currentTimeMillis() + 3000;
        Host.waitFor("the answer", () -> System.currentTimeMillis() > end);
        assertFalse(home.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof UserSettings);
        assertEquals(2, Backend.find("MailLog", new JSONObject().put("user", Backend.pointer("_User", userId))).length());
    }

    // US3: "View Profile" opens the public web profile of this _User
    @Test
    public void us3_openWebProfile() throws Exception {
        String email = "us3-" + Backend.unique() + "@example.com";
        String userId = Backend.createUser(email, PW, null);
        EventList home = Host.signedIn(email, PW);
        settings(home).findViewById(R.id.btnViewUserInfo).performClick();
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.tournament-app.example/user/" + userId, web.getDataString());
    }

    // ---- helpers ----

    /** Lets this app's Remote Config fetch deliver the minimum (as a fetched value would), then starts ConfigActivity. */
    @SuppressWarnings("unchecked")
    private Activity startConfigWithMinimum(String minimum) throws Exception {
        Field values = FirebaseRemoteConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        ((Map<String, String>) values.get(FirebaseRemoteConfig.getInstance())).put("android_player_minRequiredVersion", minimum);
        double expected = Double.parseDouble(minimum);
        Host.waitFor("the config fetch", () -> PlayerApplication.minVersion == expected
                && PlayerApplication.configFetched == PlayerApplication.CONFIG_FETCHED_SUCCESS);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), ConfigActivity.class.getName());
        return Robolectric.buildActivity(ConfigActivity.class, main).setup().get();
    }

    /** The showing dialog with this title (a progress dialog may have opened after it). */
    private static AlertDialog dialog(String title) {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && shown.isShowing() && Host.texts(shown.getWindow().getDecorView()).contains(title)) {
                return (AlertDialog) shown;
            }
        }
        throw new AssertionError("no dialog \"" + title + "\" is showing");
    }

    private static LoginActivity loginForm(String email, String password) {
        LoginActivity login = (LoginActivity) Host.launch();
        login.findViewById(R.id.txtSignUp).performClick();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        return login;
    }

    private static LoginActivity signUpForm(String email, String first, String last) {
        LoginActivity login = (LoginActivity) Host.launch();
        ((EditText) login.findViewById(R.id.firstName)).setText(first);
        ((EditText) login.findViewById(R.id.lastName)).setText(last);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(PW);
        ((EditText) login.findViewById(R.id.passwordVerify)).setText(PW);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    private static void drawerItem(EventList home, int id) {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(id));
    }

    /** Opens drawer "Settings" and returns the UserSettings screen. */
    private static View settings(EventList home) {
        drawerItem(home, R.id.nav_settings);
        Host.waitFor("the settings screen", () -> home.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof UserSettings
                && home.getSupportFragmentManager().findFragmentById(R.id.flContent).getView() != null);
        return home.getSupportFragmentManager().findFragmentById(R.id.flContent).getView();
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
