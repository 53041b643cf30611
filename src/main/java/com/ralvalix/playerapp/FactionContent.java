/*
 * Static store behind a collapsible faction list. loadFactions clears every list, fetches the
 * armies for a game system, and builds FACTION_ARMIES with every army and FACTION_HEADERS with one
 * sorted entry per distinct non-null faction. FACTIONS is what the RecyclerView in caller
 * displays: all armies when no army has a faction, otherwise the headers, into which
 * openCloseFactionHeader splices or removes a faction's armies. setCaller must be called before a
 * load completes or a header is toggled, because both notify caller's adapter; setFragment lets
 * the loading dialog appear on frag.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the faction headers and armies loaded for a game system.
 */
public class FactionContent {
    /**
     * The entries currently shown in the list.
     */
    public static final List<FactionEntry> FACTIONS = new ArrayList<FactionEntry>();
    /**
     * Holds no duplicates, because contains relies on FactionEntry.equals, which compares header
     * names.
     */
    public static final List<FactionEntry> FACTION_HEADERS = new ArrayList<FactionEntry>();
    /**
     * Headers that are currently expanded; toggling a header adds it here or removes it again.
     */
    public static final List<FactionEntry> FACTION_HEADERS_OPEN = new ArrayList<FactionEntry>();
    /**
     * Every loaded army, in the order the load returned them; it is the source for expanding
     * headers.
     */
    public static final List<FactionEntry> FACTION_ARMIES = new ArrayList<FactionEntry>();
    public static RecyclerView caller = null;
    public static FactionFragment frag = null;
    public static CasualPairingCreationFragment playerFrag = null;
    /**
     * Reset on every load, so a selection never survives a switch of game system.
     */
    public static Army selectedArmy = null;

    public static void loadFactions(BCPGameSystem system) {
        clearFactions();
        clearFactionHeaders();
        clearFactionHeadersOpen();
        clearFactionArmies();
        startLoadingDialog();
        selectedArmy = null;
        Army.loadAllArmiesForSystem(system, new BCPArrayCallback<ArrayList>() {
            @Override

            public void done(final ArrayList armies, Exception exception) {
                // Dismissed before the exception check, so the dialog also closes when the load
                // fails.
                hideLoadingDialog();
                if (exception == null) {
                    for (int i = 0; i < armies.size(); i++) {
                        Army army = new Army((ParseObject) armies.get(i));
                        FactionEntry entry = new FactionEntry(army);
                        addFactionArmy(entry);
                        String faction = army.itcFaction;
                        FactionEntry factionEntry = new FactionEntry(faction);
                        // Each faction gets one header; for example, armies with factions X, Y, X
                        // give headers X and Y. An army with a null faction gets no header, so it
                        // is listed only when no army has a faction at all.
                        if (!FACTION_HEADERS.contains(factionEntry) && faction != null) {
                            addFactionHeader(factionEntry);
                        }
                    }

                    //Add every army if there are no factions
                    if (FACTION_HEADERS.size() == 0) {
                        for (int j = 0; j < FACTION_ARMIES.size(); j++) {
                            addFaction(FACTION_ARMIES.get(j));
                        }
                        caller.getAdapter().notifyDataSetChanged();
                    } else {
                        //Sort alphabetically before adding
                        Collections.sort(FACTION_HEADERS, new Comparator<FactionEntry>() {
                            @Override
                            public int compare(FactionEntry o1, FactionEntry o2) {
                                //Just incase one of them is null do this
                                if (o1.factionHeader == null || o2.factionHeader == null)
                                    return 0;
                                // A case-sensitive String order, so "Zeta" sorts before "alpha".
                                return o1.factionHeader.compareTo(o2.factionHeader);
                            }
                        });
                        for (int k = 0; k < FACTION_HEADERS.size(); k++) {
                            addFaction(FACTION_HEADERS.get(k));
                        }
                        caller.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        });
    }

    public static void setFragment(FactionFragment pf) {
        frag = pf;
    }

    public static void setPlayerFragment(CasualPairingCreationFragment fragment) {
        playerFrag = fragment;
    }

    /**
     * Shows nothing unless setFragment was called first; the dialog is stored on the fragment so
     * hideLoadingDialog can find it.
     */
    public static void startLoadingDialog() {
        if (frag != null) {

            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage("Loading factions...");
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        if (frag != null) {
            if (frag.progress != null && frag.progress.isShowing()) {
                frag.progress.dismiss();
            }
        }
    }

    public static void setCaller(RecyclerView caller) {
        FactionContent.caller = caller;
    }

    private static void addFaction(FactionEntry item) {
        FACTIONS.add(item);
    }

    private static void addFactionHeader(FactionEntry item) {
        FACTION_HEADERS.add(item);
    }

    private static void addFactionArmy(FactionEntry item) {
        FACTION_ARMIES.add(item);
    }

    /**
     * Toggles a header. Opening inserts that faction's armies right after the header, in
     * FACTION_ARMIES order, and closing removes them. For example, with FACTIONS [A, B, C] and B
     * being opened, i becomes 2 and B's armies b1 and b2 give [A, B, b1, b2, C].
     */
    public static void openCloseFactionHeader(FactionEntry faction) {
        if (!(FACTION_HEADERS_OPEN.contains(faction)))
        {
            FACTION_HEADERS_OPEN.add(faction);
            // insert position is right after the (last) matching header, or 0 if none
            int i = 0;
            for(int m=0; m<FactionContent.FACTIONS.size();m++){
                if(faction.equals(FactionContent.FACTIONS.get(m))){
                    i = m + 1;
                }
            }
            // Headers are distinct, so the inner loop runs for at most one header.
            for(int j=0; j<FACTION_HEADERS.size();j++){
                if(FACTION_HEADERS.get(j).equals(faction)){
                    for(int k=0; k<FACTION_ARMIES.size();k++){
                        if(FACTION_ARMIES.get(k).army != null && FACTION_ARMIES.get(k).army.itcFaction != null && FACTION_ARMIES.get(k).army.itcFaction.equals(faction.factionHeader)) {
                            FactionContent.FACTIONS.add(i, FACTION_ARMIES.get(k));
                            i++;
                        }
                    }
                }
            }
        }
        else
        {
            FACTION_HEADERS_OPEN.remove(faction);

            Iterator<FactionEntry> iterator = FactionContent.FACTIONS.iterator();
            while (iterator.hasNext()) {
                FactionEntry entry = iterator.next();
                // Closing removes every army row of that faction wherever it sits in the list, not
                // only the rows directly under the header.
                if (entry.army != null && entry.army.itcFaction.equals(faction.factionHeader)) {
                    iterator.remove();
                }
            }
        }
        // Requires caller to be set; the list is redrawn after both opening and closing.
        caller.getAdapter().notifyDataSetChanged();
    }

    private static void clearFactions() {
        FACTIONS.clear();
    }

    private static void clearFactionHeaders() {
        FACTION_HEADERS.clear();
    }

    private static void clearFactionHeadersOpen() {
        FACTION_HEADERS_OPEN.clear();
    }

    private static void clearFactionArmies() {
        FACTION_ARMIES.clear();
    }


}
