package com.alnolor.sdk;

import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.entity.AuthorityTempEntity;
import com.alnolor.sdk.entity.CategoryLevelTreeNode;
import com.alnolor.sdk.entity.DeviceAttr;
import com.alnolor.sdk.entity.DeviceCameraInfo;
import com.alnolor.sdk.entity.ZYSceneType;

import java.util.List;

/**
 * 设备及账号相关的基础接口
 */
public interface ZYBaseAPIDao {

    /**
     * 设置服务域名
     *
     * @param domain
     */
    void setZotDomain(String domain);

    /**
     * 设置服务端口
     *
     * @param port
     */
    void setZotPort(int port);

    /**
     * 设置授权token
     *
     * @param token
     */
    void setZotToken(String token);

    /**
     * 设置刷新token
     *
     * @param refreshToken
     */
    void setZotRefreshToken(String refreshToken);

    /**
     * 设置租户ID
     *
     * @param tenantId
     */
    void setTenantId(int tenantId);

    /**
     * 获取设备属性
     *
     * @param devId    设备ID
     * @param listener 设备信息结果监听器
     */
    void getDevAttrList(String devId, ZYListener.getDevInfo listener);

    /**
     * 获取设备属性（非全局）
     *
     * @param devId    设备ID
     * @param listener 设备信息结果监听器
     */
    void getDevAttrListForNoGlobal(String devId, ZYListener.getDevInfo listener);

    /**
     * 设置控制设备属性
     *
     * @param devId    设备ID
     * @param attrs    待设置的属性
     * @param ackId    应答ID
     * @param listener 操作结果监听器
     */
    void setDevAttrs(String devId, String attrs, String ackId, ZYListener listener);

    /**
     * 设置设备属性推送开关
     *
     * @param devId
     * @param attrId
     * @param pushType
     * @param ackId    应答ID
     * @param listener 操作结果监听器
     */
    void setDevPushSwitch(String devId, String attrId, String pushType, String ackId, ZYListener listener);

    /**
     * 设置属性触发开关
     *
     * @param devId    设备id
     * @param attrId   属性id
     * @param enable   true或false
     * @param listener
     */
    void setDevTriggerSwitch(String devId, String attrId, boolean enable, ZYListener listener);

    /**
     * 获取属性触发开关
     *
     * @param devId    设备id
     * @param attrId   属性id
     * @param listener 触发开关结果监听器
     */
    void getDevTriggerSwitch(String devId, String attrId, ZYListener.getTriggerSwitch listener);

    /**
     * 获取所有设备地理/非地理分类节点
     *
     * @param listener 所有设备地理/非地理分类节点结果监听器
     */
    void getCategoryLevelTreeNodeNames(int classify, String devType, String devVer, String groupId, ZYListener.getCategoryLevelTreeNodeNameList listener);

    /**
     * 设置地理/非地理分类节点名字
     *
     * @param type     所有设备地理/非地理分类
     * @param node     地理/非地理分类节点
     * @param name     节点名字
     * @param listener 设置地理/非地理分类节点名字结果监听器
     */
    void setCategoryLevelTreeNodeName(int type, CategoryLevelTreeNode node, String name, ZYListener listener);

    /**
     * 设置设备分类节点类型
     *
     * @param devId
     * @param type
     * @param listener
     */
    void setDevCategoryLevelNodeType(String devId, int type, ZYListener listener);

    /**
     * 设置设备地理和非地理树形结构分类信息
     *
     * @param devId
     * @param type
     * @param treeNode
     * @param listener
     */
    void setDevCategoryLevelRelation(String devId, int type, CategoryLevelTreeNode treeNode, ZYListener listener);

    /**
     * 地理分类树形结构新建节点
     *
     * @param treeNode 节点
     * @param listener 地理分类树形结构新建节点结果监听器
     */
    void addCategoryLevelTreeNode(CategoryLevelTreeNode treeNode, ZYListener listener);

    /**
     * 分类树形结构删除节点
     *
     * @param treeNode 分类树形节点
     * @param listener 分类树形结构删除节点结果监听器
     */
    void deletCategoryLevelTreeNode(CategoryLevelTreeNode treeNode, ZYListener listener);

    /**
     * 共享临时用户
     *
     * @param devId
     * @param user
     * @param ackId
     * @param listener
     */
    void shareTempUser(String devId, AuthorityTempEntity user, String ackId, ZYListener.getStringInfo listener);

    /**
     * 删除临时用户
     *
     * @param devId
     * @param listener
     */
    void deleteTempUser(String devId, ZYListener listener);

    /**
     * 修改临时用户权限
     *
     * @param devId
     * @param user
     * @param ackId
     * @param listener
     */
    void modifyTempUser(String devId, AuthorityTempEntity user, String ackId, ZYListener listener);


    /**
     * 设置自定义属性
     *
     * @param devId    设备id
     * @param attrs    属性
     * @param listener 客户端状态监听器
     */
    void uploadDevAttrsWithTime(String devId, List<DeviceAttr> attrs, ZYListener listener);


