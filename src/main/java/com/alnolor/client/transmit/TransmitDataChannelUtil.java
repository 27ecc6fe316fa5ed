/*
 * Keeps the encryption, retry, timeout and acknowledgement state for transmit-data packets
 * exchanged between endpoints. sendTransmitData prepares an outgoing item: it encrypts the payload
 * with AES under a per-target session key (through encryptPayload) or with a fixed-key XOR, wraps
 * it in a TransmitDataInfo, and for acknowledged requests records a PendingTransmit whose Timer
 * task calls failPendingRequest on timeout. processReceivedData handles an incoming packet: it
 * extends the sender's auth window, drops repeated sequence numbers, installs any session key the
 * packet carries, decrypts the payload, settles the matching pending request and may send a
 * response through sendTransmitData. The state lives in four maps keyed by keyhash or request id,
 * and the two entry points and failPendingRequest are synchronized so timer-thread timeouts
 * serialize with them. endpointCipher must be set before AES session keys are sent or received.
 */
package com.alnolor.client.transmit;

import android.util.Log;

import com.alnolor.common.endpoint.gen.TransmitDataInfo;
import com.alnolor.common.endpoint.crypto.KeyHashFormatter;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All per-peer and per-request state is held per instance; only the logger, the random source and
 * the per-thread key generator are static, so two instances keep separate session keys and pending
 * requests.
 */
public class TransmitDataChannelUtil {
    private static final Logger LOG = LoggerFactory.getLogger(TransmitDataChannelUtil.class);
    /**
     * Shared source of the 16 random bytes that generateSessionKey draws for each new AES session
     * key.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * 16 bytes is the AES-128 key length that every encrypt and decrypt helper below requires of
     * its session key.
     */
    final int keyLength = 16;
    final int maxRetries = 4;
    final String xorKey = "A*6&bxKe1Hi=4@$N";
    final String logTag = "TransmitDataChannelUtil";
    final int defaultTimeout = 10;
    /**
     * Seconds added to the current time to set the expiry of a locally generated session key.
     */
    final int sessionLifetime = 10;
    final int errorSentinel = -99;
    final int receivedLimit = 100;
    /**
     * One session key per peer keyhash; generateSessionKey and processReceivedData overwrite an
     * existing entry, and removeSessionKey drops it after a failure so the next AES send
     * negotiates a new key.
     */
    private HashMap<String, SessionKeyInfo> sessionKeys = new HashMap();
    /**
     * Auth windows keyed by the source keyhash of received successful authenticated packets;
     * sendTransmitData reads them to decide whether a request must carry a timeout extension.
     */
    private HashMap<String, SessionExpiry> authExpiries = new HashMap();
    /**
     * Outstanding acknowledged requests keyed by sequence number; an entry leaves the map when a
     * response arrives or when failPendingRequest runs on timeout.
     */
    private HashMap<Integer, PendingTransmit> pendingRequests = new HashMap();
    /**
     * Per sender keyhash, the sequence numbers of NeedAck_Operate requests already processed, used
     * to discard repeats.
     */
    private HashMap<String, List<PacketRecord>> receivedSeqs = new HashMap();
    /**
     * One background thread runs every timeout task, so those tasks reach the maps only through
     * the synchronized failPendingRequest.
     */
    private Timer timer = new Timer();

    /**
     * Encrypts locally generated session keys before they are attached to a packet and decrypts
     * session keys received from peers.
     */
    public KeyHashFormatter endpointCipher;

    /**
     * Default sink for packets that must go out; sendTransmitData replaces it with any non-null
     * handler passed in, and processReceivedData only sends responses while it is non-null.
     */
    public RetryHandler retryHandler;

    private void clearSessionKeys() {
        this.sessionKeys.clear();
    }

    /**
     * Returns null for a null keyhash; otherwise draws 16 random bytes, stores them with an expiry
     * sessionLifetime seconds from now, replacing any key already held for that keyhash, and
     * returns them.
     */
    private byte[] generateSessionKey(String keyhash) {
        if (keyhash == null) {
            return null;
        }
        byte[] result = new byte[keyLength];
        SECURE_RANDOM.nextBytes(result);
        SessionKeyInfo info = new SessionKeyInfo(result, currentTimeSeconds() + sessionLifetime, keyhash);
        this.sessionKeys.put(keyhash, info);
        new StringBuilder().append("transmit:(").append(keyhash).append(")新建sessionKey=").append(Arrays.toString(result)).toString();
        return result;
    }

    public interface KeyCallback {
        void onKey(byte[] key);
    }

    /**
     * Receives each TransmitDataInfo that has to be sent on the wire, both retries and generated
     * responses.
     */
    public interface RetryHandler {
        void onTransmit(TransmitDataInfo info);
    }

    /**
     * An expiry time in epoch seconds for one keyhash; used alone for auth windows, and the
     * expired flag is set lazily by getSessionKey.
     */
    class SessionExpiry {
        long expireTimestamp;
        String targetKeyhash;
        boolean expired;

        SessionExpiry(long expireTimestamp, String targetKeyhash) {
            this.expireTimestamp = expireTimestamp;
            this.targetKeyhash = targetKeyhash;
        }
    }

