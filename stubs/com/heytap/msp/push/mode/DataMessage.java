// Stand-in for Heytap push's data (pass-through) message.
package com.heytap.msp.push.mode;

import android.os.Bundle;

public class DataMessage {
    private final Bundle data;

    public DataMessage(Bundle data) {
        this.data = data == null ? new Bundle() : data;
    }

    public String getTitle() { return data.getString("title"); }

    public String getContent() { return data.getString("content"); }

    public String getMessageID() { return data.getString("messageID"); }

    public String getDescription() { return data.getString("description"); }

    public int getType() { return data.getInt("type", 4103); }

    public String getTaskID() { return data.getString("taskID"); }

    @Override
    public String toString() {
        return "DataMessage" + data;
    }
}
