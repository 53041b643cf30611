/*
 * Hosts the main screen: a toolbar, a navigation drawer and one content frame, flContent, whose
 * fragment is swapped as the user moves between event lists, event details, search, the shop and
 * settings. Most methods are callbacks from hosted fragments. When an item is tapped, the activity
 * loads data through the model classes' asynchronous callbacks and then opens the next fragment or
 * dialog. Every replacement after the first goes onto the back stack under the name "eventList",
 * so Back walks back through them. A pairing tap passes through a load step and a scorecard check,
 * and ends in a results dialog chosen by game system code, with the pairing and a score flag
 * handed over as sticky EventBus events.
 */
package com.ralvalix.playerapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One activity implements the listener interface of each hosted fragment, so each of those
 * fragments reports its interactions here; the interactions that need nothing are empty methods at
 * the end of the class.
 */
public class EventList extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, EventFragment.OnListFragmentInteractionListener, EventInfo.OnFragmentInteractionListener, PlacingsFragment.OnListFragmentInteractionListener, PairingFragment.OnListFragmentInteractionListener, ScoreFragment.OnFragmentInteractionListener, ITCGameResults.OnFragmentInteractionListener, WHResultsFragment.OnFragmentInteractionListener, UserSettings.OnFragmentInteractionListener, PlayerEdit.OnFragmentInteractionListener, ListDownloadFragment.OnFragmentInteractionListener, XWingResultsFragment.OnFragmentInteractionListener, aboutUs.OnFragmentInteractionListener, RosterFragment.OnListFragmentInteractionListener, ForceUpdateChecker.OnUpdateNeededListener, SubscriptionFragment.OnFragmentInteractionListener, EventSearch.OnFragmentInteractionListener, BCPShopFragment.OnFragmentInteractionListener, BCPProductsListFragment.OnListFragmentInteractionListener, ReceiptFragment.OnListFragmentInteractionListener, InfinityResultsFragment.OnFragmentInteractionListener, KillTeamResultsFragment.OnFragmentInteractionListener, PlayerDetailFragment.OnFragmentInteractionListener, PodFragment.OnListFragmentInteractionListener, L5RGameResultsFragment.OnFragmentInteractionListener, ListSearchFragment.OnListFragmentInteractionListener, ListSearchFilterFragment.OnFragmentInteractionListener, BoltActionResultsFragment.OnFragmentInteractionListener, EventSearchFragment.OnListFragmentInteractionListener, EventSearchFilterFragment.OnFragmentInteractionListener, TeamRosterFragment.OnListFragmentInteractionListener, PlayerRegistrationFragment.OnFragmentInteractionListener, TeamPairingFragment.OnListFragmentInteractionListener, TeamCaptainPinFragment.OnFragmentInteractionListener, PlayerProfile.OnListFragmentInteractionListener, ListFeedbackFragment.OnFragmentInteractionListener, ListFeedbackTabFragment.OnFragmentInteractionListener, HtmlListFragment.OnFragmentInteractionListener, EventListTabFragment.OnFragmentInteractionListener, ShadespireResultsFragment.OnFragmentInteractionListener, AdepticonResultsFragment.OnFragmentInteractionListener, SeatedPairingFragment.OnListFragmentInteractionListener, SeatedPairingScoringFragment.OnListFragmentInteractionListener, CasualPairingListFragment.OnListFragmentInteractionListener, GameSystemFragment.OnListFragmentInteractionListener, CasualPairingCreationFragment.OnFragmentInteractionListener, FactionFragment.OnListFragmentInteractionListener, ScoringFormWebFragment.OnFragmentInteractionListener {