    /**
     * 按appId获取HttpDNS信息
     *
     * @param appId    appid
     * @param listener
     */
    void getHttpDNSInfoByAppId(String appId, ZYListener.getHttpDNSInfoList listener);

    /**
     * 按公司码获取HttpDNS信息
     *
     * @param companyCode 公司码
     * @param listener
     */
    void getHttpDNSInfoByCompanyCodeInfo(String companyCode, ZYListener.getHttpDNSInfoList listener);

    /**
     * 获取HttpDNS信息
     *
     * @param listener
     */
    void getHttpDNSInfo(ZYListener.getHttpDNSInfoList listener);

    /**
     * 意见反馈
     *
     * @param content  反馈内容
     * @param contact  联系人
     * @param listener 客户端状态监听器
     */
    void userFeedback(String content, String contact, ZYListener listener);

    /**
     * @return 服务器地址
     */
    String getZotServer();

    /**
     * @return 返回http路径前缀字符串
     */
    String getZotUrlBaseStr();

    /**
     * @return 授权token
     */
    String getZotToken();

    /**
     * @return 刷新token
     */
    String getZotRefreshToken();

    /**
     * @return 租户ID
     */
    int getZotTenantId();


    /**
     * Every method here returns void, so a result reaches the caller only through the listener
     * passed as the last argument.
     */
    void getEncryptSessionKey(String devId, ZYListener.getEncryptSessionKey listener);

    /**
     * Takes a session key String, not a devId.
     */
    void getDevCheckAeskeyValue(String sessionKey, ZYListener.getStringInfo listener);

    /**
     * Uses the same language parameter as getMessageListForLanguage.
     */
    void getMessageTypeListForLanguage(String language, ZYListener.getMsgTypeList listener);

    /**
     * baicType and language are adjacent Strings, so swapping them still compiles. The timestemp
     * parameter is a long, not a String.
     */
    void getMessageListForLanguage(long timestemp, String baicType, String language, ZYListener.getMsgList listener);


    /**
     * Takes no filter parameters; the only input is the listener.
     */
    void getDevList(ZYListener.getDevList listener);

    void getSceneList(ZYListener.getSceneList listener);

    void getSceneInfo(String sceneId, ZYListener.getSceneInfo listener);

    /**
     * The scene type is a raw int with no range limit in the signature, so the value must be one
     * the implementation accepts.
     */
    void addScene(String sceneName, int sceneType, String sceneIcon, ZYListener.getStringInfo listener);

    /**
     * Overload of the int-typed addScene that takes a ZYSceneType instead. Both report through
     * getStringInfo, so callers receive a string rather than a bare completion callback.
     */
    void addScene(String sceneName, ZYSceneType sceneType, String sceneIcon, ZYListener.getStringInfo listener);

    /**
     * 修改场景
     *
     * @param sceneId
     * @param sceneName
     * @param sceneIcon
     * @param listener
     */
    void modifyScene(String sceneId, String sceneName, String sceneIcon, ZYListener listener);

    /**
     * Deletion is keyed by sceneId alone and reports through a plain ZYListener.
     */
    void deleteScene(String sceneId, ZYListener listener);

    /**
     * Uses the same getDevList listener type as getDevList, so one listener implementation can
     * serve both calls.
     */
    void getDevListWithSomeAttrs(ZYListener.getDevList listener);

    void getDevTriggerList(ZYListener.getTriggerList listener);

    /**
     * Unlike getDevTriggerList, this list is scoped to a single devId and uses a separate listener
     * type.
     */
    void getDevCustomTriggerList(String devId, ZYListener.getCustomerTriggerList listener);

    /**
     * 添加自定义触发器
     *
     * @param devId
     * @param name
     * @param attrId
     * @param condition
     * @param enable
     * @param remark
     * @param listener
     */
    void addDevCustomTrigger(String devId, String name, String attrId, String condition, boolean enable, String remark, ZYListener.getStringInfo listener);

    /**
     * Matches addDevCustomTrigger with customerTriggerId inserted after devId. All parameters
     * except enable are Strings, so keep the order aligned with the add variant when editing
     * either one.
     */
    void modifyDevCustomTrigger(String devId, String customerTriggerId, String name, String attrId, String condition, boolean enable, String remark, ZYListener listener);

    /**
     * Deletion is keyed by customerTriggerId alone; no devId is passed.
     */
    void deleteDevCustomTrigger(String customerTriggerId, ZYListener listener);

    void getDevLinkageList(ZYListener.getLinkageList listener);

    /**
     * 添加设备联动
     *
     * @param linkageName     联动名字
     * @param actionId
     * @param actionDevId
     * @param actionAttrId
     * @param condition
     * @param targetValue
     * @param targetDevId
     * @param targetAttrId
     * @param targetAttrValue
     * @param listener
     */
    void addDevLinkage(String linkageName, String actionId, String actionDevId, String actionAttrId, String condition, String targetValue, String targetDevId, String targetAttrId, String targetAttrValue, ZYListener.getStringInfo listener);

