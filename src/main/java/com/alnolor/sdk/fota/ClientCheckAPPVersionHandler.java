/*
 * Runs one app version check over a Netty channel and can also open an app store page for
 * updating. When the channel opens, it sends a framed request with a JSON body. It then reads the
 * reply frame, decides whether the installed app is the newest, and posts the result to the
 * listener on mainHandler. Each way the check can end (a reply, the channel closing, or an
 * exception) first runs overRunnable once and then clears the listener, so only the first outcome
 * is delivered. The static methods pick an installed store, or fall back on the device brand, to
 * open this app's store page.
 */
package com.alnolor.sdk.fota;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.alnolor.sdk.ZYFotaAPI;
import com.alnolor.sdk.dao.ZYAppHotUpdateListener;
import com.alnolor.sdk.dao.ZYAppUpdateListener;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Being Sharable lets one instance sit in several pipelines, but the listener, overRunnable and
 * readFlag fields are per-check state that the end methods consume.
 */
@ChannelHandler.Sharable
public class ClientCheckAPPVersionHandler extends SimpleChannelInboundHandler<ByteBuf> implements Serializable {

    /**
     * This command byte opens every request frame, and every reply must start with it;
     * channelRead0 reports any other value as code -3.
     */
    public final static int CMDID = 0x10;
    private final static Logger LOG = LoggerFactory.getLogger(ClientCheckAPPVersionHandler.class);
    /**
     * versionCurrent holds the form normalised by setAppVersion, not the string the caller passed.
     */
    private String packageName, versionCurrent;
    private String appId;
    private String packUpdateType;
    private String phoneKeyhash;
    /**
     * Each end method sets this to null, so later events on the same instance find no listener and
     * post nothing.
     */
    private ZYAppUpdateListener listener;
    private Handler mainHandler;
    /**
     * handlerExeOver runs this at most once and then drops it.
     */
    private Runnable overRunnable;
    private int tenantId;
    /**
     * Incremented on connect and on each read; it appears only in the connect log text.
     */
    private int readFlag = 0;

    /**
     * gotoMarketUpdate tries these store packages in this order before any brand-specific
     * fallback.
     */
    private static String[] markets = new String[]{"com.tencent.android.qqdownloader",
        "com.baidu.appsearch", "com.huawei.appmarket", "com.xiaomi.market"};


    private ClientCheckAPPVersionHandler() {
    }

    public ClientCheckAPPVersionHandler(String packageName, int tenantId,
                                        String appId, String versionCurrent, String packUpdateType,
                                        String phoneKeyhash,
                                        ZYAppUpdateListener listener, Runnable overRunnable, Handler mainHandler) {
        this();
        this.mainHandler = mainHandler;
        this.overRunnable = overRunnable;
        // setInfo normalises the version on the way in, so "v1.2" is stored as "1.2.0".
        setInfo(packageName, tenantId, appId, versionCurrent, packUpdateType, phoneKeyhash, listener);
    }

