package com.alnolor.client.send;

public class EventSendContext {
}
