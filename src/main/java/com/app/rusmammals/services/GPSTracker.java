package com.app.rusmammals.services;

/**
 * Declared as a field of AddEditEntryActivity, which reads the location through LocationManager
 * itself; nothing calls this class yet, so it has no members.
 */
public class GPSTracker {
}
