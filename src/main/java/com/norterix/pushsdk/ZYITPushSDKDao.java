/*
 * Operations a push implementation must supply: starting push, setting aliases, and listing,
 * adding, deleting or replacing topic tags. Tag and alias methods take an OnCallbackAboutTopicTag,
 * which setOnCallbackAboutTopicTag can also register.
 */
package com.norterix.pushsdk;

import java.util.List;

/**
 * push SDK功能 需要实现的接口
 */
public interface ZYITPushSDKDao {

     void setOnCallbackAboutTopicTag(OnCallbackAboutTopicTag l);

     boolean startPush();

     boolean setAlias(List<String> aliasList, OnCallbackAboutTopicTag l);

     void getAllTag(OnCallbackAboutTopicTag l);

     void addTag(String tag, OnCallbackAboutTopicTag l);

     void deleteTag(String tag, OnCallbackAboutTopicTag l);

     void setTags(List<String> list, OnCallbackAboutTopicTag l);
}