    /**
     * Takes the same parameters, in the same order, as addDevLinkage, with linkageId first to pick
     * the linkage. Nine of them are adjacent Strings, so a swapped argument still compiles; keep
     * both signatures in step. The result comes through a plain ZYListener, so no string is
     * returned.
     */
    void modifyDevLinkage(String linkageId, String linkageName, String actionId, String actionDevId, String actionAttrId, String condition, String targetValue, String targetDevId, String targetAttrId, String targetAttrValue, ZYListener listener);

    /**
     * Deletion is keyed by linkageId alone.
     */
    void deleteDevLinkage(String linkageId, ZYListener listener);

    /**
     * 多设备并发控制
     *
     * @param contentArray 控制内容JSON数组
     * @param listener
     */
    void startMultiDevControl(String contentArray, ZYListener.startMultiDevControlTaskResultList listener);

    /**
     * 获取微信公众号二维码
     *
     * @param listener
     */
    void getWechatPublicQRCode(ZYListener.getStringInfo listener);


    /**
     * 设置设备和摄像头绑定关系
     *
     * @param devId
     * @param info
     * @param listener
     */
    void devBindCamera(String devId, DeviceCameraInfo info, ZYListener listener);

    /**
     * 清除设备和摄像头绑定关系
     *
     * @param devId
     * @param listener
     */
    void devDeleteCamera(String devId, ZYListener listener);

    /**
     * 恢复出厂设置
     *
     * @param devId
     * @param listener
     */
    void devResetDev(String devId, ZYListener listener);

    /**
     * 删除设备
     *
     * @param devId
     * @param listener
     */
    void deleteDevice(String devId, ZYListener listener);

    /**
     * 获取设备属性操作列表
     *
     * @param devId
     * @param listener
     */
    void getDevAttrOperation(String devId, ZYListener.getAttrOperationList listener);

    /**
     * 获取设备绑定状态
     *
     * @param bindCode
     * @param bindName
     * @param listener
     */
    void getDevBindState(String bindCode, String bindName, ZYListener.getBindAndOnlineState listener);

    /**
     * 设备绑定
     *
     * @param bindCode
     * @param bindName
     * @param listener
     */
    void bindDev(String bindCode, String bindName, ZYListener listener);


    /**
     * 删除分类树对应关系
     *
     * @param listener
     */
    void deleteCategoryLevelTreeCorresponding(ZYListener listener);

    /**
     * @param nodeId
     * @param childId
     * @param devId
     * @param listener
     */
    void setCategoryLevelTreeCorresponding(String nodeId, String childId, String devId, String geoId, ZYListener listener);

    /**
     * 获取分类树对应关系
     *
     * @param listener
     */
    void getCategoryLevelTreeCorresponding(ZYListener.getCategoryLevelTree listener);

    /**
     * @param devId
     * @param unit
     * @param content
     * @param cycle
     * @param startTime
     * @param endTime
     * @param listener
     */
    void addDevControlTask(String devId, String unit, String content, int cycle, String startTime, String endTime, ZYListener.getStringInfo listener);

    /**
     * @param devId
     * @param listener
     */
    void getDevControlTaskList(String devId, ZYListener.getControlTaskList listener);

    /**
     * devId and taskId come first, followed by the unit, content, cycle and startTime parameters
     * also used by addDevControlTask.
     */
    void modifyDevControlTask(String devId, String taskId, String unit, String content, int cycle, String startTime, ZYListener listener);

    /**
     * Deletion is keyed by taskId alone, even though modifyDevControlTask also takes devId.
     */
    void deleteDevControlTask(String taskId, ZYListener listener);


    /**
     * 设备定时任务接口
     *
     * @param attrId
     * @param unit
     * @param condition
     * @param triggerTime
     * @param targetvalue
     * @param actionName
     * @param listener
     */
    void addDevTimedTask(String attrId, long cycle, String unit, String condition, String triggerTime, String targetvalue, String actionName, ZYListener.getStringInfo listener);

    /**
     * Timed tasks are listed per attrId, not per devId.
     */
    void getDevTimedTaskList(String attrId, ZYListener.getTimedTaskList listener);

    /**
     * Same parameters as addDevTimedTask after timedTaskId. Here cycle is a long, while the
     * control-task methods take an int cycle.
     */
    void modifyDevTimedTask(String timedTaskId, String attrId, long cycle, String unit, String condition, String triggerTime, String targetvalue, String actionName, ZYListener listener);

    /**
     * Deletion is keyed by timedTaskId alone, even though modifyDevTimedTask also takes attrId.
     */
    void deleteDevTimedTask(String timedTaskId, ZYListener listener);

    /**
     * 获取设备日志
     *
     * @param devId
     * @param startTime
     * @param endTime
     * @param code
     */
    void getDevLogs(String devId, long startTime, long endTime, int code, ZYListener.getDevLogList listener);

}