    /**
     * 检查是否安装了对应的apk
     */
    public static boolean checkApkExist(Context context, String packageName) {
        // A null or empty name is reported as not installed, without querying the package manager.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // With this flag, apps that are uninstalled but whose data was kept are also found;
            // only the thrown NameNotFoundException means the package is absent.
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.error("checkApkExist.exp:" + e);
            return false;
        }
    }
    /**
     * Returns the package of each activity that answers MAIN with the app-market category, or an
     * empty list if none does; a package with two such activities is listed twice.
     */
    public static List<String> checkMarket(Context context){
        List<String> packgeNames = new ArrayList<String>();
        List<ResolveInfo> ls;
        Intent it  = new Intent();
        it.setAction(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_APP_MARKET);
        ls = context.getPackageManager().queryIntentActivities(it, 0);
        for(int i = 0 ; i < ls.size() ; i++){
            packgeNames.add(ls.get(i).activityInfo.packageName);
        }
        return packgeNames;
    }
    /**
     * 检查版本是否最新
     *
     * @param current 当前版本号
     * @param newest  服务器最新版本号
     * @return boolean
     */
    private boolean checkVersionIsNewest(String current, String newest) {
        if (current == null || newest == null) {//数据异常，默认认为是最新的
            return true;
        }
        // Lower-casing and trimming before the equality test make "V1.2 " and "v1.2" count as
        // equal.
        current = current.toLowerCase().trim();
        newest = newest.toLowerCase().trim();
        if (current.equals(newest)) {//绝对相等，不走下面逻辑保护
            return true;
        }
        current = current.indexOf("v") == 0 ? current.substring(1) : current;
        newest = newest.indexOf("v") == 0 ? newest.substring(1) : newest;
        // Dots become separators; split drops trailing empty segments, so "1.2." gives two
        // segments.
        String[] currentSplit = current.replace(".", ";").split(";"), newestSplit = newest.replace(".", ";").split(";");
        int currentLen = currentSplit.length, newestLen = newestSplit.length;
        // Only the common prefix of segments is compared inside the loop; the length difference is
        // handled after it.
        int len = currentLen > newestLen ? newestLen : currentLen;
        int nowp, newp, equalNum = 0;
        String nowps, newps;
        for (int i = 0; i < len; i++) {
            newps = newestSplit[i];
            nowps = currentSplit[i];
            // Numeric segments are compared as numbers; other segments as text, ignoring case.
            try {
                // Numeric comparison ranks "1.10" above "1.9": with newest "1.10" and current
                // "1.9", 10 > 9 gives newp 1, so the method returns false.
                long newl = Long.parseLong(newps), nowl = Long.parseLong(nowps);
                newp = newl > nowl ? 1 : (newl < nowl ? -1 : 0);
            } catch (NumberFormatException e) {
                // When either segment is not a number, for example "2a" against "2b", only the
                // sign of the case-insensitive text comparison is used.
                newp = newps.compareToIgnoreCase(nowps);//按字符串比较各段
            }
            if (newp > 0) {
                return false;
            } else if (newp < 0) {
                return true;
            } else {
                equalNum++;
            }
        }
        // For current "1.2" and newest "1.2.1", both shared segments are equal and newest is
        // longer, so the result is false; swapped, the result is true.
        if (equalNum == len && newestLen > currentLen) {//前面各段相同但服务器版本段数更多，视为非最新
            return false;
        }
        return true;
    }


    /**
     * 三星应用市场跳转
     */
    public static boolean goToSamsungMarket(Context context, String packageName) {
        // The package name is the query value of the store detail URL, and setPackage lets only
        // that store app handle the intent.
        Uri uri = Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.sec.android.app.samsungapps");
        // NEW_TASK is needed because the context passed in may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 索尼应用市场跳转
     */
    public static boolean goToSonyMarket(Context context, String packageName) {
        // No target package is set, so any app that handles this http URL may open it; any
        // exception counts as failure.
        Uri uri = Uri.parse("http://m.sonyselect.cn/" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Returns true as soon as one launch succeeds, and false for a null context or when every
     * route fails or none matches.
     */
    public static boolean gotoMarketUpdate(Context context){
        if(context == null){
            return false;
        }
        String pkgName = context.getPackageName();
        String brand= Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        for(String pkName : markets){
            if(checkApkExist(context,pkName)){
                boolean suc = toMarket(context,pkgName,pkName);
                if(suc){
                    return suc;
                }
            }
        }
        // Null build values become empty strings so the contains checks simply fail. Both brand
        // and manufacturer are tested because either may carry the vendor name.
        brand=brand == null ?"":brand.toLowerCase();
        manufacturer= manufacturer==null?"":manufacturer.toLowerCase();
        if (brand.contains("samsung") || manufacturer.contains("samsung")){
            return goToSamsungMarket(context,pkgName);
        } else if(brand.contains("sony") || manufacturer.contains("sony")){
            return goToSonyMarket(context,pkgName);
        }else if(brand.contains("meizu") || manufacturer.contains("meizu")){
            return gotoMeizu(context,pkgName);
        }
        return false;
    }
    /**
     * If market is null, any app that handles market links may answer. A true result means only
     * that startActivity did not throw.
     */
    public static boolean toMarket(Context context, String packName, String market) {
        Uri uri = Uri.parse("market://details?id=" + packName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (market != null) {
            intent.setPackage(market);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * 进入魅族应用市场
     */
    public static boolean gotoMeizu(Context context, String packName) {
        return toMarket(context,packName,"com.meizu.mstore");

    }
    /**
     * 设置版本信息
     */
    private void setAppVersion(String version) {
        // This default is kept when version is null or empty.
        String versionName = "0.0.0";
        if (version != null && version.length() > 0) {
            // The leading "v" is matched case-insensitively because the check runs on the
            // lower-cased string.
            version = version.toLowerCase().indexOf("v") == 0 ? version.substring(1) : version;
            String[] vers = version.toLowerCase().split("\\.");//split 的参数是正则
            int size = vers.length;
            // Only the leading digit run of each of the first four segments counts. For example,
            // "69.7a.beta" gives 69, 7, 0 and becomes "69.7.0", "v2" becomes "2.0.0", and a
            // segment with no leading digits stays 0.
            Pattern pattern  = Pattern.compile("^([\\d]+)");//表示取数字开头的开始数，比如 69.7a.beta 需要输入69,7,0
            int[] nums = new int[4];
            for (int i = 0; i < 4 && i < size; i++) {
                Matcher matcher = pattern.matcher(vers[i]);
                int groupCount = matcher.groupCount();//get all count
                if(matcher.find() && groupCount > 0){
                    try {
                        // A digit run too long for int makes parseInt throw, and that part stays
                        // 0.
                        nums[i] = Integer.parseInt(matcher.group());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            versionName = nums[0] + "." + nums[1] + "." + nums[2] + (nums[3] == 0 ? "" : "." + nums[3]);
        }
        versionCurrent = versionName;
    }

    private void setInfo(String packageName, int tenantId, String appId, String versionCurrent, String packUpdateType, String phoneKeyhash,
                         ZYAppUpdateListener listener) {
        this.listener = listener;
        this.packageName = packageName;
        this.tenantId = tenantId;
        this.appId = appId;
        setAppVersion(versionCurrent);

        this.packUpdateType = packUpdateType;
        this.phoneKeyhash = phoneKeyhash;
    }

    /**
     * 连接成功后 发送检查版本命令
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws JSONException {
        String loginfo = ((++readFlag) + " 已经与Server建立连接。。。checkAPPVersion。");
        JSONObject jsonObject = new JSONObject();
        String versionName = versionCurrent;
        if (versionName != null && versionName.length()>0 && versionName.split("\\.").length>3){
            versionName= versionName.split("\\.")[0]+"."+versionName.split("\\.")[1]+"."+versionName.split("\\.")[2];
            LOG.debug("版本号格式不对，值转换"+versionName +"<-"+versionCurrent);
        }
        jsonObject.put("currentVersion", versionName);
        jsonObject.put("type", "Android");
        jsonObject.put("packageName", packageName);
        jsonObject.put("appid", appId);
        jsonObject.put("packType", packUpdateType);
        jsonObject.put("keyhash", phoneKeyhash);
        String msg = jsonObject.toString();
        loginfo += msg;
        // getBytes uses the platform default charset, so len counts encoded bytes, not characters.
        byte[] bodybyte = msg.getBytes();
        int len = bodybyte.length;
        // The frame is a command byte, then a big-endian int covering the three header bytes plus
        // the body, then the header bytes and the JSON. For example, a 50-byte body gives a length
        // field of 53 and a 58-byte frame.
        ByteBuf sendStrBuf = Unpooled.buffer(len + 3 + 5);
        sendStrBuf.writeByte(CMDID);
        sendStrBuf.writeInt(len + 3);
        sendStrBuf.writeByte(2);//协议版本
        sendStrBuf.writeByte(0);//flag
        sendStrBuf.writeByte(0);//discard
        sendStrBuf.writeBytes(bodybyte);
        // A copy is written, which is why the local buffer can be released right after.
        ctx.writeAndFlush(Unpooled.copiedBuffer(sendStrBuf));
        sendStrBuf.release();
        LOG.debug(loginfo);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The close callback is posted before the -1 error result, so the listener sees them in
        // that order. If a result was already delivered, the listener is null and neither is sent.
        super.channelInactive(ctx);
        final ZYAppUpdateListener listener = this.listener;
        if (mainHandler != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCloseConnectToFota();
                }
            });
        }
        handlerErrorOver(-1, "channel inactive");//不能放到后面监听置为空后
    }

    /**
     * 接收回调消息
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
        ++readFlag;
        int length = msg.readableBytes();
        // Bytes are read by absolute index, so the reader index does not move; masking maps the
        // signed byte to 0..255.
        int responseType = msg.getByte(0) & 0xFF, state = 0;
        int verIndex = 5;
        // A frame shorter than the five header bytes reports -2 when its command byte matches; a
        // wrong command byte reports -3.
        if (length < verIndex || responseType != CMDID) {
            Log.w("Exp", "type:" + responseType + ",len=" + length);
            handlerErrorOver(responseType == CMDID ? -2 : -3, "invalid received data");
            return;
        }

        // byte 1: origin, byte 2: protocol_version, byte 3: discard, byte 4: state, 之后为 content
        byte origin = msg.getByte(1);
        byte protocol_version = msg.getByte(2);
        byte discard = msg.getByte(3);
        // Only state 1 carries a JSON body. Any other state is passed on as the result code, with
        // the defaults below.
        state = msg.getByte(4) & 0xFF;
        String content = "";
        if (state == 1 && length > verIndex) {
            int con_len = length - verIndex;
            byte[] arr = new byte[con_len];
            msg.getBytes(verIndex, arr);
            // The body is decoded with the platform default charset, the same one the request
            // used.
            content = new String(arr);
            LOG.debug("readerIndex:" + msg.readerIndex() + ", content.readLen:" + con_len);
        }
        LOG.debug(" 回调responseType=0x" + Integer.toHexString(responseType) + ", state=" + state + ", content=(" + content + ").  str.len=" + content.length() + "/" + length);

        // These defaults mean any non-success state is reported as "already newest, not forced".
        boolean apknewest = true, forceUpdate = false;
        String currentVersion = versionCurrent, newestVersion = null, updateTitle = null, updateBody = null, packageName = null, apkUrl = null;
        String apk_ver = null;
        if (state == 1) {
            try {
                JSONObject object = new JSONObject(content);
                forceUpdate = object.optInt("force_update") == 1;
                currentVersion = object.optString("currentVer", currentVersion);
                // "version" is preferred, and "newestVer" is read only when "version" is absent.
                newestVersion = object.optString("version", object.optString("newestVer"));
                updateTitle = object.optString("update_title");
                updateBody = object.optString("update_body");
                packageName = object.optString("pack_name");
                apk_ver = object.optString("apk_ver", "0");
                apkUrl = object.optString("url");
                currentVersion=ZYFotaAPI.getOtaVersionStrInfo(currentVersion);
                newestVersion = ZYFotaAPI.getOtaVersionStrInfo(newestVersion);
                // A server-sent "newest" boolean overrides the local comparison, which serves only
                // as the fallback value.
                apknewest = object.optBoolean("newest", checkVersionIsNewest(currentVersion,newestVersion));
            } catch (JSONException e) {
                // Only the JSONObject constructor throws here, so every parsed value stays at its
                // default and the code becomes -2.
                state = -2;
                Log.w("DP",content+" not json format");
            }
        }

        // Every well-formed frame reaches handlerSuccessOver, even when state is not 1; the code
        // tells the listener how to read the values.
        handlerSuccessOver(state, apknewest, forceUpdate, currentVersion, newestVersion, updateTitle, updateBody, apkUrl, apk_ver, packageName);
    }

    /**
     * 错误
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        LOG.warn("异常：{}", cause);
        // Exceptions are reported with -2, the same code as a short or non-JSON reply.
        handlerErrorOver(-2, "Handler exceptionCaught:" + cause);
    }

    /**
     * Runs overRunnable first, then posts a result that says "newest, not forced" with null
     * details. A hot-update listener gets the typed callback with its extra fields null.
     */
    private void handlerErrorOver(final int code, final String message) {
        handlerExeOver();
        // The field is copied into a final local because it is cleared below before the posted
        // runnable runs.
        final ZYAppUpdateListener listener = this.listener;
        if (mainHandler != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener instanceof ZYAppHotUpdateListener) {
                        ((ZYAppHotUpdateListener) listener).callCheckAppUpdateWithType(code, message, true, false, null, null, null, null, null, null,null,null);

                    } else {
                        listener.callCheckAppUpdate(code, message, true, false, null, null, null, null, null);
                    }
                }
            });
        }
        // After this, a later close or exception on the channel posts nothing.
        this.listener = null;
    }

    private void handlerExeOver() {
        if (overRunnable != null) {
            overRunnable.run();
            overRunnable = null;
        }
    }

    /**
     * The message is "success" only when the code is 1 and a newest version exists. The versions
     * are passed through getOtaVersionStrInfo again at delivery, and a hot-update listener also
     * receives the package name, pack type and apk version.
     */
    private void handlerSuccessOver(final int code,
                                    final boolean apknewest,
                                    final boolean forceUpdate,
                                    final String currentVer, final String newestVersion,
                                    final String updateTitle, final String updateBody,
                                    final String apkUrl,
                                    final String apk_ver,
                                    final String packageName) {

        handlerExeOver();
        final ZYAppUpdateListener listener = this.listener;
        if (mainHandler != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener instanceof ZYAppHotUpdateListener) {
                        ((ZYAppHotUpdateListener) listener).callCheckAppUpdateWithType(code,code != 1 || newestVersion == null ? "exp: retcode is " + code : "success", apknewest, forceUpdate,
                                ZYFotaAPI.getOtaVersionStrInfo(currentVer), ZYFotaAPI.getOtaVersionStrInfo(newestVersion), updateTitle, updateBody, apkUrl,packageName,packUpdateType,ZYFotaAPI.getOtaVersionStrInfo(apk_ver));

                    } else {
                        listener.callCheckAppUpdate(code,code != 1 || newestVersion == null ? "exp: retcode is " + code : "success", apknewest, forceUpdate,
                                ZYFotaAPI.getOtaVersionStrInfo(currentVer), ZYFotaAPI.getOtaVersionStrInfo(newestVersion), updateTitle, updateBody, apkUrl);

                    }
                }
            });
        }
        // Clearing the listener makes the following channel close skip both its close callback and
        // its -1 error.
        this.listener = null;
    }

    /**
     * The end methods null the listener, so setting one here lets later events on this handler
     * reach it.
     */
    public void setListener(ZYAppUpdateListener listener) {
        this.listener = listener;
    }
}
