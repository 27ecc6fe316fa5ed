/*
 * Adds nothing to IotClientApi; names the type IotClientFactory returns.
 */
package com.alnolor.client;

public interface IotSdk extends IotClientApi {

}