    /**
     * Adds the key bytes to an expiry, so one record tells both the key and whether it may still
     * be reused.
     */
    final class SessionKeyInfo
            extends SessionExpiry {
        byte[] sessionKey;

        SessionKeyInfo(byte[] sessionKey, long expireTimestamp, String targetKeyhash) {
            super(expireTimestamp, targetKeyhash);
            this.sessionKey = sessionKey;
        }

        @Override
        public String toString() {
            return "SessionKeyExpireInfo{targetKeyhash='" + this.targetKeyhash + '\'' + ", expireTimestamp=" + this.expireTimestamp + ", isExpired=" + this.expired + ", sessionKey=" + Arrays.toString(this.sessionKey) + '}';
        }
    }

    /**
     * Records a received sequence number; expireTime is in milliseconds, unlike the second-based
     * timestamps elsewhere in this class.
     */
    final class PacketRecord {
        int seqNum;
        long expireTime = System.currentTimeMillis() + 40000L;

        PacketRecord(int seqNum) {
            this.seqNum = seqNum;
        }
    }

    /**
     * Tracks one outstanding request: the info to resend, a retry counter that starts at -2, a
     * deadline in epoch seconds, its timer task and the handler that sends retries.
     */
    final class PendingTransmit {
        TransmitDataInfo info;
        int retryCount;
        int deadline;
        private TimerTask timeoutTask;
        RetryHandler callback;

        PendingTransmit(TransmitDataInfo info, int deadline, RetryHandler callback) {
            this.info = info;
            this.retryCount = -2;
            this.deadline = deadline;
            this.callback = callback;
        }

        /**
         * Can be called repeatedly; after the first call the task reference is null, so later
         * calls do nothing.
         */
        final void cancelTimeout() {
            if (this.timeoutTask != null) {
                this.timeoutTask.cancel();
            }
            this.timeoutTask = null;
        }

        /**
         * The timeout is in seconds and is converted to milliseconds, e.g. 2 becomes 2000 ms; the
         * stored task is replaced without cancelling the previous one, so callers cancel first as
         * retryTransmit does.
         */
        final void scheduleTimeout(Timer timer, int timeout, TimerTask task) {
            this.timeoutTask = task;
            timer.schedule(task, (long)(timeout * 1000));
        }
    }

    /**
     * Enum description of an ack value; an unknown value maps to Other_InvlaidValue and the raw
     * number is appended so logs still show what was received.
     */
    private static String describeAckType(int ackType) {
        String desc = ZYTransmitDataEnumTypes.TransmitACKType.valueOf(ackType).getDesc();
        if (ZYTransmitDataEnumTypes.TransmitACKType.valueOf(ackType) == ZYTransmitDataEnumTypes.TransmitACKType.Other_InvlaidValue) {
            desc = desc + ". invalid ackType : " + ackType;
        }
        return desc;
    }

    private static int initialRetryState() {
        return -2;
    }

    /**
     * Epoch seconds truncated to int, the time base of every session and auth expiry here.
     */
    private static int currentTimeSeconds() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Swaps AppToDev and DevToApp so a response travels opposite to its request; any other value
     * is returned unchanged.
     */
    private static int flipEndpointType(int endpointType) {
        if (endpointType == ZYTransmitDataEnumTypes.TransmitEndpointToEndpointType.AppToDev.getV()) {
            endpointType = ZYTransmitDataEnumTypes.TransmitEndpointToEndpointType.DevToApp.getV();
        } else if (endpointType == ZYTransmitDataEnumTypes.TransmitEndpointToEndpointType.DevToApp.getV()) {
            endpointType = ZYTransmitDataEnumTypes.TransmitEndpointToEndpointType.AppToDev.getV();
        }
        return endpointType;
    }

    private static int nowPlusSeconds(int seconds) {
        return currentTimeSeconds() + seconds;
    }

    /**
     * Returns 3 when the id has no pending entry; otherwise decrements the stored counter and
     * returns it, e.g. a fresh entry at -2 yields -3.
     */
    private int decrementRetry(Integer requestId) {
        int result = 3;
        if (!this.pendingRequests.containsKey(requestId)) {
            return result;
        }
        PendingTransmit pending = this.pendingRequests.get(requestId);
        if (pending == null) {
            return result;
        }
        pending.retryCount -= 1;
        result = pending.retryCount;
        return result;
    }

