/*
 * Manages a client link to one Bluetooth LE device and carries small framed packets and firmware
 * upgrades over it. On connect, service discovery picks the configured service, or the first one
 * found, and takes one characteristic to write to and one to receive notifications from. Discovery
 * also creates the OtaUpdater that startUpgrade later hands firmware to. Once the device is ready,
 * an MTU of 180 is requested and notifications are enabled. Incoming notifications, sends and
 * disconnects are reported to the BleDataCallback, which is used without a null check and so must
 * be set through setListener before connecting. Send failures come back to that callback as
 * synthetic five-byte error packets delivered like received data.
 */
package app.ble.connect;

import androidx.annotation.NonNull;

import app.ble.util.TransferListener;
import app.ble.util.ByteDump;
import app.ble.util.BleLog;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.observer.ServerObserver;
import app.ble.callbacks.CharacteristicValueListener;
import app.ble.callbacks.DataReceiveListener;
import app.ble.callbacks.DataSentListener;
import app.ble.callbacks.DeviceActionListener;
import app.ble.callbacks.DeviceEventListener;
import app.ble.callbacks.DeviceStateListener;
import app.ble.callbacks.MtuChangeListener;
import app.ble.callbacks.ResetListener;

import core.BleManagerBase;
import core.CharacteristicRequest;
import core.WriteRequest;
import ota.OtaUpdater;

public class FirmwareUpdateManager extends BleManagerBase {
    private static final int DEFAULT_MTU_LIMIT = 255;
    /**
     * Characteristic that outgoing data is written to. checkService sets it from the chosen
     * service and onDeviceDisconnected clears it, so a null value means no usable link.
     */
    private BluetoothGattCharacteristic inCharacteristic;
    /**
     * Service to look for during discovery. If it is still null when services are discovered, the
     * first discovered service's UUID is stored here and kept for later connections.
     */
    private UUID serviceUuid;
    /**
     * Write type chosen in checkService: WRITE_TYPE_NO_RESPONSE when the characteristic allows it,
     * otherwise WRITE_TYPE_DEFAULT. writeData applies it again before each request.
     */
    private int writeType;
    private static final int MAX_MTU = 517;
    public static final int MAX_PAYLOAD_SIZE = 255;
    /**
     * Counts notifications since the last onDeviceReady or disconnect. Only the notification with
     * count 1 goes through the first-packet filter in onCharacteristicChanged.
     */
    private int packetCount = 0;
    private BluetoothGattCharacteristic outCharacteristic;
    private BleDataCallback listener;
    private boolean upgradeSupported;
    private boolean deviceReady;
    private final String logTag = FirmwareUpdateManager.class.getSimpleName();
    private TransferListener upgradeCallback;
    /**
     * Largest payload per write. It is 255 until onMtuChanged replaces it with the negotiated MTU
     * minus 3.
     */
    private int mtuSize=DEFAULT_MTU_LIMIT;
    private OtaUpdater otaUpdater;
    private Context context;
    private BluetoothDevice device;
    private BleGattServer gattServer;

    public FirmwareUpdateManager(@NonNull final Context context) {
        super(context);
        reset();
        this.context = context;
    }

    public CharacteristicRequest getCharacteristicRequest(BluetoothGattCharacteristic characteristic) {
        return readCharacteristic(characteristic);
    }

    public final int getMtuSize(){
        return this.mtuSize;
    }
    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public boolean isDeviceReady(){
        return deviceReady;
    }

