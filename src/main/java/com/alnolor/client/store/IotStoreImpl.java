package com.alnolor.client.store;

public class IotStoreImpl implements IotStore {
}
