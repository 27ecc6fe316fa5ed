/*
 * Copies a CategoryLevelTreeNode's level number and its four level strings into a Bundle. A null
 * node yields an empty Bundle.
 */
package com.garvira.zyit.entity;

import android.os.Bundle;

import com.alnolor.sdk.entity.CategoryLevelTreeNode;

public class CategoryLevelTreeNodeRN {

    public Bundle getBundle(CategoryLevelTreeNode node) {
        Bundle params = new Bundle();
        if (node == null) return params;
        params.putInt("level", node.getLevel());
        params.putString("level1", node.getLevel1());
        params.putString("level2", node.getLevel2());
        params.putString("level3", node.getLevel3());
        params.putString("level4", node.getLevel4());
        return params;
    }
}
