/*
 * Encrypts and decrypts with ECIES through Bouncy Castle classes, and converts EC keys to and from
 * Base64 text. Public keys travel as Base64 of X.509 SubjectPublicKeyInfo and private keys as
 * Base64 of PKCS#8 PrivateKeyInfo. Bouncy Castle's EC key factory parses both, and the resulting
 * keys feed eciesEncrypt and eciesDecrypt. Each call creates its own factory or cipher, so nothing
 * is shared beyond the provider registration.
 */
package com.alnolor.sdk.utils.crypto;

import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.ec.IESCipher;
import org.bouncycastle.jcajce.provider.asymmetric.ec.KeyFactorySpi;
import org.bouncycastle.jcajce.provider.asymmetric.ec.KeyPairGeneratorSpi;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class EciesUtil {
    static {
        // Runs once when the class loads. Security.addProvider leaves an already installed
        // provider in place and returns -1.
        Security.addProvider(new BouncyCastleProvider());
    }

    private static KeyPair generateKeyPair2() {
        return new KeyPairGeneratorSpi.EC().generateKeyPair();
    }

    public static ECPublicKey decodePublicKey(String publicKeys) throws IOException {
        byte[] pub = Base64.decode(publicKeys, Base64.DEFAULT);
        X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(pub);
        KeyFactorySpi.EC fact = new KeyFactorySpi.EC();

        // The X509EncodedKeySpec wrapper only hands back the decoded bytes.
        // SubjectPublicKeyInfo.getInstance parses them as DER before the EC key factory builds the
        // key.
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(pubSpec.getEncoded());
        return (ECPublicKey) fact.generatePublic(info);
    }

    private static ECPrivateKey decodePrivateKey(String priKeyStr) throws IOException {
        byte[] keyBytes = Base64.decode(priKeyStr, Base64.DEFAULT);
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactorySpi.EC kf = new KeyFactorySpi.EC();
        // Follows the same path as decodePublicKey, here for PKCS#8 bytes, and yields the private
        // half that eciesDecrypt needs.
        return (ECPrivateKey) kf.generatePrivate(PrivateKeyInfo.getInstance(spec.getEncoded()));
    }

    /**
     * ECIES 函数加密明文
     */
    public static byte[] eciesEncrypt(byte[] plainBytes, PublicKey publicKey) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] encrypted;
        IESCipher.ECIES cipher = new IESCipher.ECIES();
        // A fresh SecureRandom drives the ephemeral key, so encrypting the same bytes twice gives
        // different output. The output is longer than the input because it also carries that
        // ephemeral key and a MAC.
        cipher.engineInit(Cipher.ENCRYPT_MODE, publicKey, new SecureRandom());
        encrypted = cipher.engineDoFinal(plainBytes, 0, plainBytes.length);
        return encrypted;
    }

    /**
     * ECIES 公式解密
     */
    private static byte[] eciesDecrypt(byte[] encrypted, PrivateKey privateKey) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] dec;
        IESCipher.ECIES cipher = new IESCipher.ECIES();
        // Needs the whole output of eciesEncrypt made with the matching public key. A changed byte
        // makes the MAC check in engineDoFinal end in an exception.
        cipher.engineInit(Cipher.DECRYPT_MODE, privateKey, new SecureRandom());

        dec = cipher.engineDoFinal(encrypted, 0, encrypted.length);
        return dec;
    }

    private static String encodePublicKey(KeyPair keyPair) {
        ECPublicKey publicKey = (ECPublicKey) keyPair.getPublic();
        byte[] encodePublicKey = publicKey.getEncoded();
        // Base64.DEFAULT wraps long output and ends it with a newline, and decodePublicKey reads
        // such text back.
        return Base64.encodeToString(encodePublicKey, Base64.DEFAULT);
    }

    private static String encodePrivateKey(KeyPair keyPair) {
        ECPrivateKey privateKey = (ECPrivateKey) keyPair.getPrivate();
        byte[] encodePrivateKey = privateKey.getEncoded();
        return Base64.encodeToString(encodePrivateKey, Base64.DEFAULT);
    }

    private static void selfTest() throws IOException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        String publicKeyStr = "MEkwEwYHKoZIzj0CAQYIKoZIzj0DAQEDMgAEyakM1qlCVbp+g1Y+Xr9hfnPFILeeMQeoX4LvmhQIdLqcE3bck1pgUGXHw1YMp8oW";
        String privateKeyStr = "YOUR_EC_PRIVATE_KEY_BASE64";

        ECPublicKey publicKey = EciesUtil.decodePublicKey(publicKeyStr);
        byte[] privateKeyBytes = Base64.decode(privateKeyStr, Base64.DEFAULT);

        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
        KeyFactorySpi.EC kf = new KeyFactorySpi.EC();
        // Repeats decodePrivateKey's steps inline, then encrypts "abc123" and decrypts it the way
        // eciesDecrypt does, discarding the plaintext.
        ECPrivateKey privateKey = (ECPrivateKey) kf.generatePrivate(PrivateKeyInfo.getInstance(spec.getEncoded()));

        String plain = "abc123";
        byte[] encPlain = EciesUtil.eciesEncrypt(plain.getBytes(), publicKey);
        IESCipher.ECIES cipher = new IESCipher.ECIES();
        cipher.engineInit(Cipher.DECRYPT_MODE, privateKey, new SecureRandom());
        cipher.engineDoFinal(encPlain, 0, encPlain.length);
    }
}
