/*
 * Declares the contract that a React Native bridge fulfils to reach a device-cloud SDK. It covers
 * the ZOT server address, port, tokens and tenant; HTTP DNS settings; and the IOT client. It also
 * covers SDK login state, then create, read, update and delete operations for scenes, devices,
 * linkages, timed tasks, triggers, offline control tasks, cameras, multi-level category trees,
 * logs, push messages and shared temporary users. JavaScript arguments arrive as bridge types:
 * plain strings and numbers, ReadableMap for objects, ReadableArray for arrays. Most results go
 * back through the Promise each method takes, so JavaScript awaits them instead of reading a Java
 * return value.
 */
package com.garvira.zyit;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

/**
 * Methods with a Promise parameter hand their outcome to JavaScript by resolving or rejecting it,
 * and the caller awaits that. A few getters, such as getZotUrlBaseStr, getZotToken and
 * getZotTenantId, also declare a Java return type, so a Java caller can read the value directly
 * while JavaScript still reads the Promise. Methods without a Promise, such as setDNSKey,
 * setIOTServer, setIOTClient, toASyncStartOrStopIOTClient and stopAPConfigWifi, give JavaScript no
 * completion or error signal. A caller that needs to know the IOT client is up must poll
 * getIOTClientState or listen for the event named by getIOTStateChangeEventName. The event-name
 * getters only return a name, which JavaScript then subscribes to. Timestamps such as triggerTime,
 * startTime and timestamp are typed double because the bridge passes JavaScript numbers as double.
 */
public interface ZYBaseSDKDaoRN {
    // ZOT

    // 设置 ZOT 服务器地址，根据实际情况设置
    public void setZotDomain(String domain, Promise promise);

    // 设置 ZOT 端口，根据实际情况设置
    public void setZotPort(int port, Promise promise);

    // 获取 ZOT 访问地址
    public String getZotUrlBaseStr(Promise promise);

    // 设置 token 属性值
    public void setZotToken(String info, Promise promise);

    // 获取 ZOT 服务器地址（域名）
    public String getZotServer(Promise promise);

    // 获取 ZOT 认证信息
    public String getZotToken(Promise promise);

    // 获取刷新用的 token
    public String getZotRefreshToken(Promise promise);

    // 获取当前登录的租户号
    public int getZotTenantId(Promise promise);

    // 获取 ApiKey 信息
    public String getDNSKey(Promise promise);

    // 设置 ApiKey 信息
    public void setDNSKey(String appKey);

    // 设置 dns
    public void setHttpDNSServerDomain(String domain, Promise promise);
    /**
     * Sets the HTTP DNS server by IP address, separately from the domain setter above. Both take a
     * Promise, so each can report its own result; which of the two the URL from getDNSUrlBaseStr
     * uses is left to the implementation.
     */
    public void setHttpDNSServerIP(String ip, Promise promise);

    // 设置地址池端口，根据实际地址池服务器情况填写
    public void setHttpDNSServerNewPort(int port, Promise promise);

    // 获取 dns url 字符
    public String getDNSUrlBaseStr(boolean isInner, Promise promise);

    // 获取手机的keyhash
    public void getPhoneKeyhash(Promise promise);

    //IOT
    // 设置 iot 数据类型长度
    public void setIOTHexTypeSize(int size);
    // 设置 ZOT 的 IOT 地址
    public void setIOTServer(String iot);
    // 设置客户端 id
    public void setIOTClient(String username, int port);
    // 获取客户端连接状态
    public void getIOTClientState(Promise promise);
    // 异步开启或关闭 iot 服务
    public void toASyncStartOrStopIOTClient(int onoff);

    // 获取 IOT 状态改变的事件名
    public void getIOTStateChangeEventName(Promise promise);

    // 获取 IOT 事件改变的事件名
    public void getIOTEventChangeEventName(Promise promise);

    // 获取 iot 数据类型长度
    public void getIOTHexTypeSize(Promise promise);

    // SDK
    // 检测是否已登录 ZOT
    public void isSDKLogin(Promise promise);

    // 修改租户号
    public void setTenantId(int id, Promise promise);

    // 获取 SDK 登录状态改变的事件名
    public void getSDKLoginStateChangeEventName(Promise promise);

    // 获取当前 rn 使用的 js 文件信息描述
    public void getCurrentRNMainJSCodeDescWithApp(Promise promise);

    // 场景
    // 添加场景
    public void addScene(String name, int condition, String opera, Promise promise);

    // 修改场景
    public void modifyScene(String id, String name, String opera, Promise promise);

