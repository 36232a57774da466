package com.anythink.core.basead.adx.api;

/** Stand-in for the TopOn (AnyThink) SDK, written from the adapter's calls; not the real SDK. */
public interface ATAdxAdapterConfigListener {
    void onLoadSuccess(ATAdxAdapterConfig config);

    void onLoadFailed(String message);
}
