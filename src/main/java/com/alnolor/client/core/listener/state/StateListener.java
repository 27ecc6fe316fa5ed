package com.alnolor.client.core.listener.state;

public interface StateListener {
}