    /**
     * Items whose encrypt type is not AES are returned untouched. An unexpired session key for the
     * target is reused; otherwise a new key is generated, encrypted with endpointCipher and
     * attached as extend info together with a 10-second timeout unless one is already present, so
     * the peer can install it before decrypting.
     */
    private TransmitDataInfo.ZYTransmitDataItem encryptPayload(TransmitDataInfo.ZYTransmitDataItem item, int requestId) {
        String targetKeyhash;
        byte[] sourceAsum;
        byte[] sessionKey;
        SessionKeyInfo info;
        byte[] result;
        byte[] sessionKeyEncrypted;
        if (item.getEncryptType() != ZYTransmitDataEnumTypes.TransmitEncryptType.AES.getV()) {
            return item;
        }
        targetKeyhash = item.getTargetKeyhash();
        // A missing payload becomes an empty array, which encryptAesWithSessionKey returns
        // unchanged.
        if(item.getPayloadInfo() == null) {
            sourceAsum = new byte[0];
        } else {
            sourceAsum = item.getPayloadInfo().getDataToEncryptOrDecrypt();
        }
        sessionKey = null;
        sessionKeyEncrypted = null;
        info = this.getSessionKey(targetKeyhash);
        // A key marked expired by getSessionKey is treated as absent, which forces a new key and a
        // new key exchange.
        if (info != null && !info.expired) {
            sessionKey = info.sessionKey;
        }
        Integer.valueOf(requestId);
        Byte.valueOf(item.getEncryptType());
        if (sessionKey != null) {
            result = encryptAesWithSessionKey(sourceAsum, sessionKey);
        } else {
            sessionKey = this.generateSessionKey(targetKeyhash);
            try {
                sessionKeyEncrypted = this.endpointCipher.encrypt(sessionKey);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                sessionKeyEncrypted = null;
                // If the key cannot be encrypted it is removed again, so the next send generates
                // another instead of reusing one the peer never received.
                this.removeSessionKey(targetKeyhash);
            }
            if (sessionKeyEncrypted != null) {
                item.addExendInfo(new TransmitDataInfo.ZYTransmitExtendDataAesSessionKey(sessionKeyEncrypted));
                if (item.getPayloadInfo().findExtendDataOfTimeout() == null) {
                    item.addExendInfo(new TransmitDataInfo.ZYTransmitExtendTimeout(10));
                }
            }
            result = encryptAesWithSessionKey(sourceAsum, sessionKey);
        }

        // Holds the ciphertext, or the source itself when encryptAesWithSessionKey rejected its
        // input, or null when the cipher threw.
        item.setPayloadSubContentEncrypted(result);
        Integer.valueOf(requestId);
        Byte.valueOf(item.getEncryptType());
        return item;
    }

    /**
     * Resends a pending request: cancels its old timer, takes the counter from the entry stored
     * under the same id and decrements it, stores this entry, reschedules the timeout with the
     * item's timeout and hands the info to the entry's own callback. With no stored entry the
     * counter becomes 3; a stored entry at -2 becomes -3.
     */
    private TransmitDataInfo retryTransmit(final PendingTransmit pending) {
        new StringBuilder().append("重试:transmit retry, this.retryHandler=").append(this.retryHandler).append(",info.retryHandler=").append(pending.callback).toString();
        pending.cancelTimeout();
        final TransmitDataInfo info = pending.info;
        TransmitDataInfo.ZYTransmitDataItem item = info.getTransmitData();
        final Integer requestId = info.getRequestId();
        PendingTransmit oldpending = null;
        if (this.pendingRequests.containsKey(requestId)) {
            oldpending = this.pendingRequests.get(requestId);
        }
        int retryCount = 3;
        if (oldpending != null) {
            oldpending.retryCount -= 1;
            retryCount = oldpending.retryCount;
        }
        pending.retryCount = retryCount;
        this.pendingRequests.put(requestId, pending);
        // The deadline restarts from now, so each retry gets a full timeout window.
        pending.deadline = currentTimeSeconds() + item.getTimeout();
        pending.scheduleTimeout(this.timer, item.getTimeout(), new TimerTask() {
            @Override
            public void run() {
                TransmitDataChannelUtil.this.failPendingRequest(pending, requestId, ZYTransmitDataEnumTypes.TransmitACKType.Other_Timeout, "timeout of retry");
            }
        });
        if (pending.callback != null) {
            pending.callback.onTransmit(info);
        } else {
            LOG.warn("can't send retry request,because no retryHandler");
        }
        return info;
    }

    /**
     * Synchronized because timer tasks call it from the timer thread. A null entry is ignored;
     * otherwise the timer is cancelled, the item's callback gets a failure with the given ack
     * type, the entry is removed, and if the request carried a session key that key is dropped so
     * the next send negotiates a new one.
     */
    final synchronized void failPendingRequest(final PendingTransmit pending, Integer requestId, ZYTransmitDataEnumTypes.TransmitACKType type, String description) {
        if (pending == null) {
            return;
        }
        pending.cancelTimeout();
        TransmitDataInfo.ZYTransmitDataItem item = pending.info.getTransmitData();
        Integer.valueOf(item.getTimeout());
        item.callbackResult(null, false, type, "response is " + description + ", failure");
        this.pendingRequests.remove(requestId);
        if (item.getPayloadInfo().findExtendDataAesSessionKeyInfo() != null) {
            this.removeSessionKey(item.getTargetKeyhash());
        }

    }

    /**
     * A null key is ignored; otherwise the stored key for the keyhash is overwritten with the
     * given bytes and expiry.
     */
    private void updateSessionKey(byte[] sessionKey, int expireTimestamp, String targetKeyhash) {
        if (sessionKey == null) {
            return;
        }
        SessionKeyInfo info = new SessionKeyInfo(sessionKey, expireTimestamp, targetKeyhash);
        this.sessionKeys.put(targetKeyhash, info);
        new StringBuilder().append("transmit:(").append(targetKeyhash).append(")更新sessionKey=").append(Arrays.toString(sessionKey)).toString();
    }

