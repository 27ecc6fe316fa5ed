/*
 * Copies a CategoryLevelTree's level count, four level strings and userId into a Bundle. A null
 * tree yields an empty Bundle.
 */
package com.garvira.zyit.entity;

import android.os.Bundle;

import com.alnolor.sdk.entity.CategoryLevelTree;

public class CategoryLevelTreeRN {

    public static Bundle getBundle(CategoryLevelTree tree) {
        Bundle bundle = new Bundle();
        if (tree == null) return bundle;
        bundle.putInt("levelCount", tree.getLevelCount());
        bundle.putString("level1", tree.getLevel1());
        bundle.putString("level2", tree.getLevel2());
        bundle.putString("level3", tree.getLevel3());
        bundle.putString("level4", tree.getLevel4());
        bundle.putString("userId", tree.getUserId());
        return bundle;
    }
}
