/*
 * Netty inbound handler that asks a firmware server for an image matching a tenant, device type,
 * firmware type and keyhash, streams the reply into a cache file, checks it against a CRC32 from
 * the reply header, and reports progress to a listener on the main thread. channelActive sends the
 * request. channelRead0 treats a frame that arrives while file is null as a 20-byte header plus
 * data, and every later frame as raw data. Data is written through a CheckedOutputStream, so the
 * checksum builds up as bytes arrive. Once the byte count reaches the announced length, check
 * compares checksums and resets the stream state. Each ending path (error, disconnect, 100
 * percent) runs the over callback at most once and drops the listener, so no further callbacks
 * occur until a listener is set again.
 */
package com.alnolor.sdk.fota;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alnolor.sdk.ZYFotaAPI;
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

public class ClientDownloadHandler extends SimpleChannelInboundHandler<ByteBuf> implements Serializable {
    public static final int CMDID = 7;
    private String TAG = getClass().getSimpleName();
    /**
     * Expected checksum as the four raw bytes at header offsets 12 to 15, compared as hex text in
     * check.
     */
    byte[] crc32;//包含length = 4
    /**
     * The same four bytes read as a signed int; masked with 0xFFFFFFFFL when reported, so values
     * above 0x7FFFFFFF stay positive.
     */
    int crc32IntData;
    int responseType;
    /**
     * Status byte at header offset 4; only 1 lets the download continue, and that value is also
     * the code passed to progress callbacks.
     */
    int state;
    int tenantId;

	private String sp_name_key_total = "downLoad_key_total";
	private String sp_name_key_crc = "downLoad_key_crc";
	private String sp_name_key_progress = "downLoad_key_progress";
    private int readFlag = 0;
    String newestVersion;
	int devTypeId;
	int mcuType;
    String keyhash;
	/**
	 * Recreated for each header frame and shared with checkedOut; when resuming, it is first fed
	 * the bytes already in the cache file.
	 */
	CRC32 crcCalculator;//每次进来更新
    /**
     * Stored as 0 or 1 and used only in the cache file name.
     */
    int isParentNode = 0;


    private ZYBleDevUpdateListener listener;
    private Handler mainHandler;
    Context context;
    /**
     * Run at most once, because handlerExeOver nulls it after running it.
     */
    private Runnable overRunnable;
    private ClientDownloadHandler() {

    }

    public ClientDownloadHandler (Context context, String keyHash, boolean isParentNode, int tenantId, int devTypeId,
                                  int mcuType, ZYDevUpdateListener listener, Runnable overRunnable, Handler mainHandler) {
        this();
        this.mainHandler = mainHandler;
        this.context = context;
        // A listener of any other type is ignored, which leaves the field null and suppresses all
        // callbacks.
        if (listener instanceof ZYBleDevUpdateListener) {
            this.listener = (ZYBleDevUpdateListener) listener;
        }
        this.tenantId = tenantId;
        this.devTypeId = devTypeId;
        this.mcuType = mcuType;
        this.isParentNode = isParentNode ? 1 : 0;
        this.keyhash = keyHash;
        this.overRunnable = overRunnable;
    }


    /**
     * Holds no data; it only marks progress. Null means the next frame is a header. The header
     * branch sets it to a one-byte array, and check or closeStreams set it back to null.
     */
    private byte[] file;
    /**
     * Number of data bytes announced at header offset 16; index is compared against it to detect
     * the end.
     */
    private int fileLen;
    FileOutputStream out;
    CheckedOutputStream checkedOut;

    public static int Msg_handler_download_exp = 400;

    public static int Msg_handler_download_ing = 200;
    public static int Msg_handler_download_over = 2000;

    /**
     * Bytes already in the cache file to resume after; 0, or any value at or above fileLen, starts
     * a fresh file.
     */
    private int initSize = 0;
    File downloadFile;

    int lenEncrypBeforeFile = 0;
    int index = 0;//必须是整个的总长度，断线续传需要
    int num = 0;
    int sum = 0;

