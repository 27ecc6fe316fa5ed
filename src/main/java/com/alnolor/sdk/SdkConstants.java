/*
 * Compile-time build metadata for the SDK: its package name, a free-text release-note string, a
 * debug switch set to off, the build type label and an integer version code. Each value has a
 * constant initializer and is public static final, so Java inlines it into any code that reads it.
 */
package com.alnolor.sdk;

public final class SdkConstants {
    public static final String PACKAGE_NAME = "com.alnolor.sdk";
    public static final String CHANGE_LOG = "0123 WifiAdmin(init cancel updateWifiInfo:because xiaomi secret)\u00ef\u00bc\u009bdownloadApk/Rn need param type=Android\u00ef\u00bc\u009b 2.8.1.6 1229 add dnsParseTimeout; 2.8.1.5~1228 add som api to async(ex:getEncryptSessionKey); 1226 apConfig progress modify; 1219 cancel transmitHandler;save dnsPort; 1215 apConfigWifi(add-over-msg);1207 fota update~1122(update userId after login)~1115(qos)\u00ef\u00bd\u009e1102\u00ef\u00bd\u009e1008 transmit ; 2.8.1.4  ~0908 dns/ ~0906 add getAppList+getDevType / \u00ef\u00bd\u009e0818 httpDNS/ ~0816 modify api timeout=5s(bleSessionKey=3s);~0807 16:05 update iot sdk(can reconnect when large transmit and event);~202308804(0808 sdkInstance add sync) debug dns with dobule thread/process cause zotServer is default value; 2.8.1.3 20230207 parse mount_level modify to mountLevel and nodeType.";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 16;
}
