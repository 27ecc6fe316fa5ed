/*
 * Declares a device session contract covering identity (alias, name, label), connection state
 * (port, online, ready, locked, retry count), a key pair, a storage config, and maps of devices
 * and counters, with connect, disconnect, reset and save operations.
 */
package com.alnolor.client.storage;

import com.alnolor.client.device.DeviceKey;
import com.alnolor.client.device.DeviceInfo;
import com.alnolor.common.config.StorageConfig;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;

public interface DeviceSession {
    public String getAlias();

    public DeviceInfo getDevice();

    public int getPort();

    public void setPort(int p);

    public void setUserId(Long b);

    public boolean isOnline();

    public PrivateKey getPrivateKey();

    public void connect();

    public StorageConfig getConfig();

    public Map<DeviceKey, DeviceInfo> getDeviceMap();

    /**
     * Counters map Long keys to Integer values; updateCounter and clearCounters are the matching
     * write calls, and updateCounter reports a boolean outcome.
     */
    public Map<Long, Integer> getCounters();

    public Integer getStatus();

    public void reset();

    public void disconnect();

    public byte[] getPayload();

    public PublicKey getPublicKey();

    public boolean isLocked();

    public int getRetryCount();

    public void setTimeout(int t);

    public void setFileAccess(StorageConfig c);

    public void setSessionId(Long s);

    public void setName(String n);

    public void setDevices(Map<DeviceKey, DeviceInfo> d);

    public void setEnabled(boolean b);

    public boolean isReady();

    public boolean updateCounter(Long k, Integer v);

    public void clearDevices();

    public void clearCounters();

    public void save();

    public boolean isActive();

    public int getCount();

    public String getLabel();
}
