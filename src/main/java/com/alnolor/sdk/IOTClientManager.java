/*
 * Keeps one process-wide IoT client and its event family behind a singleton that registers itself
 * as the listener for client state, online status, incoming events and transmit callbacks, then
 * hands each callback to the app's registered listeners on the main thread. The client is built
 * lazily on a background handler thread that getInstance creates. Start, pause, stop and reconnect
 * requests are queued on that same thread, and a 6 second connect timeout keeps asking for a
 * reconnect until the client reports it is online. Outgoing events go through the event family,
 * and byte payloads are cut into frames of the client's block size. The state fields clientstate,
 * flag_online, toConnect and lastIotStartTime are written by both the callbacks and the queued
 * work, and getInstance must run before any start or stop request because those use
 * instance.handlerAsync.
 */
package com.alnolor.sdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.alnolor.client.ALNOLORClientStateListener;
import com.alnolor.client.IotClientBase;
import com.alnolor.client.IotClientFactory;
import com.alnolor.client.IotClientImpl;
import com.alnolor.client.SdkHandle;
import com.alnolor.client.core.AlnolorStatus;
import com.alnolor.client.exceptions.ALNOLORException;
import com.alnolor.client.remote.api.AlnolorRemoteApi;
import com.alnolor.common.endpoint.gen.ZyEventData;
import com.alnolor.sdk.entity.DeviceAttr;
import com.alnolor.sdk.utils.ValueParser;
import com.alnolor.zy.event.ZYEventFamily;
import com.alnolor.zy.event.ZYEventFamily.CallbackEventFunType;
import com.alnolor.zy.event.ZYEventResponseAndChildDevListener;
import com.alnolor.zy.event.ZYEventResponseListener;
import com.alnolor.zy.event.ZYEventResponseListenerBase;
import com.alnolor.zy.event.ZYEventResponseListenerBaseNew;
import com.alnolor.zy.event.ZYEventResponseListenerWithResponse;
import com.alnolor.zy.event.ZYEventResponseWithDevListener;
import com.alnolor.zy.event.ZYEventWithTargetType;
import com.alnolor.zy.event.ALNOLORTransmitStatusListener;
import com.alnolor.zy.event.ZYOnlyInternalTransmitListener;
import com.alnolor.zy.event.ZYOnlyZyContentTransmitListenerInternal;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes.CallbackTransmit;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes.TransmitAuthType;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes.TransmitEncryptType;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes.TransmitQOSLevelType;
import com.alnolor.protocol.status.Online;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the client, online and event-family listener interfaces so that it can be passed as
 * the callback target to the client factory, to Online and to the event family. Each callback is
 * then sent on to the app listeners kept in the lists below.
 */
