/*
 * Callback base with three no-op complete overloads; callers get behavior only by subclassing and
 * overriding them.
 */
package com.alsavio.fitnessfamily.Helpers;

public class CompletionBlock {
    public void complete(boolean success, int error) {
    }

    public void complete(boolean success, int error, boolean isAuthRequired) {
    }

    public void complete(double progressPercent) {
    }
}
