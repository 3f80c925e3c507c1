package net.nend.android;

/**
 * A full-board ad, which FullBoardVideoAd.fromFullBoard wraps as a video ad with empty video fields.
 */
public class NendAdFullBoard {
}
