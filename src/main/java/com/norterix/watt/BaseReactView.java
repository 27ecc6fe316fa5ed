package com.norterix.watt;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReadableMap;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A view that renders a React Native app (the conference) in a root view of the app's React
 * instance; events from that app come back through ExternalAPI, addressed by this view's scope.
 */
public abstract class BaseReactView extends FrameLayout {
    static final String CONFERENCE_JOINED = "CONFERENCE_JOINED";
    static final String CONFERENCE_WILL_JOIN = "CONFERENCE_WILL_JOIN";
    static final String CONFERENCE_TERMINATED = "CONFERENCE_TERMINATED";

    private static final Map<String, BaseReactView> views = new ConcurrentHashMap<>();

    private final String externalAPIScope = UUID.randomUUID().toString();
    private ReactRootView reactRootView;

    public BaseReactView(Context context) {
        super(context);
        views.put(externalAPIScope, this);
    }

    public static BaseReactView findViewByExternalAPIScope(String externalAPIScope) {
        return externalAPIScope == null ? null : views.get(externalAPIScope);
    }

    /**
     * Starts (again) the React app with these props, plus the scope its events must carry.
     */
    void createReactRootView(String appName, Bundle props) {
        ReactInstanceManager manager = ReactInstanceManagerHolder.getReactInstanceManager();
        if (manager == null) {
            return;
        }
        props.putString("externalAPIScope", externalAPIScope);
        if (reactRootView != null) {
            reactRootView.unmountReactApplication();
            removeView(reactRootView);
        }
        reactRootView = new ReactRootView(getContext());
        reactRootView.startReactApplication(manager, appName, props);
        addView(reactRootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void dispose() {
        if (reactRootView != null) {
            reactRootView.unmountReactApplication();
            removeView(reactRootView);
            reactRootView = null;
        }
        views.remove(externalAPIScope);
    }

    protected abstract void onExternalAPIEvent(String name, ReadableMap data);
}
