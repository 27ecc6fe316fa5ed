package com.alnolor.client.store;

public interface IotStore {
}