    // 删除场景
    public void deleteScene(String id, Promise promise);

    // 场景查询
    public void getSceneList(Promise promise);

    // 场景信息
    public void getSceneInfo(String id, Promise promise);

    // 获取微信公众号二维码
    public void getWechatPublicQRCode(Promise promise);

    // 用户反馈
    public void userFeedback(String eventName, String deviceAttr, Promise promise);

    // 绑定设备
    public void bindDev(String devId, String bindCode, Promise promise);

    // 设置设备ap信息
    public void setDevAPInfo(String ssid, String psd, Promise promise);

    // 启动ap配网
    public void startAPConfigWifi0(String ssid, String psd, boolean isSite, Promise promise);

    // 停止ap配网
    public void stopAPConfigWifi();

    // 获取设备ap信息ssid
    public void getDevAPInfoSSID(Promise promise);

    // 获取设备ap信息psd
    public void getDevAPInfoPwd(Promise promise);

    // 查询设备列表
    public void getDevList(Promise promise);

    // 查询带部分属性的设备列表
    public void getDevListWithSomeAttrs(Promise promise);

    // 查询设备属性列表
    public void getDevAttrList(String devId, Promise promise);

    // 查询设备属性列表
    public void getDevAttrListForNoGlobal(String devId, Promise promise);

    // 设置设备属性
    public void setDevAttrs(String devId, String attrs, String label, Promise promise);

    // 多设备控制
    public void startMultiDevControl(String devId, Promise promise);

    // 删除设备
    public void deleteDevice(String devId, Promise promise);

    // 上报设备状态
    public void uploadDevAttrsWithTime(String devId, ReadableArray attrs, Promise promise);

    // 重置设备
    public void devResetDev(String devId, Promise promise);

    // 查询设备绑定状态
    public void getDevBindState(String devId, String bindCode, Promise promise);

    // 获取设备计算aeskey的返回参数
    public void getDevCheckAeskeyValue(String devId, Promise promise);

    // 查询设备属性实时属性
    public void getDevAttrOperation(String devId, Promise promise);

    // 设备发送消息给App终端方法-int
    public void sendEventIntFromApp(int eventType, String devId, int value, String channelCode, int status, Promise promise);

    // 设备发送消息给App终端方法-string
    public void sendEventStrFromApp(int eventType, String devId, String value, String channelCode, int status,Promise promise);

    // 设备发送消息给App终端方法-16进制的字符串
    public void sendEventHexFromApp(int eventType, String devId, byte[] value, String channelCode, int status,Promise promise);

    // 设备发送消息给App终端方法-字节数组
    public void sendEventFromApp(int eventType, int length, String devId, String attrName, int valueType, byte[] value, String channelCode, int status, Promise promise);

    // 子设备发送消息给App终端方法-int
    public void sendEventIntFromChildDev(int eventType, String devId, int value, String childNodeId,String channelCode, int status, Promise promise);

    // 子设备发送消息给App终端方法-string
    public void sendEventStrFromChildDev(int eventType, String devId, String value, String childNodeId,String channelCode, int status, Promise promise);

    // 子设备发送消息给App终端方法-16进制的字符串
    public void sendEventHexFromChildDev(int eventType, String devId, byte[] value, String childNodeId,String channelCode, int status, Promise promise);

    // 子设备发送消息给App终端方法-字节数组
    public void sendEventFromChildDev(int eventType, int length, String devId, String attrName, int valueType, byte[] value, String childNodeId, String channelCode, int status, Promise promise);

    // APP端发送读取设备属性的事件通知
    public void sendEventToReadDevAttrFromAPP(int eventType, String devId, String attrName, int status, Promise promise);

    // APP端发送读取子设备属性的事件通知
    public void sendEventToReadDevAttrFromChildDev(int eventType, String devId, String attrName, String childNodeId, int status, Promise promise);

    // 获取所有联动列表
    public void getDevLinkageList(Promise promise);

    // 添加联动
    public void addDevLinkage(String linkageType, String linkActionList, String actionName, String linkageName, String logicMode, String status, String conditions, String actions, String remark, Promise promise);

    // 修改联动
    public void modifyDevLinkage(String id, String actionName, String linkageName, String linkageType, String linkActionList, String logicMode, String status, String conditions, String actions, String remark, Promise promise);

    // 删除联动
    public void deleteDevLinkage(String channelId, Promise promise);

    // 获取自定义定时列表
    public void getDevTimedTaskList(String deviceId,Promise promise);

