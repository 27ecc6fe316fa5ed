/*
 * Callbacks for slave device management: listing all slaves with a count and SlaveWithBle entries,
 * adding one, deleting one and deleting all.
 */
package com.norterix.ble.dao;

import com.norterix.ble.entity.SlaveWithBle;

import java.util.List;

public interface ZYBleSlaveMsgListener  extends  ZYBleListener{

    void onGetAllSlave(int userReqId, boolean success, int slaveCount, List<SlaveWithBle> list);

    void onAddSlave(int userReqId, boolean success);

    void onDeleteSlave(int userReqId, boolean success);

    void onDeleteAllSlave(int userReqId, boolean success);
}
