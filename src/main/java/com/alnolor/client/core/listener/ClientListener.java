package com.alnolor.client.core.listener;

public interface ClientListener {
}
