/*
 * Callbacks reporting topic tag results: add or delete success with a message, and the tag list.
 */
package com.norterix.pushsdk;

import java.util.List;

/**
 * 主题TAG 管理 回调接口.
 */
public interface OnCallbackAboutTopicTag {
    void onResultAddTag(boolean success, String MSG);

    void onResultDeleteTag(boolean success, String MSG);

    void onResultListTag(List<String> tagList);
}
