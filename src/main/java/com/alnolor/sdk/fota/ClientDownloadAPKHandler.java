/*
 * Downloads an install or hot-update package over a Netty channel and can resume an interrupted
 * download. When the channel becomes active, channelActive reads the last download record from
 * SharedPreferences and picks the final or ".tmp" file. It then either reports a finished cached
 * file or sends a request frame that carries the resume position. channelRead0 parses the first
 * response frame as a header and appends the file bytes that follow to the temp file through a
 * CRC32-checked stream. On completion, check compares the running CRC with the server's CRC and
 * renames the temp file to the final path. Every outcome is posted to the listener on the
 * main-thread Handler, and the end runnable runs once.
 */
package com.alnolor.sdk.fota;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alnolor.sdk.ZYFotaAPI;
import com.alnolor.sdk.dao.ZYAppHotUpdateListener;
import com.alnolor.sdk.dao.ZYAppUpdateListener;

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
import java.util.zip.Checksum;

import org.json.JSONObject;

/**
 * 下载安装包/热更新包的处理器，命令 CMDID = 0x11。
 * <pre>
 * 响应的首包：
 * [0]      命令 0x11
 * [4]      状态 1 执行下载 2 未找到文件
 * [5~8]    文件长度
 * [9~12]   CRC32
 * [13~]    文件内容
 * 之后的包均为文件内容
 * </pre>
 */
public class ClientDownloadAPKHandler extends SimpleChannelInboundHandler<ByteBuf> implements Serializable {

    /**
     * Command byte that opens both the request frame and a valid response frame.
     */
    public static final int CMDID = 0x11;
    private String TAG = getClass().getSimpleName();
    /**
     * Null means the next inbound frame is parsed as a response header; it is set after the header
     * and cleared again by check.
     */
    private byte[] fileBsFlag;
    /**
     * Writes into the download file and updates crc32Str for each byte written, so the checksum
     * covers exactly what lands on disk.
     */
    CheckedOutputStream outputOfCrc32;

    Context context;

    /**
     * All five keys live in one preferences file and hold a single download record, so each new
     * response header overwrites the record of any earlier download.
     */
    private String sp_file_name = "downLoad_apk_infos";
    private String sp_name_key_total = "downLoad_key_total_apk";
    private String sp_name_key_crc = "downLoad_key_crc_apk";
    private String sp_name_key_progress = "downLoad_key_progress_apk";
    private String sp_name_key_apkFilePath = "downLoad_key_apk_filepath";
    /**
     * 应用全称
     */
    private String packageName;
    /**
     * 租户ID
     */
    private int tenantId;
    /**
     * 应用id
     */
    private String appId;
    /**
     * 最新版本号
     */
    String newestVersion;
    /**
     * 更新的包类型
     */
    private String packUpdateType;

    /**
     * 下载回调
     */
    private ZYAppUpdateListener listener;
    private Handler mainHandler;
    private SharedPreferences sp;

    /**
     * Run at most once, by handlerExeOver, when the download finishes, fails or is served from
     * cache.
     */
    private Runnable overRunnable;

    /**
     * 状态
     * 1 成功，2 未找到文件
     */
    int state;
    /**
     * 文件大小
     */
    private int fileLen;
    /**
     * crc
     */
    byte[] crc32;
    /**
     * 文件内容写入下标
     */
    int index;
    int lenEncrypBeforeFile;
    int crc32IntData;
    int responseType;
    File fileDownload;
    CRC32 crc32Str;
    /**
     * Count of inbound frames, and sum below is their total byte length.
     */
    int num;
    int sum;
    private int readFlag = 0;
    private final int maxOnceReadBsLen = 1024 * 1024;
    /**
     * Bytes already on disk that the server was asked to skip; zero means the file is rewritten
     * from the start.
     */
    private int initSize = 0;
    private String phoneKeyhash;

