/*
 * A timestamped detection counter. isExpired becomes true more than five minutes after
 * construction, which lets ATDataUtils detect that ad unit again.
 */
package com.applovin.mediation.topon.common;

public class DetectRecord {
    private long timestamp;
    private int count = 0;

    public DetectRecord(int count) {
        this.timestamp = System.currentTimeMillis();
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - timestamp > 5 * 60 * 1000;
    }

}
