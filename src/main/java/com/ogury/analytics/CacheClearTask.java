/*
 * Declares the callback that receives the failure candidates once clearing ends.
 */
package com.ogury.analytics;

import java.util.Set;

public class CacheClearTask {

    public interface ClearCallback {
        void onCleared(Set<ResultItem> failureCandidates);
    }
}