    /**
     * True only while an OtaUpdater exists and reports an OTA transfer in progress.
     */
    public boolean isProxyReady(){
        return otaUpdater==null ? false:otaUpdater.isOtaRunning();
    }
    /**
     * Resets the packet counter and the base state before queuing the disconnect. On success the
     * listener hears onDeviceDisconnected; on failure the state is only logged.
     */
    public void disconnect(){
        BleLog.warn(logTag, "disconnectProxy");
        packetCount=0;
        clearState();
        if (getConnectionState() != BluetoothProfile.STATE_CONNECTING && getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            getConnectionState();
        }
        super.disconnectRequest().done(new DeviceEventListener() {
            @Override
            public void onDeviceEvent(@NonNull BluetoothDevice device) {
                log(Log.INFO,logTag+" disconnect----"+device);
                listener.onDeviceDisconnected(device);
            }
        }).fail(new DeviceStateListener() {
            @Override
            public void onStateChanged(@NonNull BluetoothDevice device, int state) {
                log(Log.INFO,logTag+" "+device+" disconnect fail:"+state);
            }
        }).enqueue();
    }

    public String getDeviceAddress(){
        return device!=null ? device.getAddress() : null;
    }

    public boolean isUpgradeSupported() {
        return upgradeSupported;
    }

    public void releaseProxy() {
        if(otaUpdater!=null){
            otaUpdater.stop();
        }
    }
    /**
     * Returns the single callback instance below, whose overrides drive discovery, readiness, MTU
     * and data flow for this manager.
     */
    @NonNull
    @Override
    public GattCallback getGattCallback() {
        log(Log.INFO,"mGattCallback="+mGattCallback);
        return mGattCallback;
    }

    /**
     * Callback that reacts to link events. Discovery fills inCharacteristic and outCharacteristic,
     * onDeviceReady configures the link, and the change and write handlers forward data to the
     * listener.
     */
    private final GattCallback mGattCallback = new GattCallback() {
        @Override
        public void onDeviceReady() {
            // Restarting the count here means the first notification of each new session is
            // checked again.
            packetCount = 0;
            // request an MTU of 180 bytes, then enable the output characteristic
            beginAtomicRequestQueue().add(requestMtu(180).withMtuListener(new MtuChangeListener() {
                @Override
                public void onMtuChanged(@NonNull BluetoothDevice device, int mtu) {
                    log(Log.INFO,"1.MTU set to " + mtu);
                }
            }).fail(new DeviceStateListener() {
                @Override
                public void onStateChanged(@NonNull BluetoothDevice device, int state) {
                    log(Log.WARN, "Requested MTU not supported: " + state);
                }
            }))
                    .add(enableNotifications(outCharacteristic))
                    .done(new DeviceEventListener() {
                        @Override
                        public void onDeviceEvent(@NonNull BluetoothDevice device) {
                            log(Log.INFO,"Target initialized");
                        }
                    }).enqueue();

            // Registers a notification callback on outCharacteristic with an empty listener.
            // Received data reaches the app through onCharacteristicChanged, which forwards it to
            // the listener.
            setNotificationCallback(outCharacteristic).withListener(new DataReceiveListener() {
                @Override
                public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
                }
            });
        }

        @Override
        public boolean checkServices(@NonNull final BluetoothGatt gatt) {
            return super.checkServices(gatt);
        }

        @Override
        public void onDeviceDisconnected() {
            // Tells the listener before clearing state. The characteristics are nulled so sendData
            // reports an error instead of writing on a dead link. The local GATT server is closed
            // so that startGattServer builds a fresh one.
            listener.onDeviceDisconnected(device);
            deviceReady = false;
            inCharacteristic = null;
            outCharacteristic = null;
            if(gattServer!=null){
                gattServer.close();
                gattServer=null;
            }
        }

        @Override
        public void onReady() {
            // deviceReady is set before the base class handles readiness, so isDeviceReady already
            // returns true during that handling.
            deviceReady = true;
            super.onReady();
        }

