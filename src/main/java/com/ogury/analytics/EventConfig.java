/*
 * Bundles the event endpoint, API key, endpoint list and executor used for sending events; only
 * the endpoint and API key have getters.
 */
package com.ogury.analytics;

import java.util.List;

public class EventConfig {

    public String endpoint;
    public String apiKey;
    /**
     * Each entry pairs an endpoint id with its kind.
     */
    public List<EventEndpoint> endpoints;
    public TaskExecutor executor;

    public EventConfig(String endpoint, String apiKey, List<EventEndpoint> endpoints, TaskExecutor executor) {
        this.endpoint = endpoint;
        this.apiKey = apiKey;
        this.endpoints = endpoints;
        this.executor = executor;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getApiKey() {
        return apiKey;
    }
}
