// Stand-in for Flyme push's tag status: the tags now subscribed.
package com.meizu.cloud.pushsdk.platform.message;

import java.util.List;

public class SubTagsStatus extends BasicPushStatus {
    public List<Tag> tagList;

    public List<Tag> getTagList() { return tagList; }

    public static class Tag {
        private final int tagId;
        private final String tagName;

        public Tag(int tagId, String tagName) {
            this.tagId = tagId;
            this.tagName = tagName;
        }

        public int getTagId() { return tagId; }

        public String getTagName() { return tagName; }

        @Override
        public String toString() { return tagId + ":" + tagName; }
    }
}
