/*
 * Drives the subscription, rewards-shop and purchase-history screens of a signed-in user under
 * Robolectric, then checks the effect both in the app's objects and in the rows the backend
 * stores. Each test first makes a fresh user with a chosen store-point balance through
 * signedInWith, which also sets userId, so mine() and every backend lookup by user depend on it
 * running first. Screens are opened through the drawer by open, and all asynchronous work, toasts
 * included, is awaited with Host.waitFor on a condition. Product names carry a unique tag, so rows
 * that other tests added to the shared shop don't match. The billing client's purchase flow is
 * switched to paid by reflection, and only inside a try/finally.
 */
package com.ralvalix.playerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.View.MeasureSpec;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.navigation.NavigationView;
import com.parse.ParseException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Subscription (SU1), the rewards shop (RS1, RS2) and the purchase history (RH1, RH2), from the drawer
 * of a signed-in user, plus the rules they rest on: a subscription only for a store purchase, store
 * points and one reward of a kind per month.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * Backend objectId of the user made by the latest signedInWith; mine() and the backend
     * assertions read it, so it is null until that call.
     */
    private String userId;

    @Before
    public void setUp() {
        Host.reset();
    }

    /**
     * Waiting for one price only passes once the SKU details have arrived, so the check that the
     * other two prices are also shown comes after it.
     */
    @Test
    public void subscriptionTryUnpaidLeavesUserUnsubscribed() throws Exception {
        EventList home = signedInWith(0);
        View screen = open(home, R.id.nav_subscription, SubscriptionFragment.class).getView();
        Host.waitFor("prices", () -> Host.texts(screen).contains("$44.99"));
        assertFalse(Host.texts(screen).contains("You are subscribed."));
        assertTrue(Host.texts(screen).containsAll(List.of("$4.99", "$24.99")));

        // With paidForTests false, the billing client answers this flow with USER_CANCELED and no
        // purchase, so nothing may be recorded locally, in _User or as a BCPSubscription.
        screen.findViewById(R.id.subscriptionButton1).performClick();
        waitForToast("You cancelled your subscription purchase.");
        assertFalse(User.getCurrentUser().subscribed);
        assertFalse(Backend.get("_User", userId).optBoolean("subscribed"));
        assertEquals(0, Backend.find("BCPSubscription", mine()).length());
    }

    @Test
    public void subscriptionPaidIsRecordedVerifiedAndShown() throws Exception {
        EventList home = signedInWith(0);
        View screen = open(home, R.id.nav_subscription, SubscriptionFragment.class).getView();
        Host.waitFor("prices", () -> Host.texts(screen).contains("$24.99"));
        // The flag is static, so it is reset in finally; otherwise the purchase flows of later
        // tests would also be paid.
        storePaid(true);
        try {
            screen.findViewById(R.id.subscriptionButton2).performClick();
            waitForToast("Thanks for your support! Your subscription has been successfully purchased.");
        } finally {
            storePaid(false);
        }
        assertTrue(User.getCurrentUser().subscribed);
        assertTrue(Backend.get("_User", userId).getBoolean("subscribed"));
        JSONArray subscriptions = Backend.find("BCPSubscription", mine());
        assertEquals(1, subscriptions.length());
        JSONObject subscription = subscriptions.getJSONObject(0);
        // The record must be verified, and its token must match exactly one StorePurchase, the row
        // the billing client wrote with the store's key.
        assertEquals("6mo", subscription.getString("sku"));
        assertTrue(subscription.getBoolean("verified"));
        assertEquals(1, Backend.find("StorePurchase", new JSONObject().put("purchaseToken", subscription.getString("purchaseToken"))).length());

        // Reopening the screen must now show the subscribed state.
        View again = open(home, R.id.nav_subscription, SubscriptionFragment.class).getView();
        assertTrue(Host.texts(again).contains("You are subscribed."));
    }

    /** Neither a token the store never sold (nor one recorded without the store's key) nor a write of its own makes a user subscribed or richer. */
    @Test
    public void subscriptionOnlyForAStorePurchase() throws Exception {
        signedInWith(5);
        User me = User.getCurrentUser();
        String token = "made-up-" + Backend.unique();
        // Posts a purchase record without the X-Parse-Master-Key header that the billing client
        // sends, so the store endpoint must answer 403 and keep nothing.
        HttpURLConnection record = (HttpURLConnection) new URL("http://localhost:1337/store/purchases").openConnection();
        record.setRequestMethod("POST");
        record.setDoOutput(true);
        try (OutputStream out = record.getOutputStream()) {
            out.write(new JSONObject().put("purchaseToken", token).put("sku", "12mo").toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(403, record.getResponseCode());
        assertEquals(0, Backend.find("StorePurchase", new JSONObject().put("purchaseToken", token)).length());
        // On success, verified holds a marker exception whose message is "verified"; on failure,
        // it holds the error itself. A single non-null check therefore ends the wait, and the
        // message shows which outcome it was.
        Exception[] verified = new Exception[1];
        // The subscription row may be created with the made-up token; only its verification
        // against the store must fail.
        BCPSubscription.createNewSubscriptionWithToken(token, me, "1mo", (subscription, e) -> {
            assertNull(e);
            subscription.verifySubscription((status, e2) -> verified[0] = e2 == null ? new Exception("verified") : e2);
        });
        Host.waitFor("verification", () -> verified[0] != null);
        assertTrue(verified[0].getMessage(), verified[0].getMessage().contains("no such purchase"));

        // A direct client write to subscribed or to storePoints must each be refused; revert drops
        // the pending change before the next field is tried.
        me.parseSelf.put("subscribed", true);
        assertRefused(me);
        me.parseSelf.revert();
        me.parseSelf.put("storePoints", 1000);
        assertRefused(me);
        me.parseSelf.revert();

        // Refreshing from the server proves that neither refused save left a trace: the user is
        // still unsubscribed, with 5 points.
        boolean[] refreshed = new boolean[1];
        me.refresh((s, e) -> refreshed[0] = true);
        Host.waitFor("refresh", () -> refreshed[0]);
        assertFalse(me.subscribed);
        assertEquals(5, me.storePoints);
    }

    /**
     * With 100 points, a 100-point product is available and a 101-point one is not, so the cost
     * boundary is inclusive; tapping the dear row gives the shortage toast instead of a confirm
     * dialog.
     */
    @Test
    public void browseRewardsAffordableOrNot() throws Exception {
        String shop = shop();
        String tag = Backend.unique();
        product(shop, "Dice " + tag, 100);
        product(shop, "Mat " + tag, 101);
        EventList home = signedInWith(100);
        BCPShopFragment screen = open(home, R.id.nav_redeem, BCPShopFragment.class);
        RecyclerView list = products(screen);
        View dear = waitForRow(list, "Mat " + tag);
        // The list must show the shop chosen by the shop() helper, the first BCPShop.
        assertEquals(shop, ProductsContent.shop);
        assertTrue(Host.texts(screen.getView()).contains("100 pts"));
        assertEquals(List.of("Mat " + tag, "101 pts"), Host.texts(dear));
        assertTrue(product("Dice " + tag).available);
        assertFalse(product("Mat " + tag).available);

        dear.performClick();
        waitForToast("You do not have enough points to purchase this.");
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /** Redeeming takes the points and makes a receipt and its mail; the list then holds the reward back for the month. */
    @Test
    public void redeemRewardThenMonthlyLimit() throws Exception {
        String shop = shop();
        String name = "Badge " + Backend.unique();
        String productId = product(shop, name, 30);
        EventList home = signedInWith(100);
        BCPShopFragment screen = open(home, R.id.nav_redeem, BCPShopFragment.class);
        RecyclerView list = products(screen);
        // Tapping an affordable row opens a confirm AlertDialog, and its positive button redeems.
        waitForRow(list, name).performClick();

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Reward redeemed. Check your email for your reward.");
        // 100 - 30 = 70 points. The receipt is found by user plus product pointer, and exactly one
        // MailLog row for it shows that its mail was sent.
        assertEquals(70, Backend.get("_User", userId).getInt("storePoints"));
        JSONArray receipts = Backend.find("BCPProductReceipt", mine().put("product", Backend.pointer("BCPProduct", productId)));
        assertEquals(1, receipts.length());
        String receipt = receipts.getJSONObject(0).getString("objectId");
        assertEquals(1, Backend.find("MailLog", new JSONObject().put("receipt", Backend.pointer("BCPProductReceipt", receipt))).length());

        String monthly = "You can only purchase one of this item each month.";
        // After the redeem, the list reloads and marks the product unavailable with the monthly
        // reason; the null check covers moments when PRODUCTS holds no product of that name.
        Host.waitFor("the monthly limit", () -> product(name) != null && monthly.equals(product(name).unavailableReason));
        assertTrue(Host.texts(screen.getView()).contains("70 pts"));
        waitForRow(list, name).performClick();
        waitForToast(monthly);
    }

    /** A session the server has ended: the reload after a redeem fails with a message, and no loading dialog stays up. */
    @Test
    public void productsReloadFailsUnderAnEndedSession() throws Exception {
        String name = "Cap " + Backend.unique();
        product(shop(), name, 10);
        EventList home = signedInWith(100);
        BCPShopFragment screen = open(home, R.id.nav_redeem, BCPShopFragment.class);
        RecyclerView list = products(screen);
        View row = waitForRow(list, name);
        // The session is ended only after the list has loaded, so the redeem and the reload after
        // it run without a valid session.
        Backend.endSession();

        row.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("An error occured while loading rewards.");
        assertFalse(ProductsContent.frag.progress.isShowing());
        // The failed reload leaves no rows, and the balance stays at 100, so the redeem did not
        // take any points either.
        assertEquals(0, laidOut(list).getChildCount());
        assertEquals(100, Backend.get("_User", userId).getInt("storePoints"));
    }

    /** The server holds the rules too, whatever a client asks: points enough, one of a reward per month. */
    @Test
    public void rewardRulesHoldOnTheServer() throws Exception {
        String shop = shop();
        String tag = Backend.unique();
        product(shop, "Pin " + tag, 10);
        product(shop, "Tray " + tag, 50);
        signedInWith(40);
        // Calls purchaseProductForUser directly, past the list's checks, so the refusals come from
        // the server. 50 > 40 is refused, the first 10-point redeem succeeds, and the second hits
        // the monthly limit, which leaves 40 - 10 = 30 points and one receipt.
        assertEquals("Not enough store points", redeem(new BCPProduct("Tray " + tag, "", 50, "Tray " + tag)));
        assertNull(redeem(new BCPProduct("Pin " + tag, "", 10, "Pin " + tag)));
        assertEquals("You can only purchase one of this item each month.", redeem(new BCPProduct("Pin " + tag, "", 10, "Pin " + tag)));
        assertEquals(30, Backend.get("_User", userId).getInt("storePoints"));
        assertEquals(1, Backend.find("BCPProductReceipt", mine()).length());
    }

    @Test
    public void purchaseHistoryNewestFirst() throws Exception {
        String shop = shop();
        String tag = Backend.unique();
        product(shop, "Coin " + tag, 10);
        product(shop, "Cup " + tag, 10);
        EventList home = signedInWith(100);
        // Receipts are made through the server function, Coin before Cup, so the history must list
        // Cup first; each row yields the product name, then its button text.
        redeemAsServer("Coin " + tag);
        redeemAsServer("Cup " + tag);
        View screen = open(home, R.id.nav_history, ReceiptFragment.class).getView();
        Host.waitFor("receipts", () -> ReceiptsContent.RECEIPTS.size() == 2);
        assertEquals(List.of("Cup " + tag, "Resend Email", "Coin " + tag, "Resend Email"), Host.texts(laidOut((RecyclerView) screen)));
    }

    @Test
    public void resendReceiptEmail() throws Exception {
        String shop = shop();
        String name = "Token " + Backend.unique();
        product(shop, name, 10);
        EventList home = signedInWith(10);
        redeemAsServer(name);
        View screen = open(home, R.id.nav_history, ReceiptFragment.class).getView();
        // Also waits for parseSelf, because the resend click and the objectId read below both need
        // the stored receipt.
        Host.waitFor("receipt", () -> ReceiptsContent.RECEIPTS.size() == 1 && ReceiptsContent.RECEIPTS.get(0).parseSelf != null);
        laidOut((RecyclerView) screen).findViewById(R.id.resendEmailButton).performClick();
        waitForToast("Email resent.");
        String receipt = ReceiptsContent.RECEIPTS.get(0).parseSelf.getObjectId();
        // One MailLog from the redeem plus one from the resend makes two.
        assertEquals(2, Backend.find("MailLog", new JSONObject().put("receipt", Backend.pointer("BCPProductReceipt", receipt))).length());
    }

    /** No receipts: one placeholder row, whose resend button does nothing. */
    @Test
    public void emptyHistoryShowsPlaceholder() throws Exception {
        EventList home = signedInWith(0);
        View screen = open(home, R.id.nav_history, ReceiptFragment.class).getView();
        // With no receipts, the list holds one placeholder entry whose product name is this fixed
        // message.
        Host.waitFor("placeholder", () -> ReceiptsContent.RECEIPTS.size() == 1
                && "No Product Receipts Found".equals(ReceiptsContent.RECEIPTS.get(0).product.name));
        laidOut((RecyclerView) screen).findViewById(R.id.resendEmailButton).performClick();
        // An always-true wait gives queued work one turn, so any toast the click posts would show
        // up before the null check.
        Host.waitFor("the looper", () -> true);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // ---------- helpers ----------

    private EventList signedInWith(int storePoints) throws Exception {
        // A unique email keeps the users of different tests apart, and the password is derived
        // from it, so signing in needs nothing else.
        String email = "shop" + Backend.unique() + "@example.com";
        userId = Backend.createUser(email, "pw-" + email, new JSONObject().put("firstName", "Sam").put("lastName", "Shop")
                .put("storePoints", storePoints));
        return Host.signedIn(email, "pw-" + email);
    }

    private JSONObject mine() throws Exception {
        return new JSONObject().put("user", Backend.pointer("_User", userId));
    }

    /**
     * Selects the drawer item as a tap would, then waits until flContent holds a fragment of the
     * wanted type whose view exists, since the fragment swap and its view creation happen later.
     */
    private static <T extends Fragment> T open(EventList home, int item, Class<T> type) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(item));
        Host.waitFor(type.getSimpleName(), () -> type.isInstance(home.getSupportFragmentManager().findFragmentById(R.id.flContent))
                && home.getSupportFragmentManager().findFragmentById(R.id.flContent).getView() != null);
        return type.cast(home.getSupportFragmentManager().findFragmentById(R.id.flContent));
    }

    private static void waitForToast(String text) {
        Host.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Switches the billing stand-in between paid and unpaid, as only test code may. */
    private static void storePaid(boolean paid) throws Exception {
        // paidForTests is package-private and static, so a test in another package reaches it only
        // by reflection, and the value affects every BillingClient at once.
        Field field = BillingClient.class.getDeclaredField("paidForTests");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }

    /**
     * The save must fail with exactly "Not allowed". A successful save becomes an AssertionError,
     * which escapes because only ParseException is caught.
     */
    private static void assertRefused(User me) {
        try {
            me.parseSelf.save();
            throw new AssertionError("saved");
        } catch (ParseException e) {
            assertEquals("Not allowed", e.getMessage());
        }
    }

    /** The shop the app shows: the first BCPShop (made if there is none). */
    private static String shop() throws Exception {
        // Asks the REST classes endpoint for one BCPShop and creates a shop named Rewards only
        // when the results are empty, so all tests share one shop.
        JSONArray shops = new JSONObject(Backend.parse("GET", "classes/BCPShop?limit=1", null)).getJSONArray("results");
        return shops.length() > 0 ? shops.getJSONObject(0).getString("objectId")
                : Backend.create("BCPShop", new JSONObject().put("name", "Rewards"));
    }

    /** A product whose productIdentifier is its name. */
    private static String product(String shop, String name, int cost) throws Exception {
        return Backend.create("BCPProduct", new JSONObject().put("shop", Backend.pointer("BCPShop", shop)).put("name", name)
                .put("pointsCost", cost).put("productIdentifier", name).put("profilePicUrl", ""));
    }

    /**
     * Runs the purchaseProduct cloud function for userId straight against the backend, without the
     * app's screens or checks.
     */
    private void redeemAsServer(String productIdentifier) throws Exception {
        Backend.parse("POST", "functions/purchaseProduct", new JSONObject().put("productIdentifier", productIdentifier).put("userId", userId));
    }

    /** Redeems through the app's own call, past the list's checks; answers the server's refusal, or null. */
    private static String redeem(BCPProduct product) {
        // The callback runs later, so arrays carry its error and a done flag out of it; the flag
        // is needed because a null error also means success.
        Exception[] outcome = new Exception[1];
        boolean[] done = new boolean[1];
        product.purchaseProductForUser(User.getCurrentUser(), (s, e) -> {
            outcome[0] = e;
            done[0] = true;
        });
        Host.waitFor("redeem", () -> done[0]);
        return outcome[0] == null ? null : outcome[0].getMessage();
    }

    private static RecyclerView products(BCPShopFragment shop) {
        Host.waitFor("products list", () -> shop.getChildFragmentManager().findFragmentById(R.id.productsContent) != null
                && shop.getChildFragmentManager().findFragmentById(R.id.productsContent).getView() != null);
        return (RecyclerView) shop.getChildFragmentManager().findFragmentById(R.id.productsContent).getView();
    }

    private static BCPProduct product(String name) {
        for (BCPProduct p : ProductsContent.PRODUCTS) {
            if (name.equals(p.name)) return p;
        }
        return null;
    }

    private static View waitForRow(RecyclerView list, String name) {
        View[] row = new View[1];
        // Assigns inside the condition, so the row found on the passing check is the one returned.
        Host.waitFor(name + " row", () -> (row[0] = productRow(list, name)) != null);
        return row[0];
    }

    /** The laid-out row of the product with this name, or null while there is none. */
    private static View productRow(RecyclerView list, String name) {
        // Before the product has loaded, product(name) gives null, and indexOf then gives -1 here.
        int i = ProductsContent.PRODUCTS.indexOf(product(name));
        if (i < 0) return null;
        // Scrolling and then laying out binds the row at that position;
        // findViewHolderForAdapterPosition gives null for a position that has no bound view.
        list.scrollToPosition(i);
        laidOut(list);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
        return row == null ? null : row.itemView;
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // Measuring and laying out by hand at a fixed 1080x4000 makes the RecyclerView create and
        // bind child views for the rows that fit, which findViewById and getChildCount then see.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }
}
