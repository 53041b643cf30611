/*
 * Holds static lists behind a RecyclerView of game systems grouped under manufacturer headers.
 * loadGameSystems clears every list, shows a loading dialog on the registered fragment and asks
 * BCPGameSystem to load. On success, each system becomes a sub-entry and each distinct
 * manufacturer becomes a header. The headers are sorted by name and copied into GAMESYSTEMS, the
 * list the adapter shows. openCloseGameSystemHeader expands or collapses one header by inserting
 * or removing that manufacturer's systems in GAMESYSTEMS. setCaller must run before loading or
 * toggling, since both notify the caller's adapter.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GameSystemContent {
    public static GameSystemFragment frag;
    public static EventList creationActivity;

    public static RecyclerView caller;

    /**
     * An array of Game System entries
     */
    public static final List<GameSystemEntry> GAMESYSTEMS = new ArrayList<>();
    public static final List<GameSystemEntry> GAMESYSTEM_HEADERS = new ArrayList<>();
    public static final List<GameSystemEntry> GAMESYSTEM_HEADERS_OPEN = new ArrayList<>();
    /**
     * Every loaded system, kept so collapsed headers can be expanded again without reloading.
     */
    public static final List<GameSystemEntry> SUB_GAMESYSTEMS = new ArrayList<>();

    public static BCPGameSystem selectedGameSystem = null;

    public static void loadGameSystems() {
        clearGamesystems();
        clearGamesystemHeaders();
        clearGamesystemHeadersOpen();
        clearSubGamesystems();

        startLoadingDialog();

        selectedGameSystem = null;

        BCPGameSystem.loadAllGameSystems(new BCPStringCallback<String>() {
            @Override
            public void done(String object, Exception e) {
                hideLoadingDialog();

                if (e == null) {
                    // Headers are deduplicated with contains, which relies on
                    // GameSystemEntry.equals comparing header text.
                    Iterator iterator = BCPGameSystem.ALL_GAME_SYSTEMS.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Integer, BCPGameSystem> mapElement = (Map.Entry)iterator.next();

                        addSubGamesystem(new GameSystemEntry(mapElement.getValue()));

                        GameSystemEntry gamesystemHeader = new GameSystemEntry(mapElement.getValue().manufacturerName);

                        if (GAMESYSTEM_HEADERS.contains(gamesystemHeader) == false) {
                            addGamesystemHeader(gamesystemHeader);
                        }
                    }

                    // A header made from a null manufacturer name compares equal to every other
                    // header.
                    Collections.sort(GAMESYSTEM_HEADERS, new Comparator<GameSystemEntry>() {
                        @Override
                        public int compare(GameSystemEntry gs1, GameSystemEntry gs2) {
                            if (gs1.header != null && gs2.header != null) {
                                return gs1.header.compareTo(gs2.header);
                            }

                            return 0;
                        }
                    });

                    for (int i = 0; i < GAMESYSTEM_HEADERS.size(); i++) {
                        addGamesystem(GAMESYSTEM_HEADERS.get(i));
                    }

                    // Only headers are copied in, so the list starts fully collapsed.
                    caller.getAdapter().notifyDataSetChanged();
                } else {
                    Toast.makeText(caller.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void setFragment(GameSystemFragment fragment) {
        GameSystemContent.frag = fragment;
    }

    public static void setActivity(EventList activity) {
        GameSystemContent.creationActivity = activity;
    }

    /**
     * Shows nothing when no fragment is registered. A new non-cancelable dialog replaces
     * frag.progress on each call.
     */
    public static void startLoadingDialog() {
        if (frag != null) {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage("Loading game systems...");
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        if (frag != null && frag.progress != null && frag.progress.isShowing()) {
            frag.progress.dismiss();
        }
    }

    public static void setCaller(RecyclerView view) {
        caller = view;
    }

    private static void addGamesystem(GameSystemEntry item) {
        GAMESYSTEMS.add(item);
    }

    private static void addGamesystemHeader(GameSystemEntry item) {
        GAMESYSTEM_HEADERS.add(item);
    }

    private static void addSubGamesystem(GameSystemEntry item) {
        SUB_GAMESYSTEMS.add(item);
    }

    /**
     * Toggles a header. When opening, gsIndex becomes the position just after the header in
     * GAMESYSTEMS; for example, a header at index 2 gets its systems inserted starting at 3.
     */
    public static void openCloseGameSystemHeader(GameSystemEntry gsEntry) {
        int gsIndex = 0;

        if (GAMESYSTEM_HEADERS_OPEN.contains(gsEntry) == false) {
            GAMESYSTEM_HEADERS_OPEN.add(gsEntry);

            for (int i = 0; i < GAMESYSTEMS.size(); i++) {
                if (gsEntry.equals(GAMESYSTEMS.get(i))) {
                    gsIndex = i+1;
                }
            }


            // We must loop through all gamesystems + new open gamesystem.
            // When games are found for open gamesystem then add at index
            for (int i = 0; i < GAMESYSTEM_HEADERS.size(); i++) {

                // Only the header just opened matches, so its systems are inserted once,
                // consecutively and in SUB_GAMESYSTEMS order.
                if (GAMESYSTEM_HEADERS_OPEN.contains(GAMESYSTEM_HEADERS.get(i)) && GAMESYSTEM_HEADERS.get(i).header.equals(gsEntry.header)) {
                    for (int j = 0; j < SUB_GAMESYSTEMS.size(); j++) {
                        if (SUB_GAMESYSTEMS.get(j).gameSystem != null && SUB_GAMESYSTEMS.get(j).gameSystem.manufacturerName.equals(gsEntry.header)) {
                            GAMESYSTEMS.add(gsIndex, SUB_GAMESYSTEMS.get(j));

                            gsIndex++;
                        }
                    }
                }
            }
        } else {
            // Collapsing removes every system row whose manufacturer matches the header. Header
            // rows have a null gameSystem and are skipped.
            GAMESYSTEM_HEADERS_OPEN.remove(gsEntry);

            Iterator iterator = GAMESYSTEMS.iterator();
            while (iterator.hasNext()) {
                GameSystemEntry nextEntry = (GameSystemEntry) iterator.next();

                if (nextEntry.gameSystem != null) {
                    if (nextEntry.gameSystem.manufacturerName.equals(gsEntry.header))
                        iterator.remove();
                }
            }
        }

        caller.getAdapter().notifyDataSetChanged();
    }

    private static void clearGamesystems() {
        GameSystemContent.GAMESYSTEMS.clear();
    }

    private static void clearGamesystemHeaders() {
        GameSystemContent.GAMESYSTEM_HEADERS.clear();
    }
    private static void clearGamesystemHeadersOpen() {
        GameSystemContent.GAMESYSTEM_HEADERS_OPEN.clear();
    }
    private static void clearSubGamesystems() {
        GameSystemContent.SUB_GAMESYSTEMS.clear();
    }
}
