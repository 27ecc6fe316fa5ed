/*
 * Boots the app through AppHarness and checks what the main activity and MainApplication report to
 * JS for screen sizes, the lead image, the consent flag, exit and foreground state, and clicks on
 * the last-device notification.
 */
package com.garvira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.garvira.start.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void screenSizesReachJSAtStartAndOnRequest() throws Exception {
    AppHarness app = AppHarness.boot();
    // screenHeight 446 is fullScreenHeight 470 less statusBarHeight 24, and the getter calls must
    // answer with the same numbers.
    assertTrue(app.lines().contains("event ScreenPropsEvent {\"screenHeight\":446,\"height\":470,\"fullScreenHeight\":470,"
        + "\"screenWidth\":320,\"width\":320,\"statusBarHeight\":24,\"bottomStatusBarHeight\":0}"));
    assertEquals(Collections.singletonList("resolve ZYAccountModule.getScreenWidth 320"), app.call("ZYAccountModule.getScreenWidth []"));
    assertEquals(Collections.singletonList("resolve ZYAccountModule.getScreenHeight 446"), app.call("ZYAccountModule.getScreenHeight []"));
    assertEquals(Collections.singletonList("resolve ZYAccountModule.getFullScreenHeight 470"), app.call("ZYAccountModule.getFullScreenHeight []"));
  }

  @Test
  public void leadImageShowsAndHides() throws Exception {
    AppHarness app = AppHarness.boot();
    // ivLead is looked up once, and its visibility is read after each call.
    View lead = app.activity.get().findViewById(R.id.ivLead);
    app.call("ZYAccountModule.hideLeadImg []");
    assertEquals(View.GONE, lead.getVisibility());
    app.call("ZYAccountModule.showLeadImg []");
    assertEquals(View.VISIBLE, lead.getVisibility());
  }

  @Test
  public void leavingTheLeadRouteRecordsConsent() throws Exception {
    AppHarness app = AppHarness.boot();
    // Leaving Lead for Help leaves the consent flag false, while leaving Lead for Devs sets it.
    app.call("ZYAccountModule.updateRouteName [\"Lead\"]");
    app.call("ZYAccountModule.updateRouteName [\"Help\"]");
    assertFalse(MainApplication.getInstance().hadAgreen());
    app.call("ZYAccountModule.updateRouteName [\"Lead\"]");
    app.call("ZYAccountModule.updateRouteName [\"Devs\"]");
    assertTrue(MainApplication.getInstance().hadAgreen());
  }

  @Test
  public void exitFinishesTheActivityAndTheAppGoesToTheBackground() throws Exception {
    AppHarness app = AppHarness.boot();
    assertTrue(MainApplication.getInstance().isForeground());
    // exitAPP resolves true and finishes the activity, and the app is then checked as being in the
    // background after the activity is paused, stopped and destroyed.
    assertEquals(Collections.singletonList("resolve ZYAccountModule.exitAPP true"), app.call("ZYAccountModule.exitAPP []"));
    assertTrue(app.activity.get().isFinishing());
    app.activity.pause().stop().destroy();
    assertFalse(MainApplication.getInstance().isForeground());
  }

  @Test
  public void tappingALastDeviceInTheNotificationOpensItsPage() throws Exception {
    AppHarness app = AppHarness.boot();
    // One last device, answered with resolve "200", becomes the first action of the first
    // notification, titled with its devName.
    assertEquals(Collections.singletonList("resolve ZYAccountModule.updateLastDevs \"200\""),
        app.call("ZYAccountModule.updateLastDevs [[{\"keyhash\":\"k1\",\"level\":1,\"devTypeId\":3,\"devName\":\"Lamp\"}]]"));
    NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    Notification.Action action = shadowOf(nm).getAllNotifications().get(0).actions[0];
    assertEquals("Lamp", action.title.toString());
    // Replaying the action's saved intent as a new intent must emit a NotificationClickEvent for
    // the DevControl page that carries the device's keyhash and name.
    app.activity.newIntent(shadowOf(action.actionIntent).getSavedIntent());
    String event = app.news().get(0);
    assertTrue(event, event.startsWith("event NotificationClickEvent {\"page\":\"DevControl\",\"device\":{"));
    assertTrue(event, event.contains("\"keyhash\":\"k1\"") && event.contains("\"devName\":\"Lamp\""));
  }
}
