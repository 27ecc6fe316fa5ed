/*
 * Lists the Bluetooth connection states, each pairing a numeric state code with the Chinese text
 * shown for it, and getDesc and getState expose them.
 */
package com.norterix.ble;

/**
 * 蓝牙设备连接状态描述。
 */
public enum  ZYBleDevConnectState {

    /** 2分钟未连接到设备，超时不再重连 */
    OnRetryTimeout(-11, "2分钟未连接到设备，超时不再重连"),
    /** 未扫描到指定蓝牙设备 */
    OnNONDevice(-10, "未扫描到指定蓝牙设备"),
    /** 蓝牙设备未配对 */
    onBondFailure(-5, "蓝牙设备未配对"),
    /** 正在与蓝牙设备配对…… */
    OnBonding(-4, "正在与蓝牙设备配对……"),
    /** 正在与蓝牙设备配对………… */
    OnBondingPair(-1, "正在与蓝牙设备配对…………"),
    /** 蓝牙配对成功 */
    onBonded(-3, "蓝牙配对成功"),
    /** 密码错误，无法连接 */
    ErrorPasswrod(-2, "密码错误，无法连接"),
    /** 已断开 */
    Disconnected(0, "已断开"),
    /** 正在连接…… */
    Connecting(1, "正在连接……"),
    /** 已连接 */
    Connected(2, "已连接"),
    /** 正在断开蓝牙连接 */
    Disconnecting(3, "正在断开蓝牙连接"),
    /** 设备可正常通信 */
    DeviceReady(6, "设备可正常通信"),
    /** 蓝牙设备无法通信 */
    DeviceReadyNone(7, "蓝牙设备无法通信");

    private String desc;
    /**
     * The codes are not in declaration order (-1 comes after -4, and -3 after -1), so code that
     * needs the numeric value must use getState and not ordinal().
     */
    private int state;

    private ZYBleDevConnectState(int state, final String desc) {
        this.state = state;
        this.desc = desc;
    }

    public String getDesc() {
        if (null != desc) {
            return desc;
        }

        // The fallback maps codes to the same texts the constants carry, plus code 4, which no
        // constant here uses; any other code gives "无状态".
        switch (state) {
            case -1:
                return "正在与蓝牙设备配对…………";
            case -2:
                return "密码错误，无法连接";
            case -3:
                return "蓝牙配对成功";
            case -4:
                return "正在与蓝牙设备配对……";
            case -5:
                return "蓝牙设备未配对";
            case -10:
                return "未扫描到指定蓝牙设备";
            case -11:
                return "2分钟未连接到设备，超时不再重连";
            case 0:
                return "已断开";
            case 1:
                return "正在连接……";
            case 2:
                return "已连接";
            case 3:
                return "正在断开蓝牙连接";
            case 4:
                return "扫描设备服务……";
            case 6:
                return "设备可正常通信";
            case 7:
                return "蓝牙设备无法通信";
        }
        return "无状态";
    }

    public int getState() {
        return state;
    }
}