        @Override
        public void onServerReady(@NonNull final BluetoothGattServer server) {
            List<BluetoothGattService> servers = server.getServices();
            log(Log.INFO,logTag+" servers="+servers);
            if(servers!=null&&servers.size()>0) {
                for (BluetoothGattService _s : servers) {
                    log(Log.INFO,logTag+" serverSUID="+_s.getUuid()+",chars="+_s.getCharacteristics());
                }
            }
            // This is the first characteristic of the configured service on the local server. It
            // stays null if the service is absent, and null is still passed to setWriteCallback.
            BluetoothGattService service = server.getService(serviceUuid);
            log(Log.INFO,logTag+" -->check server serviceUuid="+serviceUuid+":"+service);
            BluetoothGattCharacteristic charater = null;
            if (service != null) {
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                if (characteristics != null && characteristics.size() >= 1) {
                    charater = characteristics.get(0);
                }
            }
            log(Log.INFO,logTag+" onServerReady.charater:"+charater);

            setWriteCallback(charater).withListener(new DataReceiveListener() {
                @Override
                public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
                }
            });
        }

        @Override
        public boolean onServicesDiscovered(@NonNull final BluetoothGatt gatt) {
            // With no configured service, the first discovered service is used. Its UUID is
            // stored, so later connections look for the same service.
            if (serviceUuid == null) {
                List<BluetoothGattService> services = gatt.getServices();
                if (services != null && services.size() > 0) {
                    serviceUuid = services.get(0).getUuid();
                }
            }
            // Besides returning a result, checkService assigns inCharacteristic, outCharacteristic
            // and writeType as side effects.
            boolean requiredServicesFound = checkService(gatt, serviceUuid);
            // The updater is created once and reused across reconnects, but upgrade support is
            // checked again on every discovery.
            if (otaUpdater == null) {
                otaUpdater = new OtaUpdater(FirmwareUpdateManager.this, device);
            }
            upgradeSupported = otaUpdater.setupCharacteristics(gatt);
            if (!requiredServicesFound) {
                if (serviceUuid != null) {
                    // retry with the last two bytes of the first UUID group swapped
                    String str = serviceUuid.toString();
                    String[] arr = str.split("-");
                    if (arr.length < 1) return false;
                    String filterStr = arr[0];
                    // Example: if the first group is "0000fff0", then start is 8 and cmpStr is
                    // "fff0". The rebuilt group is "0000" + "f0" + "ff" = "0000f0ff", and the
                    // other groups are appended unchanged.
                    int start = filterStr.length();
                    int pos = start - 4;
                    int end = start;
                    String cmpStr = null;
                    if (start > 4) {
                        cmpStr = filterStr.substring(pos, end);
                    }
                    StringBuffer buf = new StringBuffer();
                    buf.append(filterStr.substring(0, start - 4));
                    if (cmpStr != null && cmpStr.length() >= 4) {
                        buf.append(cmpStr.substring(2, 4)).append(cmpStr.substring(0, 2));
                    }
                    for (int i = 1; i < arr.length; i++) {
                        buf.append("-").append(arr[i]);
                    }
                    UUID uiid = null;
                    try {
                        uiid = UUID.fromString(buf.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // If the rebuilt string does not parse, the exception is only printed and
                    // discovery fails with false.
                    if (uiid == null) return false;
                    // A successful retry overwrites the characteristics and write type with those
                    // of the byte-swapped service, while serviceUuid keeps the unswapped value.
                    requiredServicesFound = checkService(gatt, uiid);
                } else {
                    return false;
                }
            }
            return requiredServicesFound;
        }

        @Override
        public void onCharacteristicWritten(@NonNull final BluetoothGatt gatt, @NonNull final BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            final BluetoothDevice da = gatt.getDevice();
            listener.onDataSent(da, mtuSize, data);
        }

        @Override
        public void onDescriptorWritten(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor) {
            super.onDescriptorWritten(gatt, descriptor);
            listener.onDeviceReady(gatt.getDevice(),true);
        }

        @Override
        public void onCharacteristicChanged(@NonNull final BluetoothGatt gatt, @NonNull final BluetoothGattCharacteristic characteristic) {
            try {
                // A notification is accepted only from one of the two chosen characteristics. If
                // either field is null, the resulting exception is caught and the notification
                // falls through and is processed anyway.
                if (characteristic.getUuid().equals(inCharacteristic.getUuid()) || characteristic.getUuid().equals(outCharacteristic.getUuid())) {
                    log(Log.INFO,logTag+" spec characteristic="+characteristic.getUuid());
                } else {
                    BleLog.warn(logTag, "other characteristic=" + characteristic.getUuid());
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The counter is incremented before the filter, so a dropped first packet still uses
            // up count 1 and later packets are never filtered.
            packetCount++;
            final byte[] data = characteristic.getValue();
            final BluetoothDevice dev = gatt.getDevice();
            log(Log.INFO,logTag+" ("+packetCount+")"+"mtu="+mtuSize+" ,len="+data.length+":"+data);
            boolean invalid = false;
            if(packetCount == 1){
                // drop a first packet shorter than 6 bytes or starting with 6 consecutive values
                boolean isBegin00 = data.length < 6;
                if(!isBegin00){
                    // preFirst is an int, and the comparison uses sign-extended bytes. A run such
                    // as 0x7E, 0x7F, 0x80 breaks at 0x80, which reads as -128 and not 128, so such
                    // a run is not treated as consecutive.
                    int preFirst = data[0];
                    for(int i=0;i<6;i++){
                        byte v = data[i];
                        if(v!=preFirst){
                            break;
                        }
                        // Example: a first packet starting 0x01 0x02 0x03 0x04 0x05 0x06 matches
                        // on all six positions and is dropped. A first packet starting 0x01 0x02
                        // 0x04 breaks at index 2 and is passed on.
                        if(i==5){
                            invalid = true;
                            break;
                        }
                        preFirst++;
                    }
                }
                if(isBegin00 || invalid){
                    BleLog.warn(logTag+packetCount," return mtu="+mtuSize+",Characteristic notified: " + ByteDump.toHex(data, true));
                    log(Log.INFO,logTag+" ["+Arrays.toString(data)+"]");
                    return;
                }
            }
            // mtuSize is passed along so the listener knows the current payload limit.
            listener.onDataReceived(dev,mtuSize,data);
        }

        // Picks characteristics by position, not by UUID: index 0 receives writes and index 1
        // gives notifications. A single-characteristic service uses the same one for both
        // directions. Returns true only if the write side can be written and the notify side
        // supports notify.
        private boolean checkService(BluetoothGatt gatt, UUID serviceUUid) {
            BluetoothGattService service = gatt.getService(serviceUUid);
            log(Log.INFO,"check supported serviceUuid="+serviceUUid+":"+service);
            if (service != null) {
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                if (characteristics != null) {

                    // If the service has no characteristics, both fields keep whatever values they
                    // already had.
                    if (characteristics.size() >= 2) {
                        inCharacteristic = characteristics.get(0);
                        outCharacteristic = characteristics.get(1);
                    }else if (characteristics.size() >= 1) {
                        inCharacteristic = characteristics.get(0);
                        outCharacteristic = characteristics.get(0);
                    }

                }
                boolean write = false;
                if (inCharacteristic != null) {
                    // Write without response is tried first. Only if that property is missing does
                    // the code fall back to the default write with response, which needs
                    // PROPERTY_WRITE.
                    writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                    int rxProperties1 = inCharacteristic.getProperties();
                    write = (rxProperties1
                            &BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)>0;
                    log(Log.DEBUG, write
                            +"=writeNoResponse,writeType="+inCharacteristic.getWriteType()+
                            " rxProperties="+rxProperties1 + " req1="+(inCharacteristic.getWriteType()&rxProperties1));

                    if (!write) {
                        writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                        write = (rxProperties1
                                & BluetoothGattCharacteristic.PROPERTY_WRITE)
                                != 0;
                    }
                    // The chosen write type is stored on the characteristic itself, so requests
                    // built from it use that type.
                    inCharacteristic.setWriteType(writeType);
                }

                boolean notify = false;
                if (outCharacteristic != null) {
                    if(outCharacteristic != null &&
                            (outCharacteristic
                                    .getProperties()
                                    & BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                                    != 0){

                        notify = true;
                    }
                }
                log(Log.DEBUG, "write="+write+",notify="+notify+
                        " in="+inCharacteristic+",out="+outCharacteristic+",writeType="+writeType+",=writeType="+(inCharacteristic != null ? inCharacteristic.getWriteType() : writeType));
                // Example: a characteristic at index 0 with WRITE and one at index 1 with only
                // READ gives write=true and notify=false, so the service is rejected.
                return (inCharacteristic != null) && (outCharacteristic != null)
                        && (write&&notify);
            }
            return false;
        }


        @Override
        public void onMtuChanged(@NonNull BluetoothGatt gatt, int mtu) {
            super.onMtuChanged(gatt, mtu);
            // Three bytes of each ATT packet are header, so a negotiated MTU of 180 leaves mtuSize
            // 177 for payload.
            mtuSize=mtu-3;
            log(Log.DEBUG,logTag+" mtuSize="+mtuSize);
        }


        @Override
        public void onCharacteristicRead(@NonNull final BluetoothGatt gatt, @NonNull final BluetoothGattCharacteristic characteristic) {
            log(Log.DEBUG,logTag+" onCharacteristicRead:"+ByteDump.toHex(characteristic.getValue(), false));
        }
    };

    /**
     * Builds a write request for any characteristic; the caller decides when it runs.
     */
    public WriteRequest writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] dataPdu) {
        return newWriteRequest(characteristic, dataPdu);
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    /**
     * Needs a prior service discovery, which both creates the updater and sets upgradeSupported.
     * Without support the upgrade callback gets a finish message with 0, and OtaUpdater is never
     * started.
     */
    public void startUpgrade(byte[] firmware) {
        OtaUpdater otaUpdater = this.otaUpdater;
        if (otaUpdater == null) {
            BleLog.warn(logTag, "null");
            return;
        }
        // upgradeSupported comes from OtaUpdater.setupCharacteristics during service discovery. Upgrades
        // are refused until a discovery has reported support.
        if (!upgradeSupported) {
            BleLog.error(logTag, "设备不支持蓝牙升级服务");
            TransferListener upgradeCallback = this.upgradeCallback;
            if (upgradeCallback != null) {
                upgradeCallback.onTransferFinished("设备不支持蓝牙升级服务", 0);
            }
            return;
        }
        // The stored callback is applied again here, so setUpgradeCallback may be called before or
        // after discovery.
        otaUpdater.setStatusCallback(this.upgradeCallback);
        this.otaUpdater.startOta(firmware);
    }

    private void writeData(final byte[] data) {
        log(Log.INFO, "Sending data : " + ByteDump.toHex(data, true) + ", proxyDataIn=" + this.inCharacteristic);
        BluetoothGattCharacteristic inCharacteristic = this.inCharacteristic;
        if (inCharacteristic == null) {
            return;
        }
        // The write type is set again in case the characteristic's value was changed since
        // checkService chose it.
        inCharacteristic.setWriteType(writeType);
        newWriteRequest(inCharacteristic, data);
    }

    public void sendPdu(final byte[] pdu) {
        sendData(pdu);
    }

    /**
     * Sends one packet no larger than mtuSize. A missing link, an oversize packet or a failed or
     * invalid request is reported to the listener through sendErrorResponse.
     */
    public void sendData(final byte[] data) {
        BluetoothGattCharacteristic inCharacteristic = this.inCharacteristic;
        if (inCharacteristic == null) {
            BleLog.warn(logTag, "pls connect ble device");
            sendErrorResponse(device, data);
            return;
        }
        // For null data, sendErrorResponse returns at once, so only the log line records the
        // problem.
        if (data == null) {
            BleLog.warn(logTag, "ble data is null");
            sendErrorResponse(getBluetoothDevice(), data);
            return;
        }
        int mtu = this.mtuSize;
        int length = data.length;
        // Example: with mtuSize 177, a 177-byte packet is queued and a 178-byte packet is
        // rejected. Before any MTU change the limit is 255.
        if (length <= mtu && length <= mtu) {
            newWriteRequest(inCharacteristic, data).split(new CharacteristicValueListener() {
                @Override
                public void onValueChanged(@NonNull BluetoothDevice device, byte[] value, int index) {
                }
            }).with(new DataSentListener() {
                @Override
                public void onDataSent(@NonNull BluetoothDevice device, @NonNull Data sent) {
                }
            }).invalid(new ResetListener() {
                @Override
                public void reset() {
                    BleLog.warn(logTag, "invalid request");
                    sendErrorResponse(getBluetoothDevice(), data);
                }
            }).before(new DeviceActionListener() {
                @Override
                public void onDeviceAction(@NonNull BluetoothDevice device) {
                }
            }).done(new DeviceEventListener() {
                @Override
                public void onDeviceEvent(@NonNull BluetoothDevice device) {
                }
            }).fail(new DeviceStateListener() {
                @Override
                public void onStateChanged(@NonNull BluetoothDevice device, int state) {
                    // a reply to the same command already arrived, so this is not a failure
                    if (FirmwareUpdateManager.this.inCharacteristic != null) {
                        byte[] value = FirmwareUpdateManager.this.inCharacteristic.getValue();
                        // Example: if data starts 0x05 0x01 and the characteristic now holds 0x05
                        // 0x81, the first bytes match and the second differ, so no error is
                        // reported.
                        if (value != null && value.length > 1 && data.length > 1) {
                            if (value[0] == data[0] && value[1] != data[1]) {
                                return;
                            }
                        }
                    }
                    BleLog.warn(logTag, "send fail:" + state);
                    sendErrorResponse(device, data);
                }
            }).enqueue();
            return;
        }
        BleLog.warn(logTag, "ble data too length,pls < " + mtu + " byte");
        sendErrorResponse(getBluetoothDevice(), data);
    }

    /**
     * Builds the local GATT server on the first call and reuses it until a disconnect closes it.
     * setGattServer registers it with the base manager before open starts it, and its readiness
     * then reaches onServerReady above.
     */
    private void startGattServer(UUID serviceUid,UUID charUid){
        if(gattServer==null){
            gattServer = new BleGattServer(context);
        }
        gattServer.setUuids(serviceUid, charUid);

        gattServer.setServerObserver(new ServerObserver() {
            @Override
            public void onDeviceConnectedToServer(BluetoothDevice _dev) {

                // Observer events are logged at DEBUG, which the log override drops, so they have
                // no visible effect.
                log(Log.DEBUG,"onDeviceConnectedToServer="+_dev);
            }

            @Override
            public void onDeviceDisconnectedFromServer(BluetoothDevice _dev) {
                log(Log.DEBUG,"onDeviceDisconnectedFromServer="+_dev);
            }

            @Override
            public void onServerReady() {
            }
        });
        setGattServer(gattServer);
        gattServer.open();
    }

    public void connect(final BluetoothDevice device, final int timeout){
        // A second connect while one is pending is ignored. A connected or disconnected manager
        // proceeds, and the device field is replaced.
        if(getConnectionState() == BluetoothProfile.STATE_CONNECTING){
            BleLog.warn(logTag,"正在连接请不要调用:"+getConnectionState());
            return;
        }
        this.device=device;

        log(Log.INFO,"timeout="+timeout+", connectToProxy:"+device+",nowConnectionState="+getConnectionState()+",isConnected="+isConnected());
        super.connectRequest(device).timeout(timeout).fail(new DeviceStateListener() {
            @Override
            public void onStateChanged(@NonNull BluetoothDevice device, int errState) {
                BleLog.error(logTag, "fail connect.dev="+device+",failStatus="+errState+(errState==REASON_TIMEOUT?(" timeout="+timeout):""));
                // After a failed or timed-out connect, disconnect is called to clean up state, and
                // the listener is told of the disconnect directly.
                disconnect();
                listener.onDeviceDisconnected(device);
            }
        }).before(new DeviceActionListener() {
            @Override
            public void onDeviceAction(@NonNull BluetoothDevice device) {
                // The listener hears onDeviceConnecting just before the connect attempt runs.
                listener.onDeviceConnecting(device);
                log(Log.INFO,logTag+" "+device+" connect before.");
            }
        }).done(new DeviceEventListener() {
            @Override
            public void onDeviceEvent(@NonNull BluetoothDevice device) {
                log(Log.INFO,"Device initiated");
                // onDeviceConnected is sent only if the link is still up when the request completes.
                if(isConnected()) {
                    listener.onDeviceConnected(device);
                }
            }
        }).enqueue();
    }

    /**
     * Calls the GATT object's non-public refresh method through reflection. Returns false for a
     * null gatt, a failed lookup or invocation, or a false result.
     */
    private boolean refreshGatt(final BluetoothGatt gatt) {

        if (gatt == null) return false;

        boolean result = false;
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                result = (Boolean) refresh.invoke(gatt);
            }
        } catch (Exception e) {
            log(20, "An exception occurred while refreshing device " + e.toString());
        }
        return result;
    }

    public void setServiceUuid(UUID mServiceUuid) {
        this.serviceUuid = mServiceUuid;
    }

    /**
     * Must be called before connect, sendData or disconnect, because every callback path uses
     * listener directly.
     */
    public void setListener(BleDataCallback _listener) {
        this.listener = _listener;
    }

    @Override
    public void log(int priority, @NonNull String message) {
        // Messages below WARN are dropped. The many INFO and DEBUG calls in this class print
        // nothing; only warnings and errors reach the "BaseBleManager" tag.
        if (priority >= Log.WARN) {
            Log.println(priority, "BaseBleManager", message);
        }

    }

    /**
     * Forwards at once if the updater already exists. Otherwise startUpgrade applies the stored
     * callback later.
     */
    public void setUpgradeCallback(TransferListener callback) {
        this.upgradeCallback = callback;
        if (this.otaUpdater != null) {
            this.otaUpdater.setStatusCallback(callback);
        }
    }

    /**
     * Returns the byte that makes all summed bytes equal 0 mod 256. Example: bytes summing to 0x2A
     * give 0xD6, and 0x2A + 0xD6 = 0x100. Signed bytes do not change the result, since only the
     * low eight bits are kept.
     */
    private byte computeChecksum(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length; ++i) {
            sum += data[i];
        }
        return (byte) (-sum & 0xff);
    }

    // reports an error-message response for the request's command byte to the listener
    private void sendErrorResponse(BluetoothDevice dev,byte[] request) {
        // Requests of two bytes or fewer, and null, produce no error packet at all.
        if (request == null || request.length <= 2) {
            return;
        }
        // Layout: [command byte, error-message response code, 0, 1, checksum]. Index 2 stays 0
        // from array initialisation, and index 4 is still 0 while the checksum is computed, so it
        // does not count in the sum.
        byte[] errorPayload = new byte[5];
        errorPayload[0] = request[0];
        errorPayload[1] = (byte) (BlePduParser.CmdCode.CMD_Error_Msg_resp.getCode()& 0xFF);
        errorPayload[3] = (byte) 1;
        errorPayload[4] = computeChecksum(errorPayload);
        // The error is delivered through onDataReceived, as if the device had sent it, so the
        // listener handles it on the same path as real replies.
        listener.onDataReceived(dev,mtuSize,errorPayload);
    }

    @Override
    public boolean shouldAutoConnect() {
        // Connections are made directly, without the system's background auto-connect.
        return false;
    }
}
