package com.brarotro.push;

/**
 * Thrown when location updates are configured in a way that cannot work.
 */
public class LocationConfigurationException extends RuntimeException {

    public LocationConfigurationException(String message) {
        super(message);
    }
}
