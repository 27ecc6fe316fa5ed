/*
 * Models one device: identity and type numbers, four level strings, notification switches, the
 * current authority, a list of held authorities and a map of named attributes. getOnline and
 * getDevNameAttrValue read that map through getOneAttrValue with fixed keys, and
 * setDevNameAttrValue writes into the same map. An authority arrives either as an object or as a
 * string handed to AuthorityEntity.initAuthorityJSON.
 */
package com.alnolor.sdk.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class DeviceInfoEntity implements Serializable {
    private String keyhash;
    private int level;
    private int devTypeId;
    private int nodeType;
    private int mountLevel;
    private String level1;
    private String level2;
    private String level3;
    private String level4;
    private boolean pushSwitch;
    private boolean emailSwitch;
    private boolean wechatSwitch;
    private int terminalType;
    private AuthorityEntity authority;
    /**
     * Starts empty rather than null so addAuthority can loop over it at once. setAuthoritys swaps
     * the list itself, so it must not be given null before addAuthority runs.
     */
    private ArrayList<AuthorityEntity> authoritys = new ArrayList<AuthorityEntity>();
    /**
     * Keyed by attribute name, such as "online@zot". getOneAttrValue copes with a null map, but
     * setDevNameAttrValue puts into it directly, so the map must be non-null before that call.
     */
    private HashMap<String, DeviceAttr> attrs = new HashMap<String, DeviceAttr>();
    public String jsonDetail;

    public String getKeyhash() {
        return keyhash;
    }

    public void setKeyhash(String keyhash) {
        this.keyhash = keyhash;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDevTypeId() {
        return devTypeId;
    }

    public void setDevTypeId(int devTypeId) {
        this.devTypeId = devTypeId;
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public void setMountLevel(int mountLevel) {
        this.mountLevel = mountLevel;
    }

    public void setLevel1(String level1) {
        this.level1 = level1;
    }

    public void setLevel2(String level2) {
        this.level2 = level2;
    }

    public void setLevel3(String level3) {
        this.level3 = level3;
    }

    public void setLevel4(String level4) {
        this.level4 = level4;
    }

    public void setPushSwitch(boolean pushSwitch) {
        this.pushSwitch = pushSwitch;
    }

    public void setEmailSwitch(boolean emailSwitch) {
        this.emailSwitch = emailSwitch;
    }

    public void setWechatSwitch(boolean wechatSwitch) {
        this.wechatSwitch = wechatSwitch;
    }

    public void setTerminalType(int terminalType) {
        this.terminalType = terminalType;
    }

    public AuthorityEntity getAuthority() {
        return authority;
    }

    /**
     * Stores whatever AuthorityEntity.initAuthorityJSON returns for the string, replacing any
     * earlier authority.
     */
    public void setAuthority(String authority) {
        this.authority = AuthorityEntity.initAuthorityJSON(authority);
    }

    public void setAuthority(AuthorityEntity authority) { this.authority = authority; }

    public ArrayList<AuthorityEntity> getAuthoritys() {
        return authoritys;
    }

    public void setAuthoritys(ArrayList<AuthorityEntity> authoritys) {
        this.authoritys = authoritys;
    }

    /** Adds an authority not yet held (same description); false when null or already held. */
    public boolean addAuthority(AuthorityEntity auth, int level) {
        if (auth == null) return false;
        for (AuthorityEntity a : authoritys) {
            // Duplicates are found by equal description strings, not by identity, so two distinct
            // objects with the same description count as one.
            if (a.getJsonStrAuthorityDescription().equals(auth.getJsonStrAuthorityDescription())) return false;
        }
        return authoritys.add(auth);
    }

    public HashMap<String, DeviceAttr> getAttrs() {
        return attrs;
    }

    public void setAttrs(HashMap<String, DeviceAttr> attrs) {
        this.attrs = attrs;
    }

    public String getOneAttrValue(String name) {
        // Returns null both when the map is null and when no attribute has that name, so callers
        // can't tell the two cases apart.
        DeviceAttr attr = attrs == null ? null : attrs.get(name);
        return attr == null ? null : attr.getValue();
    }

    public boolean getOnline() {
        // Online only when the stored value is exactly "1". A missing attribute, a null value or
        // other text such as "true" all give false.
        return "1".equals(getOneAttrValue("online@zot"));
    }

    public String getDevNameAttrValue() {
        return getOneAttrValue("devname@zot");
    }

    public void setDevNameAttrValue(String devName) {
        DeviceAttr attr = new DeviceAttr();
        attr.setName("devname@zot");
        attr.setValue(devName);
        // Builds a fresh DeviceAttr with a zero timestamp and replaces any entry already stored
        // under the same key.
        attrs.put(attr.getName(), attr);
    }
}
