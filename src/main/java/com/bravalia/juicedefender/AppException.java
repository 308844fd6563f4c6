/*
 * Checked exception for application errors, with or without a message.
 */
package com.bravalia.juicedefender;

public final class AppException extends Exception {
    public AppException() {
    }

    public AppException(String message) {
        super(message);
    }
}
