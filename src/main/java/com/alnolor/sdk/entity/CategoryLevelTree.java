/*
 * Serializable holder for a category tree: a level count, a user id, four level strings, and a
 * public jsonDetail field with no accessors.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class CategoryLevelTree implements Serializable {
    /**
     * Set separately from the level strings. Nothing here keeps the count in line with how many
     * levels are non-null.
     */
    private int levelCount;
    private String userId;
    private String level1;
    private String level2;
    private String level3;
    private String level4;
    /**
     * Public and without a getter or setter, unlike the other fields. Any field added later must
     * also be serializable for the class to stay serializable.
     */
    public String jsonDetail;

    public int getLevelCount() {
        return levelCount;
    }

    public void setLevelCount(int levelCount) {
        this.levelCount = levelCount;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLevel1() {
        return level1;
    }

    public void setLevel1(String level1) {
        this.level1 = level1;
    }

    public String getLevel2() {
        return level2;
    }

    public void setLevel2(String level2) {
        this.level2 = level2;
    }

    public String getLevel3() {
        return level3;
    }

    public void setLevel3(String level3) {
        this.level3 = level3;
    }

    public String getLevel4() {
        return level4;
    }

    public void setLevel4(String level4) {
        this.level4 = level4;
    }
}
