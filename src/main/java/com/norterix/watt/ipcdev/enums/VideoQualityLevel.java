/*
 * Ordinals run from 0 for Super to 3 for Fluent.
 */
package com.norterix.watt.ipcdev.enums;

/**
 * 视频的质量，只有四个值。
 * 从super/high/standard/fluent
 * 从左到右清晰度由高到低.
 */
public enum VideoQualityLevel {
    Super, High, Standard, Fluent
}
