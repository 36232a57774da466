/*
 * Holds one waterfall layer with its network, ad unit, eCPM and precision level, marked as TopOn
 * or not; layers sort with the highest eCPM first.
 */
package com.applovin.mediation.topon.common;

public class LayerInfo implements Comparable<LayerInfo> {
    boolean isTopon;
    String networkName;
    String adUnit;
    double ecpm;
    // 1: exact price, 2: otherwise
    int level;
    /**
     * Stays -1 until setToponIndex is called.
     */
    int toponIndex = -1;

    public LayerInfo(boolean isTopon, String networkName, String adUnit, double ecpm, int level) {
        this.isTopon = isTopon;
        this.networkName = networkName;
        this.adUnit = adUnit;
        this.ecpm = ecpm;
        this.level = level;
    }

    public double getEcpm() {
        return ecpm;
    }

    /**
     * Returns the same eCPM as getEcpm.
     */
    public double getPrice() {
        return ecpm;
    }

    /**
     * Only TopOn layers with a positive eCPM count.
     */
    public boolean isValid() {
        return isTopon && ecpm > 0;
    }

    public void setToponIndex(int toponIndex) {
        this.toponIndex = toponIndex;
    }

    // MAX's order: highest eCPM first
    @Override
    public int compareTo(LayerInfo other) {
        // Arguments are swapped to sort descending, e.g. eCPMs 1.5 and 2.0 sort as 2.0, 1.5.
        return Double.compare(other.ecpm, ecpm);
    }

    @Override
    public String toString() {
        return "LayerInfo{" + networkName + ", adUnit: " + adUnit + ", ecpm: " + ecpm + ", level: " + level
                + ", toponIndex: " + toponIndex + "}";
    }
}
