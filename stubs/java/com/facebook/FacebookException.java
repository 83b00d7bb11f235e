/*
 * Stand-in for the Facebook SDK's FacebookException (com.facebook), which is not part of this project.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
