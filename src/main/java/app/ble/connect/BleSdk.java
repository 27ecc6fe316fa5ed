package app.ble.connect;

import app.ble.util.TransferListener;

import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.dao.ZYUpdateProgressListener;
import com.alnolor.sdk.entity.DeviceAttr;
import com.norterix.ble.base.ExtendedBluetoothDevice;
import com.norterix.ble.dao.BleConnectedStateListener;
import com.norterix.ble.dao.ScanBleResultListener;
import com.norterix.ble.dao.ZYBleListener;

import java.util.List;

/**
 * 蓝牙 SDK 核心工具接口
 * 包含连接状态、设备配置、数据传输、FOTA升级等功能
 */
public interface BleSdk {

    // ---------------------- 蓝牙连接管理 ----------------------

    /**
     * 获取当前连接状态
     * @return 连接状态
     */
    int getConnectState();

    /**
     * 添加BLE连接状态变化监听器。
     */
    void addConnectStateListener(BleConnectedStateListener bleConnectedStateListener);

    /**
     * 移除BLE连接状态变化监听器。
     */
    void removeConnectStateListener(BleConnectedStateListener bleConnectedStateListener);




    /**
     * 开始扫描BLE设备。
     */
    void startScanBleDevice();


    /**
     * 获取最近一次扫描到的BLE设备列表。
     * @return 最近一次扫描到的BLE设备列表
     *
     */
    List<ExtendedBluetoothDevice> getLastScanResult();

    /**
     * 添加扫描蓝牙回调
     */
     void addScanBleDeviceResultListener(ScanBleResultListener scanBleResultListener);

    /**
     * 移除扫描蓝牙回调
     */
     void removeScanBleDeviceResultListener(ScanBleResultListener scanBleResultListener);

    /**
     * 返回是否正在扫描标记
     */
     boolean isScanning() ;



    /**
     * 停止扫描BLE设备。
     */
    void stopScanBleDevice();

    /**
     * 连接到指定的BLE设备。
     *
     * @param bleDevice  要连接的设备信息
     * @param keyhash       设备密钥哈希
     */
    void connectToBleDevice(ExtendedBluetoothDevice bleDevice, String keyhash);

    /**
     * 连接到指定的BLE设备。
     *
     * @param macString  要连接的设备信息
     * @param keyhash       设备密钥哈希
     */
    void connectToBleDevice(String macString, String keyhash);

    /**
     * 断开当前BLE设备的连接。
     */
    void disconnectBleConnect();

    /**
     * 从API获取设备当前BLE配对密码
     * @param passwordFromHex     密码是否为16进制
     * @param keyhash             设备hash
     * @param callback            请求结果回调
     * */
    void getDevBlePairPwdFromAPI(boolean passwordFromHex, String keyhash, ZYListener.getStringInfo callback) ;

    /**
     * 从缓存中请求设备密码
     * @param keyhash 设备hash
     * @return 设备默认蓝牙密码
     */
    String getDevDefaultBlePwdFromCache(String keyhash);

    /***
     * 向蓝牙设备发送字符串属性
     * @param address 目标设备地址
     * @param key 键
     * @param value 值
     * @return 返回子设备数据发送结果
     */
     public String sendStringAttrToBle(int address, String key, String value);

    /***
     * 向蓝牙设备发送整型属性
     * @param address 目标设备地址
     * @param key 键
     * @param value 值
     * @return 返回子设备数据发送结果
     */
    public String sendIntAttrToBle(int address, String key, int value);

    /**
     * 向蓝牙设备发送透传数据
     * @param address 目标设备地址
     * @param value 透传数据值
     * @return 返回子设备透传数据发送结果
     */
    public String sendTransmitDataToBle(int address, byte[] value) ;

    /**
     * 通过ble设备下发整型事件
     * @param address 目标设备地址
     * @param opcode - 操作码
     * @param event - 事件值
     * @param property - 事件属性
     * @return 返回发送结果
     * */
    public String sendEventIntByBleDev(int address, String opcode, int event, String property);

    /**
     * 通过ble设备下发字符串事件
     * @param address 目标设备地址
     * @param opcode - 操作码
     * @param event - 事件值
     * @param property - 事件属性
     * @return 返回发送结果
     * */
    public String sendEventStrByBleDev(int address, String opcode, String event, String property);

    /**
     * 配置子设备连接的WiFi网络
     * @param address 目标设备地址
     * @return 返回发送结果
     */
    public String sendBleToConfigWifi(int address,String ssid, String passwd);

    /**
     * 向蓝牙设备发送请求，获取设备信息
     * @param address 目标设备地址
     */
    public String sendBleToGetDevInfo(int address);





    /**
     * 向蓝牙设备发送通知，配对密码有效
     * @param address 目标设备地址
     * @param refresh 是否刷新
     * @param keyhash 设备hash
     */
    public String sendBleToNotifyBlePwdValid(int address, boolean refresh, String keyhash) ;

    /**
     * 向蓝牙设备发送请求，获取设备配对密码的刷新状态
     * @param address 目标设备地址
     * @param keyhash 设备hash
     */
    public String sendBleToGetRefreshBlePwd(int address, String keyhash);






    // ---------------------- FOTA升级功能 ----------------------

    /**
     * 启动设备软件更新流程
     * @param deviceVersion 设备版本
     * @param updateCallback 更新进度回调
     */
    public String startBleDeviceUpdate(String deviceVersion, ZYUpdateProgressListener updateCallback);

    /**
     * 获取OTA升级属性状态
     * @param address 目标设备地址
     */
    public String sendBleToGetProfileAboutFota(int address, String sn);

    /**
     * 配置OTA升级属性
     * @param address 目标设备地址
     * @param otaSize 固件大小
     * @param otaVer 固件版本
     */
    public String sendBleToSetProfileAboutFota(int address, String otaSize, String otaVer);

    /**
     * 获取设备二进制版本信息
     * @param address 目标设备地址
     */
    public String sendBleToGetBinVersionAboutFota(int address, String sn);

    /**
     * 开始执行BLE OTA升级
     * @param sn 设备SN
     * @param mergedFirmware 合并的固件数据
     */
    public String startBleOTAWithFile(String sn, byte[] mergedFirmware);

    /**
     * 停止BLE OTA升级过程
     */
    public void stopBleOTA();

    /**
     * 设置OTA状态回调接口
     * @param callback OTA状态回调对象
     */
    public void setOtaStatusCallback(TransferListener callback);


    /**
     * 上传带时间的设备属性值到API
     */
    void uploadDevAttrsWithTime(String keyhash, List<DeviceAttr> attrList, ZYListener listener);

    /**
     * Registers a listener for messages from the BLE device. Remove it later with
     * removeBleMsgListener, passing the same instance.
     */
    void addBleMsgListener(ZYBleListener iotMsgListener);

    /**
     * Takes the same instance that was passed to addBleMsgListener.
     */
    void removeBleMsgListener(ZYBleListener iotMsgListener);
}