    /**
     * Runs once all bytes are written: compares the running checksum with the header's crc32,
     * deletes the file on mismatch, and on either outcome closes the streams and clears file so
     * the next frame is parsed as a header. Returns true only on a match.
     */
    private boolean check(int len) {
        if (checkedOut == null) {
            Log.w(TAG, "no output stream check crc");
            return false;
        }
        try {
            checkedOut.flush();
            // The stream overload pads to eight digits, so a value of 0x1A2B3C becomes "001A2B3C"
            // and converts to exactly four bytes, matching the length of crc32.
            String crc = ClientDownloadHandler.getCRC32(checkedOut);
            byte[] hex = HexUtils.hexToBytes(crc);
            String text = FotaCodec.bytesToHex(crc32);
            String text2 = FotaCodec.bytesToHex(hex);
            boolean ret = false;
            Message message = new Message();
            if (!text.equals(text2)) {
                message.obj = Msg_handler_download_exp;
                Log.w(TAG, downloadFile.length() + " 回调结束：CRC32 校验错误 " + text + ":" + text2);

                // Removes the corrupt image so the cache path does not keep bad data.
                if (downloadFile != null && downloadFile.exists()) {
                    downloadFile.delete();
                }
				// Error callback with code -2; it also runs the over callback and clears the
				// listener.
				handlerErrorOver(-2, "下载失败，校验未通过");
            } else {
                message.obj = Msg_handler_download_over;
                ret = true;
            }
            // Resetting these fields makes the next frame start a new download rather than append
            // to this one.
            out.close();
            checkedOut.close();
            file = null;
            downloadFile = null;
            initSize = 0;
            out = null;
            checkedOut = null;
            return ret;
        } catch (IOException e) {
            e.printStackTrace();
            // On an I/O failure the streams are closed and the listener is told; false stops
            // channelRead0 from reporting progress.
            closeStreams();
            handlerErrorOver(-2, "exp:" + e.toString());
        }
        return false;
    }

