package com.ogury.analytics;

import java.util.LinkedHashMap;

/**
 * The headers of a request, filled once by addParams.
 */
public class RequestParams {

    public LinkedHashMap<String, String> values;

    /**
     * Filled on the first call only; later calls return the same map.
     */
    public LinkedHashMap<String, String> getValues() {
        if (values == null) {
            values = new LinkedHashMap<>();
            addParams(values);
        }
        return values;
    }

    /**
     * Override to add headers. The base adds none, so the map stays empty.
     */
    public void addParams(LinkedHashMap<String, String> values) {
    }
}
