/*
 * Wraps a Parse "Event" object as a plain Java model. The constructor copies each field out of the
 * ParseObject, turns the mission lists into maps keyed by round number, parses the stored round
 * timer settings, and keeps the source object in parseSelf. Static loaders query Parse in the
 * background and pass built models or sorted player lists to callbacks. Instance methods change
 * fields on both the model and parseSelf, then save parseSelf. Round timers are watched live
 * through Firebase Realtime Database listeners kept in a shared static map, so unobserveAllTimers
 * can later detach every one of them.
 */
package com.ralvalix.playerapp;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FullEvent {
	public boolean userIsCaptain;
	public boolean userIsPlayer;
	public Location location;
	public boolean hidePlacings;
	public int pointsValue;
	public boolean sponsored;
	public boolean hideRoster;
	public boolean hideLists;
	public boolean usingSports;
	public boolean boardGameEvent;
	public boolean teamEvent;
	public boolean doublesEvent;
	public int podRound;
	public boolean displayOverall;
	public boolean noTies;
	public boolean useNOVAPairings;
	public boolean usingATCScoring;
	public boolean useRealPods;
	public int realPodsSize;
	public BCPGameSystem gameSystem;
	/**
	 * Raw list of maps cast straight from the stored value; stays null when the event has no such
	 * key, unlike the boolean flags, which get explicit defaults.
	 */
	public ArrayList<HashMap> pairingMetrics;
	public ArrayList<HashMap> placingMetrics;
	
	public boolean usingITCMissions;
	//Map of mission number (round number) to mission
	public HashMap<Integer, ITCMission> itcMissions;
	/**
	 * Keyed from round 1 like itcMissions; filled by the constructor, or replaced in memory by
	 * initializeWarmachineTournament.
	 */
	public HashMap<Integer, WHMission> whMissions;
	public HashMap<Integer, AoSMission> aosMissions;
	
	/**
	 * Backing object that startTournament and endTournament modify and save, and that
	 * loadAllSubEvents and initializeWarmachineTournament use as a query pointer; when there is no
	 * source data it is a new, unsaved "Event".
	 */
	public final ParseObject parseSelf;
	
	
	/**
	 * Read from the "ITCAccessCode" key.
	 */
	public boolean hasITCAccessToken;
	public String eventName;
	public int numberOfRounds;
	public String eventId;
	public boolean started;
	public boolean ended;
	public int currentRound;
	public String url;
	public String externalUrl;
	public boolean usingOnlineReg;
	/**
	 * Holds the stored "eventType" value.
	 */
	public int ITCEvent;
	public String eventDescription;
	public int numTickets;
	public double ticketPrice;
	public String photoUrl;
	public Date refundDate;
	public int gameType;
	public Date eventDate;
	public Date eventEndDate;
	/**
	 * Read from the "enablePasswords" key.
	 */
	public boolean passwordsEnabled;
	public boolean passwordlessScoring;
	/**
	 * An empty string rather than null when the event has no parent.
	 */
	public String parentEventId;
	/**
	 * When the stored value is absent or fails the cast, defaults to allowing text, images and
	 * files.
	 */
	public HashMap<String, Boolean> listOptions;
	public boolean listsLocked;
	public boolean adepticonTeamEvent;
	public boolean scorecardRequired;
	public ScoreCard scorecard;
	/**
	 * Round number to a map with "startTime" and "endTime" (Date or null) and "timerLength"; null
	 * when the event stores no timers.
	 */
	public HashMap<Integer, HashMap<String, Object>> roundTimers;
	
	public ArrayList availableCurrencies;
	
	/**
	 * A null object gives an empty model whose parseSelf is a new Event. Otherwise every field is
	 * copied from the object: keys checked with containsKey get explicit defaults, and the rest
	 * are read unconditionally.
	 */
	public FullEvent(ParseObject object) {
		if (object != null) {
		if (object.containsKey("location")) {
			this.location = new Location((ParseObject) object.get("location"));
		}
		//ITC Missions
		ArrayList baseMissions = (ArrayList) object.getList("ITCMissions");
		// The map is created even when the list is absent, so the mission getters return null
		// instead of throwing on events built here.
		this.itcMissions = new HashMap<Integer, ITCMission>();
		if (baseMissions != null) {
			for (int i = 0; i < baseMissions.size(); i++) {
				// List index i becomes round i + 1, so the third mission (index 2) is stored under
				// round 3.
				this.itcMissions.put(i + 1, new ITCMission((ParseObject)baseMissions.get(i)));
			}
		}
		
		//WH Missions
		ArrayList whMissions = (ArrayList) object.getList("WHMissions");
		this.whMissions = new HashMap<Integer, WHMission>();
		if (whMissions != null) {
			for ( int i = 0; i < whMissions.size(); i++) {
				this.whMissions.put(i + 1, new WHMission((ParseObject)whMissions.get(i)));
			}
		}
		
		//AoS Missions
		ArrayList aosMissions = (ArrayList) object.getList("AoSMissions");
		this.aosMissions = new HashMap<Integer, AoSMission>();
		if (aosMissions != null) {
			for ( int i = 0; i < aosMissions.size(); i++) {
				this.aosMissions.put(i + 1, new AoSMission((ParseObject)aosMissions.get(i)));
			}
		}
		
		if (object.containsKey("hidePlacings")) {
			this.hidePlacings = object.getBoolean("hidePlacings");
		} else {
			this.hidePlacings = false;
		}
		if (object.containsKey("pointsValue")) {
			this.pointsValue = object.getInt("pointsValue");
		} else {
			this.pointsValue = 0;
		}
		if (object.containsKey("sponsored")) {
			this.sponsored = object.getBoolean("sponsored");
		} else {
			this.sponsored = false;
		}
		if (object.containsKey("hideRoster")) {
			this.hideRoster = object.getBoolean("hideRoster");
		} else {
			this.hideRoster = false;
		}
		if (object.containsKey("hideLists")) {
			this.hideLists = object.getBoolean("hideLists");
		} else {
			this.hideLists = false;
		}
		if (object.containsKey("usingSports")) {
			this.usingSports = object.getBoolean("usingSports");
		} else {
			this.usingSports = false;
		}
		if (object.containsKey("boardGameEvent")) {
			this.boardGameEvent = object.getBoolean("boardGameEvent");
		} else {
			this.boardGameEvent = false;
		}
		if (object.containsKey("podRound")) {
			this.podRound = object.getInt("podRound");
		} else {
			this.podRound = 0;
		}
		if (object.containsKey("displayOverall")) {
			this.displayOverall = object.getBoolean("displayOverall");
		} else {
			this.displayOverall = false;
		}
		if (object.containsKey("noTies")) {
			this.noTies = object.getBoolean("noTies");
		} else {
			this.noTies = false;
		}
		if (object.containsKey("useNOVAPairings")) {
			this.useNOVAPairings = object.getBoolean("useNOVAPairings");
		} else {
			this.useNOVAPairings = false;
		}
		if (object.containsKey("usingATCScoring")) {
			this.usingATCScoring = object.getBoolean("usingATCScoring");
		} else {
			this.usingATCScoring = false;
		}
		if (object.containsKey("gameSystem")) {
			// Left null when the event has no game system, so callers must check it before use.
			this.gameSystem = new BCPGameSystem(object.getParseObject("gameSystem"));
		} else {
			this.gameSystem = null;
		}
		if (object.containsKey("pairingMetrics")) {
			this.pairingMetrics = (ArrayList) object.get("pairingMetrics");
		}
		if (object.containsKey("placingMetrics")) {
			this.placingMetrics = (ArrayList) object.get("placingMetrics");
		}
		// From here on, the keys are read without a containsKey check.
		this.hasITCAccessToken = object.getBoolean("ITCAccessCode");
		this.eventName = object.getString("name");
		this.numberOfRounds = object.getInt("numberOfRounds");
		this.eventId = object.getString("eventId");
		this.started = object.getBoolean("started");
		this.ended = object.getBoolean("ended");
		this.currentRound = object.getInt("currentRound");
		this.usingITCMissions = object.getBoolean("usingITCMissions");
		this.usingOnlineReg = object.getBoolean("usingOnlineReg");
		this.externalUrl = object.getString("externalUrl");
		this.url = object.getString("url");
		this.ITCEvent = object.getInt("eventType");
		this.eventDescription = object.getString("eventDescription");
		this.numTickets = object.getInt("numTickets");
		this.ticketPrice = object.getDouble("ticketPrice");
		this.photoUrl = object.getString("photoUrl");
		this.refundDate = object.getDate("refundDate");
		this.gameType = object.getInt("gameType");
		this.eventDate = object.getDate("eventDate");
		this.eventEndDate = object.getDate("eventEndDate");
		this.passwordsEnabled = object.getBoolean("enablePasswords");
		if (object.containsKey("passwordlessScoring")) {
			// Read through a Boolean cast rather than getBoolean, unlike the other flags.
			this.passwordlessScoring = (Boolean) object.get("passwordlessScoring");
		} else {
			this.passwordlessScoring = false;
		}
		if (object.containsKey("teamEvent")) {
            this.teamEvent = object.getBoolean("teamEvent");
		} else {
			this.teamEvent = false;
		}
		if (object.containsKey("doublesEvent")) {
            this.doublesEvent = object.getBoolean("doublesEvent");
		} else {
			this.doublesEvent = false;
		}
		if (object.containsKey("useRealPods")) {
            this.useRealPods = object.getBoolean("useRealPods");
		} else {
			this.useRealPods = false;
		}
		if (object.containsKey("realPodsSize")) {
            this.realPodsSize = object.getInt("realPodsSize");
		} else {
			this.realPodsSize = 0;
		}
		if (object.containsKey("parentEventId")) {
			this.parentEventId = object.getString("parentEventId");
		} else {
			this.parentEventId = "";
		}
		if (object.containsKey("listOptions")) {
			// The generic cast is unchecked, so only a value that is not a HashMap at all throws
			// here; a HashMap with other value types passes through.
			try {
				this.listOptions = (HashMap<String, Boolean>) object.get("listOptions");
			} catch (Exception e) {
				// Same defaults as the absent-key branch below, so a malformed value behaves like
				// a missing one.
				this.listOptions = new HashMap<String, Boolean>();
				listOptions.put("allowsText", true);
				listOptions.put("allowsImages", true);
				listOptions.put("allowsFiles", true);
			}
		} else {
			this.listOptions = new HashMap<String, Boolean>();
			listOptions.put("allowsText", true);
			listOptions.put("allowsImages", true);
			listOptions.put("allowsFiles", true);
		}
		if (object.containsKey("listsLocked")) {
			this.listsLocked = object.getBoolean("listsLocked");
		} else {
			this.listsLocked = false;
		}
		
		if (object.containsKey("adepticonTeamEvent")) {
			this.adepticonTeamEvent = object.getBoolean("adepticonTeamEvent");
		} else {
			this.adepticonTeamEvent = false;
		}

		if (object.containsKey("scorecardRequired")) {
			this.scorecardRequired = object.getBoolean("scorecardRequired");
		} else {
			this.scorecardRequired = false;
		}

		if (object.containsKey("scorecard")) {
			// Stays null when absent.
			this.scorecard = new ScoreCard(object.getParseObject("scorecard"));
		}
        
        if (object.containsKey("roundTimers")) {
            this.roundTimers = new HashMap<Integer, HashMap<String, Object>>();
            // The stored map is cast as a whole; its keys are the round numbers as strings.
            for (Map.Entry<String, HashMap<String,Object>> entry :
                 ((HashMap<String, HashMap<String,Object>>)object.get("roundTimers")).entrySet()) {
                
                // Keys are round numbers stored as strings
                String key = entry.getKey();
                // A key that does not parse as an integer falls back to round 0, so several bad
                // keys overwrite one another there.
                Integer value = 0;
                try {
                    value = Integer.parseInt(key);
                } catch (Exception e) {
                    value = 0;
                }
                
                HashMap<String, Object> settings = entry.getValue();
                
                // The pattern expects a literal T between the date and the time, followed by a
                // zone offset.
                SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                
                Date startTime = null;
                Date endTime = null;
                // The single catch resets startTime, and endTime was either never assigned or
                // failed, so any parse failure leaves both times null.
                try {
                    startTime = dateParser.parse((String)settings.get("startTime"));
                    endTime = dateParser.parse((String)settings.get("endTime"));
                } catch (ParseException e) {
                    startTime = null;
                }
                // Stored as-is from the map, without range checks.
                Integer timerLength = (Integer)settings.get("timerLength");
                
                HashMap<String, Object> timerData = new HashMap<String, Object>();
                timerData.put("startTime", startTime);
                timerData.put("endTime", endTime);
                timerData.put("timerLength", timerLength);
                
                // A later entry for the same round number replaces an earlier one.
                this.roundTimers.put(value, timerData);
            }
        }
		
		// Assigned once in each branch because parseSelf is final.
		this.parseSelf = object;
        } else {
            this.parseSelf = ParseObject.create("Event");
        }
	}

    /**
     * Leaves every field at its Java default, including null mission maps, so the mission getters
     * are for instances built from a ParseObject.
     */
    public FullEvent() {
        this.parseSelf = ParseObject.create("Event");
    }
	
	/**
	 * Round numbers start at 1; a round with no mission, or an event with no ITC missions, gives
	 * null.
	 */
	public ITCMission getITCMissionForRound(int roundNum) {
		return this.itcMissions.get(new Integer(roundNum));
	}
	
	public WHMission getWHMissionForRound(int roundNum) {
		return this.whMissions.get(new Integer(roundNum));
	}
	
	public AoSMission getAoSMissionForRound(int roundNum) {
		return this.aosMissions.get(new Integer(roundNum));
	}
	
	/**
	 * Matches TeamPlayer rows whose "event" pointer points to the Event carrying this eventId, up
	 * to 2000 rows, with team, army and nested player data fetched in the same request. On success
	 * the callback gets the list sorted by name ignoring case, plus null; on failure it gets null
	 * and the exception.
	 */
	public static void loadTeamPlayers(final String eventId, final BCPArrayCallback<ArrayList> callback) {
		ParseQuery eventQuery = ParseQuery.getQuery("Event");
		eventQuery.whereEqualTo("eventId", eventId);
		ParseQuery query = ParseQuery.getQuery("TeamPlayer");
		query.whereMatchesQuery("event", eventQuery);
		query.setLimit(2000);
		query.include("team");
		query.include("teamCaptain");
		query.include("army");
		query.include("event");
		query.include("players");
		query.include("players.team");
		query.include("players.user");
		query.include("players.army");
		query.include("players.event");
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> list, com.parse.ParseException e) {
				if (e == null) {

                    ArrayList teamPlayersList = new ArrayList<TeamPlayer>();
                    for (int i = 0; i < list.size(); i++) {
                        teamPlayersList.add(TeamPlayer.teamPlayerWithParseObject(list.get(i)));
                    }

                    Collections.sort(teamPlayersList, new Comparator<TeamPlayer>() {
                        public int compare(TeamPlayer p1, TeamPlayer p2) {
                            // Case-insensitive, so "alpha" sorts before "Bravo".
                            return p1.name.compareToIgnoreCase(p2.name);
                        }
                    });
                    callback.done(teamPlayersList, null);

				} else {
					//Error
					callback.done(null, e);
				}
			}
		});
	}
	
	/**
	 * Same event matching and 2000-row limit as loadTeamPlayers, but for Player rows, sorted by
	 * the linked user's first name and then last name.
	 */
	public static void loadPlayers(final String eventId, final BCPArrayCallback<ArrayList> callback) {
		ParseQuery eventQuery = ParseQuery.getQuery("Event");
		eventQuery.whereEqualTo("eventId", eventId);
		ParseQuery query = ParseQuery.getQuery("Player");
		query.whereMatchesQuery("event", eventQuery);
		query.setLimit(2000);
		query.include("team");
		query.include("user");
		query.include("army");
		query.include("event");
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> list, com.parse.ParseException e) {
				if (e == null) {
                    ArrayList playersList = new ArrayList<Player>();
                    for (int i = 0; i < list.size(); i++) {
                        playersList.add(Player.playerWithParseObject(list.get(i)));
                    }
				    Collections.sort(playersList, new Comparator<Player>() {
                        @Override
                        public int compare(Player p1, Player p2) {
                            // A player, or one without a user, compares equal to any other, so the
                            // stable sort leaves it where it was relative to its neighbours.
                            if (p1 == null || p2 == null || p1.user == null || p2.user == null) {
                                return 0;
                            }

                            // Example: "ann Lee" and "Ann Bo" have equal first names ignoring
                            // case, so the last names decide and "Ann Bo" comes first.
                            if (p1.user.firstName.compareToIgnoreCase(p2.user.firstName) == 0) {
                                return p1.user.lastName.compareToIgnoreCase(p2.user.lastName);
                            } else {
                                return p1.user.firstName.compareToIgnoreCase(p2.user.firstName);
                            }
                        }
                    });
                    callback.done(playersList, null);

				} else {
					//Error
					callback.done(null, e);
				}
			}
		});
	}
	
	/**
	 * Fetches the first Event with this eventId, including the mission, location, game system and
	 * scorecard objects the constructor reads, and passes the built model to the callback or null
	 * with the error.
	 */
	public static void loadEventWithEventId(String eventId, final BCPFullEventCallback<FullEvent> callback) {
		ParseQuery query = ParseQuery.getQuery("Event");
		query.whereEqualTo("eventId", eventId);
		query.include("ITCMissions");
		query.include("location");
		query.include("ITCMissions.tertiaryOne");
		query.include("ITCMissions.tertiaryTwo");
		query.include("ITCMissions.tertiaryThree");
		query.include("WHMissions");
		query.include("AoSMissions");
		query.include("gameSystem");
		query.include("scorecard");
		query.include("scorecard.gameSystem");
		query.getFirstInBackground(new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject object, com.parse.ParseException e) {
				if (e == null) {
					//Create event with data
					FullEvent fullEvent = new FullEvent(object);
					callback.done(fullEvent, null);

				} else {
					//Error
					callback.done(null, e);
				}
			}
		});
	}
	
	/**
	 * Uses the same query as loadEventWithEventId but copies back only the name, round count,
	 * current round, started flag and url; the other fields and parseSelf keep their old values.
	 * The callback gets the string "Success!" on success.
	 */
	public void reloadData(final BCPStringCallback<String> callback) {
		ParseQuery query = ParseQuery.getQuery("Event");
		query.whereEqualTo("eventId", this.eventId);
		query.include("ITCMissions");
		query.include("location");
		query.include("ITCMissions.tertiaryOne");
		query.include("ITCMissions.tertiaryTwo");
		query.include("ITCMissions.tertiaryThree");
		query.include("WHMissions");
		query.include("AoSMissions");
		query.include("gameSystem");
		query.include("scorecard");
		query.include("scorecard.gameSystem");
		query.getFirstInBackground(new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject object, com.parse.ParseException e) {
				if (e == null) {
					//Reload with data
					eventName = object.getString("name");
					numberOfRounds = object.getInt("numberOfRounds");
					currentRound = object.getInt("currentRound");
					started = object.getBoolean("started");
					url = object.getString("url");
					callback.done("Success!", null);
				} else {
					//Error
					callback.done(null, e);
				}
			}
		});
	}
	
	/**
	 * Once the player count for this event succeeds, fetches all WHMission rows and assigns one
	 * per round at random. The result replaces whMissions in memory only; nothing is saved. Errors
	 * from either query go to the callback.
	 */
	public void initializeWarmachineTournament(final BCPStringCallback callback) {
		ParseQuery query = new ParseQuery("Player");
		query.whereEqualTo("event", this.parseSelf);
		
		// Reference to this event used inside the nested callbacks.
		final FullEvent finalEvent = this;
		
		query.countInBackground(new CountCallback() {
			@Override
			public void done(int numPlayers, com.parse.ParseException e) {
				if (e == null) {
					//Initialize Warmachine missions for each round
					ParseQuery query2 = new ParseQuery("WHMission");
					query2.findInBackground(new FindCallback<ParseObject>() {
						@Override
						public void done(List<ParseObject> list, com.parse.ParseException e) {
							if (e == null) {
								HashMap missions = new HashMap<Integer, WHMission>();
								// Random each mission and create a list of missions in order
								ArrayList missionsCopy = new ArrayList(list);
								for (int i = 0; i < finalEvent.numberOfRounds; i++) {
									// When every mission has been used, the pool is refilled.
									// Example: with 3 missions and 5 rounds, rounds 1 to 3 get
									// distinct missions and rounds 4 and 5 draw from a fresh pool.
									if (missionsCopy.size() == 0) {
										missionsCopy = new ArrayList(list);
									}
                                    int randInt = new Random().nextInt(missionsCopy.size());
									WHMission mission = new WHMission((ParseObject)missionsCopy.get(randInt));
									// Removing the drawn mission prevents a repeat until the pool
									// runs out.
									missionsCopy.remove(randInt);
									missions.put(new Integer(i + 1), mission);
								}
								finalEvent.whMissions = missions;
							} else {
								callback.done(null, e);
							}
						}
					});
				} else {
					//Error
					callback.done(null, e);
				}
			}
		});
	}
	
	/**
	 * The local fields change before the save and stay changed even if it fails. The callback gets
	 * true with a null error on success, or false with the exception.
	 */
	public void startTournament(final BCPBoolCallback callback) {
		this.started = true;
		this.currentRound = 1;
		this.parseSelf.put("started", true);
		this.parseSelf.put("currentRound", 1);
		this.parseSelf.saveInBackground(new SaveCallback() {
			@Override
			public void done(com.parse.ParseException e) {
				if (e == null) {
					callback.done(true, e);
				} else {
					callback.done(false, e);
				}
			}
		});
	}
	
	/**
	 * Sets numberOfRounds to the current round, so an event planned for 5 rounds but ended in
	 * round 3 records 3. endedTime is the device's current time.
	 */
	public void endTournament(final BCPBoolCallback callback) {
		this.ended = true;
		this.numberOfRounds = this.currentRound;
		this.parseSelf.put("ended", true);
		this.parseSelf.put("numberOfRounds", this.currentRound);
        this.parseSelf.put("endedTime", Calendar.getInstance().getTime());
		// For team events, the two cloud functions run one after the other and the save runs after
		// both return, whatever their outcome; other events save directly.
		if (teamEvent) {
			HashMap<String, String> functionData = new HashMap<String, String>();
			// The cloud functions receive only the eventId.
			functionData.put("eventId", this.eventId);
			ParseCloud.callFunctionInBackground("updateAllTeamPlayerGameRecordsForEvent", functionData, new FunctionCallback<ParseObject>() {
				@Override
				public void done(ParseObject object, com.parse.ParseException e) {
					ParseCloud.callFunctionInBackground("updateAllTeamPlayersStrengthOfScheduleForEvent", functionData, new FunctionCallback<ParseObject>() {
						@Override
						public void done(ParseObject object, com.parse.ParseException e) {
							parseSelf.saveInBackground(new SaveCallback() {
								@Override
								public void done(com.parse.ParseException e) {
									if (e == null) {
										callback.done(true, e);
									} else {
										callback.done(false, e);
									}
								}
							});
						}
					});
				}
			});
		} else {
			this.parseSelf.saveInBackground(new SaveCallback() {
				@Override
				public void done(com.parse.ParseException e) {
					// Same result as the team branch: true with null on success, false with the
					// exception on failure.
					callback.done(e == null, e);
				}
			});
		}
	}

	/**
	 * Finds Events whose "parentEvent" pointer is this event's parseSelf and that have an owner.
	 * Only location and game system are included, so the sub events' mission and scorecard
	 * pointers are not fetched along with them.
	 */
	public void loadAllSubEvents(final BCPArrayCallback<ArrayList> callback) {
		ParseQuery query = new ParseQuery("Event");
		query.whereEqualTo("parentEvent", this.parseSelf);
		query.whereExists("owner");
		query.include("location");
		query.include("gameSystem");
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> list, com.parse.ParseException e) {
				if (e == null) {
                    ArrayList convertedList = new ArrayList<FullEvent>();
                    for (int i = 0; i < list.size(); i++) {
                        convertedList.add(new FullEvent(list.get(i)));
                    }
                    callback.done(convertedList, null);	
				} else {
					callback.done(null, e);
				}
			}
		});
	}

    /**
     * Shared by every instance. Keys have the form eventId_round, and unobserveAllTimers splits
     * them on "_" to rebuild the database path.
     */
    public static HashMap<String, ValueEventListener> listeners = new HashMap<String, ValueEventListener>();

    /**
     * Attaches a listener to BCPEventTimers/eventId/round, so the callback can fire many times,
     * once per change at that path. Observing the same event and round again overwrites that key's
     * map entry.
     */
    public void observeTimerForRound(int roundNum, final BCPHashMapCallback<HashMap> callback) {

        ValueEventListener listener = new ValueEventListener() {
            
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                
                    HashMap<String, Object> timerData = new HashMap<String, Object>();
			
                    SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
			
                    // The anonymous subclass keeps the generic map type, which erasure would
                    // otherwise lose, so Firebase can decode the value.
                    GenericTypeIndicator<HashMap<String,Object>> t = new GenericTypeIndicator<HashMap<String,Object>>() {};
                    // A path with no data gives null here; the following containsKey then throws,
                    // and the outer catch reports it to the callback as an error.
                    HashMap<String,Object> settings = dataSnapshot.getValue(t);
                    
                    // Only keys that are present are copied. A date that fails to parse is stored
                    // as null under its key, so callers can tell a bad value from an absent one.
                    if (settings.containsKey("endTime")) {
                        try {
                            Date endTime = dateParser.parse((String)settings.get("endTime"));
                            timerData.put("endTime", endTime);
                        } catch (Exception e) {
                            timerData.put("endTime", null);
                        }
                    }
                    if (settings.containsKey("startTime")) {
                        try {
                            Date startTime = dateParser.parse((String)settings.get("startTime"));
                            timerData.put("startTime", startTime);
                        } catch (Exception e) {
                            timerData.put("startTime", null);
                        }
                    }
                    // These values are passed through as whatever type Firebase decoded.
                    if (settings.containsKey("timerLength")) {
                        timerData.put("timerLength", settings.get("timerLength"));
                    }
                    if (settings.containsKey("timerPaused")) {
                        timerData.put("timerPaused", settings.get("timerPaused"));
                    }
                    if (settings.containsKey("pausedTimeRemaining")) {
                        timerData.put("pausedTimeRemaining", settings.get("pausedTimeRemaining"));
                    }
                    
                    callback.done(timerData, null);
                } catch (Exception e) {
                    callback.done(null, e);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        
        // Stored before attaching so that unobserveAllTimers can find the listener.
        listeners.put(eventId + "_" + new Integer(roundNum).toString(), listener);
        
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference eventRef = database.getReference();

        eventRef.child("BCPEventTimers").child(this.eventId).child(new Integer(roundNum).toString()).addValueEventListener(listener);
    }

    public static void unobserveAllTimers() {
        // Iterates over a copy, so removing entries from listeners inside the loop does not throw
        // ConcurrentModificationException.
        for (Map.Entry<String, ValueEventListener> entry : new HashMap<String, ValueEventListener>(listeners).entrySet()) {
            String key = entry.getKey();
            String[] keys = key.split("_");

            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference eventRef = database.getReference();
            
            // keys[0] is the event id and keys[1] is the round number, matching the path used in
            // observeTimerForRound.
            eventRef.child("BCPEventTimers").child(keys[0]).child(keys[1]).removeEventListener(entry.getValue());

            listeners.remove(entry.getKey());
        }
    }



    public static void createNewEventWithData(HashMap<String, Object> dataMap, final BCPFullEventCallback callback) {
        
    }
    
}
