/*
 * Objects that turn themselves into a ContentValues map of column names to values, and may throw
 * any exception while doing so.
 */
package com.valrilin.Database;

import android.content.ContentValues;

public interface Persistable {
    public ContentValues toContentValues() throws Exception;
}
