/*
 * An abstract class with no fields or methods.
 */
package com.alnolor.sdk.entity;

public abstract class SceneTaskBase {
}
