/*
 * Adds no members; it serves as the receiver type for the cached-ad parameter extensions.
 */
package app.cache.parameters

import com.hyprmx.android.sdk.model.ParameterCollectorIf

interface AdParameterCollector : ParameterCollectorIf
