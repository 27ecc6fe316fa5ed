package com.alnolor.client.ota;

import android.content.Context;

import com.alnolor.client.core.request.RequestBuilder;

public class ContextRequestBuilder implements RequestBuilder {
    private final Context context;

    public ContextRequestBuilder(Context context) {
        this.context = context;
    }
}
