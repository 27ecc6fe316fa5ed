package com.norterix.watt;

import android.os.Bundle;

/**
 * The user who joins the conference: login name, shown name and password.
 */
public class ZYITWattUserInfo {
    private String userName;
    private String displayName;
    private String userPassword;

    public ZYITWattUserInfo() {
    }

    ZYITWattUserInfo(Bundle b) {
        userName = b.getString("userName");
        displayName = b.getString("displayName");
        userPassword = b.getString("password");
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    Bundle asBundle() {
        Bundle b = new Bundle();
        b.putString("userName", userName);
        b.putString("displayName", displayName);
        b.putString("password", userPassword);
        return b;
    }
}
