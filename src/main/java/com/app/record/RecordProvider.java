/*
 * Supplies a DataRecord on request and may fail with SessionException.
 */
package com.app.record;

public interface RecordProvider {

    public DataRecord open() throws SessionException;
}
