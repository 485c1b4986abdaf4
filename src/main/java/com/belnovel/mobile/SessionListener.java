package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;

/**
 * Told the outcome of each record the session submits. Called on a background thread.
 */
public interface SessionListener {

    /**
     * Called only when the server answered with a 2xx status.
     */
    void didSubmitRecord(Record record);

    void didFailToSubmitRecord(Record record, Error error);
}
