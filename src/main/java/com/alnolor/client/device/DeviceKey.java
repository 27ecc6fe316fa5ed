package com.alnolor.client.device;

public class DeviceKey {
}
