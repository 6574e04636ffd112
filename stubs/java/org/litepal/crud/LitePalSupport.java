/*
 * Stand-in for LitePal's LitePalSupport (library not served here): a model row kept in the app's
 * SQLite database by org.litepal.LitePal; save() inserts or updates it, delete() removes it.
 */
package org.litepal.crud;

import org.litepal.LitePal;

public class LitePalSupport {

    /** Row id of the saved object; 0 while it is not saved. */
    long baseObjId;

    protected long getBaseObjId() {
        return baseObjId;
    }

    public boolean save() {
        try {
            LitePal.saveRow(this);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public int delete() {
        if (baseObjId <= 0) {
            return 0;
        }
        int rows = LitePal.deleteRow(this);
        baseObjId = 0;
        return rows;
    }

    /** For LitePal: the row id of a model, and setting it after an insert or a read. */
    public static long idOf(LitePalSupport row) {
        return row.baseObjId;
    }

    public static void assignId(LitePalSupport row, long id) {
        row.baseObjId = id;
    }
}
