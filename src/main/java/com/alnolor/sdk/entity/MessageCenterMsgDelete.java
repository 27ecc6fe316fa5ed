/*
 * Marks one message, found by its newstime and type id, with an isDelete int. It has setters only
 * and no logic.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;

public class MessageCenterMsgDelete implements Serializable {
    private long newstime;
    private int messageTypeId;
    private int isDelete;
    public String jsonDetail;

    public void setNewstime(long newstime) {
        this.newstime = newstime;
    }

    public void setMessageTypeId(int messageTypeId) {
        this.messageTypeId = messageTypeId;
    }

    public void setIsDelete(int isDelete) {
        this.isDelete = isDelete;
    }
}
