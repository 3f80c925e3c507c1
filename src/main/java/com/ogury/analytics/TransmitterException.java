package com.ogury.analytics;

public class TransmitterException extends Exception {

    public TransmitterException() {
    }

    public TransmitterException(Throwable cause) {
        super(cause);
    }
}
