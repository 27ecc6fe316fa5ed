/*
 * Holds a server list with its refresh time and version. Each ServerInfo carries one server's id,
 * tenant, addresses, app id and a map of names by language, and ServerInfoRNUpdate adds an app
 * update address. Both nested classes are inner, not static, so each instance needs an enclosing
 * HttpDNSInfo and is created as outer.new ServerInfo().
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class HttpDNSInfo implements Serializable {
    private long refreshTime;
    private String version;
    /**
     * Null until setServers is called. getServers returns this same list, not a copy, so changes
     * made through it show here.
     */
    private List<ServerInfo> servers;
    public String jsonDetail;

    public long getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(long refreshTime) {
        this.refreshTime = refreshTime;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<ServerInfo> getServers() {
        return servers;
    }

    public void setServers(List<ServerInfo> servers) {
        this.servers = servers;
    }

    public class ServerInfo implements Serializable {
        private int id;
        private int tenantId;
        private String xot;
        private String zotDomain;
        private String zotIp;
        private String fotaAddr;
        private String appId;
        private HashMap<String, String> serverNames;
        public String jsonDetail;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getTenantId() {
            return tenantId;
        }

        public void setTenantId(int tenantId) {
            this.tenantId = tenantId;
        }

        public String getXot() {
            return xot;
        }

        public void setXot(String xot) {
            this.xot = xot;
        }

        public String getZotDomain() {
            return zotDomain;
        }

        public void setZotDomain(String zotDomain) {
            this.zotDomain = zotDomain;
        }

        public String getZotIp() {
            return zotIp;
        }

        public void setZotIp(String zotIp) {
            this.zotIp = zotIp;
        }

        public String getFotaAddr() {
            return fotaAddr;
        }

        public void setFotaAddr(String fotaAddr) {
            this.fotaAddr = fotaAddr;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setServerNames(HashMap<String, String> serverNames) {
            this.serverNames = serverNames;
        }

        /** The server's name in the language given ("zh", "en"); null when it has none. */
        public String getServerName(String language) {
            // Also returns null before setServerNames is called, since the map starts null.
            return serverNames == null ? null : serverNames.get(language);
        }

        @Override
        public String toString() {
            // Returns the raw jsonDetail, so printing or logging a ServerInfo shows null until
            // that field is set.
            return jsonDetail;
        }
    }

    /**
     * Inherits every ServerInfo field and accessor, toString included, and adds only
     * appUpdateAddr. A List<ServerInfo> can hold it as well.
     */
    public class ServerInfoRNUpdate extends ServerInfo {
        private String appUpdateAddr;

        public String getAppUpdateAddr() {
            return appUpdateAddr;
        }

        public void setAppUpdateAddr(String appUpdateAddr) {
            this.appUpdateAddr = appUpdateAddr;
        }
    }
}
