package com.norterix.watt;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Options of one conference: server, room, STUN/TURN servers, user and media flags; asProps gives
 * them to the JS side as the root view's props.
 */
public class ZYITWattConferenceOptions implements Parcelable {
    private URL serverURL;
    private String room;
    private ArrayList<Bundle> stunServers;
    private boolean welcomePageEnabled;
    private boolean audioOnly;
    private boolean audioMuted;
    private boolean videoMuted;
    private ZYITWattUserInfo userInfo;
    private String mucAddress;
    private int boshPort;

    public static class Builder {
        private final ZYITWattConferenceOptions o = new ZYITWattConferenceOptions();

        public Builder setServerURL(URL url) {
            o.serverURL = url;
            return this;
        }

        public Builder setRoom(String room) {
            o.room = room;
            return this;
        }

        public Builder setStunServers(ArrayList<Bundle> stunServers) {
            o.stunServers = stunServers;
            return this;
        }

        public Builder setWelcomePageEnabled(boolean enabled) {
            o.welcomePageEnabled = enabled;
            return this;
        }

        public Builder setAudioOnly(boolean audioOnly) {
            o.audioOnly = audioOnly;
            return this;
        }

        public Builder setAudioMuted(boolean muted) {
            o.audioMuted = muted;
            return this;
        }

        public Builder setVideoMuted(boolean muted) {
            o.videoMuted = muted;
            return this;
        }

        public Builder setUserInfo(ZYITWattUserInfo userInfo) {
            o.userInfo = userInfo;
            return this;
        }

        public Builder setMucAddress(String mucAddress) {
            o.mucAddress = mucAddress;
            return this;
        }

        public Builder setBoshPort(int boshPort) {
            o.boshPort = boshPort;
            return this;
        }

        public ZYITWattConferenceOptions build() {
            ZYITWattConferenceOptions c = new ZYITWattConferenceOptions();
            c.serverURL = o.serverURL;
            c.room = o.room;
            c.stunServers = o.stunServers;
            c.welcomePageEnabled = o.welcomePageEnabled;
            c.audioOnly = o.audioOnly;
            c.audioMuted = o.audioMuted;
            c.videoMuted = o.videoMuted;
            c.userInfo = o.userInfo;
            c.mucAddress = o.mucAddress;
            c.boshPort = o.boshPort;
            return c;
        }
    }

    private ZYITWattConferenceOptions() {
    }

    private ZYITWattConferenceOptions(Parcel in) {
        String url = in.readString();
        try {
            serverURL = url == null ? null : new URL(url);
        } catch (MalformedURLException e) {
            serverURL = null;
        }
        room = in.readString();
        stunServers = in.createTypedArrayList(Bundle.CREATOR);
        welcomePageEnabled = in.readByte() != 0;
        audioOnly = in.readByte() != 0;
        audioMuted = in.readByte() != 0;
        videoMuted = in.readByte() != 0;
        Bundle user = in.readBundle(getClass().getClassLoader());
        userInfo = user == null ? null : new ZYITWattUserInfo(user);
        mucAddress = in.readString();
        boshPort = in.readInt();
    }

    public URL getServerURL() {
        return serverURL;
    }

    public String getMucAddress() {
        return mucAddress;
    }

    public int getBoshPort() {
        return boshPort;
    }

    public boolean getAudioOnly() {
        return audioOnly;
    }

    public boolean getAudioMuted() {
        return audioMuted;
    }

    public boolean getVideoMuted() {
        return videoMuted;
    }

    public Bundle asProps() {
        Bundle props = new Bundle();
        Bundle config = new Bundle();
        config.putBoolean("audioOnly", audioOnly);
        config.putBoolean("startWithAudioMuted", audioMuted);
        config.putBoolean("startWithVideoMuted", videoMuted);
        if (mucAddress != null) {
            config.putString("mucAddress", mucAddress);
        }
        config.putInt("boshPort", boshPort);
        if (stunServers != null) {
            config.putParcelableArrayList("stunServers", stunServers);
        }
        props.putBundle("config", config);
        if (serverURL != null) {
            props.putString("serverURL", serverURL.toString());
        }
        if (room != null) {
            props.putString("room", room);
        }
        if (userInfo != null) {
            props.putBundle("userInfo", userInfo.asBundle());
        }
        props.putBoolean("welcomePageEnabled", welcomePageEnabled);
        return props;
    }

    public static final Creator<ZYITWattConferenceOptions> CREATOR = new Creator<ZYITWattConferenceOptions>() {
        @Override
        public ZYITWattConferenceOptions createFromParcel(Parcel in) {
            return new ZYITWattConferenceOptions(in);
        }

        @Override
        public ZYITWattConferenceOptions[] newArray(int size) {
            return new ZYITWattConferenceOptions[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverURL == null ? null : serverURL.toString());
        dest.writeString(room);
        dest.writeTypedList(stunServers);
        dest.writeByte((byte) (welcomePageEnabled ? 1 : 0));
        dest.writeByte((byte) (audioOnly ? 1 : 0));
        dest.writeByte((byte) (audioMuted ? 1 : 0));
        dest.writeByte((byte) (videoMuted ? 1 : 0));
        dest.writeBundle(userInfo == null ? null : userInfo.asBundle());
        dest.writeString(mucAddress);
        dest.writeInt(boshPort);
    }
}
