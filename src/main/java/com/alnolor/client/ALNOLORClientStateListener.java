package com.alnolor.client;

import com.alnolor.client.core.listener.ClientListener;
import com.alnolor.client.exceptions.ALNOLORException;

/**
 * Each lifecycle step has a success callback and a failure callback that receives a
 * ALNOLORException.
 */
public interface ALNOLORClientStateListener extends ClientListener {
    void onStarted();

    void onStartFailure(ALNOLORException exc);

    void onStopped();

    void onStopFailure(ALNOLORException e);

    void onPaused();

    void onPauseFailure(ALNOLORException e);

    void onResumed();

    void onResumeFailure(ALNOLORException e);
}
