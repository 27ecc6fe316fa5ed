/*
 * Declares an empty class with no members and no behavior.
 */
package com.norterix.pushsdk.googlefcm;

public class ZYITGoogleFirebaseIdService  {
}
