/*
 * A minimal RequiredInfo that holds only a title and a name.
 */
package app.offer.model

internal class TitledInfo(override val title: String, override val name: String) : RequiredInfo
