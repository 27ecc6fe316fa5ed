/*
 * Downloads a device firmware image over a Netty channel and reports progress and results to a
 * ZYBleDevUpdateListener on the Android handler passed in. On connect it sends one fixed request
 * identifying tenant, MCU type and device type. The first reply packet is a header with status,
 * version, length and CRC32, followed by firmware bytes; later packets carry only firmware bytes.
 * All bytes go to a cache file through a CRC-checked stream, and the checksum is compared once the
 * declared length is reached. Every failure path and the final 100% result run the completion
 * runnable once, and failures also detach the listener.
 */
package com.alnolor.sdk.fota;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alnolor.sdk.dao.ZYBleDevUpdateListener;
import com.alnolor.sdk.dao.ZYDevUpdateListener;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;

public class ClientDownload0Handler extends SimpleChannelInboundHandler<ByteBuf> implements Serializable {
    //设备固件下载
    public static final int CMDID = 0x02;
    private String TAG = getClass().getSimpleName();
    private String sp_name_key_total = "downLoad_key_total";
    private String sp_name_key_crc = "downLoad_key_crc";
    private String sp_name_key_progress = "downLoad_key_progress";
    /**
     * Incremented on connect and on every received packet; nothing in this class reads it.
     */
    private int readFlag = 0;
    int isParentNode = 0;
    int tenantId;
    int devTypeId;
    int mcuType;
    /**
     * 设备开发标识
     */
    String keyhash;
    String newestVersion;
    Context context;

    //暂存文件数据
    FileOutputStream out;
    /**
     * Wraps out and accumulates the CRC32 of everything written, plus any prefix preloaded on
     * resume, so the final checksum covers the whole file.
     */
    CheckedOutputStream out2;
    /**
     * The four CRC bytes from the header, kept raw so check() can compare them as hex with the
     * computed value.
     */
    byte[] crc32;

    File downloadFile;
    /**
     * Byte count already on disk from an earlier attempt; 0 means start over and truncate the
     * file.
     */
    private int initSize = 0;
    /**
     * Set only when a status-1 result reaches 100%, so channelInactive can tell a normal close
     * from a broken download.
     */
    private boolean finished;
    /**
     * Passed through as the verlen argument of the listener callback.
     */
    int lenEncrypBeforeFile = 0;
    /**
     * Run once when the download ends, successfully or not, then cleared so it cannot run twice.
     */
    private Runnable overRunnable;

    private ClientDownload0Handler() {

    }

    /**
     * The listener is stored only if it is a ZYBleDevUpdateListener; any other listener type is
     * ignored and no callbacks are posted.
     */
    public ClientDownload0Handler(Context context, String keyhash, boolean isParentNode, int tenantId, int devTypeId, int mcuType, ZYDevUpdateListener listener, Runnable doOver, Handler httpHandler) {
        this();
        this.mainHandler = httpHandler;
        this.context = context;
        if (listener instanceof ZYBleDevUpdateListener) {
            this.listener = (ZYBleDevUpdateListener) listener;
        }
        this.tenantId = tenantId;
        this.devTypeId = devTypeId;
        this.mcuType = mcuType;
        this.isParentNode = isParentNode ? 1 : 0;
        this.keyhash = keyhash;
        this.overRunnable = doOver;
    }


    private Handler mainHandler;
    private ZYBleDevUpdateListener listener;

    /**
     * Used only as a marker: null means the next packet is parsed as a header, non-null means it
     * is raw firmware data.
     */
    private byte[] file;
    int responseType;
    private int fileLen;
    /**
     * Server status from header byte 4; it is 1 whenever progress is reported, because other
     * values end in an error.
     */
    int state;
    int crc32IntData;
    /**
     * Bytes of firmware received so far, including the resumed prefix.
     */
    int index = 0;
    /**
     * num counts packets and sum counts bytes received.
     */
    int num = 0;
    int sum = 0;
    CRC32 crc32Str;

