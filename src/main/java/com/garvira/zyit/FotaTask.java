/*
 * Declares an empty class FotaTask with no fields or methods.
 */
package com.garvira.zyit;

public class FotaTask {
}
