/*
 * Deep-copies a list of Parcelables by writing each element into a fresh Parcel and reading it
 * back, so the returned list holds new objects. Each Parcel is recycled in a finally block, even
 * when reading fails.
 */
package com.lanvavia.uhmcs.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ParcelUtils {
    /**
     * src must be non-null and must contain no null elements, because getClass() is called on each
     * item. Each item's class loader is used to find its creator on the way back.
     */
    public static <T extends Parcelable> List<T> deepCopyList(List<T> src) {
        List<T> dst = new ArrayList<>();

        for (T item : src) {
            // 获取对象的持久副本
            Parcel parcel = Parcel.obtain();
            try {
                parcel.writeParcelable(item, 0);
                // Rewinds to the start; without this, the read would begin past the data just
                // written.
                parcel.setDataPosition(0);

                // 从持久副本中恢复对象
                T clone = parcel.readParcelable(item.getClass().getClassLoader());
                dst.add(clone);
            } finally {
                // 清理资源
                parcel.recycle();
            }
        }

        return dst;
    }
}
