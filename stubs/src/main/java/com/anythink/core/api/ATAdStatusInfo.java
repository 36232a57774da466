package com.anythink.core.api;

/** Stand-in for the TopOn (AnyThink) SDK, written from the adapter's calls; not the real SDK. */
public class ATAdStatusInfo {
    private final ATAdInfo topAdInfo;

    public ATAdStatusInfo(ATAdInfo topAdInfo) {
        this.topAdInfo = topAdInfo;
    }

    public ATAdInfo getATTopAdInfo() {
        return topAdInfo;
    }
}
