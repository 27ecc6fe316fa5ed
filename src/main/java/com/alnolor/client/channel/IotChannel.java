package com.alnolor.client.channel;

public interface IotChannel {
}
