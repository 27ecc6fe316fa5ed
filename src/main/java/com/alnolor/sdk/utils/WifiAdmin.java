/*
 * Wraps WifiManager and ConnectivityManager to scan, save, enable and connect to Wi-Fi networks
 * and to read the current connection. Scan results, saved configurations and connection info are
 * cached in fields. startScan or updateScanList must run before the connect methods or getWifiList
 * see any access points. updateWifiInfo or getWifiInfo must run before the BSSID, IP, MAC, network
 * id and SSID getters report anything but defaults. From API 29, connectZYNetwork sends a
 * WifiNetworkSpecifier request; below that it enables saved entries and adds a configuration built
 * by CreateWifiInfo.
 */
package com.alnolor.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WifiAdmin {
    /**
     * Null until one of the creatWifiLock overloads runs; acquire and release are skipped while it
     * is null.
     */
    WifiManager.WifiLock wifiLock;
    ConnectivityManager connectivityManager;
    /**
     * Callback handed to the next network request, created lazily by connectByNetworkSpecifier or
     * set through setNetworkCallback.
     */
    ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Callback of the outstanding request, kept so it can be unregistered before another request
     * is made, even if networkCallback was replaced in the meantime.
     */
    private ConnectivityManager.NetworkCallback requestedCallback;
    boolean networkRequested = false;
    private WifiManager wifiManager;
    /**
     * Connection snapshot from the last updateWifiInfo call; null until then.
     */
    private WifiInfo wifiInfo;
    /**
     * Results from the last startScan or updateScanList; null before the first one.
     */
    private List<ScanResult> scanResults;
    /**
     * Saved networks, refreshed only when fine location permission is granted.
     */
    private List<WifiConfiguration> configurations;
    private Context context;

    public WifiAdmin(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Saved SSIDs are stored with surrounding quotes, so the plain ssid is wrapped before
     * comparing. The first match is returned, or null when none matches.
     */
    private WifiConfiguration findConfiguredNetwork(String ssid) {
        List<WifiConfiguration> configuredNetworks = this.wifiManager.getConfiguredNetworks();
        for (WifiConfiguration configuration : configuredNetworks) {
            if (!(configuration == null || configuration.SSID == null || !configuration.SSID.equals("\"" + ssid + "\""))) {
                return configuration;
            }
        }
        return null;
    }

    /**
     * Requests a connection through a {@link WifiNetworkSpecifier} (Android 10 and later).
     */
    private void connectByNetworkSpecifier(String ssid, String password) {
        if (Build.VERSION.SDK_INT >= 29) {
            String bssid = null;
            ScanResult scanResult = null;
            getClass().getSimpleName();
            // Only one request is kept open: the earlier callback is unregistered before a new one
            // is filed.
            if (this.requestedCallback != null && this.networkRequested) {
                removeNetworkCallback(this.requestedCallback);
                this.networkRequested = false;
            }
            if (this.networkCallback == null) {
                // Built once and reused on later calls unless setNetworkCallback replaced it.
                this.networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public final void onAvailable(Network network) {
                        WifiAdmin.this.getClass().getSimpleName();
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("on连接wifi变化=");
                        stringBuilder.append(network);
                        super.onAvailable(network);
                    }

                    @Override
                    public final void onBlockedStatusChanged(Network network, boolean blocked) {
                        super.onBlockedStatusChanged(network, blocked);
                        WifiAdmin.this.getClass().getSimpleName();
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(blocked);
                        stringBuilder.append(" onBlockStatusChange:连接wifi变化=");
                        stringBuilder.append(network);
                    }

                    @Override
                    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                        super.onCapabilitiesChanged(network, networkCapabilities);
                        WifiAdmin.this.getClass().getSimpleName();
                    }

                    @Override
                    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                        super.onLinkPropertiesChanged(network, linkProperties);
                        WifiAdmin.this.getClass().getSimpleName();
                    }

                    @Override
                    public final void onLosing(Network network, int maxMsToLive) {
                        super.onLosing(network, maxMsToLive);
                        WifiAdmin.this.getClass().getSimpleName();
                    }

                    @Override
                    public final void onLost(Network network) {
                        WifiAdmin.this.getClass().getSimpleName();
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("onLost:连接wifi变化=");
                        stringBuilder.append(network);
                        super.onLost(network);
                    }

                    @Override
                    public final void onUnavailable() {
                        WifiAdmin.this.getClass().getSimpleName();
                        super.onUnavailable();
                    }
                };
            }
            // the last scan result with a matching SSID wins
            for (int i = 0; i < getWifiList().size(); i++) {
                ScanResult candidate = getWifiList().get(i);
                if (candidate.SSID != null && candidate.SSID.equals(ssid)) {
                    String candidateBssid = candidate.BSSID;
                    bssid = candidateBssid;
                    scanResult = candidate;
                }
            }
            WifiNetworkSpecifier.Builder specifierBuilder = new WifiNetworkSpecifier.Builder().setSsid(ssid);
            // Pinning the BSSID limits the request to the access point seen in the scan; with no
            // scan match, only the SSID is used.
            if (bssid != null) {
                specifierBuilder.setBssid(MacAddress.fromString(bssid));
            }
            if (scanResult != null) {
                // An exception while setting credentials is ignored, so the request is still
                // built, just without them.
                try {
                    // WEP and PSK networks both get a WPA2 passphrase, and EAP networks get an
                    // enterprise config holding only the password. Other networks and a missing
                    // scan result add no credentials.
                    if (scanResult.capabilities.contains("WEP") || scanResult.capabilities.contains("PSK")) {
                        specifierBuilder.setWpa2Passphrase(password);
                    } else if (scanResult.capabilities.contains("EAP")) {
                        WifiEnterpriseConfig wifiEnterpriseConfig = new WifiEnterpriseConfig();
                        wifiEnterpriseConfig.setPassword(password);
                        specifierBuilder.setWpa2EnterpriseConfig(wifiEnterpriseConfig);
                    }
                } catch (Exception ignored) {
                }
            }
            WifiNetworkSpecifier specifier = specifierBuilder.build();
            NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
            // 1 = TRANSPORT_WIFI, 12 = NET_CAPABILITY_INTERNET
            networkRequestBuilder.addTransportType(1);
            // Dropping that capability lets a Wi-Fi network without internet access satisfy the
            // request.
            networkRequestBuilder.removeCapability(12).setNetworkSpecifier(specifier);
            // The flag and requestedCallback are set before requestNetwork, so the next call knows
            // which callback to unregister.
            this.networkRequested = true;
            this.requestedCallback = this.networkCallback;
            this.connectivityManager.requestNetwork(networkRequestBuilder.build(), this.networkCallback);
        }
    }

    /**
     * Removes the first saved network whose quoted SSID equals the scan result's, then returns a
     * fresh, unsaved configuration; addNetwork must be called to save and enable it.
     */
    public WifiConfiguration CreateWifiInfo(ScanResult scanResult, String password) {
        WifiConfiguration existingConfiguration = null;
        String ssid = scanResult.SSID;
        Iterator it = this.wifiManager.getConfiguredNetworks().iterator();
        while (true) {
            if (it.hasNext()) {
                WifiConfiguration candidate = (WifiConfiguration) it.next();
                if (candidate != null && candidate.SSID != null && candidate.SSID.equals("\"" + ssid + "\"")) {
                    existingConfiguration = candidate;
                    break;
                }
            } else {
                break;
            }
        }
        if (existingConfiguration != null) {
            this.wifiManager.removeNetwork(existingConfiguration.networkId);
        }
        WifiConfiguration newConfiguration = new WifiConfiguration();
        newConfiguration.allowedAuthAlgorithms.clear();
        newConfiguration.allowedGroupCiphers.clear();
        newConfiguration.allowedKeyManagement.clear();
        newConfiguration.allowedPairwiseCiphers.clear();
        newConfiguration.allowedProtocols.clear();
        newConfiguration.hiddenSSID = false;
        newConfiguration.status = 2;
        // Branches are tested in the order WEP, PSK, EAP, so a capability string naming more than
        // one takes the first matching branch. Anything else is treated as an open network.
        if (scanResult.capabilities.contains("WEP")) {
            newConfiguration.allowedKeyManagement.set(0);
            newConfiguration.allowedAuthAlgorithms.set(0);
            newConfiguration.allowedGroupCiphers.set(1);
            newConfiguration.SSID = "\"" + scanResult.SSID + "\"";
            newConfiguration.wepTxKeyIndex = 0;
            newConfiguration.wepKeys[0] = password;
        } else if (scanResult.capabilities.contains("PSK")) {
            newConfiguration.SSID = "\"" + scanResult.SSID + "\"";
            // PSK and EAP passwords are wrapped in quotes, while the WEP key at index 0 is stored
            // as given.
            newConfiguration.preSharedKey = "\"" + password + "\"";
            newConfiguration.hiddenSSID = true;
            newConfiguration.allowedAuthAlgorithms.set(0);
            newConfiguration.allowedGroupCiphers.set(2);
            newConfiguration.allowedGroupCiphers.set(3);
            newConfiguration.allowedKeyManagement.set(1);
            newConfiguration.allowedPairwiseCiphers.set(1);
            newConfiguration.allowedPairwiseCiphers.set(2);
            newConfiguration.status = 2;
        } else if (scanResult.capabilities.contains("EAP")) {
            newConfiguration.allowedKeyManagement.set(2);
            newConfiguration.allowedAuthAlgorithms.set(0);
            newConfiguration.allowedPairwiseCiphers.set(1);
            newConfiguration.allowedProtocols.set(0);
            newConfiguration.SSID = "\"" + scanResult.SSID + "\"";
            newConfiguration.preSharedKey = "\"" + password + "\"";
        } else {
            newConfiguration.SSID = "\"" + scanResult.SSID + "\"";
            newConfiguration.hiddenSSID = true;
            newConfiguration.allowedKeyManagement.set(0);
            newConfiguration.status = 2;
        }
        return newConfiguration;
    }

    public void acquireWifiLock() {
        if (this.wifiLock != null) {
            this.wifiLock.acquire();
        }
    }

    public void addNetwork(WifiConfiguration wifiConfiguration) {
        // The network id returned by addNetwork goes straight to enableNetwork, where true asks
        // the system to connect to that network.
        this.wifiManager.enableNetwork(this.wifiManager.addNetwork(wifiConfiguration), true);
    }

    public int checkState() {
        return this.wifiManager.getWifiState();
    }

    public void closeWifi() {
        if (this.wifiManager.isWifiEnabled()) {
            this.wifiManager.setWifiEnabled(false);
        }
    }

    public void connectConfiguration(int index) {
        // index is checked against the list cached by startScan or updateScanList. A negative
        // index is not rejected and makes get throw.
        if (this.configurations != null && index < this.configurations.size()) {
            this.wifiManager.enableNetwork(this.configurations.get(index).networkId, true);
        }
    }

    public void connectZYNetwork(String ssid, String password) {
        StringBuilder stringBuilder = new StringBuilder("connectZYNetwork：");
        stringBuilder.append(ssid);
        System.out.println(stringBuilder.toString());
        int i = 0;
        // From API 29 the WifiManager configuration path is skipped entirely.
        if (Build.VERSION.SDK_INT >= 29) {
            if (Build.VERSION.SDK_INT >= 29) {
                connectByNetworkSpecifier(ssid, password);
            }
        } else if (this.wifiManager != null) {
            WifiConfiguration wifiConfiguration;
            List<WifiConfiguration> configuredNetworks = this.wifiManager.getConfiguredNetworks();
            // configuredCount ends up as the number of entries in the saved list, null entries
            // included, and is later assigned as the new configuration's networkId.
            int configuredCount = 0;
            for (WifiConfiguration configuration : configuredNetworks) {
                configuredCount++;
                // Each saved entry with the matching quoted SSID is marked and enabled with a
                // connect attempt; below API 23 the version check skips this step.
                if (configuration != null && Build.VERSION.SDK_INT >= 23 && configuration.SSID != null && configuration.SSID.equals("\"" + ssid + "\"")) {
                    configuration.status = 2;
                    this.wifiManager.enableNetwork(configuration.networkId, true);
                }
            }
            // The first scan result with exactly this ssid gets a new configuration, which
            // CreateWifiInfo builds after deleting the saved entry enabled above. Without a scan
            // match, only the enable step has run.
            while (i < getWifiList().size()) {
                ScanResult scanResult = getWifiList().get(i);
                if (scanResult.SSID != null && scanResult.SSID.equals(ssid)) {
                    wifiConfiguration = CreateWifiInfo(scanResult, password);
                    wifiConfiguration.networkId = configuredCount;
                    addNetwork(wifiConfiguration);
                    return;
                }
                i++;
            }
        }
    }

    public void creatWifiLock() {
        // Replaces the field without releasing an earlier lock. Call releaseWifiLock first, since
        // it only sees the current lock.
        this.wifiLock = this.wifiManager.createWifiLock("ZYWifiLock");
    }

    public void creatWifiLock(String tag, int lockType) {
        // Same as the no-argument form, but with a caller-chosen lock type and tag.
        this.wifiLock = this.wifiManager.createWifiLock(lockType, tag);
    }

    public void disconnectWifi(int networkId) {
        // Disables the saved network first, then drops the current connection.
        this.wifiManager.disableNetwork(networkId);
        this.wifiManager.disconnect();
    }

    /**
     * Reads the snapshot from updateWifiInfo and returns the text "NULL" when there is none.
     */
    public String getBSSID() {
        return this.wifiInfo == null ? "NULL" : this.wifiInfo.getBSSID();
    }

    /**
     * Returns the cached list itself, which is null before the first scan.
     */
    public List<WifiConfiguration> getConfiguration() {
        return this.configurations;
    }

    /**
     * Returns 0 when there is no snapshot; getSSID treats 0 as not connected.
     */
    public int getIPAddress() {
        return this.wifiInfo == null ? 0 : this.wifiInfo.getIpAddress();
    }

    public String getMacAddress() {
        return this.wifiInfo == null ? "NULL" : this.wifiInfo.getMacAddress();
    }

    public int getNetworkId() {
        return this.wifiInfo == null ? 0 : this.wifiInfo.getNetworkId();
    }

    public String getSSID() {
        if (this.wifiInfo == null) {
            return "";
        }
        String ssid = this.wifiInfo == null ? "" : this.wifiInfo.getSSID();
        int length;
        // Of all API levels, only 27 passes this test, so the inner check always holds, and every
        // other level takes the else branch.
        if (Build.VERSION.SDK_INT > 26 && Build.VERSION.SDK_INT != 28 && Build.VERSION.SDK_INT < 29) {
            // on API 27 the SSID is taken from the active network's extra info
            if (Build.VERSION.SDK_INT == 27) {
                NetworkInfo activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                    // When there is no connected active network with extra info, the SSID read
                    // from wifiInfo above is kept.
                    if (activeNetworkInfo.getExtraInfo() != null) {
                        ssid = activeNetworkInfo.getExtraInfo();
                    }
                }
            }
        } else {
            assert this.wifiManager != null;
            int sdkInt = Build.VERSION.SDK_INT;
            ssid = this.wifiInfo.getSSID();
        }
        if (ssid != null) {
            try {
                length = ssid.length();
                // Strips one pair of surrounding quotes, so Home in quotes becomes Home; an SSID
                // without them is left as it is.
                if (length >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, length - 1);
                }
            } catch (Exception ignored) {
            }
        }
        // Without an IP address in the snapshot, the SSID is reported as empty, even if one was
        // read.
        if (getIPAddress() == 0) {
            StringBuilder stringBuilder = new StringBuilder("no ip. no ssid.");
            Log.w(getClass().getSimpleName(), stringBuilder.toString());
            ssid = "";
        }
        return ssid;
    }

    public WifiInfo getWifiInfo() {
        // Refreshes the snapshot first, unlike the other getters, which only read it.
        updateWifiInfo();
        return this.wifiInfo;
    }

    public String getWifiInfoStr() {
        return this.wifiInfo == null ? "NULL" : this.wifiInfo.toString();
    }

    public List<ScanResult> getWifiList() {
        // Before any scan, a new empty list is returned on each call; after a scan, the cached
        // list object itself is returned.
        return this.scanResults == null ? new ArrayList<>() : this.scanResults;
    }

    public boolean isWifiEnabled() {
        return this.wifiManager == null ? false : this.wifiManager.isWifiEnabled();
    }

    public StringBuilder lookUpScan() {
        StringBuilder stringBuilder = new StringBuilder();
        List wifiList = getWifiList();
        // Entries are numbered from 1, each as "wifi.Index_n:" followed by the ScanResult text and
        // a dashed separator line.
        for (int i = 0; i < wifiList.size(); i++) {
            StringBuilder indexLabel = new StringBuilder("wifi.Index_");
            indexLabel.append(new Integer(i + 1).toString());
            indexLabel.append(":");
            stringBuilder.append(indexLabel.toString());
            stringBuilder.append(((ScanResult) wifiList.get(i)).toString());
            stringBuilder.append("----------------\n");
        }
        return stringBuilder;
    }

    public void openWifi() {
        // Only asks for a change when Wi-Fi is in the other state, and ignores the boolean from
        // setWifiEnabled; closeWifi works the same way.
        if (!this.wifiManager.isWifiEnabled()) {
            this.wifiManager.setWifiEnabled(true);
        }
    }

    public void releaseWifiLock() {
        if (this.wifiLock != null && this.wifiLock.isHeld()) {
            this.wifiLock.release();
        }
    }

    public void removeNetworkCallback(ConnectivityManager.NetworkCallback networkCallback) {
        try {
            // A null manager or callback is skipped. Unregistering a callback that is not
            // registered throws, which is caught and logged as a warning.
            if (this.connectivityManager != null && networkCallback != null) {
                this.connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception e) {
            StringBuilder stringBuilder = new StringBuilder("exp:");
            stringBuilder.append(e.toString());
            Log.w("WifiAdmin", stringBuilder.toString());
        }
    }

    public void setNetworkCallback(ConnectivityManager.NetworkCallback networkCallback) {
        // Takes effect on the next connectByNetworkSpecifier call; the callback of an open request
        // stays in requestedCallback and is still unregistered then.
        this.networkCallback = networkCallback;
    }

    public void startScan() {
        try {
            // startScan only starts a scan, so getScanResults right after it returns whatever
            // results are available now, possibly from an earlier scan.
            this.wifiManager.startScan();
            this.scanResults = this.wifiManager.getScanResults();
            StringBuilder stringBuilder = new StringBuilder("scan wifi. return scanList:");
            stringBuilder.append(this.scanResults);
            // Without fine location permission, configurations keeps its previous value, while
            // scanResults has already been updated.
            if (ActivityCompat.checkSelfPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                return;
            }
            this.configurations = this.wifiManager.getConfiguredNetworks();
        } catch (Exception e) {
            // Any exception is printed and swallowed, which can leave scanResults updated and
            // configurations stale.
            e.printStackTrace();
        }
    }

    public void updateScanList() {
        // Reads the latest results without starting a scan and, unlike startScan, lets exceptions
        // propagate.
        this.scanResults = this.wifiManager.getScanResults();
        if (ActivityCompat.checkSelfPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") != 0) {
            return;
        }
        this.configurations = this.wifiManager.getConfiguredNetworks();
    }

    public WifiInfo updateWifiInfo() {
        // Stores the current connection snapshot that the cached getters read.
        WifiInfo connectionInfo = this.wifiManager.getConnectionInfo();
        int sdkInt = Build.VERSION.SDK_INT;
        this.wifiInfo = connectionInfo;
        return this.wifiInfo;
    }
}