    private void closeStreams() {
        try {
            if (checkedOut != null) {
                checkedOut.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        out = null;
        checkedOut = null;
        file = null;
    }

    /**
     * Reads the whole file through a CheckedInputStream. Returns null if the file cannot be read.
     * Unlike the stream overload it does not zero-pad, so 0x0000ABCD gives "ABCD".
     */
    public static String getCRC32(String dirOfFirmware) {
        CheckedInputStream cis = null;
        String crcStr = null;
        FileInputStream fis = null;
        try {
            // 计算CRC32校验和
            CRC32 crc = new CRC32();
            fis = new FileInputStream(new File(dirOfFirmware));
            cis = new CheckedInputStream(fis, crc);
            byte[] buf = new byte[1024];
            // The empty loop body is enough, because CheckedInputStream updates crc on every read.
            while (cis.read(buf, 0, buf.length) != -1) {

            }
            long value = crc.getValue();
            String hexStr = Long.toHexString(value);
            crcStr = hexStr.toUpperCase();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (cis != null) {
                try {
                    cis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return crcStr;

    }

    /**
     * Adds the first limit bytes of the file to the caller's crc, which is changed in place, and
     * returns its hex value.
     */
    public static String getCRC32(String dirOfFirmware, CRC32 crc, int limit) {
        CheckedInputStream cis = null;
        String crcStr = null;
        FileInputStream fis = null;
        try {
            // 计算前 limit 字节的CRC32校验和
            fis = new FileInputStream(new File(dirOfFirmware));
            cis = new CheckedInputStream(fis, crc);
            byte[] buf = new byte[1024];
            // Example with limit 2500: reads of 1024 and 1024 bring sum to 2048, sizeLen shrinks
            // to 452, and the third read reaches 2500 and stops. With limit 0, sizeLen is 0 and
            // the loop ends after one empty read.
            int sizeLen = Math.min(1024, Math.max(limit, 0));
            int sum = 0;
            while (true) {
                int len = cis.read(buf, 0, sizeLen);
                if (len != -1) {
                    sum += len;
                    // Shrinks the last read so no byte beyond limit enters the checksum, even when
                    // earlier reads return fewer bytes than asked.
                    if (sum + sizeLen >= limit) {
                        sizeLen = limit - sum;
                    }
                    if (sum >= limit) {
                        break;
                    }
                } else {
                    break;
                }
            }
            long value = crc.getValue();
            String hexStr = Long.toHexString(value);
            crcStr = hexStr.toUpperCase();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (cis != null) {
                try {
                    cis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return crcStr;

    }

    /**
     * Uses the checksum the stream has accumulated so far. The stream is closed here, so nothing
     * more can be written to it afterward.
     */
    public static String getCRC32(CheckedOutputStream cis) {
        if (cis == null) {
            return null;
        }
        long value = cis.getChecksum().getValue();
        String hexStr = String.format("%08X", value);
        String crcStr = hexStr.toUpperCase();
        try {
            cis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return crcStr;
    }


    /**
     * Ends a download with a failure code: runs the over callback, posts the error to the listener
     * on the main thread, then drops the listener.
     */
    private void handlerErrorOver(final int code, final String msg) {
        handlerExeOver();
        // The listener is copied before the field is cleared, so the posted Runnable still reaches
        // it.
        final ZYBleDevUpdateListener listener2 = listener;
        if (mainHandler != null && listener2!=null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener2.callDownloadDevNewBinSoftware(code, keyhash, null, 0,
                            0, null, 0, 0, msg);
                }
            });
        }
        listener = null;
    }


    private void handlerExeOver() {
        if (this.overRunnable != null) {
            this.overRunnable.run();
            this.overRunnable = null;
        }
    }

    /**
     * Intermediate progress (code 1, below 100 percent) keeps the listener and the over callback.
     * Completion or any other code ends the session like handlerErrorOver does.
     */
    private void handlerSuccessOver(final int code, final String version, final long crc32, final int totalLen,
                                    final byte[] data, final int crcFileLen, final int percent, final String msg) {
        if (percent == 100 || code != 1) {
            handlerExeOver();
        }
        final ZYBleDevUpdateListener listener2 = listener;
        if (mainHandler != null && listener2!=null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener2.callDownloadDevNewBinSoftware(code, keyhash, ZYFotaAPI.getOtaVersionStrInfo(version), crc32,
                            totalLen, data, crcFileLen, percent, msg);
                }
            });
        }
        if (code != 1 || percent == 100) {
            listener = null;
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {//固件升级
        readFlag++;
        try {
            String str = keyhash == null ? "" : keyhash;
            // Payload is 3 flag bytes, 3 shorts (6 bytes) and 1 flag byte, so 10 fixed bytes plus
            // the keyhash. A 16-character ASCII keyhash gives len 26 and a 31-byte frame.
            int len = 10 + str.getBytes().length;
            // 请求：cmd(1byte)+payload长度(4byte)+payload
            ByteBuf bb = Unpooled.buffer(5 + len);
            bb.writeByte(CMDID);//cmd  1byte
            bb.writeInt(len);//payload长度  4byte
            bb.writeByte(1);
            bb.writeByte(0);
            bb.writeByte(0);
            bb.writeShort((short) tenantId);//租户号
            bb.writeShort((short) mcuType);//固件类型
            bb.writeShort((short) devTypeId);//设备类型
            bb.writeByte(1);
            if (this.keyhash != null) {
                bb.writeBytes(this.keyhash.getBytes());
            }
            // A copy is handed to Netty for writing, so the original buffer can be released right
            // away.
            ctx.writeAndFlush(Unpooled.copiedBuffer(bb));
            bb.release();//发送完成后释放
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        // Tells the listener about the closed connection, then reports error -1. After a finished
        // or failed download the listener is already null, so neither callback is posted.
        final ZYDevUpdateListener listener2 = listener;
        if (mainHandler != null && listener2!=null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener2.onCloseConnectToFota();
                }
            });
        }
        closeStreams();
        handlerErrorOver(-1, "连接断开");
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        super.channelRead(ctx, msg);
    }

    // 首包：20字节头（cmd、状态、版本、长度、CRC32）+数据；后续包均为文件数据
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws IOException {
        // Counters for frames and bytes received; they do not affect parsing.
        readFlag++;
        Message message = new Message();
        message.obj = "0";
        num++;
        int reads = msg.readableBytes();
        sum += reads;
        byte[] temp = new byte[reads];
        if (file == null) {
            responseType = msg.getByte(0) & 0xff;
            // Code -3 means the frame is not a reply to command 7, and -2 means it is too short to
            // hold the status byte.
            if (reads < 5 || responseType != CMDID) {
                handlerErrorOver(responseType != CMDID ? -3 : -2, "data length invalid");
                return;
            }
            msg.getByte(1);
            msg.getByte(2);
            msg.getByte(3);
            int len4 = msg.getByte(4);
            state = len4 & 0xff;
            if (state != 1) {
                String tips = "device info invalid";
                if (state == 2) {
                    tips = "未找到设备Bin文件";
                } else if (state == 3) {
                    tips = "未找到keyhash：" + keyhash;
                }
                // Status 2 or 3 picks a specific message; the error is reported with code 2.
                handlerErrorOver(2, tips);
                return;
            }
            // Five-byte prefix, 3 version bytes and three ints make the 20-byte header.
            if (reads < 5 + 3 + 4 + 4 + 4) {
                handlerErrorOver(-2, "data length invalid");
                return;
            }
            int v1 = msg.getByte(5) &0xff;
            int v2 = msg.getByte(6) &0xff;
            int v3 = msg.getByte(7) &0xff;
            // fileLen first takes offset 8 and is then overwritten by offset 16 below; offset 8 is
            // kept as lenEncrypBeforeFile and reported as crcFileLen.
            fileLen = msg.getInt(8);
            crc32 = new byte[4];
            msg.getBytes(12,crc32,0,4);
            crc32IntData = msg.getInt(12);
            int crcFileLen = msg.getInt(8);
            fileLen = msg.getInt(16);
            lenEncrypBeforeFile = crcFileLen;
            newestVersion = v1 + "." + v2 + "." + v3;
            // The path depends on newestVersion, so it must be built after the version bytes are
            // parsed.
            downloadFile = new File(getFilePath());
            if (!downloadFile.exists()) {
                downloadFile.createNewFile();
            }
            file = new byte[1];
            // Data bytes carried in the header frame itself, after the 20 header bytes.
            this.index = reads - 5 - 3 - 4 - 4 - 4;
            temp = new byte[this.index];
            if (initSize == 0 || initSize >= fileLen) {
                initSize = 0;
                out = new FileOutputStream(downloadFile);
            } else {
                out = new FileOutputStream(downloadFile, true);
            }
            crcCalculator = new CRC32();
            checkedOut = new CheckedOutputStream(out, crcCalculator);
            if (initSize > 0) {
                // Seeds the checksum with the bytes kept on disk, so the final CRC covers the
                // whole file and not just the appended part.
                ClientDownloadHandler.getCRC32(downloadFile.getAbsolutePath(), crcCalculator, initSize);
            }
            msg.getBytes(5 + 3 + 4 + 4 + 4, temp, 0, index);
            checkedOut.write(temp);
            message.obj = Msg_handler_download_ing;
            // From here on, index counts the whole file, including resumed bytes.
            index = index + initSize;
            // The whole file fit in the header frame, so it is checked at once.
            if (index == fileLen) {//极端情况下，文件就reads这么长，才可以先校验，
                if (!check(reads)) {
                    return;
                }
            }
        } else {
            message.obj = Msg_handler_download_ing;
            // Drops bytes past the announced end. With fileLen 1000, index 900 and 300 readable
            // bytes, only 100 are written.
            if (index + reads >= fileLen) {//修复边界下，fileLen=index
                reads = fileLen - index;
            }
            msg.getBytes(0, temp, 0, reads);
            checkedOut.write(temp, 0, reads);
            if (index + reads - fileLen >= 0) {
                if (!check(reads)) {
                    return;
                }
            }
            // Updated after check, so the last frame's progress reaches exactly 100.
            index = index + reads;
        }
        // Example: index 250 of fileLen 1000 gives 25. Only a full file gives 100, which ends the
        // session in handlerSuccessOver.
        int percent = (int) (index * 100 * 1.0F / fileLen);
        // The chunk from this frame is passed along with each progress callback.
        handlerSuccessOver(state, newestVersion, crc32IntData & 0xFFFFFFFFL, fileLen, temp, lenEncrypBeforeFile, 
				percent, percent == 100 ? "success" : "downloading...");
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        super.channelReadComplete(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Any pipeline exception ends the download with code -2 and closes the streams.
        cause.printStackTrace();
        closeStreams();
        handlerErrorOver(-2, "exp:" + cause.toString());
    }

    // 缓存文件路径：节点类型、租户、设备类型、固件类型和版本号
    public String getFilePath() {
        return context.getCacheDir().getAbsolutePath() + File.separator + isParentNode + "_t" + tenantId + "_" + devTypeId + "_" + mcuType + "_" + newestVersion + "_zy.bin";
    }

    /**
     * Same type filter as the constructor: a listener of another type leaves the current one in
     * place.
     */
    public void setListener(ZYDevUpdateListener listener) {
        if (listener instanceof ZYBleDevUpdateListener) {
            this.listener = (ZYBleDevUpdateListener) listener;
        }
    }

    /**
     * Replaces the request parameters and listener for the next channelActive; it leaves the
     * stream state, handler and over callback as they are.
     */
    public void setinfo(String keyHash, boolean isParentNode, int tenantId, int devTypeId, int mcuType, ZYDevUpdateListener listener) {
        if (listener instanceof ZYBleDevUpdateListener) {
            this.listener = (ZYBleDevUpdateListener) listener;
        }
        this.tenantId = tenantId;
        this.devTypeId = devTypeId;
        this.mcuType = mcuType;
        this.isParentNode = isParentNode ? 1 : 0;
        this.keyhash = keyHash;
    }
}
