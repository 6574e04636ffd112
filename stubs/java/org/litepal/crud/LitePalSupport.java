/*
 * Stand-in for LitePal's LitePalSupport (library not served here): a model row kept in the app's
 * SQLite database by org.litepal.LitePal; save() inserts or updates it, saveOrUpdate() updates the
 * rows that match its conditions, delete() removes it.
 */
package org.litepal.crud;

import org.litepal.LitePal;

import java.util.List;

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

    /** Updates every row that the conditions match with this object's values; saves it when none does. */
    public boolean saveOrUpdate(String... conditions) {
        List<? extends LitePalSupport> rows = LitePal.where(conditions).find(getClass());
        if (rows.isEmpty()) {
            return save();
        }
        for (LitePalSupport row : rows) {
            baseObjId = row.baseObjId;
            if (!save()) {
                return false;
            }
        }
        return true;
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
