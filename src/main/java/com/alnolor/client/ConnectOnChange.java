/*
 * Adapts an IotClientBase into an IotCallback that calls the client's connect each time
 * notifyChanged fires.
 */
package com.alnolor.client;

final class ConnectOnChange implements com.alnolor.client.IotCallback {

	final IotClientBase outer;

	ConnectOnChange(IotClientBase outer){
		this.outer = outer;
	}

	@Override
	public final void notifyChanged(){
		this.outer.connect();
	}

}
