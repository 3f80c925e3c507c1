/*
 * Empty marker interface with no members, so it serves only as a type.
 */
package app.ad.component;

public interface Handle {}
