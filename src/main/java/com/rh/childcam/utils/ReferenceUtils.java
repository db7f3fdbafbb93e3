package com.rh.childcam.utils;

import java.lang.ref.Reference;
import java.util.List;

/**
 * Finds the index of the first list entry whose Reference currently points to the given object,
 * comparing by identity.
 */
public class ReferenceUtils {

    /**
     * 查找指定对象的Reference在列表中的位置
     *
     * @param refs 对象引用列表
     * @param obj  要查找的对象
     * @return 查找到时返回位置, 未查找到时返回-1
     */
    public static int indexofReferenceObject(List<? extends Reference<?>> refs, Object obj) {
        if (refs == null || obj == null) return -1;
        for (int i = 0; i < refs.size(); i++) {
            Reference<?> ref = refs.get(i);
            Object referent = ref.get();
            // Cleared references are skipped, so entries whose referent is gone never match.
            if (referent == null) continue;

            if (obj == referent) {
                return i;
            }
        }
        return -1;
    }
}
