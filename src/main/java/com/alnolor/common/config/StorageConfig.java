package com.alnolor.common.config;

public class StorageConfig {
}
