package com.alnolor.client;

final class IotClientBase$1 implements com.alnolor.client.IotCallback {

	final IotClientBase outer;

	IotClientBase$1(IotClientBase outer){
		this.outer = outer;
	}

	@Override
	public final void notifyChanged(){
		// Every change notification starts a new connect on the owning client.
		this.outer.connect();
	}

}
