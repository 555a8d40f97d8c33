package com.brarotro.push;

/**
 * Thrown when the application manifest lacks a permission, service or receiver the library needs.
 */
public class PushConfigurationException extends RuntimeException {

    public PushConfigurationException(String message) {
        super(message);
    }
}
