/*
 * Adds nothing to MediaInfoEntity, so its parsing and accessors apply unchanged.
 */
package com.alnolor.sdk.entity;

public class MediaInfoCapturePicEntity extends MediaInfoEntity {
}
