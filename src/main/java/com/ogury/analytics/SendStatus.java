/*
 * Enumerates two send states, READY and EMPTY, with no extra data.
 */
package com.ogury.analytics;

public enum SendStatus {
    READY,
    EMPTY
}
