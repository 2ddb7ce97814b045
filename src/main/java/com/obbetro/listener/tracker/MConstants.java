package com.obbetro.listener.tracker;

/**
 * Settings for how events reach the collector.
 */
public class MConstants {

    // Protocol of the collector requests
    public enum RequestSecurity {
        HTTP,
        HTTPS
    }

    // How events are sent to the collector
    public enum HttpMethod {
        GET,
        POST
    }
}