    /**
     * @param context        应用的上下文
     * @param packageName    应用的全称
     * @param tenantId       租户ID
     * @param appId          应用id
     * @param newestVersion  要下载的版本
     * @param packUpdateType 更新的包类型
     * @param phoneKeyhash   手机的keyhash
     * @param listener       监听器
     * @param overRunnable   下载结束时要执行的代码
     * @param mainHandler    安卓主线程handler
     */
    public ClientDownloadAPKHandler(Context context, String packageName, int tenantId, String appId,
                                    String newestVersion, String packUpdateType, String phoneKeyhash,
                                    ZYAppUpdateListener listener, Runnable overRunnable, Handler mainHandler) {
        this.mainHandler = mainHandler;
        this.context = context;
        this.listener = listener;
        this.packageName = packageName;
        this.tenantId = tenantId;
        this.appId = appId;
        this.newestVersion = newestVersion;
        this.overRunnable = overRunnable;
        this.packUpdateType = packUpdateType;
        this.phoneKeyhash = phoneKeyhash;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // The SharedPreferences handle is opened lazily below, and channelRead0 uses sp without a
        // null check, so it relies on this method having run first.
        readFlag++;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tenantid", tenantId);
            jsonObject.put("appid", appId);
            jsonObject.put("versionNewest", newestVersion);
            if (sp == null) {
                sp = context.getSharedPreferences(sp_file_name, Context.MODE_PRIVATE);
            }
            int hadWrite = sp.getInt(sp_name_key_progress, 0);
            int lastTotalLen = sp.getInt(sp_name_key_total, 0);// 上次下载的文件总长度
            String lastDownloadFilePath = sp.getString(sp_name_key_apkFilePath, "");
            String lastCrc32 = sp.getString(sp_name_key_crc, null);
            // The stored progress is reset to 0 when a header arrives and set to the total only
            // after a CRC match, so progress < total marks an interrupted download whose bytes sit
            // in the ".tmp" file.
            boolean downIng = hadWrite < lastTotalLen;
            if (downIng) {
                //下载中
                fileDownload = new File(getFilePathTemp(context, packageName, tenantId, appId, newestVersion,
                        packUpdateType));
            } else {
                fileDownload = new File(getFilePath(context, packageName, tenantId, appId, newestVersion,
                        packUpdateType));
            }

            new StringBuilder().append("lastCrc32:").append(lastCrc32)
                    .append(" ....download.cache...initSize:").append(hadWrite)
                    .append(",   lastTotalLen:").append(lastTotalLen).append(", hadWrite:").append(hadWrite)
                    .append(",lastDownloadFilePath:").append(lastDownloadFilePath)
                    .append("...file:").append(fileDownload);
            // If the chosen file is missing, the download restarts from zero into the temp path.
            if (!fileDownload.exists()) {
                hadWrite = 0;
                fileDownload = new File(getFilePathTemp(context, packageName, tenantId, appId, newestVersion,
                        packUpdateType));
            } else if (lastCrc32 != null && hadWrite <= lastTotalLen && lastDownloadFilePath.contains(fileDownload.getAbsolutePath())) {
                // 判断存储和当前的文件是否一样
                hadWrite = (int) fileDownload.length();
                // Only the final (renamed) file can match the total here, because a temp file is
                // renamed as soon as its CRC matches.
                if (hadWrite == lastTotalLen) {
                    //全部下载完成
                    Log.w(TAG, "find had download file:" + fileDownload);
                    // Reports progress 100 with result 1, which runs the end runnable and clears
                    // the listener; no request is sent for a cached file.
                    handlerSuccessOver(1, newestVersion, 0, lastTotalLen, lastTotalLen,
                            100, "cache");
                    return;
                }
            } else {
                hadWrite = 0;
            }
            // A zero or oversized resume position (file at or beyond the recorded total) falls
            // back to a full download.
            if (hadWrite == 0 || hadWrite >= lastTotalLen) {
                hadWrite = 0;
            }

            new StringBuilder().append("lastCrc32:").append(lastCrc32)
                    .append(" ....download.find...initSize:").append(hadWrite)
                    .append(", fileDownload.len:").append(fileDownload.length())
                    .append(",, lastTotalLen:").append(lastTotalLen)
                    .append(", hadWrite:").append(hadWrite)
                    .append(",lastDownloadFilePath:").append(lastDownloadFilePath)
                    .append("...").append(fileDownload);
            this.initSize = hadWrite;
            jsonObject.put("position", (long) hadWrite);
            jsonObject.put("packType", packUpdateType);
            jsonObject.put("keyhash", phoneKeyhash);
            jsonObject.put("appid", appId);
            jsonObject.put("type", "Android");
            byte[] body = jsonObject.toString().getBytes();
            int allLen = body.length;
            // Frame layout: command byte, 4-byte length, bytes 0x02, 0 and 0, then the JSON body,
            // so the capacity is exactly 8 + body; e.g. a 100-byte body gives length field 103 and
            // a 108-byte frame.
            ByteBuf buffer = Unpooled.buffer(8 + allLen);
            buffer.writeByte(CMDID);
            // body len : =L +D +data
            //包其它的字节数
            Integer integer = (2 + 1) + allLen;
            buffer.writeInt(integer);
            buffer.writeByte(0x02);
            buffer.writeByte(0);
            buffer.writeByte(0);
            buffer.writeBytes(body);
            new StringBuilder().append(hadWrite).append("position=").append(this.initSize).append(
                    ", start download apkOrHot." + (newestVersion) + "回调：发送的数据=" + jsonObject).append(Arrays.toString(buffer.array()))
                    .append(buffer.capacity());
            // A copy is written, so the local buffer can be released right after.
            ctx.writeAndFlush(Unpooled.copiedBuffer(buffer));
            buffer.release();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while building the request, including a JSON or preferences error, ends
            // the download with code -2.
            handlerErrorOver(-2, "exp:" + e.toString());
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        final ZYAppUpdateListener u1 = listener;
        // Posted before handlerErrorOver; after a finished download the listener is already null,
        // so neither callback fires.
        if (mainHandler != null && u1 != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    u1.onCloseConnectToFota();
                }
            });
        }
        // Code -1 on disconnect; if the download already succeeded, this only closes a stream that
        // may still be open.
        handlerErrorOver(-1, "连接断开");
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // SimpleChannelInboundHandler hands ByteBuf messages to channelRead0 and releases them
        // after it returns.
        super.channelRead(ctx, msg);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf byteBuf) throws IOException {
        readFlag++;
        Message msg = new Message();
        msg.obj = "0";
        num++;
        int progress;
        int len = byteBuf.readableBytes();
        new StringBuilder().append(len).append("===").append(num)
                .append(" download回调：").append(len)
                .append("  initSize=").append(initSize)
                .append(" ").append(index);
        sum += len;

        // First frame after a request: the header holds the command at byte 0, the state at byte
        // 4, the big-endian file length at bytes 5–8 and the CRC32 at bytes 9–12.
        if (fileBsFlag == null) {
            responseType = 0xff & byteBuf.getByte(0);
            if (len < 5 || responseType != CMDID) {
                // Code -3 for a wrong command byte, -2 for a frame shorter than 5 bytes.
                handlerErrorOver(responseType != CMDID ? -3 : -2, "data length invalid");
                return;
            }

            byteBuf.getByte(1);
            byteBuf.getByte(2);
            byteBuf.getByte(3);
            state = 0xff & byteBuf.getByte(4);
            if (state != 0x01) {
                // Any state other than 1 ends with code 2; the message tells the not-found state
                // (2) apart from other values.
                handlerErrorOver(2, state == 0x02 ? "未找到文件" : " info invalid ");
                return;
            }
            fileLen = byteBuf.getInt(5);
            crc32 = new byte[4];
            byteBuf.getBytes(9, crc32, 0, 4);//获取第9~12位的字节，放置在crc32中,从0开始
            crc32IntData = byteBuf.getInt(9);
            fileLen = byteBuf.getInt(5);

            // fileDownload is normally set by channelActive; this only covers a header arriving
            // without it.
            if (fileDownload == null) {
                fileDownload = new File(getFilePathTemp(context, packageName, tenantId, appId, newestVersion,
                        packUpdateType));
            }
            if (!fileDownload.exists()) {
                new StringBuilder().append("...createNewFile:").append(fileDownload.getName());
                fileDownload.createNewFile();
            }
            // Records the new total, zero progress, the file path and the Base64-encoded server
            // CRC, so an interruption from here on is seen as resumable by channelActive.
            try {
                String lastCrc32 = sp.getString(sp_name_key_crc, null);
                SharedPreferences.Editor edit = sp.edit();
                edit.putInt(sp_name_key_total, fileLen);
                edit.putInt(sp_name_key_progress, 0);
                edit.putString(sp_name_key_apkFilePath, fileDownload.getAbsolutePath());
                String crc32Base64 = FotaCodec.encode(this.crc32);
                edit.putString(sp_name_key_crc, crc32Base64);
                edit.commit();
                Log.w(TAG, "initSize:" + initSize + ", crc32Last:" + lastCrc32 + ", now.crc32Base64:" + crc32Base64);
                // With no earlier CRC record, any resume offset is discarded.
                if (lastCrc32 == null) {
                    this.initSize = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.w(TAG, "initSize:" + initSize + ", file.len=" + fileLen + ", state=" + state + " " +
                    ",  crc32=" + Arrays.toString(crc32) + ",newVer=" + newestVersion
                    + " file=" + fileDownload.getAbsolutePath());
            // Marks the header as consumed, so later frames go to the content branch.
            fileBsFlag = new byte[1];
            // Content in the first frame follows the 13-byte header; e.g. a 1037-byte frame
            // carries 1024 file bytes.
            index = len - 5 - 8;
            FileOutputStream fos = null;
            // A fresh download truncates the file; a resume opens it in append mode so the kept
            // prefix stays.
            if (initSize == 0 || initSize >= fileLen) {
                //如果检测到与当前文件不一样，重新写
                initSize = 0;
                fos = new FileOutputStream(fileDownload);
            } else {
                fos = new FileOutputStream(fileDownload, true);
            }
            crc32Str = new CRC32();
            outputOfCrc32 = new CheckedOutputStream(fos, crc32Str);
            // The prefix on disk is fed into the same CRC before any new byte is written, so the
            // final checksum covers the whole file in order.
            if (initSize > 0) {
                // 续传时先把已写入部分计入CRC32
                getCRC32(fileDownload.getAbsolutePath(), crc32Str, this.initSize);
            }
            byteBuf.getBytes(8 + 5, outputOfCrc32, index);

            msg.obj = Msg_handler_download_ing;
            // Converts the frame-relative count into a file position; e.g. initSize 2048 plus 1024
            // bytes gives index 3072.
            index += initSize;
            // The whole file fit in the first frame, so it is verified at once.
            if (index == fileLen) {
                boolean result = check(len);
                if (!result) {
                    return;
                }
            }
        } else {
            msg.obj = Msg_handler_download_ing;
            // Bytes past the end of the file are dropped; e.g. index 9000, len 1500, fileLen 10000
            // gives len 1000.
            if (index + len >= fileLen) {
                new StringBuilder().append(fileLen).append("=fileLen ")
                        .append("下载回调中:index=").append(index)
                        .append("  len=").append(len).append("  ").append(index + len - fileLen);
                len = fileLen - index;
            }
            byteBuf.getBytes(0, outputOfCrc32, len);
            // True when this frame completes the file; check runs before index is advanced.
            if (index + len - fileLen >= 0) {
                boolean result = check(len);
                // A false result means check has ended the download or had no stream, so no
                // progress is reported.
                if (!result) return;
            }
            index += len;
        }

        // Double arithmetic avoids int overflow of index * 100; e.g. 3072 of 10240 gives 30, and
        // 100 is reached only when index equals fileLen.
        progress = (int) (index * 100.0 * 1.0 / fileLen);
        new StringBuilder().append(fileLen).append("=fileLen ")
                .append("下载回调中:index=").append(index)
                .append("  len=").append(len)
                .append("  (index+len-fileLen)=").append(index + len - fileLen)
                .append("...").append("progress:").append(progress)
                .append("..").append(index * 100.0 / fileLen);
        int anInt = crc32IntData;
        // Progress 100 runs the end runnable and clears the listener; any lower value is posted as
        // an ongoing progress update.
        if (progress == 100) {
            handlerSuccessOver(state, newestVersion, anInt, fileLen, lenEncrypBeforeFile,
                    progress, "success");
            return;
        }
        handlerSuccessOver(state, newestVersion, anInt, fileLen, lenEncrypBeforeFile, progress,
                "downloading...");
    }

    /**
     * Verifies the finished file: returns true after a CRC match and rename, and false on a
     * mismatch, an I/O error or a missing stream.
     */
    private boolean check(int len) {
        new StringBuilder().append("checkcrc::index=").
                append(index).append(" fileLen=").append(fileLen)
                .append("  ").append(len);
        // With no open stream it returns false without notifying the listener.
        if (outputOfCrc32 == null) {
            Log.w(TAG, "no output stream check crc");
            return false;
        }
        try {
            // Flushed before the checksum is read, because getCRC32 closes the stream.
            outputOfCrc32.flush();
            String crc32Br = getCRC32(outputOfCrc32);
            // The computed CRC becomes bytes so it can be compared, in the same Base64 form, with
            // the four raw bytes from the header.
            byte[] bytes = HexUtils.hexToBytes(crc32Br);
            new StringBuilder().append(" 回调结束：CRC32=").append(crc32Br);
            new StringBuilder().append(" hex=").append(Arrays.toString(bytes));
            String encode = FotaCodec.encode(this.crc32);
            String base64Server = FotaCodec.encode(bytes);
            Message message = new Message();
            File f1 = fileDownload;
            boolean result;
            if (!encode.equals(base64Server)) {
                message.obj = Msg_handler_download_exp;
                Log.w(TAG, f1.length() + " 回调结束：CRC32 校验错误 " + encode + ":" + base64Server);
                // A mismatch deletes the file, so the next attempt starts from zero.
                if (f1 != null && f1.exists()) {
                    f1.delete();
                }
                handlerErrorOver(-2, "下载失败，校验未通过");
                result = false;
            } else {
                result = true;
                message.obj = Msg_handler_download_over;
                new StringBuilder().append(f1.length()).append(" 回调结束：CRC32 校验OK ").append(encode).append(":").append(base64Server);
                // The temp file is renamed to the final path; the rename result is only logged.
                File newFile = new File(getFilePath(context, packageName, tenantId, appId, newestVersion, packUpdateType));
                boolean rename = f1.renameTo(newFile);
                // Progress equal to total tells the next channelActive the final file is complete.
                sp.edit().putInt(sp_name_key_progress, fileLen).commit();
                fileDownload = newFile;
                f1 = fileDownload;
                Log.w(TAG, "download.success.over..file.exist:" + f1.exists() + ":" + newFile.exists() + "...modifyName:" + rename + "..." + f1.getAbsolutePath());
            }
            outputOfCrc32.close();
            // Resets the parse state, so a later response is read as a new header; a null stream
            // also stops handlerErrorOver from closing it again.
            fileBsFlag = null;
            initSize = 0;
            outputOfCrc32 = null;
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            handlerErrorOver(-2, "exp:" + e.toString());
            return false;
        }
    }


    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        super.channelReadComplete(ctx);
    }

    /**
     * Clearing overRunnable after running it ensures success and error paths together run it only
     * once.
     */
    private void handlerExeOver() {
        if (overRunnable != null) {
            overRunnable.run();
            overRunnable = null;
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        new StringBuilder().append("down 异常=").append(cause);
        // Any pipeline exception ends the download with code -2.
        handlerErrorOver(-2, "exp:" + cause.toString());
    }

    public void setListener(ZYAppUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Error path: closes the file stream, runs the end runnable, posts code and message with
     * progress 0, then detaches the listener.
     */
    private void handlerErrorOver(final int code, final String message) {
        if (outputOfCrc32 != null) {
            try {
                outputOfCrc32.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        handlerExeOver();

        final ZYAppUpdateListener u1 = listener;
        if (mainHandler != null && u1 != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Hot-update listeners also receive the download file.
                    if (u1 instanceof ZYAppHotUpdateListener) {
                        ((ZYAppHotUpdateListener) u1).callDownloadAPPUpdateProgress(code, message,
                                newestVersion, fileDownload, 0);
                    } else {
                        u1.callDownloadAPKUpdateProgress(code, message, newestVersion, 0);
                    }
                }
            });
        }
        // With the listener cleared, later events of this handler post nothing.
        listener = null;
    }

    /**
     * 回调下载进度，下载完成或状态不是成功时结束
     *
     * @param result        下载的状态
     * @param newestVersion 下载的版本
     */
    private void handlerSuccessOver(final int result, final String newestVersion, long crc32,
                                    int fileLen, int lenEncrypBeforeFile, int progress, String errorMsg) {
        // Result 1 below 100 is an ongoing update; reaching 100 or any other result ends the
        // download.
        if (progress == 100 || result != 1) {
            handlerExeOver();
        }
        new StringBuilder().append(result).append(":").append(errorMsg).append("....progress:").append(progress);
        final ZYAppUpdateListener u1 = listener;
        if (mainHandler != null && u1 != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (u1 instanceof ZYAppHotUpdateListener) {
                        ((ZYAppHotUpdateListener) u1).callDownloadAPPUpdateProgress(result, "download over.",
                                newestVersion, fileDownload, progress);
                    } else {
                        // The message is "download over." for both ongoing updates and completion.
                        u1.callDownloadAPKUpdateProgress(result, "download over.", newestVersion, progress);
                    }
                }
            });
        }
        // The listener is kept only while a successful download is still in progress.
        if (result != 1 || progress == 100) {
            listener = null;
        }
    }


    /**
     * Replaces the request parameters and the listener; channelActive reads the new values on the
     * next connection.
     */
    public void setinfo(String packageName, int tenantId, String appId, String newestVersion,
                        String packUpdateType, String phoneKeyhash, ZYAppUpdateListener listener) {
        this.listener = listener;
        this.packageName = packageName;
        this.tenantId = tenantId;
        this.appId = appId;
        this.newestVersion = newestVersion;
        this.packUpdateType = packUpdateType;
        this.phoneKeyhash = phoneKeyhash;
    }

    /**
     * CRC32 of the whole file as uppercase hex without zero padding; returns null if the file
     * can't be opened or read.
     */
    public static String getCRC32(String path) {
        CRC32 crc32 = new CRC32();
        String hexString = null;
        FileInputStream fileInputStream = null;
        CheckedInputStream checkedinputstream = null;
        try {
            fileInputStream = new FileInputStream(new File(path));
            checkedinputstream = new CheckedInputStream(fileInputStream, crc32);
            byte[] buf = new byte[1024];
            while (checkedinputstream.read(buf, 0, 1024) != -1) ;
            hexString = Long.toHexString(crc32.getValue()).toUpperCase();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (checkedinputstream != null) {
                try {
                    checkedinputstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return hexString;
    }

    /**
     * Adds at most maxLen leading bytes of the file into the given CRC, so a caller can seed a
     * checksum with a resumed prefix.
     */
    public static String getCRC32(String path, CRC32 crc32, int maxLen) {
        String hexString = null;
        FileInputStream fileInputStream = null;
        CheckedInputStream checkedinputstream = null;
        try {
            fileInputStream = new FileInputStream(new File(path));
            checkedinputstream = new CheckedInputStream(fileInputStream, crc32);
            byte[] buf = new byte[1024];
            // The read size is capped at the 1024-byte buffer; a zero or negative maxLen gives
            // size 0, and the loop then stops after one empty read.
            int len = Math.min(buf.length, Math.max(maxLen, 0));
            int all = 0;
            int read;
            while ((read = checkedinputstream.read(buf, 0, len)) != -1) {
                all += read;
                // Shrinks the last read so no byte past maxLen is taken; e.g. maxLen 2500 reads
                // 1024, 1024, then 452 and stops.
                int max = all + len;
                if (max >= maxLen) {
                    len = maxLen - all;
                }
                if (all >= maxLen) {
                    break;
                }
            }
            hexString = Long.toHexString(crc32.getValue()).toUpperCase();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (checkedinputstream != null) {
                try {
                    checkedinputstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return hexString;
    }

    /**
     * Formats the stream's checksum as 8 uppercase hex digits, e.g. 0x1A2B3C becomes "001A2B3C";
     * it also closes the stream, so callers must flush first.
     */
    public static String getCRC32(CheckedOutputStream checkedOutputStream) {
        if (checkedOutputStream == null) {
            return null;
        }
        Checksum crc32 = checkedOutputStream.getChecksum();
        String hexString = null;
        try {
            hexString = String.format("%08X", crc32.getValue());
        } finally {
            if (checkedOutputStream != null) {
                try {
                    checkedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return hexString;
    }

    /**
     * Builds <external cache dir>/<tenantId>_<app id prefix>_<version>.<packType>; e.g. tenant 7,
     * app id "abcdef", version "1.2.0" and type "apk" give 7_abcd_1.2.0.apk.
     */
    public static String getFilePath(Context context, String packname, int tenantId, String str_apkPackName, String versionNewest, String packType) {
        File externalCacheDir = context.getExternalCacheDir();
        ZYFotaAPI.getOtaVersionStrInfo(versionNewest);
        StringBuilder sb = new StringBuilder();
        sb.append(externalCacheDir.getAbsolutePath()).append(File.separator).append(tenantId).append("_");
        // A null app id becomes empty; one of 5 or more characters is cut to its first 4, while
        // shorter ones are kept whole.
        if (str_apkPackName == null) {
            str_apkPackName = "";
        } else if (str_apkPackName.length() >= 5) {
            str_apkPackName = str_apkPackName.substring(0, 4);
        }
        return sb.append(str_apkPackName)
                .append("_").append(versionNewest)
                .append(".").append(packType).toString();
    }

    /**
     * Download target until the CRC matches: the final path plus ".tmp".
     */
    private static String getFilePathTemp(Context context, String packname, int tenantId, String str_apkPackName, String versionNewest, String packType) {
        return getFilePath(context, packname, tenantId, str_apkPackName, versionNewest, packType) + ".tmp";
    }


    /**
     * Status tags for download messages: finished, failed and in progress.
     */
    public static int Msg_handler_download_over = 2000;
    public static int Msg_handler_download_exp = 400;
    public static int Msg_handler_download_ing = 200;

}
