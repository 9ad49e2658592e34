/*
 * Turns one scan of beacon or Wi-Fi readings into a PlanResult position fix, driven by a phase
 * counter that moves on each call from acquisition to tracking. selectTarget matches kind-1
 * fingerprint partitions against heard beacons, and selectFallbackTarget matches kind-0 partitions
 * against access points. Both sort the candidates, gate them by distance from the locator's
 * position, take the medoid of the survivors, and then accept or reject it by phase, sensor
 * availability and the current range. The two methods share phase, range, missCount and the hold
 * and miss flags, so calls to either advance one state machine. reset and requestReset move that
 * machine back to acquisition or straight into tracking on the next call.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TargetPlanner {
    IndoorLocator locator;
    private static int phaseHold = 5 ;
    /**
     * Phases 0 to phaseLimit are acquisition and later phases are tracking; with phaseLimit 3,
     * phase 5 (the reset target) is phaseLimit + 2, where tracking waits for the heading to
     * settle.
     */
    static int phaseLimit = 3 ;
    /**
     * A miss count above this, that is the sixth consecutive tracking miss, restarts acquisition.
     */
    static int maxMissCount = 5 ;
    private static int baseRangeValue = 10 ;
    /**
     * range is the gate, in scaledDistance units, within which candidates are kept during
     * tracking; narrowRange replaces baseRange when the trace estimator is not stable or a heading
     * sensor is missing or suppressed.
     */
    static int narrowRange = 5 ;
    static int baseRange =baseRangeValue ;
    /**
     * Values put in PlanResult.segment during tracking: minSpeed before the trace estimator
     * reaches stage 2, maxSpeed after.
     */
    static double maxSpeed = 40.0 ;
    static double minSpeed = 3.0 ;

    SignalLevel locationSource;


    private double headingLimit ;
    private double distance ;
    private int phase = 0 ;

    /**
     * Grows by one on each tracking miss, and is reset to baseRange or narrowRange on acquisition,
     * on a hit after misses and on a restart.
     */
    private double range = baseRange ;
    private int missCount = 0 ;
    private boolean holding = false ;
    private boolean active = false ;
    /**
     * Set by each tracking miss so the next accepted fix knows to reset range and missCount.
     */
    private boolean noTargetFlag = false ;
    private List<Fingerprint> fallbackList = null ;
    private boolean resetPending = false ;
    List<Fingerprint> routeSegments = null ;

    /**
     * Of these fields the planner sets posX, posY, lane and segment; segment stays 3000.0 when
     * nothing is accepted.
     */
    public static class PlanResult {
        public double posX=0.0 ;
        public double posY=0.0 ;
        public Station obstacle = null;
        public List<SignalEstimator> routeEdges = null;
        public Fingerprint lane = null;
        public double laneList = 0.0 ;
        public double segment = 0.0 ;
        public boolean blocked = false ;
        public boolean valid = false ;
        public int rank = 0 ;
    }

    TargetPlanner(IndoorLocator locator){
        this.locator = locator;
    }



    /**
     * Runs one step of the state machine for a beacon scan; the result carries the chosen
     * candidate's coordinates and fingerprint, or, on a tracking miss, the locator's current
     * position.
     */
    PlanResult selectTarget( List<Beacon> heard , List<Double> values ){
        PlanResult result = new PlanResult();
        List<Fingerprint.Candidate> found = new ArrayList<>();
        // Only partitions whose first fingerprint has kind 1 are matched; a candidate distance of
        // Double.MAX_VALUE means no match and is skipped.
        for( List<Fingerprint> partition : locator.matchedFloor.fingerprints ){
            if( partition.get(0).kind == 1 ){
                for( Fingerprint fp : partition ){
                    Fingerprint.Candidate c = fp.match(heard, values );
                    if( c.distance != Double.MAX_VALUE ){
                        c.group = partition ;
                        c.fingerprint = fp ;
                        // Inserting at the binarySearch point keeps found sorted by Candidate's
                        // natural order, and a candidate comparing equal to one already held (idx
                        // >= 0) is dropped.
                        int idx = Collections.binarySearch( found, c ) ;
                        if( idx < 0 ){
                            found.add( -idx -1, c ) ;
                        }
                    }
                }
            }
        }
        // Cleared so it holds only the candidates kept in this call.
        locator.pathPoints.clear();
        List<Fingerprint.Candidate> i = new ArrayList<>() ;
        // A requested reset skips acquisition: phase 5 lies inside tracking when phaseLimit is 3,
        // and range returns to baseRange.
        if( resetPending ){
            phase = 5 ;
            range = baseRange ;
            resetPending = false ;
        }

        // The same jump happens whenever the locator has a pending flag or is ready and already
        // holds a latitude.
        if( (locator.flagPending || locator.ready) && !Double.isNaN( locator.getLatitude() ) ){
            // While this holds, every call restarts at phase 5 with range at baseRange, so the
            // range++ and the restart from a miss last only until the next call.
            phase = 5 ;
            range = baseRange ;
        }


        int count = 0 ;
        for( Fingerprint.Candidate c : found ){
            // headingLimit 180 makes promt cos(180°) = -1, and the bearing cosine is never below
            // -1, so the heading test passes for any real bearing and the gate is in effect dist
            // in (0.1, range]. Example: with range 10, candidates at 0.05 and 12 are dropped and
            // one at 6 is kept.
            headingLimit = 180.0 ;
            double bearing = Math.cos( ( IndoorLocator.bearing( locator.getLatitude(), locator.getLongitude(), c.lon, c.lat ) - locator.getHeadingNoise() ) / 180.0 * Math.PI ) ;
            double promt = Math.cos( headingLimit / 180.0 * Math.PI ) ;
            double dist = locator.scaledDistance( locator.getLatitude(), locator.getLongitude(), c.lon, c.lat ) ;
            // During acquisition every examined candidate is kept, whatever its distance.
            if( phase <= phaseLimit ){
                locator.pathPoints.add( new MapEngine.RoutePoint( c.lon, c.lat ) );
                i.add( c ) ;
            }else if( phase > phaseLimit ){
                if( ( bearing >= promt && dist > 0.1 && dist <= range ) || ( locator.hasFlag( 512 ) && dist > 0.1 && dist <= range )  ){
                    locator.pathPoints.add( new MapEngine.RoutePoint( c.lon, c.lat ) );
                    i.add( c );
                }
            }
            // count counts examined candidates, not kept ones, so only the first 5 in sorted order
            // (10 with flag 512) are looked at.
            count++;

            if( locator.hasFlag( 512 ) ){
                if( count == 10 ){
                    break ;
                }
            }else if( count == 5 ){
                break ;
            }
        }
        found = i ;
        boolean triadFix = false ;

        double x = 0.0, y = 0.0 ;
        // With no candidates, distance stays 10000, which fails phase 0's test of 1000, and
        // triadFix stays false for the tracking test.
        distance = 10000 ;
        Fingerprint f = null ;
        List<Fingerprint> partition = null ;
        result.segment = 3000.0 ;

        if( !found.isEmpty() ){
            if( found.size() >= 2 ){
                int minindex = 0 ;
                double samp = 0.0 ;
                double minr1 = Double.MAX_VALUE, minr2 = Double.MAX_VALUE ;
                // pick the candidate with the smallest summed squared distance to all others
                for( int ci = 0 ; ci < found.size() ; ci++ ){
                    double a = found.get( ci ).lon ;
                    double b = found.get( ci ).lat ;
                    double summation = 0.0 ;
                    for( Fingerprint.Candidate d : found ){
                        summation += Math.pow( locator.scaledDistance( a , b , d.lon, d.lat ), 2 ) ;
                    }
                    if( summation < minr1 ){
                        minindex = ci ;
                        minr2 = minr1 ;
                        minr1 = summation ;
                    }else if( summation < minr2 ){
                        minr2 = summation ;
                    }
                }

                // RMS distance from the medoid to the others; the medoid's own term is zero, hence
                // n - 1. Example: pairwise distances A–B 2, A–C 2 and B–C 4 give sums 8, 20 and
                // 20, so A wins and distance = sqrt(8/2) = 2.
                distance = Math.sqrt( minr1 / (found.size() - 1) ) ;

                samp = 0.0 ;
                double s1 = 0.0, s2 = 0.0 ;
                for( Fingerprint.Candidate d : found ){
                    s1 += d.lon ;
                    s2 += d.lat ;
                }
                s1 /= found.size() ;
                s2 /= found.size() ;

                samp = 0.0 ;
                for( Fingerprint.Candidate d : found ){
                    samp += Math.pow( locator.scaledDistance( s1, s2, d.lon, d.lat ), 2) ;
                }
                samp = Math.sqrt( samp / (found.size()) ) ;


                // A medoid of kind 0 gives no fix: x and y stay 0 and triadFix is false, though
                // distance keeps its computed value.
                if( found.get( minindex ).kind != 0 ){
                    x = found.get( minindex ).lon ;
                    y = found.get( minindex ).lat ;
                    locator.prevLatitude = x ;
                    locator.prevLongitude = y ;
                    f = found.get( minindex ).fingerprint ;
                    partition = found.get( minindex ).group ;
                    triadFix = true ;
                }else{
                    partition = null ;
                    f = null ;
                    x = 0 ;
                    y = 0 ;
                    triadFix = false ;
                }
            }else if( found.size() == 1 ){
                x = found.get( 0 ).lon ;
                y = found.get( 0 ).lat ;
                locator.prevLatitude = x ;
                locator.prevLongitude = y ;
                f = found.get( 0 ).fingerprint ;
                partition = found.get( 0 ).group ;
                // A lone candidate counts as fully consistent, so distance 0 passes the distance
                // tests below.
                distance = 0.0 ;
                triadFix = true ;
            }
        }

        long dt = (System.currentTimeMillis() - locator.traceEstimator.lastSampleTime) ;


        if( phase <= phaseLimit ){
            // Phase 0 accepts any cluster with an RMS spread under 1000, starts a new trace and
            // heading, and marks the planner active; the phase moves on to 1 even without a fix.
            if( phase == 0 ){
                if( distance < 1000 ){
                    result.segment = 0.5 ;
                    result.posX = x ;
                    result.posY = y ;
                    result.lane = f ;
                    this.routeSegments = partition ;
                    locator.traceEstimator.reset() ;
                    locator.headingTracker.refresh() ;
                    active = true ;
                }
            }else{
                // Phases 1 to phaseLimit accept a spread under 10, or any spread with flag 512,
                // and jump straight to phaseLimit. Example: a hit in phase 1 sets phase 3, the
                // block below picks the range, and phase++ makes it 4, so tracking starts on the
                // next call.
                if( distance < 10.0 || locator.hasFlag(512) ){
                    result.segment = 1.0 ;
                    result.posX = x ;
                    result.posY = y ;
                    result.lane = f ;
                    this.routeSegments = partition ;
                    if( !locator.flagPending && !locator.ready ){
                        locator.headingTracker.refresh() ;
                    }
                    if( phase == 1 ){
                        locator.traceEstimator.reset() ;
                    }
                    holding = true ;
                    phase = phaseLimit ;
                }else{
                    if( !holding )
                        locator.headingTracker.refresh() ;
                }
            }
            // Reaching phaseLimit without a hit restarts: phase -1 becomes 0 after the final
            // phase++.
            if( phase == phaseLimit ){
                if( holding ){
                    range = baseRange ;
                    // The range starts narrow while the trace estimator is not yet stable.
                    if( !locator.traceEstimator.isStable() )
                        range = narrowRange ;
                    holding = false ;
                }else{
                    phase = -1 ;
                    active = false ;
                }
            }
        }

        if( phase > phaseLimit ){


            // Phase phaseLimit+1 refreshes the heading once. At phaseLimit+2 the phase is pushed
            // back to phaseLimit+1 until the heading tracker settles, and phase++ returns it to
            // phaseLimit+2, so the next call checks again without a new refresh.
            if( phase == phaseLimit + 1 ){
                locator.headingTracker.refresh() ;
            }
            if( phase == phaseLimit + 2 ){
                if( !locator.headingTracker.isSettled() ){
                    phase = phaseLimit + 1 ;
                }
            }

            // && binds tighter than ||. With both sensors a fix passes within 2 × range; without
            // one, or with the heading suppressed, it must be within 10, though the first test can
            // still pass when both sensors exist and the heading is suppressed. Example: range 10
            // and spread 15 passes with gyroscope and magnetometer but fails without the
            // gyroscope.
            if(
                triadFix && (( locator.hasGyroscope && locator.hasMagnetometer && distance < range * 2 ) ||
                ( !locator.hasGyroscope || !locator.hasMagnetometer || locator.headingTracker.suppressed ) && distance < 10.0 ) ){
                if( locator.hasMagnetometer && locator.hasGyroscope && !locator.headingTracker.suppressed ){
                    // segment is minSpeed until trace stage 2 is ready and maxSpeed after; stage 3
                    // makes no difference.
                    if( !locator.traceEstimator.stage1Ready ){
                        result.segment = minSpeed ;
                    }else if( !locator.traceEstimator.stage2Ready ){
                        result.segment = minSpeed ;
                    } else if( !locator.traceEstimator.stage3Ready ){
                        result.segment = maxSpeed ;
                    }
                    else{
                        result.segment = maxSpeed ;
                    }
                    // Only the first zone containing the current position is checked, and its
                    // weight overrides the value above unless that weight is zero.
                    for( Station p : locator.activeDataset.zones ){
                        if( p.containsPoint( locator.getLatitude(), locator.getLongitude() ) ){
                            if( p.weight != 0.0 )
                                result.segment = p.weight ;
                            break ;
                        }
                    }
                }else{
                    result.segment = maxSpeed ;
                }

                result.posX = x ;
                result.posY = y ;
                result.lane = f ;
                this.routeSegments = partition ;
                // First hit after one or more misses: range goes back to baseRange only with both
                // sensors, no suppression, no flag 512 and a stable trace; otherwise it becomes
                // narrowRange.
                if( noTargetFlag ){
                    if( locator.hasMagnetometer && locator.hasGyroscope && !locator.headingTracker.suppressed && !locator.hasFlag( 512 ) && locator.traceEstimator.isStable() ){
                        range = baseRange ;
                    }else{
                        range = narrowRange ;
                    }
                    missCount = 0 ;
                    noTargetFlag = false ;
                }

            }else{
                // no fix, or one whose spread fails the test above: a miss
                noTargetFlag = true ;
                missCount++ ;

                // Each miss widens the gate by one. Example: from range 10, five misses give 15;
                // the sixth makes 16, then missCount 6 > 5 resets range to 10 or 5 and restarts
                // acquisition through phase -1.
                range++ ;
                if( missCount > maxMissCount ){
                    missCount = 0 ;
                    if( !(locator.hasMagnetometer && locator.hasGyroscope) || (locator.hasFlag( 512 ) || locator.headingTracker.suppressed ) ){
                        range = narrowRange ;
                    }else{
                        range = baseRange ;
                    }
                    noTargetFlag = false ;
                    phase = -1 ;
                    active = false ;
                }
                result.segment = 3000.0 ;
                // On a miss the locator's current position is reported.
                result.posX = locator.getLatitude() ;
                result.posY = locator.getLongitude() ;
            }
        }

        // Every call advances the phase by one after any resets above, so -1 becomes 0 and a push
        // back to phaseLimit+1 becomes phaseLimit+2.
        phase++ ;
        return result;
    }



    /**
     * Restarts acquisition on the next call; range, missCount and the flags keep their values.
     */
    void reset(){
        phase = 0 ;
    }

    /**
     * Same pipeline as selectTarget, but over kind-0 partitions matched against detected access
     * points and RSSI values; flag 512 only raises the examined count to 10 and blocks the range
     * reset on a hit after misses.
     */
    PlanResult selectFallbackTarget(List<AccessPoint> detected, List<Double> rssi) {
        PlanResult result = new PlanResult();
        List<Fingerprint.Candidate> found = new ArrayList<>();
        for (List<Fingerprint> partition : locator.matchedFloor.fingerprints) {
            if (partition.get(0).kind == 0) {
                for (Fingerprint fp : partition) {
                    Fingerprint.Candidate c = fp.matchAccessPoints(detected, rssi);
                    if (c.distance != Double.MAX_VALUE) {
                        c.group = partition;
                        c.fingerprint = fp;
                        int idx = Collections.binarySearch(found, c);
                        if (idx < 0) found.add(-idx - 1, c);
                    }
                }
            }
        }
        locator.pathPoints.clear();
        List<Fingerprint.Candidate> i = new ArrayList<>();
        // Unlike selectTarget, a reset here keeps range and ignores the locator's flagPending
        // and ready.
        if (resetPending) {
            phase = 5;
            resetPending = false;
        }

        int count = 0;
        for (Fingerprint.Candidate c : found) {
            headingLimit = 180.0;
            double bearing = Math.cos((IndoorLocator.bearing(locator.getLatitude(), locator.getLongitude(), c.lon, c.lat) - locator.getHeadingNoise()) / 180.0 * Math.PI);
            double promt = Math.cos(headingLimit / 180.0 * Math.PI);
            double dist = locator.scaledDistance(locator.getLatitude(), locator.getLongitude(), c.lon, c.lat);
            if (phase <= phaseLimit) {
                locator.pathPoints.add(new MapEngine.RoutePoint(c.lon, c.lat));
                i.add(c);
            } else if (phase > phaseLimit) {
                // Flag 512 does not bypass this test, and the heading part still always passes, so
                // the kept candidates are those at distance in (0.1, range].
                if ((bearing >= promt && dist > 0.1 && dist <= range)) {
                    locator.pathPoints.add(new MapEngine.RoutePoint(c.lon, c.lat));
                    i.add(c);
                }
            }
            count++;
            if (locator.hasFlag(512)) {
                if (count == 10) break;
            } else if (count == 5) break;
        }
        found = i;

        boolean triadFix = false;
        double x = 0.0, y = 0.0;
        distance = 10000;
        Fingerprint f = null;
        List<Fingerprint> partition = null;
        result.segment = 3000.0;

        if (!found.isEmpty()) {
            if (found.size() >= 2) {
                int minindex = 0;
                double samp = 0.0;
                double minr1 = Double.MAX_VALUE, minr2 = Double.MAX_VALUE;
                for (int ci = 0; ci < found.size(); ci++) {
                    double a = found.get(ci).lon;
                    double b = found.get(ci).lat;
                    double summation = 0.0;
                    for (Fingerprint.Candidate d : found) {
                        summation += Math.pow(locator.scaledDistance(a, b, d.lon, d.lat), 2);
                    }
                    if (summation < minr1) {
                        minindex = ci;
                        minr2 = minr1;
                        minr1 = summation;
                    } else if (summation < minr2) minr2 = summation;
                }
                distance = Math.sqrt(minr1 / (found.size() - 1));
                samp = 0.0;
                double s1 = 0.0, s2 = 0.0;
                for (Fingerprint.Candidate d : found) { s1 += d.lon; s2 += d.lat; }
                s1 /= found.size(); s2 /= found.size();
                samp = 0.0;
                for (Fingerprint.Candidate d : found) { samp += Math.pow(locator.scaledDistance(s1, s2, d.lon, d.lat), 2); }
                samp = Math.sqrt(samp / (found.size()));
                if (found.get(minindex).kind == 0) { // candidates of this path come from Wi-Fi (kind 0) partitions
                    x = found.get(minindex).lon;
                    y = found.get(minindex).lat;
                    locator.prevLatitude = x;
                    locator.prevLongitude = y;
                    f = found.get(minindex).fingerprint;
                    partition = found.get(minindex).group;
                    triadFix = true;
                } else {
                    partition = null;
                    f = null;
                    x = 0; y = 0;
                    triadFix = false;
                }
            } else if (found.size() == 1) {
                x = found.get(0).lon;
                y = found.get(0).lat;
                locator.prevLatitude = x;
                locator.prevLongitude = y;
                f = found.get(0).fingerprint;
                partition = found.get(0).group;
                distance = 0.0;
                triadFix = true;
            }
        }

        long dt = (System.currentTimeMillis() - locator.traceEstimator.lastSampleTime);

        if( phase <= phaseLimit ){
            if( phase == 0 ){
                // Phase 0 here needs a spread under 10, not 1000.
                if( distance < 10 ){
                    result.segment = 0.5 ;
                    result.posX = x ;
                    result.posY = y ;
                    result.lane = f ;
                    this.routeSegments = partition ;
                    locator.traceEstimator.reset() ;
                    locator.headingTracker.refresh() ;
                    active = true ;
                }
            }else{
                // There is no flag-512 bypass, and the heading is refreshed even when the
                // locator is ready.
                if( distance < 10.0  ){
                    result.segment = 1.0 ;
                    result.posX = x ;
                    result.posY = y ;
                    result.lane = f ;
                    this.routeSegments = partition ;
                    locator.headingTracker.refresh() ;
                    if( phase == 1 ){
                        locator.traceEstimator.reset() ;
                    }
                    holding = true ;
                    phase = phaseLimit ;
                }else{
                    if( !holding )
                        locator.headingTracker.refresh() ;
                }
            }
            if( phase == phaseLimit ){
                if( holding ){
                    range = baseRange ;
                    if( !locator.traceEstimator.isStable() )
                        range = narrowRange ;
                    holding = false ;
                }else{
                    phase = -1 ;
                    active = false ;
                }
            }
        }

        if( phase > phaseLimit ){
            if( phase == phaseLimit + 1 ){
                locator.headingTracker.refresh() ;
            }
            if( phase == phaseLimit + 2 ){
                if( !locator.headingTracker.isSettled() ){
                    phase = phaseLimit + 1 ;
                }
            }

            if(
                triadFix && (( locator.hasGyroscope && locator.hasMagnetometer && distance < range * 2 ) ||
                    ( !locator.hasGyroscope || !locator.hasMagnetometer || locator.headingTracker.suppressed ) && distance < 10.0 ) ){
                if( locator.hasMagnetometer && locator.hasGyroscope && !locator.headingTracker.suppressed ){
                    if( !locator.traceEstimator.stage1Ready ){
                        // The literal values match the initial values of minSpeed and maxSpeed.
                        result.segment = 3.0 ;
                    }else if( !locator.traceEstimator.stage2Ready ){
                        result.segment = 3.0 ;
                    } else if( !locator.traceEstimator.stage3Ready ){
                        result.segment = 40.0 ;
                    }
                    else{
                        result.segment = 40.0 ;
                    }
                    for( Station p : locator.activeDataset.zones ){
                        if( p.containsPoint( locator.getLatitude(), locator.getLongitude() ) ){
                            if( p.weight != 0.0 )
                                result.segment = p.weight ;
                            break ;
                        }
                    }
                }else{
                    result.segment = 40.0 ;
                }

                result.posX = x ;
                result.posY = y ;
                result.lane = f ;
                this.routeSegments = partition ;
                if( noTargetFlag ){
                    if( locator.hasMagnetometer && locator.hasGyroscope && !locator.headingTracker.suppressed && !locator.hasFlag( 512 ) && locator.traceEstimator.isStable() ){
                        range = baseRange ;
                    }else{
                        range = narrowRange ;
                    }
                    missCount = 0 ;
                    noTargetFlag = false ;
                }

            }else{
                // no fix, or one whose spread fails the test above: a miss
                noTargetFlag = true ;
                missCount++ ;
                range++ ;
                if( missCount > maxMissCount ){
                    missCount = 0 ;
                    // Unlike selectTarget, flag 512 does not force narrowRange when a restart
                    // resets the range.
                    if( !(locator.hasMagnetometer && locator.hasGyroscope) || locator.headingTracker.suppressed ){
                        range = narrowRange ;
                    }else{
                        range = baseRange ;
                    }
                    noTargetFlag = false ;
                    phase = -1 ;
                    active = false ;
                }
                result.segment = 3000.0 ;
                result.posX = locator.getLatitude() ;
                result.posY = locator.getLongitude() ;
            }
        }

        phase++ ;
        return result ;
    }

    /**
     * Takes effect at the start of the next selectTarget or selectFallbackTarget call, which
     * clears the request.
     */
    void requestReset(){
        resetPending = true ;
    }
    double getRange(){
        return range ;
    }


    /**
     * RMS spread of the last call's kept candidates: 0 for one candidate and 10000 for none.
     */
    double getDistance(){
        return distance ;
    }

    /**
     * Read after a call, this is already the phase the next call will start in.
     */
    int getPhase(){
        return phase ;
    }

}
