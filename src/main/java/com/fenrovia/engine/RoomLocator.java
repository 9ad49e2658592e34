/*
 * Estimates which floor of a building the device is on from smoothed beacon readings, then lets
 * the attached map session override or adjust that answer. locate picks one of two estimators
 * based on useStrictMatching. locateByScore sums fingerprint strengths per floor and keeps a
 * decaying per-floor tally on the Navigator. locateByCandidates ranks floors by beacon matches and
 * pairwise comparison, and damps switching with a time-based confidence. Both first call
 * checkPresence, which also drives a once-per-second hysteresis flag read by isInBuilding. All
 * state is static, so setSession must be called before geofence, zone and mode handling take
 * effect.
 */
package com.fenrovia.engine;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RoomLocator {
	/**
	 * Diagnostic text rebuilt by buildCandidates and locateByCandidates, and pushed to statusView
	 * on the UI thread when both activity and statusView are set.
	 */
	public static String statusText;
	/**
	 * Floor forced into every result by locate while the session has mode 8192 enabled; it may be
	 * null.
	 */
	static FloorMap defaultTarget = null;
	
	/**
	 * Count thresholds used by checkPresence and locateByCandidates; toggleThreshold is the number
	 * of consecutive once-per-second checks that flips the raw in-building flag.
	 */
	static int minStrongCount = 1;
	static int minWeakCount = 2;
	static int minCount = 3;
	static int minCandidateCount = 1;				
	static int toggleThreshold = 5;
	
	/**
	 * Signal levels in the same units as SmoothedValue readings and fingerprint rssi values:
	 * strongSignal gates strong matches, noiseFloor is the base that pickBetter measures margins
	 * from, and weakSignal gates the weak count in checkPresence.
	 */
	static int strongSignal = -95;
	static int noiseFloor = -100;
	static int weakSignal = -88;
	
	public static TextView statusView = null;
	public static Activity  activity = null;
	/**
	 * Floor estimate returned by the locators; floorIndex is the floor's position in
	 * Navigator.floors, and confidence is read and written only by locateByCandidates for its
	 * switching hysteresis.
	 */
	public static class MatchResult {
		public FloorMap alternate = null;
		public final int floorIndex;
		public final float weight;
		public final boolean found;
		private float confidence = 0f;
		public FloorMap target;
		MatchResult(int floorIndex,FloorMap target, float weight,boolean found) {
			this.floorIndex = floorIndex;
			this.target = target;
			this.found = found;
			this.weight = weight;
		}
	}

	/**
	 * Per-floor working record: index is the floor's position in Navigator.floors, matchCount
	 * comes from buildCandidates, and score is overwritten by each pickBetter comparison the floor
	 * takes part in.
	 */
	static class Candidate {
		public int matchCount = 0;
		public final int index;
		public final FloorMap f;
		public double score = 0;

		Candidate(int index, FloorMap f) {
			this.index = index;
			this.f = f;
		}
	}

	static private MatchResult previousResult = null;
	/**
	 * Milliseconds over which a full unit of confidence decays in locateByCandidates; lastCallTime
	 * stamps each call so the gap can be measured.
	 */
	private static int switchIntervalMs = 3500;
	private static long lastCallTime = 0;

	private static int stableCount = 0;
	private static FloorMap cachedTarget = null;
	/**
	 * Raw in-building flag flipped by checkPresence's hysteresis and returned by isInBuilding; it
	 * is separate from checkPresence's own return value.
	 */
	private static boolean inBuildingRawValue = false;
	private static long lastCheckTimeValue = 0;
	private static int stableCounterValue = 0;
	/**
	 * Offset added to every smoothed reading in pickBetter before it is compared with noiseFloor
	 * margins.
	 */
	private static double accumulatorOfSignalStrength = 15;
	
	/**
	 * Time of the last floor change requested through session.setTargetFloor; requests are spaced
	 * more than 2000 ms apart.
	 */
	private static long lastFloorSwitchTime = System.currentTimeMillis();
	// bearing in use before a zone overrode it
	private static double previousBearingValue = 0; 

	static boolean isInBuilding() {
		return inBuildingRawValue;
	}

	private static class CandidateComparator implements Comparator<Candidate> {

		@Override
		public int compare(Candidate lhs, Candidate rhs) {
			return compareCandidates(lhs, rhs);
		}

		public int compareCandidates(Candidate lhs, Candidate rhs) {
			// Higher score sorts first; equal scores fall back to higher matchCount, so two floors
			// scoring 0.4 with counts 3 and 5 put the count-5 floor ahead.
			if (lhs.score>rhs.score) return -1;if (lhs.score== rhs.score)
			 return rhs .matchCount-lhs.matchCount;
			 else
				 {return 1;
			}
		}

	}

	/**
	 * Runs the selected estimator, then applies session overrides. Mode 8192 replaces the target
	 * with defaultTarget and skips the rest. Otherwise geofences set the camera zoom, zones set
	 * the bearing and may return early, and auto-switch geofences or session.selectedName may
	 * request a floor change. Both estimators return a non-null result, which the overrides rely
	 * on.
	 */
	static MatchResult locate(Navigator b, List<SmoothedValue> scanned, List<Station> geofences) {
		MatchResult r;

		if (useStrictMatching) {
			r = locateByScore(b, scanned);
		} else
			r = locateByCandidates(b, scanned);

		if (session != null && session.isModeEnabled(8192)) {
			r.target = defaultTarget;
		} else {
			// level geofences reset the zoom value
			if (session != null && session.engineState.geofences.size() != 0 && !Double.isNaN(session.getLongitude()) && !Double.isNaN(session.getLatitude())) {
				for (Station geofence : session.engineState.geofences) {
					if (session.getFloorLevel() == geofence.selectedZone.index && geofence.containsPoint(session.getLongitude(), session.getLatitude())) {
						session.engineState.camera.zoomValue = 2.0F;
						break;
					}
					session.engineState.camera.zoomValue = 2.0F;
				}
			}

			// zones: the first value of a zone's watermark sets the bearing while inside it
			if (session != null && session.engineState.activeDataset.zones.size() != 0 && !Double.isNaN(session.getLongitude()) && !Double.isNaN(session.getLatitude())) {
				// The first zone on the current floor level that contains the position wins.
				Station currentZone = null;
				for (Station zone : session.engineState.activeDataset.zones) {
					if (session.getFloorLevel() == zone.selectedZone.index && zone.containsPoint(session.getLongitude(), session.getLatitude())) {
						currentZone = zone;
						break;
					}
				}
				// Outside every zone, the bearing saved on entry is restored only when a zone
				// transition is flagged and a nonzero bearing was saved; the entry flag is then
				// cleared.
				if (currentZone == null) {
					if ((session.engineState.zoneStarting || session.engineState.zoneEnding) && previousBearingValue != 0)
						session.engineState.camera.bearingValue = previousBearingValue;
					session.engineState.zoneStarting = false;
				} else {
					if (currentZone.watermark.length() != 0) {
						try {
							// Whitespace is stripped and only the first comma-separated entry is
							// parsed, so a watermark of " 90 , 15" sets the bearing to 90.
							String watermark = currentZone.watermark.replaceAll("\\s", "");
							final String[] spl = watermark.split(",");
							int delim = 0;
							for (String str : spl) {
								if (delim == 0) {
									// The current bearing is saved only when no zone transition is
									// flagged, so moving between zones keeps the bearing from
									// before the first one.
									if ((session.engineState.zoneStarting == false) && (session.engineState.zoneEnding == false)) {
										previousBearingValue = session.engineState.camera.bearingValue;
									}
									session.engineState.camera.bearingValue = Float.parseFloat(str);
								}
								delim++;
							}
						} catch (NumberFormatException e1) {
							e1.printStackTrace();
						}
					}
					session.engineState.zoneStarting = true;
					// Inside a zone the method returns here, skipping the auto-switch handling
					// below; an unfound estimate is replaced by a result on the zone's floor with
					// floorIndex 0.
					if (r != null && r.found)
						return r;
					return new MatchResult(0, currentZone.selectedZone, 1f, true);
				}
			}

			if (session != null && geofences != null && geofences.size() != 0) {
 
				boolean foundAutoSwitchGeofence = false;
				String currentFloorName= session.getCurrentFloorName();
				if (!Double.isNaN(session.getLongitude()) && !Double.isNaN(session.getLatitude())	&& session.engineState.currentFloor != null) {
					// Auto-switch needs mode 2048, an autoSwitch geofence containing the position,
					// a floor different from the current one, and more than 2000 ms since the last
					// switch; the first such geofence wins.
					for (Station geofence : geofences) {
						if (geofence.autoSwitch && session.isModeEnabled(2048)
								&& geofence.containsPoint(session.getLongitude(), session.getLatitude())
								&& !session.engineState.currentFloor.dirName.equals(geofence.selectedZone.dirName)
								&& System.currentTimeMillis() - lastFloorSwitchTime > 2000) {
							session.setTargetFloor(geofence.selectedZone.dirName);
							lastFloorSwitchTime = System.currentTimeMillis();
							foundAutoSwitchGeofence = true;
							break;
						}
					}

					if (!foundAutoSwitchGeofence) {
						// Otherwise, a geofence of the current floor that contains the position
						// pins the result's target to that floor, but only when the estimator
						// produced a target.
						for (Station geofence : geofences) {
							if (geofence.selectedZone.dirName.equals(currentFloorName) && geofence.containsPoint(session.getLongitude(), session.getLatitude())) {
								if (r.target != null) {
									r.target = geofence.selectedZone;
								}
								foundAutoSwitchGeofence = true;
								break;
							}
						}
					}
				}

				// When no geofence applies, the session's selected floor name is requested under
				// the same mode and 2000 ms spacing.
				if (!foundAutoSwitchGeofence && session.selectedName.length() != 0 && session.engineState.currentFloor != null
						&& session.isModeEnabled(2048) && !session.engineState.currentFloor.dirName.equals(session.selectedName)
						&& System.currentTimeMillis() - lastFloorSwitchTime > 2000) {
					session.setTargetFloor(session.selectedName);
					lastFloorSwitchTime = System.currentTimeMillis();
				}
			}
		}

		return r;
	}

	/**
	 * Compares two floors over the same readings, writes both scores, and returns the one with the
	 * higher count, or a on a tie. Each reading counts once for each 5-unit margin step from 50
	 * down to 0 that both the boosted reading and a floor's fingerprint rssi reach, so stronger
	 * beacons weigh more.
	 */
	private static Candidate pickBetter(Candidate a, Candidate b,
			List<SmoothedValue> beacons) {
		int aCount = 0;
		int bCount = 0;

		for (SmoothedValue ssv : beacons) {
			{
				// Readings are skipped when the source MAC is null, is not 17 characters long, or
				// contains the listed prefix with a last character other than 0, 1 or 2.
				if ("vendor".equals("vendor"))
					if (ssv.source.mac == null || ssv.source.mac.length() != 17
							|| (ssv.source.mac.toUpperCase().contains("B4:AB:2C:F")
									&& !(ssv.source.mac.substring(16, 17).equals("0")
											|| ssv.source.mac.substring(16, 17).equals("1")
											|| ssv.source.mac.substring(16, 17).equals("2"))))
						continue;// only accept beacons with a known MAC layout
			}

			// With the defaults, this skips raw readings below -115.
			if (ssv.getSmoothedValue()+accumulatorOfSignalStrength < noiseFloor)
				continue;

			int ksa = Collections.binarySearch(a.f.btAps, ssv.source, new Beacon.ApGroup());
			int ksb = Collections.binarySearch(b.f.btAps, ssv.source, new Beacon.ApGroup());
			
			// Worked example with the defaults: a reading of -80 becomes -65, which clears margins
			// 35 down to 0 (eight steps); a floor fingerprinted at -70 for that beacon clears
			// margins 30 down to 0 and so earns seven counts.
			for (int rssiMargin = 50; rssiMargin >= 0; rssiMargin -= 5)
			{
				if ((ssv.getSmoothedValue()+accumulatorOfSignalStrength) < (noiseFloor + rssiMargin)) {
					continue;	}
				
				int matchA = ksa;
				if (ksa >= 0) {
					if (a.f.btAps.get(ksa).rssi < noiseFloor + rssiMargin) {
						matchA = -1; }
					else {	aCount++; } 						
				}
				int matchB = ksb;
				if (ksb >= 0) 
				{
					if ((b.f.btAps.get(ksb).rssi) < noiseFloor + rssiMargin) 
					{matchB = -1; }
					else {	bCount++;   }
				}

				// When exactly one floor still matches at this margin, that floor gets an extra
				// count, because a -1 or negative search result always loses to a found index.
				if (matchA < 0 || matchB < 0) {	if (matchA < 0 && matchB < 0)	continue;
								if (matchA > matchB) {
                                   aCount++;
										} 
								else {bCount++;}
							}	
			}
		}
		// A floor with no strong matches from buildCandidates scores zero regardless of margins.
		if (a.matchCount == 0 )
			aCount = 0;
		if (b.matchCount == 0)
			bCount = 0;
		// Counts are divided by the number of all readings, including those skipped above.
		a.score = (double) aCount / beacons.size();
		b.score = (double) bCount / beacons.size();

		if (aCount >= bCount)
			return a;

		else
			return b;
	}

	/**
	 * Builds a display label: negatives become B with at least two digits (-3 gives B03, -12 gives
	 * B12), zero gives Lobby, and positives become F with at least two digits (5 gives F05).
	 */
	private static String levelName(int index) {
		String r = null;
		if (index <= -10)
			r = "B" + Integer.toString(-index);
		else if (index > -10 && index < 0)
			r = "B0" + Integer.toString(-index);
		else if (index == 0)
			r = "Lobby";
		else if (index < 10 && index > 0)
			r = "F0" + Integer.toString(index);
		else if (index >= 10)
			r = "F" + Integer.toString(index);

		return r;
	}

	/**
	 * When true, locate uses locateByScore; when false, it uses locateByCandidates.
	 */
	static boolean useStrictMatching = true;
	
	/**
	 * Clears the score-based state on the session's dataset so computeScores rebuilds its index
	 * and locateByScore starts a fresh tally from now.
	 */
	static void resetScan(MapEngine s) {
		s.engineState.activeDataset.distanceTable = null;
		s.engineState.activeDataset.distances = new SparseArray<Double>();
		s.engineState.activeDataset.startTime = System.currentTimeMillis();
	}

	/**
	 * Sums, per floor index, the fingerprint strength of each scanned beacon the floor knows,
	 * weighting earlier readings more. The weight is (100 + rssi) * (8 - position): a beacon
	 * fingerprinted at -70 adds 240 as the first reading and 30 as the eighth. Products below
	 * zero, from rssi under -100, add nothing.
	 */
	public static SparseArray<Double> computeScores(Navigator b, List<SmoothedValue> scanned) {
		if (b.distanceTable == null) {
			buildIndex(b);
		}
		final int maxRecords = 8;

		SparseArray<Double> ses = new SparseArray<Double>();
		int index = 0;
		for (SmoothedValue v : scanned) {
			SparseArray<Double> s = b.distanceTable.get(v.source.id);
			if (s != null) {
				for (int i = 0; i < s.size(); i++) {
					int k = s.keyAt(i);
					double vsub = s.valueAt(i);

					double dif = (100 + vsub) * (maxRecords - index);
					Double cur = ses.get(k);
					if (dif < 0) {
						dif = 0;
					}
					if (cur == null) {
						ses.put(k, dif);
					} else {
						ses.put(k, dif + cur);
					}
				}
			}

			index++;
			// Positions 0 to 8 are processed, so at most nine readings are used, and the ninth has
			// weight zero.
			if (index > maxRecords)
				break;
		}
		return ses;
	}

	/**
	 * Maps each beacon id to a map of floor index to that floor's fingerprint rssi, built once per
	 * table reset; a beacon listed twice on one floor keeps its last rssi.
	 */
	private static void buildIndex(Navigator b) {
		if (b.distanceTable == null) {
			b.distanceTable = new LongSparseArray<SparseArray<Double>>();
			for (FloorMap f : b.floors) {
				for (Beacon beacon : f.btAps) {
					SparseArray<Double> index = b.distanceTable.get(beacon.id);
					if (index == null) {
						index = new SparseArray<Double>();
						b.distanceTable.put(beacon.id, index);
					}
					index.put(f.index, (double) beacon.rssi);
				}
			}
		}
	}

	/**
	 * Picks the best-scoring floor for this scan and feeds it into b.distances, a per-floor tally
	 * that grows for the winner and decays with time for the others. The floor with the largest
	 * tally is returned, so a new winner must outlast the old one.
	 */
	static MatchResult locateByScore(Navigator b, List<SmoothedValue> scanned) {
		MatchResult r;

		boolean inBuilding = checkPresence(b, scanned);

		if (inBuilding == false) {
			Log.i("Not in this building", Boolean.toString(inBuilding));
			r = new MatchResult(0, null, 0f, false);
		} else {
			SparseArray<Double> scores = computeScores(b, scanned);

			if (scores.size() == 0) {
				r = new MatchResult(0, null, 0f, false);
			} else {

				int max_score_index = scores.keyAt(0);
				// Double.MIN_VALUE is the smallest positive double, so when every score is zero
				// the first key stays selected.
				double max_score = Double.MIN_VALUE;
				for (int i = 0; i < scores.size(); i++) {

					if (scores.valueAt(i) > max_score) {
						max_score = scores.valueAt(i);
						max_score_index = scores.keyAt(i);
					}
				}

				// Current time in seconds, compared with b.startTime, which is stored in
				// milliseconds.
				double vs = System.currentTimeMillis();
				vs = vs / 1000;

				boolean targetFound = false;

				// Example: a winning tally of 3.0 becomes 4.5 (capped at 9), while another floor
				// at 5.0 checked 2 seconds after the last call drops to 3.0 (floored at 0).
				for (int i = 0; i < b.distances.size(); i++) {
					double ds = b.distances.valueAt(i);
					if (b.distances.keyAt(i) == max_score_index) {
						targetFound = true;
						ds = ds + 1.5;

						if (ds > 9) {
							ds = 9;
						}
					} else {
						ds = ds - (vs - b.startTime / 1000.0);

						if (ds < 0) {
							ds = 0;
						}
					}

					b.distances.setValueAt(i, ds);

				}

				// A winner not yet tallied starts at 2.0, and its fingerprints are loaded in the
				// background if needed.
				if (targetFound == false) {
					b.distances.put(max_score_index, 2.0);

					for (FloorMap f : b.floors) {
						if (f.index == max_score_index && f.isLoaded() == false) {
							try {
								f.loadFingerprintsAsync((Handler) null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				int dominant_level_index = b.distances.keyAt(0);
				double dominant_level_distance = b.distances.valueAt(0);
				for (int i = 0; i < b.distances.size(); i++) {
					double ds = b.distances.valueAt(i);
					double cds = dominant_level_distance;
					if (cds < ds) {
						dominant_level_index = b.distances.keyAt(i);
						dominant_level_distance = b.distances.valueAt(i);
					}
				}
				FloorMap target = null;
				int current_level_index = 0;
				// current_level_index counts positions in b.floors; if no floor has the dominant
				// index, target is null and the index equals the list size.
				for (FloorMap f : b.floors) {
					if (f.index == dominant_level_index) {
						target = f;
						break;
					}
					current_level_index++;
				}
				// Resetting startTime makes the next decay proportional to the time between calls.
				b.startTime = System.currentTimeMillis();
				r = new MatchResult(current_level_index, target, 1f, true);

			}
		}

		return r;
	}
	private static MapEngine session = null;

	static void setSession(MapEngine session) {
		RoomLocator.session = session;
	}
	
	private static MatchResult lastResult = null;
	/**
	 * Returns the user-selected floor when there is one. Otherwise it ranks floors with
	 * buildCandidates and keeps the previous result until its confidence falls to 0.2 or below.
	 * lastResult persists across calls, so the hysteresis spans scans.
	 */
	static MatchResult locateByCandidates(Navigator b, List<SmoothedValue> scanned) {

		// duration is the gap since the previous call and scales every confidence change below.
		long now = System.currentTimeMillis();
		long duration = now - lastCallTime;
		lastCallTime = System.currentTimeMillis();

		MatchResult r;
		statusText = "NOT IN THIS BUILDING";

		boolean inBuilding = checkPresence(b, scanned);
		if (inBuilding == false) {
			Log.i("Not in this building", Boolean.toString(inBuilding));
			r = new MatchResult(0, null, 0f, false);
		} else {
			if (b.getSelectedFloor() != null) {
				int fi = 0;
				for (FloorMap f : b.floors) {
					if (f == b
							.getSelectedFloor()) {
						break;
					}
					fi++;
				}

				r = new MatchResult(fi, b.getSelectedFloor(),
						0f, true);
			} else {
				List<Candidate> candidates = buildCandidates(b, scanned);
				Collections.sort(candidates, new CandidateComparator());

				// The status shows the previous call's result, because lastResult is updated
				// later; the view update is posted to the UI thread of activity.
				if (lastResult != null) {
					statusText = statusText + "Choose:"
							+ levelName(lastResult.target.index) + "\r\n";
					statusText = statusText + "possiblity:"
							+ Float.toString(((float)Math.round(lastResult.confidence*100))/100);

					if (activity != null&& statusView != null) 
					{
						activity.runOnUiThread(new Runnable() 
							{
								@Override
								public void run() {statusView.setText(statusText);}
							});				}			}

				if (candidates.size() == 0) {
					r = new MatchResult(0, null, 0f, false);
				} 
				else if (candidates.size() == 1) {
					// A lone floor is accepted with at least two strong matches (more than
					// minCandidateCount), or when it has no fingerprints at all.
					if (candidates.get(0).matchCount > minCandidateCount || candidates.get(0).f.fingerprints.size() <minCandidateCount) 
					{
						if (candidates.get(0).f.isLoaded() == false) {
							try {
								candidates.get(0).f.loadFingerprintsAsync((Handler) null);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
						lastResult = new MatchResult(candidates.get(0).index,candidates.get(0).f, 1f, true);
						lastResult.confidence = 1;
						r = lastResult;
					} 
					else 
					{
						r = new MatchResult(0, null,0f, false);
					}
				} 
				else
				{
					// switch between candidates (slower to switch)
					if (candidates.get(1).f.isLoaded() == false)
					{
						// The runner-up's fingerprints are loaded ahead of time so the floor is
						// ready if a switch happens.
						try {candidates.get(1).f.loadFingerprintsAsync((Handler) null);}
							catch (Exception e) {e.printStackTrace();}
					}

					// init confidence value
					if (lastResult == null) {
						lastResult = new MatchResult(candidates.get(0).index,	
								candidates.get(0).f,candidates.get(0).matchCount, true);
						lastResult.confidence = 1; 
						r = lastResult;
					} 
					else 
					{
						// Confidence decays by duration divided by switchIntervalMs; with calls
						// 1750 ms apart, that is 0.5 per call.
						lastResult.confidence = lastResult.confidence	- (duration / (float) switchIntervalMs);
								double confidenceRatio=0.6; 
								for (Candidate candidate : candidates ) 
									if (candidate.f == lastResult.target)
										{int matchCount = candidate.matchCount;
										double score = candidate.score;
									}

								// A matchCount tie at the top adds back 0.6 of the decay, and the
								// current floor leading adds twice the decay. With 1750 ms gaps, a
								// leading untied floor gains a net 0.5 (held at 1). A floor
								// neither leading nor tied goes 1, 0.5, 0 and is switched on the
								// second call.
								if ((candidates.get(0).matchCount - candidates.get(1).matchCount <= 0)) // two floors are in tie
										
								{lastResult.confidence = (float) (lastResult.confidence	+ confidenceRatio * (float) duration	/ switchIntervalMs);}

								if (candidates.get(0).f == lastResult.target) // boost current floor when the current scores more
								{lastResult.confidence = lastResult.confidence + (2f*duration) / (float) switchIntervalMs;}
								
								if (lastResult.confidence>1) lastResult.confidence=1;

								// Above 0.2 the previous floor is kept; otherwise the current top
								// candidate replaces it, with confidence reset to 1.
								if (lastResult.confidence > 0.2) {
									r = lastResult;	// stays on the current level without switching
										} else 
										{	// confidence too low, switches to another floor
									Collections.sort(candidates,new CandidateComparator());
									lastResult = new MatchResult(candidates.get(0).index,
													candidates.get(0).f,candidates.get(0).matchCount, true);
									lastResult.confidence = 1;
									r = lastResult;
										}
							}
			}
		}
		}
		return r;
	}

	/**
	 * Returns whether enough strong matches support being in the building, and separately updates
	 * the raw flag. A reading is strong when both it and the building's fingerprint exceed
	 * strongSignal, and weak when the reading alone exceeds weakSignal. Beacons unknown to the
	 * building are ignored.
	 */
	static boolean checkPresence(Navigator b, List<SmoothedValue> scanned) {

		int high_signal_count = 0;
		int weak_signal_count = 0;
		boolean verystrongSignalFlag= false;
		boolean inBuilding = true;
		for (SmoothedValue bsv : scanned) {
			// binarySearch requires b.beacons to be sorted by Beacon.ApGroup. Floor.btAps
			// must be sorted the same way.
			int ki = Collections.binarySearch(b.beacons, bsv.source,
					new Beacon.ApGroup());
			if (ki < 0){  continue;}
			
			if (((b.beacons.get(ki).rssi > strongSignal) && (bsv.getSmoothedValue() > strongSignal)))
			{
				high_signal_count++;
			}
			
			// Any reading above -65 sets the very-strong flag, which is handled after the loop.
			if (bsv.getSmoothedValue() > -65)
			{  verystrongSignalFlag=true;}
				
			if (bsv.getSmoothedValue() > weakSignal)
			{
				weak_signal_count++;
			}
			// The scan stops once more than minStrongCount strong and at least minCount weak
			// readings are seen, so the counts may be partial.
			if (high_signal_count > minStrongCount
					&& weak_signal_count >= minCount) {
				break;
			}
		}
		// At most once per second, the weak count extends or resets a run. While the raw flag is
		// set, checks with at least minCount weak readings extend it; while it is clear, checks
		// with at most minWeakCount do. A run reaching toggleThreshold flips the flag and starts
		// over.
		if ((System.currentTimeMillis() - lastCheckTimeValue ) > 1 * 1000) {

			lastCheckTimeValue = System.currentTimeMillis();

			if (inBuildingRawValue) {
				if (weak_signal_count >= minCount)
					stableCounterValue++;
				else
					stableCounterValue = 0;
			} else {
				if (weak_signal_count <= minWeakCount)
					stableCounterValue++;
				else
					stableCounterValue = 0;
			}

			if (stableCounterValue >= toggleThreshold) {
				inBuildingRawValue = !inBuildingRawValue;
				stableCounterValue = 0;
			}
		}

		// A very strong reading clears the raw flag and its run and makes the method return true;
		// otherwise, returning true requires at least minStrongCount strong readings.
		if (verystrongSignalFlag) 
		{stableCounterValue = 0;
		inBuildingRawValue = false;}
		else
		{
			if (high_signal_count < minStrongCount) {
				inBuilding = false;
			}}	

		return inBuilding;
	}

	/**
	 * Creates one candidate per floor in b.floors order, counts strong matches, runs a knock-out
	 * of pickBetter comparisons to set scores, and writes a per-floor summary into statusText.
	 * b.floors must not be empty, since the first candidate is read unconditionally.
	 */
	static List<Candidate> buildCandidates(Navigator b, List<SmoothedValue> scanned) {
		List<Candidate> candidates = new ArrayList<Candidate>();
		int index = 0;
		// calculates matchCount and add to candidates
		for (FloorMap f : b.floors) {
			int matchCount = 0;
			for (SmoothedValue v : scanned) {
				int ks = Collections.binarySearch(f.btAps, v.source,new Beacon.ApGroup());
				// Readings below strongSignal are skipped; a match also needs the floor's
				// fingerprint rssi to be above strongSignal.
				if (v.getSmoothedValue() < strongSignal) {
					continue;
				}
				
				if (ks >= 0) {
					if ((f.btAps.get(ks).rssi) > strongSignal)
						matchCount++;
				}

			}
			Candidate c = new Candidate(index, f);
			c.matchCount = matchCount;
			candidates.add(c);
			index++;
		}

		// Knock-out: the winner so far meets candidates 1 to n-1 in order, and each pairing
		// rewrites both scores, so a floor's score reflects its last opponent.
		Candidate picked = candidates.get(0);
		int compared = 0;
		for (Candidate cc : candidates) {
			if (compared == candidates.size() - 1) {
				break;
			}
			compared++;
			picked = pickBetter(picked, candidates.get(compared), scanned);
		}

		// secondMax is the best score among the other floors, starting from 0, and the summary
		// ends with its gap to the winner's score.
		double maxScore = picked.score;
		double secondMax = 0;
		statusText = "LEVEL2 MATCHED\r\n";
		for (int i = 0; i < candidates.size(); i++) {
			if (candidates.get(i).score > secondMax && picked.f != candidates.get(i).f)
				secondMax = candidates.get(i).score;

			statusText = statusText + levelName(candidates.get(i).f.index)
					+ " mc:" + Integer.toString(candidates.get(i).matchCount)
					+ " score:" + Double.toString((double)Math.round(candidates.get(i).score*100)/100) + "\r\n";
		}

		statusText = statusText + "Difference:"+ Double.toString((double)Math.round(( maxScore - secondMax )*100)/100) + "\r\n";
		
		return candidates;
	}

}
