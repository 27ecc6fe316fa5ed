package com.alnolor.client.connection;

import com.alnolor.common.endpoint.gen.SyncResponseResultType;
import com.alnolor.common.endpoint.gen.TransmitDataInfo;
import com.alnolor.common.endpoint.gen.ZyEventData;

import java.util.Set;

public interface ZYEventCallback {
    Set<String> getEventNames();

    void onSyncResponse(SyncResponseResultType resultType, int code);

    void onSyncResponseEvent(SyncResponseResultType resultType, String eventName, ZyEventData eventData, String srcSubKeyhash, String destSubkeyhash, int metaFlag);

    void onTransmitData(TransmitDataInfo transmitDataInfo);
}
