package com.garvira.start;

/*
 * Usage (in a Robolectric test): AppHarness app = AppHarness.boot(); List<String> out = app.call("Module.method [json]");
 * boot() points the app's server settings (prefs "alnolor.sdk") at 127.0.0.1 where the test set none, then runs
 * MainApplication (the manifest's application) and MainActivity through resume (without them in the build, only the
 * React context with NewtonPackage). call() invokes that @ReactMethod of the module
 * the app registered (ReactNativeHost -> getPackages -> NewtonPackage) and returns what reached JS since the last
 * call: "resolve M.m <json>", "reject M.m {code,message}", "callback M.m <json args>", "event <name> <json>",
 * "return M.m <json>" (synchronous methods), "error M.m <exception>". JSON values become String/int/double/
 * boolean/ReadableMap/ReadableArray by parameter type; a Promise parameter takes no JSON value, a Callback one a
 * placeholder (e.g. null). It waits up to -Dwait ms (default 20000) for a Promise or Callback to answer.
 * app.module("Name") gives a module, app.lines() all lines since boot, app.phone() what the phone showed since the last
 * look. AppStart is the start command.
 */

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alnolor.sdk.utils.crypto.SessionCipher;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.garvira.NewtonPackage;
import com.garvira.standin.CloudServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class AppHarness {
  private final List<String> out = Collections.synchronizedList(new ArrayList<>());
  public Application app;
  public ActivityController<? extends Activity> activity;
  private ReactInstanceManager manager;
  private int cursor;
  private Map<String, Notification> notifications = new HashMap<>();
  private int dialogs;

  @SuppressWarnings("unchecked")
  public static AppHarness boot() {
    AppHarness h = new AppHarness();
    ReactContext.setJSSide((call, args) -> {
      if (call.equals("RCTDeviceEventEmitter.emit")) h.out.add("event " + args[0] + " " + json(args[1]));
      else h.out.add("js " + call + " " + json(args));
    });
    h.app = RuntimeEnvironment.getApplication();
    com.alnolor.sdk.fota.FotaConnector.configure("127.0.0.1", 0); // FOTA (e.g. the update check after consent) stays on this machine unless a test points it at its stand-in
    // the app's own server settings point at this machine unless the test set them
    SharedPreferences.Editor settings = h.app.getSharedPreferences("alnolor.sdk", Context.MODE_PRIVATE).edit();
    for (String key : new String[] {"zy.zot.server", "zy.zot.dnsserverIP", "zy.zot.dnsserverDomain", "zyit.app.fota.domain"}) {
      if (!h.app.getSharedPreferences("alnolor.sdk", Context.MODE_PRIVATE).contains(key)) settings.putString(key, "127.0.0.1");
    }
    settings.commit();
    // the push AIDL service of another package is not installed here: binding to it fails, as on a device without it
    shadowOf(h.app).declareActionUnbindable("com.norterix.pushsdk.aidl.AidlService");
    if (h.app instanceof ReactApplication) {
      h.manager = ((ReactApplication) h.app).getReactNativeHost().getReactInstanceManager();
      try {
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName("com.garvira.MainActivity");
        h.activity = Robolectric.buildActivity(main).setup();
      } catch (ClassNotFoundException e) {
        System.err.println("AppHarness: MainActivity is not in the build; React context only");
      }
    } else {
      h.manager = ReactInstanceManager.builder().setApplication(h.app).addPackage(new NewtonPackage()).build();
    }
    if (!h.manager.hasStartedCreatingInitialContext()) h.manager.createReactContextInBackground();
    h.idle();
    h.cursor = h.out.size();
    return h;
  }

  public Map<String, NativeModule> modules() {
    return manager().getCurrentReactContext().getNativeModules();
  }

  /** The React instance the app runs now (a restart of the app makes a new one). */
  public ReactInstanceManager manager() {
    return app instanceof ReactApplication ? ((ReactApplication) app).getReactNativeHost().getReactInstanceManager() : manager;
  }

  @SuppressWarnings("unchecked")
  public <T> T module(String name) {
    return (T) modules().get(name);
  }

  public List<String> lines() {
    synchronized (out) {
      return new ArrayList<>(out);
    }
  }

  public void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lines that reached JS since the last call (or boot) returned. */
  public List<String> news() {
    idle();
    synchronized (out) {
      List<String> l = new ArrayList<>(out.subList(cursor, out.size()));
      cursor = out.size();
      return l;
    }
  }

  /** Plays one JS call "Module.method [json args]"; returns the lines that reached JS since the last call. */
  public List<String> call(String line) throws Exception {
    int start = out.size();
    line = line.trim();
    int sp = line.indexOf(' ');
    String target = sp < 0 ? line : line.substring(0, sp);
    JSONArray json = new JSONArray(sp < 0 ? "[]" : line.substring(sp + 1).trim());
    int dot = target.lastIndexOf('.');
    NativeModule module = modules().get(target.substring(0, dot));
    if (module == null) throw new IllegalArgumentException("no module " + target.substring(0, dot) + " in " + modules().keySet());
    Method method = find(module, target.substring(dot + 1), json.length());
    Class<?>[] types = method.getParameterTypes();
    Object[] args = new Object[types.length];
    boolean waits = false;
    int j = 0;
    for (int i = 0; i < types.length; i++) {
      if (types[i] == Promise.class) {
        args[i] = new PromiseImpl(a -> out.add("resolve " + target + " " + json(a[0])), a -> out.add("reject " + target + " " + json(a[0])));
        waits = true;
      } else if (types[i] == Callback.class) {
        j++;
        args[i] = (Callback) a -> out.add("callback " + target + " " + json(a));
        waits = true;
      } else {
        args[i] = arg(types[i], j < json.length() ? json.get(j) : JSONObject.NULL);
        j++;
      }
    }
    try {
      Object r = method.invoke(module, args);
      if (method.getAnnotation(ReactMethod.class).isBlockingSynchronousMethod()) out.add("return " + target + " " + json(r));
    } catch (InvocationTargetException e) {
      e.getCause().printStackTrace();
      out.add("error " + target + " " + e.getCause());
      waits = false;
    }
    long end = System.currentTimeMillis() + Long.getLong("wait", 20000);
    do {
      idle();
      if (!waits || out.size() > start || ShadowBiometricPrompt.getCurrentPrompt() != null) break; // or the phone asks for a finger
      Thread.sleep(10);
    } while (System.currentTimeMillis() < end);
    return news();
  }

  /**
   * What the phone showed since the last look: "notification <title>: <text> [<actions>]" (posted, or "(updated)" under the same id),
   * "dialog <title>: <message> [<button> (<id>), ...]", "start <action> <data> <component>" for each activity started. A
   * start of MainActivity reaches the running one (singleTask), or launches it anew once the app finished it (the app's
   * restart), followed by "bundle <the JS bundle that the new React host loads>".
   */
  public List<String> phone() throws Exception {
    idle();
    List<String> l = new ArrayList<>();
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    Map<String, Notification> now = new HashMap<>();
    for (StatusBarNotification s : nm.getActiveNotifications()) {
      Notification n = shadowOf(nm).getNotification(s.getTag(), s.getId());
      String key = s.getTag() + "/" + s.getId();
      now.put(key, n);
      if (notifications.get(key) == n) continue;
      String actions = "";
      for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) actions += (actions.isEmpty() ? " [" : ", ") + a.title;
      l.add("notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
          + (actions.isEmpty() ? "" : actions + "]") + (notifications.containsKey(key) ? " (updated)" : ""));
    }
    notifications = now;
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (Dialog d : shown.subList(Math.min(dialogs, shown.size()), shown.size())) {
      String title = "", message = "", buttons = "";
      for (TextView t : texts(d.getWindow().getDecorView(), new ArrayList<>())) {
        String id = t.getId() == View.NO_ID ? "" : t.getResources().getResourceEntryName(t.getId());
        String text = t.getText().toString().trim();
        if (t instanceof Button) buttons += (buttons.isEmpty() ? "" : ", ") + text + " (" + id + ")";
        else if (id.toLowerCase().contains("title")) title = text;
        else if (!text.isEmpty()) message += (message.isEmpty() ? "" : " ") + text;
      }
      l.add("dialog " + title + ": " + message + " [" + buttons + "]");
    }
    dialogs = shown.size();
    for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
      l.add("start " + i.getAction() + " " + i.getDataString() + " " + (i.getComponent() == null ? null : i.getComponent().flattenToShortString()));
      if (activity == null || i.getComponent() == null || !i.getComponent().getClassName().equals("com.garvira.MainActivity")) continue;
      if (!activity.get().isFinishing()) {
        activity.newIntent(i);
        continue;
      }
      activity.pause().stop().destroy();
      activity = Robolectric.buildActivity(activity.get().getClass(), i).setup();
      idle();
      l.add("bundle " + manager().getSourceUrl());
    }
    return l;
  }

  /** The visible TextViews (and Buttons) under a view, in layout order. */
  private static List<TextView> texts(View v, List<TextView> found) {
    if (v.getVisibility() != View.VISIBLE) return found;
    if (v instanceof TextView) found.add((TextView) v);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), found);
    return found;
  }

  /**
   * The phone's geofencing, which Robolectric leaves out: keeps each proximity alert the app adds and, as the phone
   * moves, sends its intent on entering or leaving (from an unknown state, only entering is told, as Android does).
   */
  @Implements(LocationManager.class)
  public static class ShadowGeofences extends ShadowLocationManager {
    private static final Map<PendingIntent, double[]> alerts = new LinkedHashMap<>(); // latitude, longitude, radius, inside (1, 0, -1 unknown)
    private static Location fix; // where the phone is: its GPS keeps telling it, also to a listener that comes later

    @Implementation
    @Override
    protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
      super.requestLocationUpdates(provider, minTime, minDistance, listener);
      Location at = fix;
      if (at != null) new Handler(Looper.myLooper()).post(() -> listener.onLocationChanged(at));
    }

    @Implementation
    protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) throws Exception {
      double[] alert = {latitude, longitude, radius, -1};
      alerts.put(intent, alert);
      if (fix != null) cross(RuntimeEnvironment.getApplication(), fix, intent, alert); // told at once where the phone is
    }

    /** Moves the phone: a fix to the app's location listeners, then the intents of the alerts it crossed. */
    public static void move(Context context, double latitude, double longitude) throws Exception {
      Location at = new Location(LocationManager.GPS_PROVIDER);
      at.setLatitude(latitude);
      at.setLongitude(longitude);
      at.setAccuracy(1);
      at.setTime(System.currentTimeMillis());
      at.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
      fix = at;
      shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(at);
      for (Map.Entry<PendingIntent, double[]> a : alerts.entrySet()) cross(context, at, a.getKey(), a.getValue());
    }

    private static void cross(Context context, Location at, PendingIntent intent, double[] alert) throws Exception {
      float[] distance = new float[1];
      Location.distanceBetween(at.getLatitude(), at.getLongitude(), alert[0], alert[1], distance);
      double inside = distance[0] <= alert[2] ? 1 : 0;
      if (inside != alert[3] && (inside == 1 || alert[3] == 1)) {
        intent.send(context, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, inside == 1));
      }
      alert[3] = inside;
    }
  }

  private static Method find(NativeModule module, String name, int given) {
    Method best = null;
    for (Method m : module.getClass().getMethods()) {
      if (!m.getName().equals(name) || m.getAnnotation(ReactMethod.class) == null) continue;
      int n = 0;
      for (Class<?> t : m.getParameterTypes()) if (t != Promise.class) n++;
      if (best == null || n == given) best = m;
    }
    if (best == null) throw new IllegalArgumentException("no @ReactMethod " + module.getName() + "." + name);
    best.setAccessible(true);
    return best;
  }

  private static Object arg(Class<?> t, Object v) throws Exception {
    boolean nul = v == JSONObject.NULL;
    if (t == int.class || t == Integer.class) return nul ? (t == int.class ? 0 : null) : ((Number) v).intValue();
    if (t == double.class || t == Double.class) return nul ? (t == double.class ? 0d : null) : ((Number) v).doubleValue();
    if (t == long.class || t == Long.class) return nul ? (t == long.class ? 0L : null) : ((Number) v).longValue();
    if (t == float.class || t == Float.class) return nul ? (t == float.class ? 0f : null) : ((Number) v).floatValue();
    if (t == boolean.class || t == Boolean.class) return nul ? (t == boolean.class ? false : null) : (Boolean) v;
    if (nul) return null;
    if (t == String.class) return v.toString();
    return bridge(v);
  }

  /** JSON to the bridge's values: objects to maps, arrays to arrays, numbers to Double. */
  private static Object bridge(Object v) throws Exception {
    if (v instanceof JSONObject) {
      WritableNativeMap map = new WritableNativeMap();
      for (Iterator<String> it = ((JSONObject) v).keys(); it.hasNext(); ) {
        String k = it.next();
        map.values().put(k, bridge(((JSONObject) v).get(k)));
      }
      return map;
    }
    if (v instanceof JSONArray) {
      WritableNativeArray array = new WritableNativeArray();
      for (int i = 0; i < ((JSONArray) v).length(); i++) array.values().add(bridge(((JSONArray) v).get(i)));
      return array;
    }
    if (v == JSONObject.NULL) return null;
    if (v instanceof Number) return ((Number) v).doubleValue();
    return v;
  }

  /** An installable package for a release: the app's own resource APK that aapt built. */
  public static byte[] apk() throws Exception {
    java.util.Properties p = new java.util.Properties();
    p.load(AppHarness.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties"));
    return java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(p.getProperty("android_resource_apk")));
  }

  /** The app's own settings pointed at the cloud stand-in; callers add their own keys, then commit. */
  public static SharedPreferences.Editor useCloud(CloudServer cloud) throws Exception {
    SessionCipher.serverPublicKey = cloud.publicKey();
    return RuntimeEnvironment.getApplication().getSharedPreferences("alnolor.sdk", Context.MODE_PRIVATE).edit()
        .putString("zy.zot.server", "127.0.0.1").putInt("zy.zot.server.port", cloud.port()).putInt("zy.zot.tenantId", cloud.tenantId)
        .putString("zy.zot.dnsserverIP", "127.0.0.1").putString("zy.zot.dnsserverDomain", "127.0.0.1")
        .putInt("zy.zot.dnsserverPort", cloud.port());
  }

  /** Clears static fields ("package.Class.field"): the SDK's singletons outlive a test in Robolectric's sandbox. */
  public static void reset(String... fields) throws Exception {
    for (String f : fields) {
      Field field = Class.forName(f.substring(0, f.lastIndexOf('.'))).getDeclaredField(f.substring(f.lastIndexOf('.') + 1));
      field.setAccessible(true);
      field.set(null, null);
    }
  }

  /** Puts the phone on the Wi-Fi device's hotspot "dev_ap" (beside a network "home"): its address makes the gateway 127.0.0.1. */
  public static void onHotspot(Context context) throws Exception {
    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo onHotspot = ShadowWifiInfo.newInstance();
    shadowOf(onHotspot).setSSID("dev_ap");
    shadowOf(onHotspot).setInetAddress(InetAddress.getByName("127.0.0.5"));
    shadowOf(onHotspot).setSupplicantState(SupplicantState.COMPLETED);
    shadowOf(wm).setConnectionInfo(onHotspot);
    shadowOf(wm).setScanResults(Arrays.asList(ShadowScanResult.newInstance("dev_ap", "02:00:00:00:00:01", "[ESS]", -40, 2412),
        ShadowScanResult.newInstance("home", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -50, 2437)));
  }

  /** What JS would see, as JSON text. */
  public static String json(Object v) {
    Object j = toJson(v);
    if (j instanceof Number) return numberText((Number) j);
    return (j instanceof String ? JSONObject.quote((String) j) : String.valueOf(j)).replace("\\/", "/");
  }

  private static String numberText(Number n) {
    try {
      return JSONObject.numberToString(n);
    } catch (Exception e) {
      return String.valueOf(n);
    }
  }

  private static Object toJson(Object v) {
    try {
      if (v instanceof WritableNativeMap) v = ((WritableNativeMap) v).values();
      if (v instanceof WritableNativeArray) v = ((WritableNativeArray) v).values();
      if (v instanceof Bundle) {
        JSONObject o = new JSONObject();
        for (String k : ((Bundle) v).keySet()) o.put(k, toJson(((Bundle) v).get(k)));
        return o;
      }
      if (v instanceof Map) {
        JSONObject o = new JSONObject();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) o.put(String.valueOf(e.getKey()), toJson(e.getValue()));
        return o;
      }
      if (v instanceof Iterable || v instanceof Object[]) {
        JSONArray a = new JSONArray();
        for (Object e : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : (Iterable<?>) v) a.put(toJson(e));
        return a;
      }
      if (v == null) return JSONObject.NULL;
      if (v instanceof Number || v instanceof Boolean || v instanceof String) return v;
      if (v instanceof ReadableMap) return toJson(((ReadableMap) v).toHashMap());
      if (v instanceof ReadableArray) return toJson(((ReadableArray) v).toArrayList());
      return String.valueOf(v);
    } catch (Exception e) {
      return String.valueOf(v);
    }
  }
}
