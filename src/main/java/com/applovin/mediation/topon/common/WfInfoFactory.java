/*
 * Looks up, per ad format, the waterfall info that the AdxLoadManager singleton last stored for
 * that format, and logs whether one was found.
 */
package com.applovin.mediation.topon.common;

class WfInfoFactory {
    private final String format;
    private final String logTag;

    private WfInfoFactory(String format, String logTag) {
        this.format = format;
        this.logTag = logTag;
    }

    static WfInfoFactory create(String format, String logTag) {
        return new WfInfoFactory(format, logTag);
    }

    // the waterfall info that the last load of this format detected
    WaterfallInfo buildWfInfo() {
        // Gives null when no load of this format has stored info yet, so callers must handle null.
        WaterfallInfo wfInfo = AdxLoadManager.getInstance().lastWfInfos.get(format);
        AdxLog.info(logTag, "buildWfInfo, format: " + format + ", found: " + (wfInfo != null));
        return wfInfo;
    }
}