public class IOTClientManager implements ALNOLORClientStateListener,ZYEventResponseAndChildDevListener
													, ZYEventResponseWithDevListener, ZYOnlyInternalTransmitListener, Online.IOTOnlineListener
{
	private static final Logger LOG = LoggerFactory.getLogger(IOTClientManager.class);
	
	/**
	 * Static, so the client is shared no matter who holds the singleton. It is null until
	 * initZYClient builds it, and reInitZYClient drops it before building a new one.
	 */
	private static IotClientBase zyClient;
	
	/**
	 * Cached key hash, stored trimmed. initZYClient may build and stop a temporary client only to
	 * read it when no usable server is set.
	 */
	private String phoneKeyhash;
	
	/**
	 * Taken from the client status in initZYClient. Every send method goes through it, so those
	 * methods need the client to have been built first.
	 */
	private ZYEventFamily mZYEventFamily;
	
	/**
	 * Every app-facing callback is posted here, so app listeners run on the UI thread whatever
	 * thread the SDK calls back on.
	 */
	private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	private Context context;
	private String iotServer;
	/**
	 * Set by onIOTConnect and onIOTDisConnect. The connect-timeout runnable reads it to decide
	 * whether to retry.
	 */
	private boolean isIOTConnected;
	/**
	 * Copy-on-write lists let the main-thread loops iterate while other threads add or remove
	 * listeners.
	 */
	private final List<Online.IOTOnlineListener> onlineListeners = new CopyOnWriteArrayList<Online.IOTOnlineListener>();
	private final List<ZYEventResponseListenerBase> mZYEventFamilyListeners = new CopyOnWriteArrayList<ZYEventResponseListenerBase>();
	/**
	 * Wall-clock time in milliseconds of the last start or reconnect. It throttles repeated
	 * reconnects, and setIOTClientInfo moves it back by 1200 ms.
	 */
	private long lastIotStartTime;
	/**
	 * Block size requested by the app. initClientInfo pushes it into the client only when it is
	 * positive.
	 */
	private int hexTypeSize;
	private ALNOLORClientStateListener clientStateListener;
	/**
	 * -1 when the client has just been created, 1 after onIOTConnect, and 0 after a disconnect, a
	 * stop, or a pause or stop request.
	 */
	private int flag_online = -1;
	/**
	 * 0 when the client has just been created, 1 after onStarted, 2 after onPaused, 3 after
	 * onResumed, and -1 after a stop or a failed start.
	 */
	private int clientstate = 0;
	/**
	 * True while the latest request wants a connection (states 1, 3 and 4). The timeout runnable
	 * retries only while it stays true.
	 */
	private boolean toConnect;
	/**
	 * Handler on the "handler_thread_iot" thread. Client initialisation and all start or stop work
	 * are posted here one after another.
	 */
	private Handler handlerAsync;
	
	private static IOTClientManager instance;
	
	/**
	 * Private, so getInstance is the only way to obtain the object.
	 */
	private IOTClientManager(){
	}

	/**
	 * On a successful submit it first records the child's online attribute as 1 for a login or 0
	 * for a logout, on the caller's thread. It then posts the listener calls to the main thread.
	 */
	private void callbackChildDevLoginOrOutListenerInMainUIThread(final boolean result, final boolean loginResult, final String devIOTId, final String childDevIOTId){
		if(result)
			toUpdateDevOnlineAttr(loginResult?1:0,childDevIOTId);
		// Nothing is posted when no listeners are registered, but the attribute update above has
		// already happened.
		if(mZYEventFamilyListeners.size()>0){
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					for(ZYEventResponseListenerBase mZYEventResponseListener : mZYEventFamilyListeners){
						// A listener that implements both interfaces receives only the
						// child-device callback, because that check comes first.
						if(mZYEventResponseListener instanceof ZYEventResponseAndChildDevListener){
							ZYEventResponseAndChildDevListener mZYEventResponseAndChildDevListener = (ZYEventResponseAndChildDevListener)mZYEventResponseListener;
							if(loginResult)
								mZYEventResponseAndChildDevListener.onIOTSubmitChildDevLoginResult(result, devIOTId, childDevIOTId);
							else
								mZYEventResponseAndChildDevListener.onIOTSubmitChildDevLoginOutResult(result, devIOTId, childDevIOTId);
						} else if(mZYEventResponseListener instanceof ZYEventResponseListener){
							ZYEventResponseListener listener = (ZYEventResponseListener)mZYEventResponseListener;
							listener.onEventForChildDevLoginOrOut(result, loginResult, devIOTId, childDevIOTId);
						}
					}
				}
			});
		}
	}

	/**
	 * For each listener, picks the most specific interface it implements for the given kind of
	 * event. For example, an Event_Qos2_Dev event reaching a listener that implements only
	 * ZYEventResponseListener arrives as onEventForAPP with the read flag set to false.
	 */
	private void callbackEventListener(final ZYEventFamily.CallbackEventFunType funType, final boolean result, final ZyEventData zyData,
									   final String devIOTId, final String childDevIOTId){
		for(ZYEventResponseListenerBase mZYEventResponseListener : mZYEventFamilyListeners){
			ZYEventResponseWithDevListener mZYEventResponseWithDevListener = (mZYEventResponseListener instanceof ZYEventResponseWithDevListener)?(ZYEventResponseWithDevListener) mZYEventResponseListener:null;
			ZYEventResponseAndChildDevListener mZYEventResponseAndChildDevListener = (mZYEventResponseListener instanceof ZYEventResponseAndChildDevListener)?(ZYEventResponseAndChildDevListener)mZYEventResponseListener:null;
			ZYEventResponseListener listener = (mZYEventResponseListener instanceof ZYEventResponseListener)?(ZYEventResponseListener)mZYEventResponseListener:null;
			ZYEventResponseListenerWithResponse listenerWithResponse = (mZYEventResponseListener instanceof ZYEventResponseListenerWithResponse)?(ZYEventResponseListenerWithResponse)mZYEventResponseListener:null;
			Integer mZYEventFamilyListenersSize = mZYEventFamilyListeners.size();
			// The Normal and Qos2 kinds pass false as the read flag to the generic callbacks, and
			// the Read kinds pass true.
			switch (funType) {
				case Event_Normal_Dev:
					if (mZYEventResponseWithDevListener != null) {
						mZYEventResponseWithDevListener.onReceivedIOTEvent(zyData, devIOTId);
					} else if (listener != null) {
						listener.onEventForAPP(zyData, devIOTId, false, result);
					}
					break;
				case Event_Qos2_Dev:
					if(mZYEventResponseWithDevListener!=null){
						mZYEventResponseWithDevListener.onReceivedIOTEventWithNeedResponse(zyData, devIOTId);
					} else if(listenerWithResponse!=null){
						listenerWithResponse.onEventForAPPNeedResponse(zyData, devIOTId);
					} else if(listenerWithResponse==null && listener!=null){
						listener.onEventForAPP(zyData, devIOTId, false, result);
					}
					break;
				case Event_Read_Dev:
					if(mZYEventResponseWithDevListener!=null){
						mZYEventResponseWithDevListener.onReadDevIOTEventResult(zyData, devIOTId, result);
					} else if(listener!=null){
						listener.onEventForAPP(zyData, devIOTId, true, result);
					}
					break;
				case Event_Normal_ChildDev:
					if(mZYEventResponseAndChildDevListener!=null){
						mZYEventResponseAndChildDevListener.onReceivedIOTEventToChildDev(zyData, devIOTId, childDevIOTId);
					} else if(listener!=null){
						listener.onEventForChildDev(zyData, devIOTId, childDevIOTId, false, result);
					}
					break;
				case Event_Qos2_ChildDev:
					if(mZYEventResponseAndChildDevListener!=null){
						mZYEventResponseAndChildDevListener.onReceivedIOTEventToChildDevWithNeedResponse(zyData, devIOTId, childDevIOTId);
					} else if(listenerWithResponse!=null){
						listenerWithResponse.onEventForChildDevNeedResponse(zyData, devIOTId, childDevIOTId);
					} else if(listenerWithResponse==null && listener!=null){
						listener.onEventForChildDev(zyData, devIOTId, childDevIOTId, false, result);
					}
					break;
				case Event_Read_ChildDev:
					if(mZYEventResponseAndChildDevListener!=null){
						mZYEventResponseAndChildDevListener.onReadChildDevIOTEventResult(zyData, devIOTId, result);
					} else if(listener!=null){
						listener.onEventForChildDev(zyData, devIOTId, childDevIOTId, true, result);
					}
					break;
				// Here the plain listener is checked first, then the one with a response, and only
				// then BaseNew, which receives the full data and both ids. zyData must not be
				// null, because its event id is read.
				case Failure:
					if (listener != null) {
						listener.onEventFailureWithEventId(zyData.getEventId());
					} else if (listenerWithResponse != null) {
						listenerWithResponse.onEventFailureWithEventId(zyData.getEventId());
					} else if(mZYEventResponseListener instanceof ZYEventResponseListenerBaseNew){
						ZYEventResponseListenerBaseNew listenerBaseNew = (ZYEventResponseListenerBaseNew)mZYEventResponseListener;
						listenerBaseNew.onFailureIOTEvent(zyData,devIOTId, childDevIOTId);
					}
					break;
			}
		}
	}

	/**
	 * Posts the whole fan-out as one runnable. Nothing is posted if the list is empty at call
	 * time.
	 */
	private void callbackEventListenerInMainUIThread(final ZYEventFamily.CallbackEventFunType funType, final boolean result, final ZyEventData zyData,
													 final String devIOTId, final String childDevIOTId){
		if(mZYEventFamilyListeners.size()>0){
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					callbackEventListener(funType,result,zyData,devIOTId,childDevIOTId);
				}
			});
		}
	}

	/**
	 * Passes a null server, which leaves any server set earlier unchanged.
	 */
	public synchronized static IOTClientManager getInstance(Context context){
		return IOTClientManager.getInstance(context,null);
	}
	
	/**
	 * The first call creates the singleton and starts its background thread. Every call replaces
	 * the context and queues initZYClient, so the client may not exist yet when this returns. A
	 * blank server is ignored.
	 */
	public synchronized static IOTClientManager getInstance(Context context,String iotServer){
		if(instance==null) {
			instance = new IOTClientManager();
			HandlerThread thread = new HandlerThread("handler_thread_iot");
			thread.start();
			// Work reaches this thread as posted Runnables, not as messages.
			instance.handlerAsync = new Handler(thread.getLooper()) {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					int _id = msg.what;
				}
			};
		}
		if(iotServer!=null && iotServer.trim().length()>0)
			instance.iotServer = iotServer;
		instance.context = context;
		// The runnable reads instance.context when it runs, so the context from the latest
		// getInstance call before then is the one used.
		instance.handlerAsync.post(new Runnable() {
			@Override
			public void run() {
				instance.initZYClient(instance.context);
			}
		});
		return instance;
	}

	/**
	 * Configures the server bootstrap, then applies the block size only when a client exists and
	 * hexTypeSize is positive. Any exception is caught and ignored here.
	 */
	private void initClientInfo(){
		try {
			initIOTServerBootstrapIP();
			if (zyClient != null && hexTypeSize > 0) {
                zyClient.setBlockSize(hexTypeSize);
            }
		} catch (Exception e){
		}
	}

	/**
	 * Returns null without a context. Otherwise it stores the cache directory path in the static
	 * IotClientBase.savePath, which every client shares.
	 */
	private String initIOTSavePath(){
		if(context==null)
			return null;
		String idir = (context!=null?context.getPackageName():"")+ "-";
		String savePath = "/";
		// Below API 8 the path stays "/". The result is stored in a static on IotClientBase and
		// shared by every client.
		if (Build.VERSION.SDK_INT >= 8) {
			savePath = context.getCacheDir().getAbsolutePath();
		}
		IotClientBase.savePath = savePath;
		return savePath;
	}

	/**
	 * Does nothing for a blank server or when there is no context, because configure needs the
	 * save path.
	 */
	private void initIOTServerBootstrapIP(){
		if(iotServer!=null && iotServer.trim().length()>0) {
			String savePath = initIOTSavePath();
			if(savePath!=null)
			IotClientBase.configure(iotServer,savePath);
		}
	}

	/**
	 * Only drops the reference; it does not stop the old client. The callers in
	 * toAsyncStartOrStopIOTClient stop it first. The method locks the same monitor as the queued
	 * work, and that lock is reentrant.
	 */
	private synchronized IotClientBase reInitZYClient(Context context){
		if(zyClient!=null)
			zyClient = null;
		return initZYClient(context);
	}

	/**
	 * Returns -1 when there is no client. While online it returns clientstate unchanged. Otherwise
	 * a started (1) or resumed (3) client is reported as 2. For example, clientstate 3 with
	 * flag_online 0 gives 2.
	 */
	public int getClientState(){
		if(zyClient==null)
			return -1;
		if(flag_online==1)
			return clientstate;
		return (clientstate==1||clientstate==3?2:clientstate);
	}
	
	/**
	 * Works in two phases. The first, run only when there is no key hash and no client and the
	 * server is missing, blank or has no dot, builds a temporary client to read the key hash and
	 * then stops it. The second builds the real client whenever there is no client and the server
	 * is not null.
	 */
	protected synchronized IotClientBase initZYClient(Context context) {
		if(phoneKeyhash==null && zyClient==null) {
			// The try block below is the body of this if, with no braces.
			if (iotServer == null || iotServer.trim().length() == 0 || !iotServer.contains("."))
				try {
					SdkHandle clientSDK = new SdkHandle();
					IotClientImpl clientImpl = new IotClientImpl(context, clientSDK);
					IotClientBase zyClient1 = (IotClientBase) IotClientFactory.createClient(clientImpl, this);
					phoneKeyhash = zyClient1.getKeyhash();
					zyClient1.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		if(zyClient==null && iotServer!=null)
			try {
				initIOTSavePath();
				long lastsize = 0;
				lastsize = System.currentTimeMillis();
				SdkHandle clientSDK = new SdkHandle();
				IotClientImpl clientImpl = new IotClientImpl(context, clientSDK);
				// The state is reset before the factory receives this object as its state
				// listener, so callbacks from the new client start from known values.
				clientstate = 0;
				flag_online = -1;
				// Runs before createClient, writing the save path and server into the static
				// IotClientBase configuration.
				initIOTServerBootstrapIP();
				zyClient = (IotClientBase) IotClientFactory.createClient(clientImpl, this);
				lastsize = (System.currentTimeMillis()-lastsize);
				
				AlnolorRemoteApi zyRemoteApi = zyClient.api;
				// Attaching an Online with this as listener is what routes connect and disconnect
				// to onIOTConnect and onIOTDisConnect.
				final Online onlineRemote = new Online();
				zyRemoteApi.setOnline(onlineRemote);
				onlineRemote.addListener(this);
				
				// create the event family lazily and register it on the connection
				AlnolorStatus zyStatus = zyClient.status;
				// The event family lives on the client status and is created and registered on the
				// connection only once per status. maxDataLength is copied only when it is not
				// zero.
				if(zyStatus.eventFamily==null){
					zyStatus.eventFamily = new ZYEventFamily(zyStatus.connection, zyStatus.sdk);
					zyStatus.connection.registerEventFamily(zyStatus.eventFamily);
					if(zyStatus.maxDataLength!=0){
						zyStatus.eventFamily.maxDataLength = zyStatus.maxDataLength;
					}
				}
				mZYEventFamily = zyStatus.eventFamily;
				// Guards against registering twice if the same event family is reached again.
				if(!mZYEventFamily.listeners.contains(this)){
					mZYEventFamily.listeners.add(this);
				}
				
				phoneKeyhash = zyClient.getKeyhash();
				if(phoneKeyhash!=null)
					phoneKeyhash = phoneKeyhash.trim();
				// Repeats the bootstrap configuration and applies hexTypeSize now that the client
				// exists.
				initClientInfo();
				lastsize = (System.currentTimeMillis()-lastsize);
			} catch (Exception e) {
				e.printStackTrace();
			}

		return zyClient;
	}

	/**
	 * Ignores null and duplicates.
	 */
	public void addEventListener(ZYEventResponseListenerBase mZYEventResponseListener){
		if(mZYEventResponseListener!=null && !mZYEventFamilyListeners.contains(mZYEventResponseListener))
			mZYEventFamilyListeners.add(mZYEventResponseListener);
		boolean added = (mZYEventResponseListener!=null && mZYEventFamilyListeners.contains(mZYEventResponseListener));
	}
	
	public void removeEventListener(ZYEventResponseListenerBase mZYEventResponseListener){
		if(mZYEventResponseListener!=null && mZYEventFamilyListeners.contains(mZYEventResponseListener))
			mZYEventFamilyListeners.remove(mZYEventResponseListener);
	}
	
	public void addOnlineStatusListener(Online.IOTOnlineListener onlineListener){
		if(onlineListener!=null && !onlineListeners.contains(onlineListener))
			onlineListeners.add(onlineListener);
	}
	
	public void removeOnlineStatusListener(Online.IOTOnlineListener onlineListener){
		if(onlineListener!=null && onlineListeners.contains(onlineListener))
			onlineListeners.remove(onlineListener);
	}

	/**
	 * Returns the fixed string "-1" whatever happens. The outcome arrives later through
	 * onIOTSubmitChildDevLoginResult. Needs mZYEventFamily to be set.
	 */
	public String childDevLogin(String devIOTId, String childDevIOTId){
		mZYEventFamily.sendChildLoginRequest(devIOTId, childDevIOTId);
		return "-1";
	}

	/**
	 * Returns the fixed string "-2". The outcome arrives through
	 * onIOTSubmitChildDevLoginOutResult.
	 */
	public String childDevLogout(String devIOTId, String childDevIOTId){
		mZYEventFamily.sendChildLogoutRequest(devIOTId, childDevIOTId);
		return "-2";
	}

	@Override
	public void onIOTConnect() {
		// The flags are set on the caller's thread before posting, so getClientState and the
		// timeout runnable see the change without waiting for the main thread.
		flag_online = 1;
		isIOTConnected = true;
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				for(Online.IOTOnlineListener onlineListener : onlineListeners){
					onlineListener.onIOTConnect();
				}
			}
		});
	}

	@Override
	public void onIOTDisConnect() {
		flag_online = 0;
		isIOTConnected = false;
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				for(Online.IOTOnlineListener onlineListener : onlineListeners){
					onlineListener.onIOTDisConnect();
				}
			}
		});
	}

	/**
	 * Sent to every listener whatever its subtype, because the callback is declared on the base
	 * interface.
	 */
	@Override
	public void onEventSyncResponseWithStatus(final boolean result, final int statusCode) {
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				for(ZYEventResponseListenerBase mZYEventResponseListener : mZYEventFamilyListeners){
					mZYEventResponseListener.onEventSyncResponseWithStatus(result, statusCode);
				}
			}
		});
	}

	@Override
	public void onStarted() {
		// When the client is online, getClientState reports this value as 1.
		clientstate = 1;
		zyClient.getKeyhash();
		if(clientStateListener!=null){
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					clientStateListener.onStarted();
				}
			});
		}
	}

	@Override
	public void onStartFailure(final ALNOLORException e) {
		// With -1 here, the next state-1 request rebuilds the client (see the rebuild check in
		// toAsyncStartOrStopIOTClient).
		clientstate = -1;
		if(clientStateListener!=null){
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					clientStateListener.onStartFailure(e);
				}
			});
		}
	}

	@Override
	public void onStopped() {
		// Also tells every online listener that the connection is gone, even when no client-state
		// listener is set.
		clientstate = -1;
		flag_online = 0;
		if(clientStateListener!=null || onlineListeners.size()>0){
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					if (clientStateListener != null)
						clientStateListener.onStopped();
					// The copy-on-write list iterates over the listeners as they were when the loop starts.
					for (Online.IOTOnlineListener onlineListener : onlineListeners) {
						onlineListener.onIOTDisConnect();
					}
				}
			});
		}
	}

	@Override
	public void onStopFailure(final ALNOLORException e) {
		if(clientStateListener!=null){
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					clientStateListener.onStopFailure(e);
				}
			});
		}
	}

	@Override
	public void onPaused() {
		// getClientState reports 2 here whether or not the client is online.
		clientstate = 2;
		if(clientStateListener!=null){
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					clientStateListener.onPaused();
				}
			});
		}
	}

	@Override
	public void onPauseFailure(final ALNOLORException e) {
		if(clientStateListener!=null) {
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					clientStateListener.onPauseFailure(e);
				}
			});
		}
	}

	@Override
	public void onResumed() {
		// While not online, getClientState reports this state as 2.
		clientstate = 3;
		if(clientStateListener!=null) {
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					clientStateListener.onResumed();
				}
			});
		}
	}

	@Override
	public void onResumeFailure(final ALNOLORException e) {
		if(clientStateListener!=null){
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					clientStateListener.onResumeFailure(e);
				}
			});
		}
	}
	
	/**
	 * Holds a single listener that each call replaces. Null turns off forwarding of state
	 * callbacks.
	 */
	public void setClientStateListener(ALNOLORClientStateListener mClientStateListener){
		clientStateListener = mClientStateListener;
	}
	
	@Override
	public void onReceivedIOTEvent(ZyEventData zyData, String devIOTId) {
		// The cached online attribute is updated on the caller's thread before the listener
		// fan-out is posted.
		toFindOnlineAttrAfterReceivedEvent(zyData,devIOTId);
		callbackEventListenerInMainUIThread(CallbackEventFunType.Event_Normal_Dev,false, zyData, devIOTId, null);
	}

	@Override
	public void onReceivedIOTEventWithNeedResponse(ZyEventData zyData, String devIOTId) {
		// The need-response variants skip the online-attribute check.
		callbackEventListenerInMainUIThread(CallbackEventFunType.Event_Qos2_Dev,false, zyData, devIOTId, null);
	}

	@Override
	public void onFailureIOTEvent(ZyEventData zyData, String devIOTId, String childDevIOTId) {
		callbackEventListenerInMainUIThread(CallbackEventFunType.Failure,false, zyData, devIOTId, childDevIOTId);
	}
	
	@Override
	public void onReadDevIOTEventResult(ZyEventData zyData, String devIOTId, boolean result) {
		// Only successful reads update the cached online attribute.
		if(result)
		toFindOnlineAttrAfterReceivedEvent(zyData,devIOTId);
		callbackEventListenerInMainUIThread(CallbackEventFunType.Event_Read_Dev,result, zyData, devIOTId, null);
	}

	@Override
	public void onReceivedIOTEventToChildDev(ZyEventData zyData, String devIOTId, String childDevIOTId) {
		// The online attribute is updated under the parent devIOTId, not the child id.
		toFindOnlineAttrAfterReceivedEvent(zyData,devIOTId);
		callbackEventListenerInMainUIThread(CallbackEventFunType.Event_Normal_ChildDev,false, zyData, devIOTId, childDevIOTId);
	}

	@Override
	public void onReceivedIOTEventToChildDevWithNeedResponse(ZyEventData zyData, String devIOTId, String childDevIOTId) {
		callbackEventListenerInMainUIThread(CallbackEventFunType.Event_Qos2_ChildDev,false, zyData, devIOTId, childDevIOTId);
	}

	@Override
	public void onReadChildDevIOTEventResult(ZyEventData zyData, String devIOTId, boolean result) {
		if(result)
			toFindOnlineAttrAfterReceivedEvent(zyData,devIOTId);
		// Passes null as the child id, because this callback does not carry one.
		callbackEventListenerInMainUIThread(CallbackEventFunType.Event_Read_ChildDev,result, zyData, devIOTId, null);
	}

	@Override
	public void onIOTSubmitChildDevLoginResult(final boolean result, final String devIOTId, final String childDevIOTId) {
		callbackChildDevLoginOrOutListenerInMainUIThread(result,true,devIOTId,childDevIOTId);
	}

	@Override
	public void onIOTSubmitChildDevLoginOutResult(final boolean result, final String devIOTId, final String childDevIOTId) {
		callbackChildDevLoginOrOutListenerInMainUIThread(result,false,devIOTId,childDevIOTId);
	}

	/**
	 * Two attribute names are handled. A remote-login notice sets the SDK login state to false
	 * with code 304. The online or status attribute has its value read: a type 1 string is parsed
	 * with 0 as ValueParser's default, type 2 uses the int value, and any other type gives 0. For
	 * example, type 1 with "1" stores 1.
	 */
	void toFindOnlineAttrAfterReceivedEvent(ZyEventData zyData, String devIOTId) {
		String attrName = zyData.getAttrName();
		if("APPRemoteLogin@zot".equals(attrName)){
			ZYBaseSDK.instance.setLoginState(false, 304, "用户异地登录，SDK token过期");
		} else if("online@zot".equals(attrName) || "status".equals(attrName)){
			int dev_staus = zyData.getAttrType()==1?ValueParser.toInt(zyData.getAttrValue1(),0):(zyData.getAttrType()==2?zyData.getAttrValue2():0);
			toUpdateDevOnlineAttr(dev_staus, devIOTId);
		}
	}

	/**
	 * Entries are keyed by device id. A new entry is named online@zot, and an existing entry keeps
	 * its name and only has its value replaced with the decimal string, such as "0" or "1".
	 */
	void toUpdateDevOnlineAttr(int dev_staus, String devIOTId) {
		DeviceAttr mDeviceAttr = ZYBaseSDK.instance.devAttrs.get(devIOTId);
		if(mDeviceAttr ==null) {
			mDeviceAttr = new DeviceAttr();
			mDeviceAttr.setName("online@zot");
		}
		mDeviceAttr.setValue(String.valueOf(dev_staus));
		ZYBaseSDK.instance.devAttrs.put(devIOTId, mDeviceAttr);
	}

	@Override
	@Deprecated
	public void onIOTTransmitData(final byte[] data, final int blockSize) {
		// The deprecated two-argument form reaches only ZYEventResponseListenerBaseNew listeners.
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				for(ZYEventResponseListenerBase mZYEventResponseListener : mZYEventFamilyListeners){
					if(mZYEventResponseListener instanceof ZYEventResponseListenerBaseNew){
						ZYEventResponseListenerBaseNew listenerBaseNew = (ZYEventResponseListenerBaseNew)mZYEventResponseListener;
						listenerBaseNew.onIOTTransmitData(data,blockSize);
					}
				}
			}
		});
	}

	@Override
	public void onSyncResponseIOTTransmitWithStatus(final boolean result, final String way, final int channel, final String devIOTId, final String dataHexString) {
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				for(ZYEventResponseListenerBase mZYEventResponseListener : mZYEventFamilyListeners){
					// Only transmit-status listeners get the sync response. All other listeners
					// are skipped.
					if(mZYEventResponseListener instanceof ALNOLORTransmitStatusListener){
						ALNOLORTransmitStatusListener alnolorTransmitStatusListener = (ALNOLORTransmitStatusListener)mZYEventResponseListener;
						alnolorTransmitStatusListener.onSyncResponseIOTTransmitWithStatus(result,way,channel,devIOTId,dataHexString);
					}
				}
			}
		});
	}

	@Override
	public void onIOTTransmitData(final byte[] data, final int blockSize, final String way, final String dataHexString) {
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				for(ZYEventResponseListenerBase mZYEventResponseListener : mZYEventFamilyListeners){
					// Transmit-status listeners get the full call, and other BaseNew listeners get
					// the two-argument form. A listener that implements both gets only the full
					// call.
					if(mZYEventResponseListener instanceof ALNOLORTransmitStatusListener){
						ALNOLORTransmitStatusListener alnolorTransmitStatusListener = (ALNOLORTransmitStatusListener)mZYEventResponseListener;
						alnolorTransmitStatusListener.onIOTTransmitData(data,blockSize,way,dataHexString);
					} else if(mZYEventResponseListener instanceof ZYEventResponseListenerBaseNew){
						ZYEventResponseListenerBaseNew listenerBaseNew = (ZYEventResponseListenerBaseNew)mZYEventResponseListener;
						listenerBaseNew.onIOTTransmitData(data,blockSize);
					}
				}
			}
		});
	}

	@Override
	public void onSyncResponseIOTTransmitWithStatusZYContent(final boolean result, final String way, final int channel, final String devIOTId, final String dataHexStringZYContent) {
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				for(ZYEventResponseListenerBase mZYEventResponseListener : mZYEventFamilyListeners){
					if(mZYEventResponseListener instanceof ZYOnlyInternalTransmitListener){
						ZYOnlyInternalTransmitListener onlyInternalTransmitListener = (ZYOnlyInternalTransmitListener)mZYEventResponseListener;
						onlyInternalTransmitListener.onSyncResponseIOTTransmitWithStatusZYContent(result,way,channel,devIOTId,dataHexStringZYContent);
					}
				}
			}
		});
	}

	@Override
	public void onIOTTransmitDataZYContent(final byte[] data, final int blockSize, final String way, final String dataHexStringZYContent) {
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				for(ZYEventResponseListenerBase mZYEventResponseListener : mZYEventFamilyListeners){
					// Internal transmit listeners get the full call, and other ZY-content
					// listeners get only the data and block size.
					if(mZYEventResponseListener instanceof ZYOnlyInternalTransmitListener ){
						ZYOnlyInternalTransmitListener onlyInternalTransmitListener = (ZYOnlyInternalTransmitListener)mZYEventResponseListener;
						onlyInternalTransmitListener.onIOTTransmitDataZYContent(data,blockSize,way,dataHexStringZYContent);
					} else if(mZYEventResponseListener instanceof ZYOnlyZyContentTransmitListenerInternal){
						ZYOnlyZyContentTransmitListenerInternal listenerBaseNew = (ZYOnlyZyContentTransmitListenerInternal)mZYEventResponseListener;
						listenerBaseNew.onIOTTransmitDataZYContent(data,blockSize);
					}
				}
			}
		});
	}

	/**
	 * Reads the key hash lazily from the client once it exists and caches it trimmed. Returns null
	 * while there is no client and nothing is cached.
	 */
	public String getPhoneKeyhash(){
		if(phoneKeyhash==null && zyClient!=null) {
			phoneKeyhash = zyClient.getKeyhash();
			if(phoneKeyhash!=null)
				phoneKeyhash=phoneKeyhash.trim();
		}
		return phoneKeyhash;
	}
	
	/**
	 * Lets sendEventHexInternal share one framing loop across send paths. Each implementation
	 * decides which event-family method sends a frame and returns that method's result string.
	 */
	interface EventSender {
		String dispatch(ZyEventData zyEventData);
	}

	// splits the hex data into frames of the client's block size and sends them one by one
	private String sendEventHexInternal(EventSender sender, int EventId, String devIOTId, byte[] hexData, String token){
		// A null sender returns a fixed message and sends nothing.
		if (sender == null) {
			return "no runnable";
		}
		String retS = null;
		if (hexData != null && hexData.length > 0) {
			// The frame count is the length divided by the block size, rounded up. For example, 10
			// bytes with block size 4 gives a remainder of 2 and 3 frames of 4, 4 and 2 bytes.
			// zyClient must exist, and its blockSize must be positive for the division.
			int length = hexData.length;
			int blockSize = zyClient.blockSize;
			int tempInt1 = length % blockSize;
			int len = (tempInt1 > 0 ? 1 : 0) + length / blockSize;
			StringBuffer sb = new StringBuffer();
			ByteBuffer data = ByteBuffer.wrap(hexData);
			if (len > 0) {
				String firstS = null;
				int m;
				boolean needBreakFor = false;
				for (int i = 0; i < len; i++) {
					// Only the last frame takes the remainder size. When the length divides
					// evenly, every frame is a full block.
					m = (tempInt1 > 0 && i == len - 1) ? tempInt1 : blockSize;
					byte[] dst = new byte[m];
					data.get(dst);
					ByteBuffer mByteBuffer = ByteBuffer.wrap(dst);
					String s = blockSize+"==>"+m + ":" + Arrays.toString(mByteBuffer.array()) + mByteBuffer.array().length + "{" + len + ":" + i + "}";
					sb.append(" frame[" + len + ":" + (i + 1) + "=");
					// Each frame gets the event id plus its index, attribute type 4, the total
					// frame count and its 1-based frame number. For example, event id 100 sent in
					// 3 frames goes out as ids 100, 101 and 102, numbered 1, 2 and 3 of 3.
					retS =  sender.dispatch(new ZyEventData(EventId+i,devIOTId, 0,4,null,0,len,i+1,mByteBuffer));
					sb.append(retS).append(" ]");
					if (firstS == null) firstS = retS;
					// A negative result, or one that cannot be parsed (which becomes -1), stops
					// the loop and returns the log of frames sent so far. For example, a second
					// frame returning "-3" gives " frame[3:1=…  ] frame[3:2=-3 ]".
					int code = ValueParser.toInt(retS, -1);
					if (code < 0) {
                        needBreakFor=true;
                    }
					if(needBreakFor){
						retS = sb.toString();
						break;
					}
				}
				// When every frame succeeded, the caller gets the first frame's result.
				if (!needBreakFor) retS = firstS;
			}
		} else {
			// Null or empty data returns a fixed message and sends nothing.
			retS = "数据为空，不发送";
		}
		return retS;
	}

	public String sendEventHexByDev(final int EventId, final String devIOTId, byte[] hexData, final String token) {
		return sendEventHexInternal(new EventSender() {
			@Override
			public String dispatch(ZyEventData zyEventData) {
				// Each frame is sent with the same captured token.
				return mZYEventFamily.sendEventWithoutFlag(zyEventData,token);
			}
		},EventId,devIOTId,hexData,token);
	}
	
	public String sendEventIntByDev(int EventId, String devIOTId, int valueInt, String token){
		// Attribute type 2 carries the int value, with the frame fields set to 0.
		ZyEventData zyEventData = new ZyEventData(EventId,devIOTId, 0,2,null,valueInt,0,0,null);
		return mZYEventFamily.sendEventWithoutFlag(zyEventData, token);
	}
	
	public String sendEventStrByDev(int EventId, String devIOTId, String valueStr,String token){
		// Attribute type 1 carries the string value.
		ZyEventData zyEventData = new ZyEventData(EventId,devIOTId, 0,1,valueStr,0,0,0,null);
		return mZYEventFamily.sendEventWithoutFlag(zyEventData, token);
	}
	
	/**
	 * attrName is passed in the device-id position. Type 4 goes through the framing path with
	 * valueByte. Any other type is sent as one event with frame fields 1 and 1.
	 */
	public String sendEventByDev(int EventId,int attrType,String attrName,String attValue1,int attValue2,byte[] valueByte,String token){
		String retS;
		if(attrType==4)
			retS = sendEventHexByDev(EventId,attrName,valueByte,token);
		else{
			ZyEventData zyEventData = new ZyEventData(EventId,attrName, 0,attrType,attValue1,attValue2,1,1,null);
			retS = mZYEventFamily.sendEventWithoutFlag(zyEventData,token);
		}
		return retS;
	}
	
	public String sendEventIntFromApp(int EventId, String devIOTId, int valueInt, String token, int qos){
		// Thin delegates to the event family. The qos value is passed through unchanged.
		return mZYEventFamily.sendDevEvent(EventId, devIOTId, valueInt,token,qos);
	}
	
	public String sendEventStrFromApp(int EventId, String devIOTId, String valueStr, String token, int qos){
		return mZYEventFamily.sendEventWithFlags(EventId, devIOTId, valueStr,token, qos);
	}
	
	public String sendEventHexFromApp(int EventId, String devIOTId, byte[] hexData, final String token, final int qos) {
		return sendEventHexInternal(new EventSender() {
			@Override
			public String dispatch(ZyEventData zyEventData) {
				// Frames go through sendEventWithQos with the captured token and qos.
				return mZYEventFamily.sendEventWithQos(zyEventData,token,qos);
			}
		},EventId,devIOTId,hexData,token);
	}
	
	public String sendEventFromApp(int EventId,int attrType,String attrName,String attValue1,int attValue2,byte[] valueByte,String token,int qos){
		String retS;
		// Same split as sendEventByDev, but sent with qos.
		if(attrType==4)
			retS = sendEventHexFromApp(EventId,attrName,valueByte,token,qos);
		else{
			ZyEventData zyEventData = new ZyEventData(EventId,attrName, 0,attrType,attValue1,attValue2,1,1,null);
			retS = mZYEventFamily.sendEventWithQos(zyEventData,token,qos);
		}
		return retS;
	}
	
	public String sendEventToReadDevAttr(int EventId, String attrName, String token, int attrType, ZYEventWithTargetType targetType){
		return mZYEventFamily.sendDevEventWithType(EventId, attrName, token, attrType, targetType);
	}
	
	/**
	 * 子设备读属性
	 */
	public String sendEventToReadDevAttrFromChildDev(int EventId, String attrName, String token, int attrType, String targetDevId){
		// Read request for a target device, sent through sendServerEvent.
		return mZYEventFamily.sendServerEvent(EventId, attrName, token, attrType, targetDevId);
	}
	
	/**
	 * 子设备读属性
	 */
	public String sendEventToReadDevAttrFromChildDev(String attrName, String targetDevId, String token, int attrType){
		// Same as the form above with event id fixed at 1.
		return mZYEventFamily.sendServerEvent(1, attrName, token, attrType, targetDevId);
	}
	
	public String sendEventFromChildDev(int EventId, int attrType, String attrName, String attValue1, int attValue2, byte[] valueByte, String token, String targetDevId, int qos){
		String retS;
		// Type 4 uses the framed child path. Other types go out as one event through
		// sendEventWithResponseQos.
		if(attrType==4)
			retS = sendEventHexFromChildDev(EventId,attrName,valueByte,token,targetDevId,qos);
		else{
			ZyEventData zyEventData = new ZyEventData(EventId,attrName, 0,attrType,attValue1,attValue2,1,1,null);
			retS = mZYEventFamily.sendEventWithResponseQos(zyEventData,token,targetDevId,qos);
		}
		return retS;
	}
	
	public String sendEventIntFromChildDev(int EventId, String attrName, int valueInt, String token, String targetDevId, int qos){
		return mZYEventFamily.sendDevEventWithSrc(EventId, attrName, valueInt,token, targetDevId,qos);
	}
	
	public String sendEventStrFromChildDev(int EventId, String attrName, String valueStr, String token, String targetDevId, int qos){
		return mZYEventFamily.sendDevEventWithTarget(EventId, attrName, valueStr,token, targetDevId, qos);
	}
	
	public String sendEventHexFromChildDev(int EventId, String devIOTId, byte[] hexData, final String token, final String targetDevId, final int qos) {
		return sendEventHexInternal(new EventSender() {
			@Override
			public String dispatch(ZyEventData zyEventData) {
				// Each frame carries the captured token, target and qos. The token argument of
				// sendEventHexInternal takes no part in the framing.
				return mZYEventFamily.sendEventWithResponseQos(zyEventData,token, targetDevId,qos);
			} 
		},EventId,devIOTId,hexData,targetDevId);
	}
	
	/**
	 * Acts only when the block size changes to a new positive value or the server changes to a
	 * non-blank value containing a dot. If the old server was unusable it starts the client (state
	 * 1). Otherwise it moves lastIotStartTime back 1200 ms and reconnects (state 4). For example,
	 * changing "a.b" to "c.d" leads to state 4.
	 */
	public void setIOTClientInfo(int hexTypeSize,String iotServer){
		int flag = 0;
		boolean changeServer = false;
		if(hexTypeSize>0 && this.hexTypeSize!=hexTypeSize) {
			this.hexTypeSize = hexTypeSize;
			flag = 1;
		}
		// Decided from the old server before it is replaced below.
		if(this.iotServer==null || this.iotServer.trim().length()==0 || !this.iotServer.contains(".")) {
			changeServer = true;
		}
		if(iotServer!=null && iotServer.trim().length()>0 && !iotServer.equals(this.iotServer) && iotServer.contains(".")){
			this.iotServer = iotServer;
			flag = 1;
		}
		if(flag==1) {
			initClientInfo();
			if (changeServer) {
				toAsyncStartOrStopIOTClient(1);
			} else {
				// Moving the start time back 1200 ms shortens the 1500 ms window in which a
				// state-4 request is dropped. A start 400 ms ago now counts as 1600 ms, so the
				// reconnect proceeds.
				lastIotStartTime-=1200;
				toAsyncStartOrStopIOTClient(4);
			}
		}
	}
	
	public void setIOTServers(String iotServer){
		// Keeps the current block size and changes only the server.
		this.setIOTClientInfo(hexTypeSize,iotServer);
	}
	
	public String getIOTServers(){
		return iotServer;
	}
	
	public void setHexTypeSize(int value){
		this.setIOTClientInfo(value,iotServer);
	}

	public int getHexTypeSize(){
		// Reads the size the client actually uses, not hexTypeSize. Returns 0 without a client.
		return zyClient!=null?zyClient.blockSize:0;
	}
	
	public String responseEventFromChildDev(final int EventId,int attrType,String attrName,String attValue1,int attValue2,byte[] valueByte,final String token,final String targetDevId){
		String retS;
		// Type 4 is framed through sendEventWithResponse. Other types go out as one event to the
		// target device.
		if(attrType==4)
			retS = sendEventHexInternal(new EventSender() {
				@Override
				public String dispatch(ZyEventData zyEventData) {
					return mZYEventFamily.sendEventWithResponse(zyEventData,token, targetDevId);
				}
			},EventId,attrName,valueByte,targetDevId);
		else{
			ZyEventData zyEventData = new ZyEventData(EventId,attrName, 0,attrType,attValue1,attValue2,1,1,null);
			retS = mZYEventFamily.sendEventWithResponse(zyEventData,token, targetDevId);
		}
		return retS;
	}
	
	/**
	 * 回复APP消息
	 */
	public String responseEventFromAPP(final int EventId,int attrType,String respId,String value1,int value2,byte[] hexValue,final String sendTagId){
		// respId is used in the device-id position. Type 4 is framed through sendResponse with the
		// tag id, and other types are sent as one response.
		String retS;
		if(attrType==4)
			retS = sendEventHexInternal(new EventSender() {
				@Override
				public String dispatch(ZyEventData zyEventData) {
					return mZYEventFamily.sendResponse(zyEventData,sendTagId);
				}
			},EventId,respId,hexValue,sendTagId);
		else{
			ZyEventData zyEventData = new ZyEventData(EventId,respId, 0,attrType,value1,value2,1,1,null);
			retS = mZYEventFamily.sendResponse(zyEventData,sendTagId);
		}
		return retS;
	}

	public String sendTransmitDataInternalZYContent(int key, byte[] value,String desIOTId, boolean showLog,
														  TransmitAuthType authType, TransmitEncryptType encryptType,
														  TransmitQOSLevelType qosLevelType, int dataCleanType,
														  CallbackTransmit callbackTransmit,
														  boolean showMinLog){
		ZYEventFamily zyEventFamily = mZYEventFamily;
		String keyhash = getPhoneKeyhash();
		// A null value returns a message and sends nothing. Otherwise the data goes straight to
		// the connection, and the key is returned as a string rather than a send result.
		if(value!=null)
			zyEventFamily.connection.sendToConnection(true,key,value,keyhash,desIOTId,showMinLog,authType,encryptType,qosLevelType,dataCleanType,callbackTransmit,showLog);
		else
			return "data is invalid: null";
		return String.valueOf(key);
	}

	public String sendTransmitDataUseAESSessionWithId(int key, byte[] value,String desKeyHash, boolean showLog,
					  TransmitQOSLevelType qosLevelType, int dataCleanType,
					  CallbackTransmit callbackTransmit,
					  boolean showMinLog){
		ZYEventFamily zyEventFamily = mZYEventFamily;
		String keyhash = getPhoneKeyhash();
		// Authentication is fixed to AuthPeriodExipre and encryption to AES. The sender is the
		// phone key hash.
		return zyEventFamily.sendBytes(key,value,keyhash,desKeyHash,showMinLog,TransmitAuthType.AuthPeriodExipre,TransmitEncryptType.AES,
				qosLevelType,dataCleanType,callbackTransmit,showLog);
	}

	public String sendTransmitDataUseNormal(int key, byte[] value,String desKeyHash, boolean showLog,
					  boolean onlyCanSendOnce, boolean encrypt,
					  TransmitQOSLevelType qosLevelType, int dataCleanType,
					  CallbackTransmit callbackTransmit,
					  boolean showMinLog){
		// onlyCanSendOnce chooses AuthOnce over NOAUTH, and encrypt chooses Normal over NO.
		return mZYEventFamily.sendBytes(key,value,getPhoneKeyhash(),desKeyHash,showMinLog,onlyCanSendOnce?TransmitAuthType.AuthOnce:TransmitAuthType.NOAUTH
				,encrypt?TransmitEncryptType.Normal:TransmitEncryptType.NO,qosLevelType,dataCleanType,callbackTransmit,showLog);
	}

	/**
	 * state 1 starts or resumes, 2 pauses, -1 stops, 4 stops, rebuilds and starts, and 3 only
	 * marks a connection as wanted. The work runs on the background thread, and the method uses
	 * instance, so getInstance must have run first.
	 */
	public void toAsyncStartOrStopIOTClient(final int state) {
		// Takes toConnect and the server as they are at call time, before this call changes them.
		final boolean lastThreadConnecting2 = toConnect;
		final String server = iotServer;
		if(state==-1 || state==2 ){
			toConnect = false;
			// Cancels any pending connect timeout, because a stop or pause no longer wants a
			// connection.
			instance.handlerAsync.removeCallbacksAndMessages("iot_connect_timeout");
		} else if(state==1||state==3||state==4){
			toConnect = true;
			instance.handlerAsync.removeCallbacksAndMessages("iot_connect_timeout");
			// Arms a 6 s timeout measured in uptime. If a connection is still wanted and not
			// established, it requests state 4, which arms the timeout again, so retries repeat
			// every 6 s until the client connects or a stop or pause cancels them.
			instance.handlerAsync.postAtTime(new Runnable() {
				@Override
				public void run() {
					if (toConnect&&!isIOTConnected) {
						Log.w("ZYITIOT", "test::connect iot timeout." + Thread.currentThread()+",iotServer="+server);
						if (server != null) {
							toAsyncStartOrStopIOTClient(4);
							return;
						}
						Log.w("ZYITIOT","please set IOTServer");
					}
				}
			},"iot_connect_timeout",SystemClock.uptimeMillis()+6*1000);
		}
		long nowTime1 = System.currentTimeMillis();
		// The work is queued on the background thread and locked on instance, so requests run one
		// at a time and can use wait.
		instance.handlerAsync.post(new Runnable() {
			@Override
			public void run() {
				synchronized (instance) {
					long nowTime = System.currentTimeMillis();
					String tag = "ZYITIOT";
					Log.w(tag, "test::" + Thread.currentThread() + ",to state=" + state + ",iotServer=" + server);
					// When a connection was already wanted at call time, a reconnect within 1500
					// ms of the last start is dropped.
					if (lastThreadConnecting2 && state==4 && nowTime-lastIotStartTime<1500) {
						Log.w(tag, "..waiting...retry return connect(4)");
						return;
					}
					// A start within the last 2 ms causes a 500 ms wait first. wait releases the
					// monitor but keeps the handler thread busy.
					if (nowTime-lastIotStartTime<=2) {
						try {
							instance.wait(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// True only for state 1 when the last start was more than 15 s ago, the client
					// is not reported as started or resumed, and the client is not online. For
					// example, a start 20 s ago with clientstate 0 and flag_online -1 gives true.
					boolean betweenLastiotStartTime20Second = state==1&&lastIotStartTime>0 && nowTime - lastIotStartTime > 15000&&getClientState() != 1 && getClientState() != 3&&(flag_online==-1 || flag_online==0);
					// Rebuilds for state 1 when there is no client or its start failed or stalled.
					// A null or empty server rebuilds for every state. Any old client is stopped
					// first.
					if ((state==1&&(zyClient == null || clientstate==-1||betweenLastiotStartTime20Second)) || server==null || server.length() == 0) {
						if (zyClient != null) {
							zyClient.stop();
						}
						reInitZYClient(instance.context);
					}
					// Applies toConnect again on this thread, so the value matches the request now
					// being processed.
					if(state==-1 || state==2 ){
						toConnect = false;
					} else if(state==1||state==3||state==4){
						toConnect = true;
					}
					// Nothing more can happen without a client, for example when the server was
					// null at init.
					if (zyClient == null) return;
					if (server != null && server.length() != 0) {
						if (state == 1) {
							lastIotStartTime = System.currentTimeMillis();
							// A paused client (2) is resumed, a started or resumed one is left
							// alone, and one in state 0 or -1 is started.
							if(clientstate>0) {
								if (clientstate == 2)
									zyClient.resume();
							}else
								zyClient.start();
						}
						else if(state == 2){
							flag_online = 0;
							zyClient.pause();
						}
						else if(state == -1){
							flag_online = 0;
							zyClient.stop();
						}
						else if(state == 4){
							// Stops, waits 600 ms, rebuilds, and starts the new client if it could
							// be built.
							zyClient.stop();
							try {
								instance.wait(600);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							reInitZYClient(instance.context);
							lastIotStartTime = System.currentTimeMillis();
							if (zyClient != null)
								zyClient.start();
						}

						// No notify call appears in this class, so these waits work as timed
						// pauses that space consecutive requests about 600 ms apart on the handler
						// thread.
						try {
							instance.wait(600);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Log.w(tag, "test::" + Thread.currentThread() + ",to state=" + state + " end to next.");
					}
				}
			}
		});
	}

}