    /**
     * XORs byte i of the input with key character i modulo the key length, so the same call both
     * encodes and decodes; for a 20-byte input, bytes 16 to 19 reuse key characters 0 to 3. Null
     * returns null and an empty input returns an empty array.
     */
    private static byte[] xorWithKey(byte[] source) {
        if (source == null) {
            return null;
        }
        int dp = 0;
        char[] bytesKey = "A*6&bxKe1Hi=4@$N".toCharArray();
        byte[] bytes = new byte[source.length];
        byte[] result = bytes;
        int n = bytes.length;
        int n2 = 0;
        while (n2 < n) {
            byte[] arrby = result;
            // dp and n2 always hold the same index, so each output byte lands at the position of
            // the input byte it came from.
            int n3 = dp + 1;
            arrby[dp] = (byte)(bytesKey[n2 % bytesKey.length] ^ source[n2]);
            n2 = n3;
            dp = n2;
        }
        return result;
    }

    /**
     * Returns a generator for 128-bit keys, or null when the platform lacks the algorithm, after
     * logging the error.
     */
    static KeyGenerator createKeyGenerator(String algorithm) {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
            keyGenerator.init(128);
            return keyGenerator;
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Key generator init error", (Throwable) e);
            return null;
        }
    }

    private void setRetryHandler(RetryHandler retryhandler) {
        this.retryHandler = retryhandler;
    }

    private void setEndpointCipher(KeyHashFormatter keyFormatter) {
        this.endpointCipher = keyFormatter;
    }

    /**
     * Marks the entry expired only when the current second is strictly past its expiry, e.g.
     * expiry 1000 is still valid at 1000 and expired at 1001; the entry stays in the map and
     * callers decide what to do with it.
     */
    private SessionKeyInfo getSessionKey(String targetKeyhash) {
        if (targetKeyhash == null) {
            return null;
        }
        SessionKeyInfo sessionKey = this.sessionKeys.get(targetKeyhash);
        if (sessionKey == null) {
            return null;
        }
        if ((long) currentTimeSeconds() - sessionKey.expireTimestamp > 0L) {
            Log.e(logTag, "transmit targetKeyhash(" + targetKeyhash + ") sessionKey timeout");
            sessionKey.expired = true;
        }
        return sessionKey;
    }

    /**
     * A null keyhash or an absent entry leaves the map unchanged.
     */
    private void removeSessionKey(String targetKeyhash) {
        if (targetKeyhash == null) {
            return;
        }
        if (this.sessionKeys.containsKey(targetKeyhash)) {
            this.sessionKeys.remove(targetKeyhash);
        }
    }

    /**
     * A null or empty source, or a key that is not exactly 16 bytes, returns the source unchanged;
     * a cipher exception returns null. Mode 1 is Cipher.ENCRYPT_MODE, and PKCS5 padding always
     * adds bytes up to the next 16-byte block, so 20 bytes become 32 and 16 become 32.
     */
    private static byte[] encryptAesWithSessionKey(byte[] source, byte[] sessionKey) {
        byte[] encrypted = null;
        if (source == null || sessionKey == null || sessionKey.length != 16 || source.length == 0) {
            LOG.warn("encrypt: invalid aes key:{}", sessionKey);
            return source;
        }

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(sessionKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(1, skeySpec);
            encrypted = cipher.doFinal(source);
            new StringBuilder().append("sourceLen=").append(source.length).append(" AES.enc=>").append(encrypted.length).append("=").append(encrypted).append(", sessionKey=").append(Arrays.toString(sessionKey)).append("==").append(KeyHashFormatter.format(sessionKey)).append(", data=").append(Arrays.toString(encrypted)).append("==").append(KeyHashFormatter.format(encrypted)).toString();
        } catch (Exception e) {
            Log.w("TransmitDataChannelUtil", "sourceLen=" + source.length + " AES.enc.exp:" + e);
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * The sessionKey argument is only checked and logged; the cipher key comes fresh from the
     * per-thread generator on every call.
     */
    private static byte[] encryptWithGeneratedKey(byte[] source, byte[] sessionKey) {
        byte[] encrypted = null;
        if (source == null || sessionKey == null || sessionKey.length != 16 || source.length == 0) {
            LOG.warn("encrypt: invalid aes key:{}", sessionKey);
            return source;
        }

        try {
            SecretKey key = KEY_GENERATOR.get().generateKey();
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(1, key);
            encrypted = cipher.doFinal(source);
            new StringBuilder().append("sourceLen=").append(source.length).append(" AES2.enc=>").append(encrypted.length).append("=").append(encrypted).append(", sessionKey=").append(Arrays.toString(sessionKey)).append("==").append(KeyHashFormatter.format(sessionKey)).append(", data=").append(Arrays.toString(encrypted)).append("==").append(KeyHashFormatter.format(encrypted)).toString();
        } catch (Exception e) {
            Log.w("TransmitDataChannelUtil", "sourceLen=" + source.length + " AES.enc.exp:" + e);
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * Returns null for a null source, a key that is not 16 bytes or any cipher exception such as
     * bad padding; an empty source is not rejected here. Mode 2 is Cipher.DECRYPT_MODE.
     */
    private static byte[] decryptAesWithSessionKey(byte[] source, byte[] sessionKey) {
        byte[] result = null;
        if (source == null || sessionKey == null || sessionKey.length != 16) {
            LOG.warn("decrypt: invalid aes key:{}", sessionKey);
            return result;
        }
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(sessionKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(2, skeySpec);
            result = cipher.doFinal(source);

            new StringBuilder().append("success. sourceLen=").append(source.length).append(" AES.dec=>").append(result.length).append("=").append(result).toString();
        } catch (Exception e) {
            Log.w("TransmitDataChannelUtil", "sourceLen=" + source.length + " AES.dec.exp:" + e + ", data=" + Arrays.toString(source) + "==" + KeyHashFormatter.format(source));
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same checks as decryptAesWithSessionKey, but the bare "AES" transformation leaves mode and
     * padding to the provider's defaults.
     */
    private static byte[] decryptAesWithRawKey(byte[] source, byte[] sessionKey) {
        byte[] result = null;
        if (source == null || sessionKey == null || sessionKey.length != 16) {
            LOG.warn("decrypt: invalid aes key:{}", sessionKey);
            return result;
        }
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(sessionKey, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(2, skeySpec);
            result = cipher.doFinal(source);
            new StringBuilder().append("success. sourceLen=").append(source.length).append(" AES3.dec=>").append(result.length).append("=").append(result).toString();
        } catch (Exception e) {
            Log.w("TransmitDataChannelUtil", "sourceLen=" + source.length + " AES3.dec.exp:" + e + ", data=" + Arrays.toString(source) + "==" + KeyHashFormatter.format(source));
            e.printStackTrace();
        }

        return result;
    }

    /**
     * As in encryptWithGeneratedKey, the key is a new one from the per-thread generator and the
     * sessionKey argument only passes the length check.
     */
    private static byte[] decryptWithGeneratedKey(byte[] source, byte[] sessionKey) {
        byte[] result = null;
        if (source == null || sessionKey == null || sessionKey.length != 16) {
            LOG.warn("decrypt: invalid aes key:{}", sessionKey);
            return result;
        }
        try {
            SecretKey key = KEY_GENERATOR.get().generateKey();
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(2, key);
            result = cipher.doFinal(source);
            new StringBuilder().append("success. sourceLen=").append(source.length).append(" AES2.dec=>").append(result.length).append("=").append(result).toString();
        } catch (Exception e) {
            Log.w("TransmitDataChannelUtil", "sourceLen=" + source.length + " AES2.dec.exp:" + e + ", data=" + Arrays.toString(source) + "==" + KeyHashFormatter.format(source));
            e.printStackTrace();
        }

        return result;
    }

    /**
     * One generator per thread, created on the first get(); if AES is unavailable the value is
     * null, generateKey then throws, and the caller's catch turns that into a null result.
     */
    private static final ThreadLocal<KeyGenerator> KEY_GENERATOR = new ThreadLocal<KeyGenerator>() {
        protected final KeyGenerator initialValue() {
            return createDefaultKeyGenerator();
        }

        private KeyGenerator createDefaultKeyGenerator() {
            return createKeyGenerator("AES");
        }
    };
    //AES加密算法：密钥的长度可以为16byte（128bit），24byte（192bit）或32byte（256bit）
    private static final int KEY_SIZE_BITS = 128;
    private static final String ALGORITHM = "AES";
    private static final String CIPHER_TRANSFORMATION = "AES/ECB/PKCS5PADDING";

    /**
     * The request id is the item's sequence number. Payload bytes default to an empty array; the
     * chosen handler becomes the default for later calls. Bytes are encrypted only when the ack
     * value is at most ResponseSuccess and the payload is non-empty, then written back into the
     * item before it is wrapped for the channel.
     */
    public final synchronized TransmitDataInfo sendTransmitData(TransmitDataInfo.ZYTransmitDataItem item, final int channel, RetryHandler retryHandler) {
        final Integer requestId = item.getSeqNum();

        byte[] source;
        if(item.getPayloadInfo() == null) {
            source = new byte[0];
        } else {
            source = item.getPayloadInfo().getDataToEncryptOrDecrypt();
        }
        if(source == null) {
            source = new byte[0];
        }
        String targetKeyhash = item.getTargetKeyhash();
        boolean isRequest = item.isRequest();
        byte ackType = item.getAckType();

        RetryHandler transmitHandler = retryHandler;
        // A non-null handler passed here also becomes the one processReceivedData uses for
        // responses.
        if(transmitHandler != null) {
            this.retryHandler = transmitHandler;
        } else if(this.retryHandler != null){
            transmitHandler = this.retryHandler;
        }

        byte[] encrypted = source;
        //检查应答标识
        boolean needEncrypt = true;
        // An error ack (above ResponseSuccess) or an empty payload, such as a generated response,
        // goes out without encryption.
        if (ackType > ZYTransmitDataEnumTypes.TransmitACKType.ResponseSuccess.getV()
                || source.length <= 0) {
            needEncrypt = false;
        }
        //加密数据
        if (needEncrypt) {
            //请求需授权且从未验证或授权已过期时，附带超时信息
            if (item.isRequest()
                    && item.getAuthType() == ZYTransmitDataEnumTypes.TransmitAuthType.AuthPeriodExipre.getV()
                    && (!this.authExpiries.containsKey(targetKeyhash) || this.authExpiries.get(targetKeyhash).expireTimestamp < currentTimeSeconds())) {
                // Tells the peer how long the new auth window lasts; processReceivedData records
                // the window once an authenticated success comes back, after which requests stop
                // carrying this extension until it lapses.
                item.addExendInfo(new TransmitDataInfo.ZYTransmitExtendTimeout(defaultTimeout));
            }
            if (item.getEncryptType() == ZYTransmitDataEnumTypes.TransmitEncryptType.AES.getV()) {
                item = this.encryptPayload(item, channel);
                encrypted = item.getPayloadSubContent();
            } else if (item.getEncryptType() == ZYTransmitDataEnumTypes.TransmitEncryptType.Normal.getV()) {
                // The Normal type uses the fixed-key XOR; any other encrypt type leaves the bytes
                // as they are.
                encrypted = xorWithKey(source);
            }
        }
        item.setPayloadSubContentEncrypted(encrypted);

        //到此，直接把确定加密的复杂或简单或者不加密字节设置到数据包里
        final TransmitDataInfo transmitDataInfo = new TransmitDataInfo(item, channel);
        // Responses and NoAck requests expect nothing back, so the callback reports success at
        // once and nothing is left pending.
        if (!isRequest || item.getQos() == ZYTransmitDataEnumTypes.TransmitQOSLevelType.NoAck.getV()) {
            item.callbackResult(null, true, ZYTransmitDataEnumTypes.TransmitACKType.Other_NONE, "already sent.");
        } else if (isRequest) {
            // The deadline uses the timeout as given, before the floor below is applied: with
            // timeout 0 the deadline is now while the timer fires after 2 seconds.
            int nowPlusSeconds = currentTimeSeconds() + item.getTimeout();
            // A non-positive timeout is raised to 2 seconds so the timer always gets a positive
            // delay.
            if(item.getTimeout() <= 0) item.setTimeout(2);
            final PendingTransmit pending = new PendingTransmit(transmitDataInfo, nowPlusSeconds, transmitHandler);
            pending.scheduleTimeout(timer, item.getTimeout(), new TimerTask() {
                @Override
                public void run() {
                    TransmitDataChannelUtil.this.failPendingRequest(pending, requestId, ZYTransmitDataEnumTypes.TransmitACKType.Other_Timeout, "timeout");
                }
            });
            // Keyed by sequence number, so a later request with the same number replaces this
            // entry in the map.
            pendingRequests.put(requestId, pending);
        }

        Integer.valueOf(channel);
        Byte.valueOf(item.getEncryptType());
        return transmitDataInfo;
    }

    /**
     * Returns null for a repeated request and otherwise the same object, with its payload
     * decrypted in place and its ack type possibly rewritten to a local error.
     */
    public final synchronized TransmitDataInfo processReceivedData(TransmitDataInfo transmitDataInfo) {
        Integer requestId = transmitDataInfo.getRequestId();
        TransmitDataInfo.ZYTransmitDataItem transmitData = transmitDataInfo.getTransmitData();
        PendingTransmit pending = this.pendingRequests.get(requestId);
        // A packet with no item or no payload info cannot be processed; a matching pending request
        // fails with the packet's ack type, or with Other_NONE when there is no item.
        if (transmitData == null ||
                transmitData.getPayloadInfo() == null) {
            if (pending != null) {
                pending.cancelTimeout();
                ZYTransmitDataEnumTypes.TransmitACKType type = ZYTransmitDataEnumTypes.TransmitACKType.Other_NONE;
                if (transmitData != null) {
                    type = ZYTransmitDataEnumTypes.TransmitACKType.valueOf(transmitData.getAckType());
                }
                this.failPendingRequest(pending, requestId, type, "invalid response data, can't parse.");
            }
            return transmitDataInfo;
        }

        boolean noAuth = transmitData.getAuthType() == ZYTransmitDataEnumTypes.TransmitAuthType.NOAUTH.getV();
        // Set when the peer reports that it could not decrypt what this side sent.
        boolean decryptError = transmitData.getAckType() == ZYTransmitDataEnumTypes.TransmitACKType.DecryptError.getV();

        String device = transmitData.getSourceKeyhash();
        int ackType = transmitData.getAckType();

        // Ack values at or below ResponseSuccess count as success; larger values are errors.
        boolean isResponseSuccess = ackType <= ZYTransmitDataEnumTypes.TransmitACKType.ResponseSuccess.getV();
        boolean isRequestPkt = transmitData.isRequest();
        TransmitDataInfo.ZYTransmitExtendTimeout extendTimeout = transmitData.getPayloadInfo().findExtendDataOfTimeout();

        // An authenticated successful packet extends the sender's auth window to now plus its
        // extend timeout, or 10 seconds without one; e.g. an extend timeout of 30 at second 1000
        // gives 1030.
        boolean doAuth = isResponseSuccess && !noAuth;
        if (doAuth) {
            int timeout = 10;
            if (extendTimeout != null && extendTimeout.getTimeout() >= 0) {
                timeout = extendTimeout.getTimeout();
            }

            SessionExpiry expiry = null;
            if (this.authExpiries.containsKey(device)) {
                expiry = this.authExpiries.get(device);
            } else {
                expiry = new SessionExpiry(nowPlusSeconds(timeout), device);
            }
            expiry.expireTimestamp = nowPlusSeconds(timeout);
            this.authExpiries.put(device, expiry);
            new StringBuilder().append("update auth timeout:").append(extendTimeout).toString();
        }

        //去重
        boolean doDuplicate = isResponseSuccess &&
                transmitData.getQos() == ZYTransmitDataEnumTypes.TransmitQOSLevelType.NeedAck_Operate.getV() &&
                isRequestPkt;
        // Repeats are filtered only for successful NeedAck_Operate requests, the packets that
        // trigger an operation on this side.
        boolean duplicate = false;
        if (doDuplicate) {
            List<PacketRecord> records;
            records = this.receivedSeqs.containsKey(device) ? this.receivedSeqs.get(device) : new ArrayList();
            // A list longer than 100 is cut to its last 50 entries, e.g. 101 entries keep those at
            // positions 51 to 100; the shortened copy is stored only when the packet is not a
            // repeat.
            if (records.size() > 100) {
                records = new ArrayList<>(records.subList(records.size() - 50, records.size()));
            }
            int requestId1 = transmitDataInfo.getRequestId();
            Integer.valueOf(requestId1);
            if (records.stream().anyMatch(record -> record.seqNum == requestId)) {
                LOG.warn("error: this pkt({}) had received, AbandonRepeatPkt", requestId);
                duplicate = true;
            } else {
                // The list is stored now, but the sequence number is added only after processing
                // succeeds, so a packet that failed to decrypt is accepted again when resent.
                this.receivedSeqs.put(device, records);
            }
        }

        byte[] source = transmitData.getPayloadInfo().getDataToEncryptOrDecrypt();
        ZYTransmitDataEnumTypes.TransmitACKType ack = ZYTransmitDataEnumTypes.TransmitACKType.ResponseSuccess;
        new StringBuilder().append("isRequestPkt:").append(isRequestPkt).append(", ack:").append(ackType).append(", ").append(source).toString();
        TransmitDataInfo.ZYTransmitExtendDataAesSessionKey sessionKeyExtendInfo = transmitData.getPayloadInfo().findExtendDataAesSessionKeyInfo();
        try {
            int sessionKeyTimeoutVal;
            byte[] newSessionKey;
            // Session key lifetime: 9999 seconds for a NOAUTH packet with an extend timeout, the
            // extend timeout when it is non-negative, otherwise defaultTimeout.
            if (sessionKeyExtendInfo != null) {
                boolean useEncypt = transmitData.getEncryptType() == ZYTransmitDataEnumTypes.TransmitEncryptType.AES.getV();
                if (extendTimeout != null) {
                    if (noAuth) {
                        sessionKeyTimeoutVal = 9999;
                    } else if (extendTimeout.getTimeout() >= 0) {
                        sessionKeyTimeoutVal = extendTimeout.getTimeout();
                    } else {
                        sessionKeyTimeoutVal = defaultTimeout;
                    }
                } else {
                    sessionKeyTimeoutVal = defaultTimeout;
                }
                if (sessionKeyExtendInfo != null) {
                    byte[] temps = sessionKeyExtendInfo.getSessionKey16Byte();
                    Integer.toHexString(temps[0]);
                    Integer.toHexString(temps[temps.length - 1]);

                    // Under AES the carried key is itself encrypted with endpointCipher; under
                    // Normal it is XOR-encoded; any other type carries it raw.
                    if (useEncypt) {
                        //解密得到真实的sessionkey
                        newSessionKey = this.endpointCipher.decrypt(temps);
                    } else {
                        if (transmitData.getEncryptType() == ZYTransmitDataEnumTypes.TransmitEncryptType.Normal.getV()) {
                            newSessionKey = xorWithKey(temps);
                        } else {
                            newSessionKey = temps;
                        }
                    }
                } else {
                    newSessionKey = null;
                }
                // The received key replaces whatever key was held for the sender and becomes the
                // key used to decrypt this packet's payload below.
                if (newSessionKey != null) {
                    Integer.valueOf(sessionKeyTimeoutVal);
                    Byte.valueOf(transmitData.getEncryptType());
                    transmitData.getPayloadInfo().getExtendInfoList();
                    Arrays.toString(newSessionKey);
                    int expireTimestamp = nowPlusSeconds(sessionKeyTimeoutVal);
                    if (newSessionKey != null) {
                        SessionKeyInfo sessionKeyinfo = new SessionKeyInfo(newSessionKey, expireTimestamp, device);
                        this.sessionKeys.put(device, sessionKeyinfo);
                        new StringBuilder().append("transmit:(").append(device).append(")更新sessionKey=").append(Arrays.toString(newSessionKey)).toString();
                    }
                } else if (useEncypt) {
                    byte[] sessionKeyBytes = sessionKeyExtendInfo.getSessionKey16Byte();
                    Logger logger = LOG;
                    Object[] arrayOfObject = new Object[]{sessionKeyExtendInfo, sessionKeyBytes == null ? null : Arrays.toString(sessionKeyBytes)};
                    logger.warn("DecryptError:sessionKeyExtendInfo({}),bs:{}", arrayOfObject);
                    ack = ZYTransmitDataEnumTypes.TransmitACKType.DecryptError;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            ack = ZYTransmitDataEnumTypes.TransmitACKType.DecryptError;
        }
        // The payload is decrypted only when it is non-empty, the peer did not report a decrypt
        // error and key installation did not fail.
        if (source != null && source.length > 0 && !decryptError &&
                ack != ZYTransmitDataEnumTypes.TransmitACKType.DecryptError) {
            if (transmitData.getEncryptType() == ZYTransmitDataEnumTypes.TransmitEncryptType.AES.getV()) {
                // The key is looked up by the sender's keyhash, including one just installed from
                // this same packet.
                SessionKeyInfo ti = this.getSessionKey(device);
                byte[] sessionKey = ti != null ? ti.sessionKey : null;
                source = decryptAesWithSessionKey(source, sessionKey);
                // A missing key or failed decryption makes this packet DecryptError; the null
                // result is still written to the payload below.
                if (sessionKey == null || source == null) {
                    ack = ZYTransmitDataEnumTypes.TransmitACKType.DecryptError;
                    LOG.warn("DecryptError: sessionKey == null || result == null, sessionKey={}", sessionKey == null ? null : "<hidden>");
                }
            } else if (transmitData.getEncryptType() == ZYTransmitDataEnumTypes.TransmitEncryptType.Normal.getV()) {
                source = xorWithKey(source);
            }
            transmitData.getPayloadInfo().setDecryptedSubContent(source);
        } else if (ZYTransmitDataEnumTypes.TransmitACKType.ResponseSuccess.getV() >= ack.getV() &&
                ackType >= ZYTransmitDataEnumTypes.TransmitACKType.ResponseSuccess.getV()) {
            // When nothing was decrypted and no local error occurred, an error ack received from
            // the peer is adopted, so an error response is reported with its own type.
            ack = ZYTransmitDataEnumTypes.TransmitACKType.valueOf(ackType);
        }

        //错误时删除session key
        if (decryptError && transmitData.getEncryptType() == ZYTransmitDataEnumTypes.TransmitEncryptType.AES.getV()) {
            // The peer could not decrypt with the current key, so it is dropped and the next AES
            // send generates and delivers a new one.
            this.removeSessionKey(device);
        }

        boolean isStateError = ack.getV() > ZYTransmitDataEnumTypes.TransmitACKType.ResponseSuccess.getV();

        // Only packets processed successfully are recorded, and only when the sender's list was
        // stored by the repeat check.
        boolean updateDuplicateRecords = doDuplicate &&
                ack.getV() == ZYTransmitDataEnumTypes.TransmitACKType.ResponseSuccess.getV() &&
                this.receivedSeqs.containsKey(device);
        if (updateDuplicateRecords) {
            this.receivedSeqs.get(device).add(new PacketRecord(requestId));
        }

        // A packet that arrived as a success but failed locally has its ack rewritten to the local
        // error, e.g. DecryptError.
        if (isResponseSuccess && isStateError) {
            ackType = ack.getV();
            transmitData.setAckType((byte) ackType);
        }
        // A response settles the matching request: an error ack fails it through
        // failPendingRequest, a success passes the payload to the request's callback, and either
        // way the entry leaves the map.
        if (pending != null && !isRequestPkt) {
            String data;
            data = describeAckType(ackType);

            pending.cancelTimeout();
            if (!isResponseSuccess || isStateError) {
                this.failPendingRequest(pending, requestId, ZYTransmitDataEnumTypes.TransmitACKType.valueOf(ackType), data);
            } else {
                //成功回调，或者有处理的回调
                pending.info.getTransmitData().callbackResult(transmitData.getPayloadInfo().getSubContent(), isResponseSuccess, ZYTransmitDataEnumTypes.TransmitACKType.valueOf(ackType), data);
                this.pendingRequests.remove(requestId);
            }
        }

        int qosLevel = transmitData.getQos();
        // A request gets a response when processing failed locally, when its QoS asks for an ack,
        // or when it carried a session key the sender needs confirmed.
        boolean needSendResponse =
                (isStateError
                        || transmitData.getQos() == ZYTransmitDataEnumTypes.TransmitQOSLevelType.NeedAck_Operate.getV()
                        || transmitData.getQos() == ZYTransmitDataEnumTypes.TransmitQOSLevelType.NeedAck_Auto.getV()
                        || transmitData.getPayloadInfo().findExtendDataAesSessionKeyInfo() != null)
                        && isRequestPkt;
        //创建应答包
        if (needSendResponse && this.retryHandler != null) {

            // The response swaps source and target keyhashes and direction, carries an empty
            // payload with NOAUTH, and keeps the encrypt type and QoS with the local ack value.
            int endpointType = transmitData.getEndpointToEnpointType();
            endpointType = flipEndpointType(endpointType);
            Integer.valueOf(endpointType);
            TransmitDataInfo.ZYTransmitDataItem response = new TransmitDataInfo.ZYTransmitDataItem(
                    requestId
                    , new byte[0]
                    , transmitData.getTargetKeyhash()
                    , transmitData.getSourceKeyhash()
                    , endpointType //flip source and target
                    , ZYTransmitDataEnumTypes.TransmitAuthType.NOAUTH.getV()
                    , transmitData.getEncryptType()
                    , qosLevel
                    , ack.getV());
            response.setIsZyContent(transmitData.isZyContent());
            response.setRequest(false);
            // Re-entering the synchronized sendTransmitData on the same thread is allowed; since
            // the response is not a request and its payload is empty, it is sent unencrypted,
            // reported as sent and not tracked.
            this.retryHandler.onTransmit(this.sendTransmitData(response, requestId, this.retryHandler));
        }
        // A repeated request is still acknowledged above, but null tells the caller not to act on
        // its payload again.
        return duplicate ? null : transmitDataInfo;
    }
}
