/*
 * Holds the algorithm name that AesUtil hands to Cipher, KeyGenerator and SecretKeySpec.
 */
package com.alnolor.sdk.utils.crypto;

public final class CryptoConstants {

    public static final String AES_ALGORITHM = "AES";
}
