package com.alnolor.client.event;

public interface IotStatus {
}