    public static int Msg_handler_download_ing = 200;
    public static int Msg_handler_download_exp = 400;
    public static int Msg_handler_download_over = 2000;

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        readFlag++;
        try {
            // Request is 15 bytes: command, a 4-byte length, then 10 bytes of payload.
            ByteBuf loginBuf = Unpooled.buffer(15);
            loginBuf.writeByte(CMDID);
            // Length field equals the bytes that follow: 1+1+1+2+2+2+1 = 10.
            loginBuf.writeInt(10);
            loginBuf.writeByte(1);
            loginBuf.writeByte(0);
            loginBuf.writeByte(0);
            loginBuf.writeShort((short) tenantId);
            loginBuf.writeShort((short) mcuType);
            loginBuf.writeShort((short) devTypeId);
            loginBuf.writeByte(1);
            // A copy is sent so loginBuf can be released here without affecting the outgoing
            // buffer.
            ctx.writeAndFlush(Unpooled.copiedBuffer(loginBuf));
            loginBuf.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        final ZYDevUpdateListener tempL = listener;
        if (mainHandler != null && tempL != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    tempL.onCloseConnectToFota();
                }
            });
        }
        // A close before a successful 100% result is reported as error -1.
        if (!finished) {
            handlerErrorOver(-1, "连接断开");
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext arg0, Object arg1) throws Exception {
        super.channelRead(arg0, arg1);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        super.channelReadComplete(ctx);
    }

    /**
     * Error codes seen in this class: -1 disconnect, -2 bad length, CRC or I/O error, -3 unknown
     * response type, 2 server status other than 1.
     */
    private void handlerErrorOver(final int s, final String f) {
        if (out2 != null) {
            try {
                out2.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        handlerExeOver();
        // the listener field is cleared below, so the callback uses its own reference
        final ZYBleDevUpdateListener tempL = listener;
        if (mainHandler != null && tempL != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    tempL.callDownloadDevNewBinSoftware(s, keyhash, null, 0L, 0, null, 0, 0, f);
                }
            });
        }
        // Cleared so no further callbacks are posted for this session, for example the disconnect
        // callback after an error.
        listener = null;
    }

    private void handlerExeOver() {
        if (overRunnable != null) {
            overRunnable.run();
            overRunnable = null;
        }
    }

    /**
     * Called for each progress step; with status 1 the session ends only at 100%, while any other
     * status ends it at once.
     */
    private void handlerSuccessOver(final int status, final String ver, final long crc, final int len, final byte[] ds, final int verlen, final int progress, final String msg) {
        if (progress == 100 || status != 1) {
            handlerExeOver();
        }
        if (progress == 100 && status == 1) {
            finished = true;
        }
        final ZYBleDevUpdateListener tempL = listener;
        if (mainHandler != null && tempL != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    tempL.callDownloadDevNewBinSoftware(status, keyhash, ver, crc, len, ds, verlen, progress, msg);
                }
            });
        }
        if (status != 1) {
            listener = null;
        }
    }

    /**
     * Parses the header on the first packet, then appends each following packet until fileLen
     * bytes are written and the CRC is checked.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext arg0, ByteBuf byteBuf) throws IOException {
        readFlag++;
        Message message = new Message();
        message.obj = "0";
        num++;
        int len = byteBuf.readableBytes();
        sum += len;
        byte[] dst = new byte[len];
        if (file == null) {
            // Header layout: byte 0 type, byte 4 status, bytes 5-7 version, bytes 8-11 length,
            // bytes 12-15 CRC32, firmware from byte 16.
            responseType = byteBuf.getByte(0) & 0xFF;
            switch (responseType) {
                case CMDID:
                    //服务器已发送固件的信息
                    if (len < 5) {
                        handlerErrorOver(-2, "data length invalid");
                        return;
                    }
                    // Bytes 1-3 are read but their values are not used.
                    byteBuf.getByte(1);
                    byteBuf.getByte(2);
                    byteBuf.getByte(3);
                    state = byteBuf.getByte(4) & 0xff;
                    if (state != 1) {
                        String error = "device info invalid";
                        if (state == 2) {
                            error = "未找到设备Bin文件";
                        } else if (state == 3) {
                            error = "未找到keyhash：" + keyhash;
                        }
                        handlerErrorOver(2, error);
                        return;
                    }
                    // The status byte is checked before the full 16-byte header length, so a short
                    // status-error packet is still reported correctly.
                    if (len < 16) {
                        handlerErrorOver(-2, "data length invalid");
                        return;
                    }
                    int major = byteBuf.getByte(5) & 0xFF, minor = byteBuf.getByte(6) & 0xFF, fix = byteBuf.getByte(7) & 0xFF;

                    fileLen = byteBuf.getInt(8);
                    crc32 = new byte[4];

                    byteBuf.getBytes(12, crc32, 0, 4);
                    crc32IntData = byteBuf.getInt(12);

                    fileLen = byteBuf.getInt(8);
                    if (fileLen <= 0) {
                        handlerErrorOver(-2, "data length invalid");
                        return;
                    }

                    // For header bytes 1,2,3 the version is "1.2.3", which also names the cache
                    // file.
                    newestVersion = major + "." + minor + "." + fix;
                    downloadFile = new File(getFilePath());
                    if (!downloadFile.exists()) {
                        downloadFile.createNewFile();
                    }
                    file = new byte[1];
                    // Firmware bytes in the header packet are those after the 16-byte header, e.g.
                    // a 100-byte packet carries 84.
                    index = len - 16;
                    dst = new byte[index];
                    // A stored offset that is not smaller than the new length cannot be a valid
                    // prefix, so the file is truncated and started over.
                    if (initSize == 0 || initSize >= fileLen) {
                        initSize = 0;
                        out = new FileOutputStream(downloadFile);
                    } else {
                        out = new FileOutputStream(downloadFile, true);
                    }
                    crc32Str = new CRC32();
                    out2 = new CheckedOutputStream(out, crc32Str);
                    // On resume the CRC is first fed the existing initSize bytes from disk, so the
                    // final checksum matches the whole file.
                    if (initSize > 0) {
                        getCRC32(downloadFile.getAbsolutePath(), crc32Str, initSize);
                    }
                    byteBuf.getBytes(16, dst, 0, index);
                    out2.write(dst);
                    message.obj = Msg_handler_download_ing;
                    index += initSize;
                    // check() runs only when the header packet already completes the file; if the
                    // CRC fails, the method returns without reporting progress.
                    if (index != fileLen || check(len)) {
                    } else {
                        return;
                    }
                    break;
                default:
                    handlerErrorOver(-3, "data length invalid");
                    return;
            }
        } else {
            message.obj = Msg_handler_download_ing;
            // Clamps the last packet to the remaining bytes, e.g. index 990, fileLen 1000, 20
            // bytes received gives len 10.
            if (index + len >= fileLen) {
                len = fileLen - index;
            }
            byteBuf.getBytes(0, dst, 0, len);
            out2.write(dst, 0, len);
            // While the total is below fileLen the bytes are just counted; reaching fileLen
            // triggers the CRC check, and a failure returns here.
            if ((index + len - fileLen < 0) || check(len)) {
                index += len;
            } else {
                return;
            }
        }
        // For example index 500 and fileLen 1000 gives 50; integer truncation means 100 is reached
        // only when index equals fileLen.
        int progress = (int) (index * 100 * 1.0f / fileLen);
        String msg = "downloading...";
        if (progress == 100) {
            msg = "success";
        }
        handlerSuccessOver(state, newestVersion, crc32IntData & 0xFFFFFFFFL, fileLen, dst, lenEncrypBeforeFile, progress, msg);
    }

    public String getFilePath() {
        // For parent node true, tenant 5, device type 7, MCU 2 and version 1.2.3 the name is
        // "1_t5_7_2_1.2.3_zy.bin"; newestVersion must be set first.
        return context.getCacheDir().getAbsolutePath() + File.separator + isParentNode + "_t" + tenantId + "_" + devTypeId + "_" + mcuType + "_" + newestVersion + "_zy.bin";
    }

    /**
     * Compares the accumulated CRC with the header CRC, deletes the file on mismatch, and in both
     * cases closes the streams and resets state so the next packet is treated as a header.
     */
    private boolean check(int index) {
        if (out2 == null) {
            Log.w(TAG, "no output stream check crc");
            return false;
        }
        try {
            // getCRC32(out2) reads the checksum and closes the stream, so the flush must come
            // first.
            out2.flush();
            String crcStr = getCRC32(out2);
            byte[] hex = HexUtils.hexToBytes(crcStr);
            String origen = FotaCodec.bytesToHex(crc32);
            String check = FotaCodec.bytesToHex(hex);
            Message progEnd = new Message();
            boolean result = false;
            // Both values are turned into hex strings from bytes, so the comparison does not
            // depend on letter case or leading zeros of the formatted CRC.
            if (!origen.equals(check)) {
                progEnd.obj = Msg_handler_download_exp;
                Log.w(TAG, downloadFile.length() + " 回调结束：CRC32 校验错误 " + origen + ":" + check);
                if (downloadFile != null && downloadFile.exists()) {
                    downloadFile.delete();
                }
                handlerErrorOver(-2, "下载失败，校验未通过");
            } else {
                result = true;
                progEnd.obj = Msg_handler_download_over;
            }
            out.close();
            out2.close();
            // Resetting file to null makes the next packet on this channel be parsed as a new
            // header.
            file = null;
            downloadFile = null;
            initSize = 0;
            out = null;
            out2 = null;
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            handlerErrorOver(-2, "exp:" + e.toString());
        }
        return false;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable arg1) {
        arg1.printStackTrace();
        String msg = arg1.toString();
        // Any pipeline exception ends the session as error -2 with the exception text.
        handlerErrorOver(-2, "exp:" + msg);
    }

    public void setListener(ZYDevUpdateListener listener) {
        if (listener instanceof ZYBleDevUpdateListener) {
            this.listener = (ZYBleDevUpdateListener) listener;
        }
    }

    /**
     * Replaces the device identity and listener for the next request; it does not reset download
     * state or the completion runnable.
     */
    public void setinfo(String keyHash, boolean isParentNode, int tenantId, int deviceType, int mcuType, ZYDevUpdateListener listener) {
        if (listener instanceof ZYBleDevUpdateListener) {
            this.listener = (ZYBleDevUpdateListener) listener;
        }
        this.tenantId = tenantId;
        this.devTypeId = deviceType;
        this.mcuType = mcuType;
        this.isParentNode = isParentNode ? 1 : 0;
        this.keyhash = keyHash;
    }

    // Method to return CRC32 for a given file
    public static String getCRC32(String FileName) {
        File file = new File(FileName);
        FileInputStream is = null;
        CheckedInputStream check = null;
        CRC32 crc = new CRC32();
        String result = null;
        try {
            is = new FileInputStream(file);
            check = new CheckedInputStream(is, crc);
            byte[] buffer = new byte[1024];
            while (check.read(buffer, 0,
                    buffer.length) != -1) {
            }
            // Long.toHexString does not pad, so a small CRC gives fewer than 8 digits, unlike the
            // %08X format below; null is returned if the file cannot be read.
            result = Long.toHexString(crc.getValue()).toUpperCase();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (check != null) {
                try {
                    check.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    // Method to return CRC32 for the first maxReadSize bytes of a given file
    public static String getCRC32(String FileName, CRC32 crc, int maxReadSize) {
        File file = new File(FileName);
        FileInputStream is = null;
        CheckedInputStream check = null;
        String result = null;
        try {
            is = new FileInputStream(file);
            check = new CheckedInputStream(is, crc);
            byte[] buffer = new byte[1024];
            int count;
            int readSum = 0;
            // Reads in chunks of up to 1024 bytes and never past maxReadSize; a negative
            // maxReadSize reads nothing.
            int readSize = Math.min(1024, Math.max(maxReadSize, 0));
            while (true) {
                count = check.read(buffer, 0,
                        readSize);
                if (count != -1) {
                    readSum += count;
                    // Shrinks the last read so the total stops exactly at maxReadSize, e.g. 2500
                    // reads 1024, 1024, then 452.
                    if (readSum + readSize >= maxReadSize) {
                        readSize = maxReadSize - readSum;
                    }
                    if (readSum < maxReadSize) {
                        continue;
                    }
                }
                break;
            }
            // The CRC passed in keeps the bytes read, so the caller can keep adding to it; the
            // return value is that running total in hex.
            result = Long.toHexString(crc.getValue()).toUpperCase();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (check != null) {
                try {
                    check.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    // Returns the CRC32 accumulated by the stream and closes it
    public static String getCRC32(CheckedOutputStream check) {

        if (check == null) return null;
        // Always eight uppercase hex digits, with leading zeros kept.
        String result = String.format("%08X", check.getChecksum().getValue());
        if (check != null) {
            try {
                check.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
