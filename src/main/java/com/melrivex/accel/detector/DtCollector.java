/*
 * Gathers the gaps between successive sensor timestamps in nanoseconds and reports their median
 * and an upper percentile in seconds. freeze snapshots those figures and the count into a memo and
 * clears the list. From then on, newSensorTime and setUpperPercentile do nothing and the getters
 * return the snapshot.
 */
package com.melrivex.accel.detector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DtCollector {    
    private long lastTime;
    private float upperPercentile = BumpDetector.DT_MAX_PERCENTILE;
    //Value between 0-1, 80th-ile is .8, 90th-ile is .9, etc.
    
    private final List<Long> diffs = new ArrayList<Long>();
    private static float NANO_SECS_IN_SECOND = 1000000000;
    
    private class Memo {
        public float median;
        public float upperDt;
        public int size;
    }    
    private Memo memo = null;
    
    public void newSensorTime(long nanosecs) {
        if (memo != null)
            return;
        
        // The first timestamp only primes lastTime, so n timestamps yield n - 1 gaps.
        if (lastTime == 0) {
        } else {
            long diff = nanosecs - lastTime;
            diffs.add(diff);
        }
        lastTime = nanosecs;
    }
    
    public float getMedianDt() {
        if (memo != null) {
            return memo.median;
        }
        
        Collections.sort(diffs);
        float diffMedian = 0;
        if (diffs.size() == 0) {
            diffMedian = 0;
        } else if (diffs.size()%2 == 0) {
            // Four gaps average indices 1 and 2; five gaps take index 2.
            diffMedian = (diffs.get(diffs.size()/2-1)+
                           diffs.get(diffs.size()/2))/2.0f;
        } else {
            diffMedian = diffs.get((int)Math.floor(diffs.size()/2.0f));
        }
        return diffMedian/NANO_SECS_IN_SECOND;
    }

    public void setUpperPercentile(float p) {
        if (memo != null) {
            return;
        }
        upperPercentile = p;
    }
    
    public float getMaxDtAtUpperPercentile() {
        if (memo != null) {
            return memo.upperDt;
        } else if (diffs.size() < 1) {
            return 0;
        }
        Collections.sort(diffs);
        // Example: 0.95 of 100 gaps gives index 95, and of 10 gaps gives index 9; the clamps keep
        // a p outside 0 to 1 within the list.
        int index = (int)(upperPercentile*diffs.size());
        if (index < 0) {
            index = 0;
        } 
        if (index >= diffs.size()) {
            index = diffs.size()-1;
        }
        float dt = diffs.get(index);
        return dt/NANO_SECS_IN_SECOND;
    }
    
    public int size() {
        if (memo != null) {
            return memo.size;
        }
        return diffs.size();
    }
    
    public void freeze() {
        // The figures are computed before memo is set, because once it is set the getters would
        // return the memo instead.
        Memo temp = new Memo();
        temp.median = getMedianDt();
        temp.size = size();
        temp.upperDt = getMaxDtAtUpperPercentile();
        memo = temp;
        diffs.clear();
    }
    
}
