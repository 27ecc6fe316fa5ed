/*
 * ProtocolEventFlags stores these levels by ordinal in two bits, so declaration order matters.
 */
package com.alnolor.zy.event;

/**
 * 事件的服务质量级别
 */
public enum ZYEventQOSType {
    /**
     * 不需要响应
     */
    NONEResponse,
    /**
     * 自动响应请求的属性
     */
    AutoResponseAttr,
    /**
     * 先处理一定的操作后,手动响应请求的属性
     */
    ResponseAttrAfterHandleRequest,
    INVALID;


}
