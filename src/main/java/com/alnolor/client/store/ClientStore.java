package com.alnolor.client.store;

import java.util.concurrent.ExecutorService;

public interface ClientStore {
    ExecutorService getExecutor();
}