    // Analytics handle fetched once in onCreate with this activity as context.
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_event_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        Fragment fragment = null;
        try {
            // Built by reflection, so a failure is caught here and only its stack trace is
            // printed.
            fragment = EventListTabFragment.class.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The tab list is the starting content, and this replace is not added to the back stack,
        // so Back from it leaves the activity instead of emptying the frame.
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.flContent, fragment)
                .commit();


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's navigation icon to the drawer. It is registered as the
        // drawer listener so the icon follows drawer movement, and syncState then matches the icon
        // to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // This activity is passed as the listener, and onUpdateNeeded below is its callback for a
        // required update, receiving the URL to open.
        ForceUpdateChecker.check(this);


    }

    // Shows a two-button prompt. Update hands the URL to redirectStore, while "No, thanks"
    // finishes this activity, so the user does not carry on from this screen with the current
    // version.
    @Override
    public void onUpdateNeeded(final String updateUrl) {

        AlertDialog dialog = new AlertDialog.Builder(EventList.this)
                .setTitle("New version available")
                .setMessage("Please, update the app to the new version to continue.")
                .setPositiveButton("Update",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                redirectStore(updateUrl);
                            }
                        }).setNegativeButton("No, thanks",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create();
        dialog.show();
    }

    // Opens the URL with ACTION_VIEW so any installed app that can view it handles it, and
    // NEW_TASK starts that app in its own task. Uri.parse does not validate the string, and if no
    // app can view the result, startActivity throws ActivityNotFoundException.
    private void redirectStore(String updateUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(updateUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // Handles a tap on a pairing in a doubles event. It reloads the team pairing by id and opens
    // the results dialog directly with isDoubles true, but only when the first loaded pairing's
    // event is a doubles event. An error, an empty result or a non-doubles event leaves the screen
    // unchanged.
    @Override
    public void onListFragmentInteraction(BCPPairingListModel pairing, final boolean canScore) {
        Pairing.loadTeamPairingWithPairingId(pairing.pairingId, new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList pairings, Exception e) {
                if (e == null) {
                    if (pairings.size() > 0) {
                        Pairing singlePairing = (Pairing)pairings.get(0);
                        if(singlePairing.event.doublesEvent) {
                            Boolean score;
                            // Scoring is turned off once the event has ended or while either team
                            // slot is empty. For example, an ongoing event whose teamPlayer2 is
                            // still null gives false, so the form opens with canScore false.
                            if (singlePairing.event.ended || singlePairing.teamPlayer1 == null || singlePairing.teamPlayer2 == null) {
                                score = false;
                            } else {
                                score = true;
                            }
                            // Goes straight to the in-app results form, bypassing the web
                            // scorecard choice that single pairings go through in
                            // checkPairingsForScoreCard.
                            launchPairingScoreForm(score, singlePairing, true);
                        }
                    }
                }
            }
        });
    }

    // Opens a player profile dialog for a tapped placing. The event id comes from the roster
    // holder first and from the placings holder second; when neither holds an event, the tap is
    // ignored.
    @Override
    public void onListFragmentInteraction(Placing placing) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        String eventId = "";
        if(RosterContent.currentEvent != null) {
            eventId = RosterContent.currentEvent.eventId;
        } else if (PlacingsContent.currentEvent != null) {
            eventId = PlacingsContent.currentEvent.eventId;
        } else {
            return;
        }
        // Stored in the shared holder before the dialog is created, because
        // PlayerProfile.newInstance receives only the player id and the event id.
        PlayerProfileContent.placing = placing;
        PlayerProfile profileDialog = PlayerProfile.newInstance(placing.playerId, eventId);
        profileDialog.show(fragmentManager, "tag");
    }



    // Opens event details for a tapped event, but a non-subscriber may open only events whose end
    // date is no more than three days back.
    @Override
    public void onListFragmentInteraction(FullEvent event) {
        if(!User.getCurrentUser().subscribed){
            Calendar minCalendar = Calendar.getInstance();
            // Worked example: run at noon on the 10th, minCalendar becomes noon on the 7th. An
            // event ending at 11:00 on the 7th is before that moment and is refused with a toast,
            // while one ending at 13:00 on the 7th opens.
            minCalendar.add(Calendar.DAY_OF_YEAR, -3);
            if(event.eventEndDate.before(minCalendar.getTime())) {
                Toast.makeText(this, "Sorry, you must subscribe to the app to view events older than 3 days.", Toast.LENGTH_LONG).show();
                return;
            }
        }
        EventInfo eventInfoFrag = null;
        try {
            eventInfoFrag = EventInfo.newInstance(event.eventId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The pod holder is told to dismiss its fragment before the details replace the frame's
        // content.
        PodContent.dismissFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pushed onto the back stack under "eventList", so Back returns to the list that was
        // showing.
        fragmentManager.beginTransaction().replace(R.id.flContent, eventInfoFrag).addToBackStack("eventList").commit();
    }

    // Resends the email for a tapped receipt. A null receipt, or one whose parseSelf is null, is
    // ignored; otherwise a long toast reports success or failure. The toast uses the captured act
    // because inside the callback, this refers to the callback object.
    @Override
    public void onListFragmentInteraction(final BCPProductReceipt productReceipt) {
        if(productReceipt == null) {
            return;
        }
        if(productReceipt.parseSelf != null) {
            final EventList act = this;
            productReceipt.resendEmail(new BCPStringCallback<String>() {
                @Override
                public void done(String object, Exception e) {
                    if(e == null) {
                        Toast.makeText(act, "Email resent.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(act, "An error occured while resending your email.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    // Redeems a tapped shop product after a Yes/No confirmation; an unavailable product only shows
    // its unavailableReason as a toast.
    @Override
    public void onListFragmentInteraction(final BCPProduct productAt) {
        if(!productAt.available) {
            Toast.makeText(this, productAt.unavailableReason, Toast.LENGTH_LONG).show();
        } else {
            final EventList act = this;

            new AlertDialog.Builder(this)
                    .setTitle("Redeem Reward?")
                    .setMessage("Would you like to redeem this reward?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The loading dialog is shown before the purchase call and hidden
                            // first in its callback, on success and on error alike, so it closes
                            // whichever way the call reports back.
                            ProductsContent.startLoadingDialog();
                            productAt.purchaseProductForUser(User.getCurrentUser(), new BCPStringCallback<String>() {
                                @Override
                                public void done(String object, Exception e) {
                                    ProductsContent.hideLoadingDialog();
                                    if(e == null) {
                                        Toast.makeText(act, "Reward redeemed. Check your email for your reward.", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(act, "An error occured while redeeming your reward.", Toast.LENGTH_LONG).show();
                                    }
                                    // The current shop's products are reloaded after both
                                    // outcomes, so availability reflects the redemption attempt.
                                    ProductsContent.loadProducts(ProductsContent.shop);
                                }
                            });
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    // Chooses which web scoring form to open for a single pairing. When the event has a scorecard
    // and requires it, the token is requested with false as the second flag. When the event has no
    // scorecard, it is requested with true. When the scorecard is present but optional, the user
    // is asked, and Yes maps to false while No maps to true, matching the two fixed cases. Every
    // path fetches the token asynchronously and then pushes a ScoringFormWebFragment built from it
    // onto the back stack.
    public void checkPairingsForScoreCard(final BCPPairingListModel pairing, boolean canScore, final Pairing singlePairing, final boolean isDoubles) {
        if(singlePairing.event.scorecard != null && singlePairing.event.scorecardRequired) {
            pairing.getWebToken(EventList.this, false,isDoubles, new BCPStringCallback<String>() {
                @Override
                public void done(String webToken, Exception e) {
                    ScoringFormWebFragment scoringFormWebFragment = ScoringFormWebFragment.newInstance(webToken);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.flContent, scoringFormWebFragment).addToBackStack("eventList").commit();
                }
            });
        } else if (singlePairing.event.scorecard == null) {
            pairing.getWebToken(EventList.this, true, isDoubles,new BCPStringCallback<String>() {
                @Override
                public void done(String webToken, Exception e) {
                    ScoringFormWebFragment scoringFormWebFragment = ScoringFormWebFragment.newInstance(webToken);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.flContent, scoringFormWebFragment).addToBackStack("eventList").commit();
                }
            });
        } else {
            // The choices are shown as list items, so the click index is 0 for Yes and 1 for No;
            // closing the dialog any other way opens nothing.
            final CharSequence[] items = {"Yes", "No"};

            // This branch builds the framework dialog class rather than the AndroidX AlertDialog
            // imported above, hence the fully qualified name.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle("Do you want to view the detailed scorecard?");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        pairing.getWebToken(EventList.this, false, isDoubles,new BCPStringCallback<String>() {
                            @Override
                            public void done(String webToken, Exception e) {
                                ScoringFormWebFragment scoringFormWebFragment = ScoringFormWebFragment.newInstance(webToken);
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                fragmentManager.beginTransaction().replace(R.id.flContent, scoringFormWebFragment).addToBackStack("eventList").commit();
                            }
                        });
                    } else if (item == 1) {
                        pairing.getWebToken(EventList.this, true, isDoubles,new BCPStringCallback<String>() {
                            @Override
                            public void done(String webToken, Exception e) {
                                ScoringFormWebFragment scoringFormWebFragment = ScoringFormWebFragment.newInstance(webToken);
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                fragmentManager.beginTransaction().replace(R.id.flContent, scoringFormWebFragment).addToBackStack("eventList").commit();
                            }
                        });
                    }
                }
            });
            android.app.AlertDialog alert = builder.create();
            alert.show();
        }
    }

    // Picks the result form by the event's game system code.
    public void launchPairingScoreForm(boolean canScore, Pairing singlePairing, boolean isDoubles) {
        // Every branch posts the pairing and then the score flag as sticky EventBus events before
        // showing a dialog. Sticky events are held per event class, so the dialog can pick them up
        // after it is created, and each new post replaces the previously held Pairing and Boolean.
        // Only codes 1, 4, 8 and 42 and the final fallback consult isDoubles; code 6 instead
        // passes the pairing id, and code 0 builds its generic form with no arguments.
        if (singlePairing.event.gameSystem.code == 1) {
            EventBus.getDefault().postSticky(singlePairing);
            // canScore is autoboxed to Boolean here, so any Boolean posted sticky later takes its
            // place as the held value.
            EventBus.getDefault().postSticky(canScore);
            FragmentManager fm = getSupportFragmentManager();
            if(isDoubles) {
                GWGameResultsFragment gwGameResultsFragment = GWGameResultsFragment.newInstance(true);
                gwGameResultsFragment.show(fm, "fragment_gwgame_results");
            } else {
                // Without doubles, this form is built with its no-argument constructor, whereas
                // code 4 below always goes through newInstance(isDoubles).
                GWGameResultsFragment gWGameResultsFragment = new GWGameResultsFragment();
                gWGameResultsFragment.show(fm, "fragment_gwgame_results");
            }
        } else if (singlePairing.event.gameSystem.code == 12) {
            EventBus.getDefault().postSticky(singlePairing);
            EventBus.getDefault().postSticky(canScore);
            FragmentManager fm = getSupportFragmentManager();
            InfinityResultsFragment infinityResultFragment = new InfinityResultsFragment();
            infinityResultFragment.show(fm, "fragment_infinity_results");
        } else if (singlePairing.event.gameSystem.code == 11) {
            EventBus.getDefault().postSticky(singlePairing);
            EventBus.getDefault().postSticky(canScore);
            FragmentManager fm = getSupportFragmentManager();
            BoltActionResultsFragment boltFrag = new BoltActionResultsFragment();
            boltFrag.show(fm, "fragment_bolt_action_results");
        } else if (singlePairing.event.gameSystem.code == 2) {
            EventBus.getDefault().postSticky(singlePairing);
            EventBus.getDefault().postSticky(canScore);
            FragmentManager fm = getSupportFragmentManager();
            WHResultsFragment ResultsFrag = new WHResultsFragment();
            ResultsFrag.show(fm, "fragment_whresults");
        } else if (singlePairing.event.gameSystem.code == 4) {
            EventBus.getDefault().postSticky(singlePairing);
            EventBus.getDefault().postSticky(canScore);
            FragmentManager fm = getSupportFragmentManager();
            GWGameResultsFragment gwGameResultsFragment = GWGameResultsFragment.newInstance(isDoubles);
            gwGameResultsFragment.show(fm, "fragment_gwgame_results");
        } else if (singlePairing.event.gameSystem.code == 0) {
            EventBus.getDefault().postSticky(singlePairing);
            EventBus.getDefault().postSticky(canScore);
            FragmentManager fm = getSupportFragmentManager();
            GenericResultsFragment ResultsFrag = new GenericResultsFragment();
            ResultsFrag.show(fm, "fragment_generic_results");
        } else if (singlePairing.event.gameSystem.code == 3) {
            EventBus.getDefault().postSticky(singlePairing);
            EventBus.getDefault().postSticky(canScore);
            FragmentManager fm = getSupportFragmentManager();
            XWingResultsFragment xwingResultFragment = new XWingResultsFragment();
            xwingResultFragment.show(fm, "fragment_xwing_results");
        } else if (singlePairing.event.gameSystem.code == 6) {
            EventBus.getDefault().postSticky(singlePairing);
            EventBus.getDefault().postSticky(canScore);
            FragmentManager fm = getSupportFragmentManager();
            // This is the only form in this method that also receives the pairing id as an
            // argument.
            MalifauxSecondResultsFragment MalifauxResultFragment = MalifauxSecondResultsFragment.newInstance(singlePairing.pairingId);
            MalifauxResultFragment.show(fm, "fragment_malifiux_results_new_2.xml");
        } else if (singlePairing.event.gameSystem.code == 8) {
            EventBus.getDefault().postSticky(singlePairing);
            EventBus.getDefault().postSticky(canScore);
            FragmentManager fm = getSupportFragmentManager();
            if(isDoubles) {
                BloodBowlResultsFragment BloodBowlResultFragment = BloodBowlResultsFragment.newInstance(true);
                BloodBowlResultFragment.show(fm, "fragment_bloodbowl_results");
            } else {
                BloodBowlResultsFragment BloodBowlResultFragment = BloodBowlResultsFragment.newInstance(false);
                BloodBowlResultFragment.show(fm, "fragment_bloodbowl_results");
            }
        } else if (singlePairing.event.gameSystem.code == 9) {
            EventBus.getDefault().postSticky(singlePairing);
            EventBus.getDefault().postSticky(canScore);
            FragmentManager fm = getSupportFragmentManager();
            ShadespireResultsFragment ShadespireResultFragment = new ShadespireResultsFragment();
            ShadespireResultFragment.show(fm, "fragment_shadespire_results");
        } else if (singlePairing.event.gameSystem.code == 26) {
            EventBus.getDefault().postSticky(singlePairing);
            EventBus.getDefault().postSticky(canScore);
            FragmentManager fm = getSupportFragmentManager();
            KillTeamResultsFragment KillTeamResultFragment = new KillTeamResultsFragment();
            KillTeamResultFragment.show(fm, "fragment_kill_team_results");
        } else if (singlePairing.event.gameSystem.code == 10) {
            EventBus.getDefault().postSticky(singlePairing);
            EventBus.getDefault().postSticky(canScore);
            FragmentManager fm = getSupportFragmentManager();
            L5RGameResultsFragment l5rResultFragment = new L5RGameResultsFragment();
            l5rResultFragment.show(fm, "fragment_l5r_game_results");
        } else if (singlePairing.event.gameSystem.code == 42) {
            EventBus.getDefault().postSticky(singlePairing);
            EventBus.getDefault().postSticky(canScore);
            FragmentManager fm = getSupportFragmentManager();
            if(isDoubles) {
                ArmadaResultsFragment armadaResultsFragment = ArmadaResultsFragment.newInstance(true);
                armadaResultsFragment.show(fm, "fragment_armada_results");
            } else {
                ArmadaResultsFragment armadaResultsFragment = ArmadaResultsFragment.newInstance(false);
                armadaResultsFragment.show(fm, "fragment_armada_results");
            }
        } else {
            // Any code not listed above falls back to the generic form with the doubles flag
            // passed through. For example, code 5 with isDoubles true gives
            // GenericResultsFragment.newInstance(true), while code 0 above gets the no-argument
            // form.
            EventBus.getDefault().postSticky(singlePairing);
            EventBus.getDefault().postSticky(canScore);
            FragmentManager fm = getSupportFragmentManager();
            GenericResultsFragment ResultsFrag = GenericResultsFragment.newInstance(isDoubles);
            ResultsFrag.show(fm, "fragment_generic_results");
        }
    }

    // Handles a tap on a single pairing. It loads the pairing by id, works out whether the player
    // may score, and hands off to checkPairingsForScoreCard with isDoubles false. A load error and
    // an empty result both show the same toast asking the player to contact the organizer.
    @Override
    public void onListFragmentInteraction(final BCPPairingListModel pairing) {


        final EventList act = this;
        Pairing.loadPairingWithPairingId(pairing.pairingId,new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList pairings, Exception e) {
                if (e == null) {
                    if (pairings.size() > 0) {
                        Pairing singlePairing = (Pairing)pairings.get(0);
                        Boolean score;
                        // Scoring needs all four conditions: passwords enabled on the event held
                        // in PairingsContent, the event not ended, and both players present. For
                        // example, an ongoing event with passwords on but player2 null gives
                        // false. PairingsContent.currentEvent must already be set when this
                        // callback runs.
                        if (PairingsContent.currentEvent.passwordsEnabled && !PairingsContent.currentEvent.ended && singlePairing.player1 != null && singlePairing.player2 != null) {
                            score = true;
                        } else {
                            score = false;
                        }
                        checkPairingsForScoreCard(pairing, score, singlePairing, false);
                    } else {
                        Toast.makeText(act, "Please speak to your event organizer to submit results for this game.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(act, "Please speak to your event organizer to submit results for this game.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    // Applies the same three-day gate as the FullEvent handler, but reads actualEndDate and does
    // not dismiss the pod fragment before replacing the content.
    @Override
    public void onListFragmentInteraction(EventItem event) {
        // Any exception in the gate, such as a null current user, is treated as an expired
        // session; the user gets a toast and nothing opens.
        try {
            if(!User.getCurrentUser().subscribed){
                Calendar minCalendar = Calendar.getInstance();
                minCalendar.add(Calendar.DAY_OF_YEAR, -3);
                if(event.actualEndDate.before(minCalendar.getTime())) {
                    Toast.makeText(this, "Sorry, only subscribers can view events older than 3 days.", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Your login session has timed out. Please log out and then back in to continue.", Toast.LENGTH_LONG).show();
            return;
        }
        EventInfo eventInfoFrag = null;
        try {
            eventInfoFrag = EventInfo.newInstance(event.eventId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.flContent, eventInfoFrag).addToBackStack("eventList").commit();
    }

    // Back first closes an open drawer. Only when the drawer is already closed does the default
    // handling pop the fragment back stack or leave the activity.
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.event_list, menu);
        return true;
    }

    // Returns true for every item, including unknown ones, which only get an "invalid option"
    // toast.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {


            case R.id.search_events:
                // Search filters are reset to their defaults before the fragment is created, so
                // each search from the menu starts from the defaults. Any exception is dropped and
                // the current content stays.
                try {
                    EventSearchContent.setDefaults();
                    EventSearchFragment fragment = EventSearchFragment.newInstance(1);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.flContent, fragment).addToBackStack("eventList").commit();
                } catch (Exception e) {

                }
                break;
            default:
                Toast.makeText(this, "invalid option", Toast.LENGTH_LONG).show();

        }
        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        final int id = item.getItemId();

        Fragment fragment = null;
        try {
            if (id == R.id.nav_events) {
                EventSearchContent.setDefaults();
                fragment = EventSearchFragment.newInstance(1);
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.flContent, fragment).addToBackStack("eventList").commit();

                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                return true;
            } else if (id == R.id.nav_my_events) {
                fragment = EventListTabFragment.newInstance();
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.flContent, fragment).addToBackStack("eventList").commit();

                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                return true;
            } else if (id == R.id.nav_logout) {
                // Logout does not close the drawer. When logOut calls back, its callback starts
                // LoginActivity without looking at the error and then finishes this activity, so
                // Back cannot return here.
                User.logOut(new BCPStringCallback<String>() {
                    @Override
                    public void done(String object, Exception e) {
                        Intent intent = new Intent(EventList.this, LoginActivity.class);
                        EventList.this.startActivity(intent);
                        EventList.this.finish();
                    }
                });
            } else if (id == R.id.nav_settings) {
                fragment = UserSettings.newInstance();
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.flContent, fragment).addToBackStack("eventList").commit();

                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                return true;
            } else if (id == R.id.nav_subscription) {
                fragment = SubscriptionFragment.newInstance();
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.flContent, fragment).addToBackStack("eventList").commit();

                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                return true;
            } else if (id == R.id.nav_redeem) {
                fragment = BCPShopFragment.newInstance();
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.flContent, fragment).addToBackStack("eventList").commit();

                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                return true;
            } else if (id == R.id.nav_history) {
                fragment = ReceiptFragment.newInstance(1);
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.flContent, fragment).addToBackStack("eventList").commit();

                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                return true;
            } else if (id == R.id.nav_search_lists) {

                // List search is limited to a logged-in subscriber; anyone else gets a toast, and
                // the drawer stays open.
                if (User.getCurrentUser() != null && User.getCurrentUser().subscribed) {
                    fragment = ListSearchFragment.newInstance(1);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.flContent, fragment).addToBackStack("eventList").commit();

                    DrawerLayout drawer = findViewById(R.id.drawer_layout);
                    drawer.closeDrawer(GravityCompat.START);
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), "You must be a subscriber to search lists.", Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.nav_casual_games) {
                // Unlike the other fragment branches, this one has no return of its own and
                // reaches the final return true after the try.
                fragment = CasualPairingListFragment.newInstance(1);
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.flContent, fragment).addToBackStack("eventList").commit();

                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
            }
        } catch (Exception e) {}

        return true;
    }

    // This handler and the ones below are no-ops: these fragment interactions need no action from
    // this activity.
    @Override
    public void onListFragmentInteraction(Player player) {

    }
    @Override
    public void onListFragmentInteraction(Player player, boolean isTeam) {

    }

    public void onListFragmentInteraction(Pairing pairing) {

    }

    public void onListFragmentInteraction(TeamPairingListModel item) {

    }



    // One Uri handler serves every listener interface here that declares
    // onFragmentInteraction(Uri), because one Java method can implement matching methods from
    // several interfaces.
    @Override
    public void onFragmentInteraction(Uri uri) {
        return;
    }

    @Override
    public void onListFragmentInteraction(PlayerProfileMetricsItem item) {

    }

    @Override
    public void onListFragmentInteraction(GameSystemEntry item) {

    }

    @Override
    public void onListFragmentInteraction(ListSearchEntry item) {

    }

    @Override
    public void onListFragmentInteraction(FactionEntry item) {

    }

    @Override
    public void onListFragmentInteraction(BCPSeatedPairingPlayerModel item) {

    }

    @Override
    public void onListFragmentInteraction(SeatedPairingEntry item) {

    }

    @Override
    public void onListFragmentInteraction(BCPCasualPairing item) {

    }
}
