/*
 * Declares an empty class that carries no state or behaviour.
 */
package com.ogury.analytics;

public class ResultItem {
}
