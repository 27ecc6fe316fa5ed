package com.garvira.zyit.entity;

/**
 * 任务action 基类
 */
public abstract class SceneTaskBaseRN {
}
