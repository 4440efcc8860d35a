package com.es.CEdev.interfaces;

/**
 * The host activity of a fragment that reports, by its tag, when it comes to the front and when
 * it leaves it.
 */
public interface FragmentLifecycleListener {
    void onFragmentResumed(String tag);

    void onFragmentPaused(String tag);
}
