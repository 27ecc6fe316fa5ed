/*
 * Activity that shows a conference view held by a fragment and routes Android lifecycle,
 * permission and result callbacks to ZYITWattActivityDelegate. Options come either as a parcelable
 * extra under a custom action or from a VIEW intent whose data URI becomes the room. initialize
 * registers this activity as the view listener and joins with those options. Leaving clears the
 * view's options; destroying also stops the ongoing-conference service and emits a native_hangup
 * event to React, and a terminated conference finishes the activity.
 */
package com.norterix.watt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.PermissionListener;
import com.norterix.watt.log.ZYITWattLogger;

import java.util.Map;

public class ZYITWattActivity extends FragmentActivity
    implements ZYITWattActivityInterface ,ZYITWattViewListener{
    protected static final String TAG = "ZYITWattActivity";
    /**
     * Custom action that makes getConferenceOptions read the parcelable extra stored under the key
     * below.
     */
    private static final String ACTION_JITSI_MEET_CONFERENCE
        = "org.jitsi.meet.CONFERENCE";
    private static final String JITSI_MEET_CONFERENCE_OPTIONS
        = "JitsiMeetConferenceOptions";

    public static void launch(Context context, ZYITWattConferenceOptions options) {
        Intent intent = new Intent(context, ZYITWattActivity.class);
        intent.setAction(ACTION_JITSI_MEET_CONFERENCE);
        intent.putExtra(JITSI_MEET_CONFERENCE_OPTIONS, options);
        context.startActivity(intent);
    }

    /**
     * The string is passed as the room of a freshly built options object.
     */
    public static void launch(Context context, String url) {
        launch(context,new ZYITWattConferenceOptions.Builder()
                .setRoom(url).build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jitsi_meet);
        // A subclass returns true from extraInitialize to take over setup; then no listener is set
        // and nothing is joined here.
        if (!extraInitialize()) {
            initialize();
        }
    }

    protected boolean extraInitialize() {
        return false;
    }

    @Override
    public void onDestroy() {
        leave();

        // Connections are aborted only in ConnectionService mode.
        if (AudioModeModule.useConnectionService()) {
            ConnectionService.abortConnections();
        }
        ZYITWattOngoingConferenceService.abort(this);

        ZYITWattLogger.i(TAG+" onDestory ");

        WritableNativeMap nativeMap = new WritableNativeMap();
        nativeMap.putString("hangup", "native_hangup");
        // Tells the React side that the native screen hung up; the event name and the payload
        // value are the same string.
        ReactInstanceManagerHolder.emitEvent("native_hangup", nativeMap);

        super.onDestroy();
    }

    @Override
    public void finish() {
        // Clears the view's options before finishing; onDestroy calls leave again.
        leave();
        super.finish();
    }

    /**
     * Relies on the layout holding a ZYITWattFragment under the id jitsiFragment.
     */
    protected ZYITWattView getWattView() {
        return
                ((ZYITWattFragment) getSupportFragmentManager().findFragmentById(R.id.jitsiFragment))
                        .getWattView();
    }

    public void join(String url) {
        join(new ZYITWattConferenceOptions.Builder()
                .setRoom(url)
                .build());
    }

    public void join(ZYITWattConferenceOptions options) {
        getWattView().resetOptions(options);
    }


    public void leave() {
        getWattView().clearOptions();
    }

    /**
     * Returns null for any other action or for a VIEW intent without data.
     */
    private ZYITWattConferenceOptions getConferenceOptions(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                return new ZYITWattConferenceOptions.Builder()
                        .setRoom(uri.toString())
                        .build();
            }
        } else if (ACTION_JITSI_MEET_CONFERENCE.equals(action)) {
            return intent.getParcelableExtra(JITSI_MEET_CONFERENCE_OPTIONS);
        }
        return null;
    }

    protected void initialize(){
        // The listener is set before joining so that join callbacks reach this activity.
        getWattView().setListener(this);
        join(getConferenceOptions(getIntent()));
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        ZYITWattActivityDelegate.onActivityResult(
                this,
                requestCode,
                resultCode,
                data);
    }

    @Override
    public void onBackPressed() {
        ZYITWattActivityDelegate.onBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        ZYITWattConferenceOptions options = getConferenceOptions(intent);
        // New options rejoin in the existing view; any other intent goes to the delegate.
        if (options != null) {
            join(options);
        } else {
            ZYITWattActivityDelegate.onNewIntent(intent);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Enters picture-in-picture when the user navigates away.
        getWattView().enterPictureInPicture();
    }

    @Override
    public void requestPermissions(
            String[] permissions,
            int requestCode,
            PermissionListener listener) {
        ZYITWattActivityDelegate.requestPermissions(this, permissions, requestCode, listener);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        ZYITWattActivityDelegate.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);
    }

    @Override
    public void onConferenceJoined(Map<String, Object> data) {
        ZYITWattLogger.i("Conference joined: " + data);
        // Keeps an ongoing-conference service running while the call lasts.
        ZYITWattOngoingConferenceService.launch(this);
    }

    @Override
    public void onConferenceTerminated(Map<String, Object> data) {
        ZYITWattLogger.i("Conference terminated: " + data);
        finish();
    }

    @Override
    public void onConferenceWillJoin(Map<String, Object> data) {
        ZYITWattLogger.i("Conference will join: " + data);
    }
}
