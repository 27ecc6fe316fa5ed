package com.alnolor.client.core.request;

public interface RequestBuilder {
}
