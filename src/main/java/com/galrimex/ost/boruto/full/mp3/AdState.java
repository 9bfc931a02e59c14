package com.galrimex.ost.boruto.full.mp3;

/**
 * When InterstitialHelperBase runs the action waiting on an ad.
 */
final class AdState {

    /** The action runs before the ad is attempted. */
    static final int RUN_BEFORE_SHOW = 0;
    /** The action runs right after the ad is attempted. */
    static final int RUN_AFTER_SHOW = 1;
    /** The action runs when the ad closes; a failed ad leaves it pending. */
    static final int RUN_ON_CLOSE = 2;
    /** The action runs when the ad closes or fails. */
    static final int RUN_ON_CLOSE_OR_FAIL = 3;

    private AdState() {
    }
}
