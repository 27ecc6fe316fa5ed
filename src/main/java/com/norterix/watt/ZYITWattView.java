package com.norterix.watt;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.os.Bundle;

import com.facebook.react.bridge.ReadableMap;
import com.norterix.watt.log.ZYITWattLogger;

/**
 * The conference view: renders the JS conference app "App" with the options' props and tells its
 * listener when the conference is joined or ends.
 */
public class ZYITWattView extends BaseReactView {
    private ZYITWattViewListener listener;

    public ZYITWattView(Context context) {
        super(context);
    }

    public void setListener(ZYITWattViewListener listener) {
        this.listener = listener;
    }

    /**
     * Joins the conference of these options, over the SDK defaults.
     */
    public void resetOptions(ZYITWattConferenceOptions options) {
        Bundle props = ZYITWatt.getDefaultProps();
        if (options != null) {
            props.putAll(options.asProps());
        }
        createReactRootView("App", props);
    }

    /**
     * Leaves the conference: the app is rendered again with no options.
     */
    public void clearOptions() {
        createReactRootView("App", new Bundle());
    }

    public void enterPictureInPicture() {
        Context context = getContext();
        try {
            ((Activity) context).enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        } catch (Exception e) {
            ZYITWattLogger.e(e, "enterPictureInPicture failed");
        }
    }

    @Override
    protected void onExternalAPIEvent(String name, ReadableMap data) {
        ZYITWattViewListener l = listener;
        if (l == null) {
            return;
        }
        if (CONFERENCE_JOINED.equals(name)) {
            l.onConferenceJoined(data.toHashMap());
        } else if (CONFERENCE_WILL_JOIN.equals(name)) {
            l.onConferenceWillJoin(data.toHashMap());
        } else if (CONFERENCE_TERMINATED.equals(name)) {
            l.onConferenceTerminated(data.toHashMap());
        }
    }
}
