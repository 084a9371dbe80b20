package com.alsavio.fitnessfamily.Helpers;

/**
 * Told on the main thread when a manager has finished loading.
 */
public interface ManagerDelegate {
    void managerDidFinishLoading();
}