    // 添加自定义定时
    public void addDevTimedTask(String onoff, double triggerTime, String filters, String deviceId, String clientIds, String repeat, String label, Promise promise);

    //修改自定义定时
    public void modifyDevTimedTask(String onoff, String channelId, double triggerTime, String filters,  String deviceId, String clientIds, String repeat, String label, Promise promise);

    //删除自定义定时
    public void deleteDevTimedTask(String channelId, Promise promise);

    // 获取设备触发器列表
    public void getDevTriggerList(Promise promise);

    // 获取自定义触发器列表
    public void getDevCustomTriggerList(String deviceId,Promise promise);

    // 添加自定义触发器
    public void addDevCustomTrigger(String deviceId, String clientIds, String onoff, String id, boolean condition, String triggerType, Promise promise);

    // 修改自定义触发器
    public void modifyDevCustomTrigger(String onoff, String deviceId, String clientIds, String triggerId, String id, boolean condition, String triggerType, Promise promise);

    //删除自定义触发器
    public void deleteDevCustomTrigger(String triggerId, Promise promise);

    // 获取自定义离线控制列表
    public void getDevControlTaskList(String deviceId,Promise promise);

    // 添加自定义离线控制
    public void addDevControlTask(String onoff, String startTime, String endTime, int filters, String deviceId, String clientIds, Promise promise);

    //修改自定义离线控制
    public void modifyDevControlTask(String channelId, String onoff, String startTime, String endTime, int filters, String deviceId, Promise promise);

    //删除自定义离线控制
    public void deleteDevControlTask(String channelId, Promise promise);

    // 绑定摄像头
    public void devBindCamera(String ukey, ReadableMap params, Promise promise);

    /**
     * Has exactly the same parameters as devBindCamera (ukey, a ReadableMap of params, and a
     * Promise), so JavaScript tells the two apart only by the method name it calls. The keys
     * expected inside params are not fixed by this interface, and each implementation defines what
     * it reads.
     */
    public void devBindCamera2(String ukey, ReadableMap params, Promise promise);

    // 删除摄像头
    public void devDeleteCamera(String cameraUserId, Promise promise);

    // 创建一个多级品类分类树
    public void addCategoryLevelTreeNode(ReadableMap treeNode, Promise promise);

    // 删除多级品类分类树的一个节点
    public void deletCategoryLevelTreeNode(ReadableMap treeNode, Promise promise);

    // 获取多级品类分类树的对应关系
    public void getCategoryLevelTreeCorresponding(Promise promise);

    // 设置多级品类分类树节点名称
    public void setCategoryLevelTreeNodeName(int categoryLevel, ReadableMap treeNode, String name, Promise promise);

    // 设置多级品类分类树的对应关系
    public void setCategoryLevelTreeCorresponding(String categoryLevel, String topNodeId, String devModelId, String nodeCount, Promise promise);

    // 获取多级品类分类树节点名称
    public void getCategoryLevelTreeNodeNames(int categoryLevel, String keyWord, String devModelId, String alias, Promise promise);

    // 删除多级品类分类树对应关系
    public void deleteCategoryLevelTreeCorresponding(Promise promise);

    // 设置设备多级品类分类树的节点标识
    public void setDevCategoryLevelRelation(String categoryLevel, int nodeType, ReadableMap treeNode, Promise promise);

    // 设置设备多级品类分类树的节点类型
    public void setDevCategoryLevelNodeType(String categoryLevel, int nodeType, Promise promise);

    // 设备日志
    public void getDevLogs(String deviceId, double startTime, double endTime, int level, Promise promise);

    //消息推送
    // 根据用户语言环境获取指定类型的消息列表
    public void getMessageListForLanguage(double timestamp, String type, String lang, Promise promise);

    // 根据用户语言环境获取消息类型列表
    public void getMessageTypeListForLanguage(String lang, Promise promise);

    //修改设备推送状态
    public void setDevPushSwitch(String devId, String name, String status, String topicName, Promise promise);

    //临时用户
    //删除共享的临时用户
    public void deleteTempUser(String userid, Promise promise);

    //共享临时用户
    public void shareTempUser(String devId, ReadableMap status, String note, Promise promise);

    //修改共享的临时用户
    public void modifyTempUser(String userid, ReadableMap status, String note, Promise promise);

    // 获取设备触发器开关状态
    public void getDevTriggerSwitch(String devId, String scriptId, Promise promise);

    //修改设备触发器开关状态
    public void setDevTriggerSwitch(String devId, String scriptId, boolean onoff, Promise promise);

}
