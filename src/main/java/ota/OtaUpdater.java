/*
 * Runs a firmware upload to a BLE device as a chain of queued requests on one characteristic. Each
 * request's done, invalid or fail callback hands a tag to OtaStateHandler, which issues the next
 * request. startOta loads FirmwareChunker and sends an empty start write, then a second empty
 * write, then the data packets one at a time. After every eighth chunk a read of the
 * characteristic is queued before sending continues, and after the last chunk a checksum packet
 * ends the transfer. Follow-up steps are posted 10 ms later on the main looper, and otaRunning and
 * the shared chunker carry the state between callbacks.
 */
package ota;

import app.ble.callbacks.CharacteristicValueListener;
import app.ble.callbacks.DataSentListener;
import app.ble.callbacks.DeviceActionListener;
import app.ble.callbacks.DeviceEventListener;
import app.ble.callbacks.ResetListener;
import app.ble.callbacks.DeviceStateListener;
import app.ble.connect.FirmwareUpdateManager;
import app.ble.util.ByteDump;
import app.ble.util.BleLog;
import app.ble.util.TransferListener;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.ble.data.Data;

/**
 * OTA升级实现
 */
public class OtaUpdater extends BluetoothGattCallback {
	public static final String LOG_TAG = "";
	// Internal state machine tags
	private static final int TAG_POLL = 1;
	private static final int TAG_RESEND = 2;
	private static final int TAG_STOP= 10;
	/**
	 * Tags the write of the last data chunk; when it completes, the checksum packet is sent next.
	 */
	private static final int TAG_RETRY = 3;
	private static final int TAG_WAIT = 4;
	/**
	 * Tags the start write; its success leads to the second empty write.
	 */
	private static final int TAG_HEADER = 5;
	/**
	 * Tags the second empty write; its success sends the first data chunk.
	 */
	private static final int TAG_RESET = 7;
	/**
	 * Tags the checksum packet; both a success and an error on this step end the upload as a
	 * success.
	 */
	private static final int TAG_CRC = 8;
	private static final int TAG_VERIFY = 9;
	private static final int TAG_FINISH = 12;
	private static final int TAG_DONE = 13;
	private static final int TAG_ABORT= 14;

	public static final int VALUE_ONE = 1;

	public static final UUID SERVICE_UUID = UUID.fromString("");
	public static final int CMD_FF00 = 0xff00, CMD_FF01 = 0xff01, CMD_FF02 = 0xff02;

	public static final int TAG_NEXT = 0, TAG_SEND_DATA= 2;
	private static final int TAG_START = 11, TAG_LIMIT= 20;

	public UUID otaServiceUuid = UUID.fromString("");
	public UUID legacyServiceUuid = UUID.fromString("");
	private FirmwareUpdateManager gattManager;
	private BluetoothDevice device;
	private BluetoothGattCharacteristic writeCharacteristic;
	private TransferListener statusCallback;
	/**
	 * Main-looper handler that runs each delayed follow-up step.
	 */
	private Handler mainHandler;
	private final FirmwareChunker packetizer = new FirmwareChunker();
	private final OtaStateHandler stateHandler = new OtaStateHandler();

	private int writeType;
	/**
	 * Set by startOta and cleared by stop or reportSuccess; while it is true, a new startOta is
	 * refused.
	 */
	private boolean otaRunning;

	public OtaUpdater(FirmwareUpdateManager gattManager, BluetoothDevice device) {
		this.device = device;
		this.gattManager = gattManager;
		this.mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Queues an empty write tagged TAG_RESET. Success starts the data packets; an invalid or
	 * failed request ends the upload as a failure.
	 */
	private void sendEmptyPacket() {
		gattManager.writeCharacteristic(writeCharacteristic, new byte[] { })
						.invalid(new ResetListener() {
							@Override
							public void reset() {
								BleLog.warn(LOG_TAG, "invalid request");
								stateHandler.handleError(TAG_RESET, "invalid request-pkt in ota.");
							}
						})
						.done(new DeviceEventListener() {
							@Override
							public void onDeviceEvent(BluetoothDevice device) {
								// Passes on the characteristic's current value. handleEvent
								// branches on the tag and only inspects the value for TAG_WAIT.
								byte[] dataBytes = writeCharacteristic.getValue();
								stateHandler.handleEvent(TAG_RESET, dataBytes);
							}
						})
						.fail(new DeviceStateListener() {
							@Override
							public void onStateChanged(BluetoothDevice device, int state) {
								BleLog.warn(LOG_TAG, "send fail:" + state);
								stateHandler.handleError(TAG_RESET, "failure send request pkt");
							}
						})
						.enqueue();
	}

	private void sendChecksumPacket() {
		// Uses the index of the last chunk already sent, not the next one.
		int index = packetizer.getCurrentIndex();
		byte[] buffer = new byte[8];
		buffer[0] = 2;
		buffer[1] = (byte) 0xFF;
		buffer[2] = (byte) (index & 0xFF);
		buffer[3] = (byte) ((index >> 8) & 0xFF);
		// The complement lets the receiver check the index: index 2 is sent as 02 00 followed by
		// FD FF.
		int inverted = ~index;
		buffer[4] = (byte) (inverted & 0xFF);
		buffer[5] = (byte) ((inverted >> 8) & 0xFF);

		// The CRC covers bytes 0 to 5 and is stored in bytes 6 and 7.
		int checksum = packetizer.computeCrc16(buffer);
		packetizer.writeCrc(buffer, checksum);

		gattManager.writeCharacteristic(writeCharacteristic, buffer)
						.invalid(new ResetListener() {
							@Override
							public void reset() {
								BleLog.warn(LOG_TAG, "invalid request");
								stateHandler.handleError(TAG_CRC, "invalid request-pkt in ota.");
							}
						})
						.done(new DeviceEventListener() {
							@Override
							public void onDeviceEvent(BluetoothDevice device) {
								byte[] dataBytes = writeCharacteristic.getValue();
								stateHandler.handleEvent(TAG_CRC, dataBytes);
							}
						})
						.fail(new DeviceStateListener() {
							@Override
							public void onStateChanged(BluetoothDevice device, int state) {
								BleLog.warn(LOG_TAG, "send fail:" + state);
								stateHandler.handleError(TAG_CRC, "failure send request pkt");
							}
						})
						.enqueue();
	}

	/**
	 * Takes the next chunk, queues its write and returns whether it was the last one. With no
	 * chunk left, it writes nothing and returns false.
	 */
	private boolean sendDataPacket(int delay) {
		if (!packetizer.hasMoreChunks()) {
			return false;
		}
		int type = TAG_POLL;
		byte[] payload = packetizer.nextPacket();
		// Checked after nextPacket moved the cursor, so it answers for the packet just built.
		boolean isLast = packetizer.isComplete();
		if (isLast) {
			type = TAG_RETRY;
		}
		final int finalTag = type;
		gattManager.writeCharacteristic(writeCharacteristic, payload)
						.invalid(new ResetListener() {
							@Override
							public void reset() {
								BleLog.warn(LOG_TAG, "invalid request");
								stateHandler.handleError(finalTag, "invalid request-pkt in ota.");
							}
						})
						.done(new DeviceEventListener() {
							@Override
							public void onDeviceEvent(BluetoothDevice device) {
								byte[] dataBytes = writeCharacteristic.getValue();
								stateHandler.handleEvent(finalTag, dataBytes);
							}
						})
						.fail(new DeviceStateListener() {
							@Override
							public void onStateChanged(BluetoothDevice device, int state) {
								BleLog.warn(LOG_TAG, "send fail:" + state);
								stateHandler.handleError(finalTag, "failure send request pkt");
							}
						})
						.enqueue();
		return isLast;
	}

	/**
	 * Reports only when the floored percentage changes, so there is at most one report per
	 * percent.
	 */
	private void sendNextChunkIfReady() {
		if (packetizer.progressChanged()) {
			reportProgress();
		}
	}

	private boolean sendPageWhenFull() {
		int bytesProcessed = packetizer.getNextIndex() * 16;
		// Bytes handed out so far. After 8 chunks this is 8 * 16 = 128, so a read is queued and
		// sending waits for it; otherwise the caller sends the next chunk itself.
		if (bytesProcessed > 0 && bytesProcessed % 128 == 0) {
			packetizer.getNextIndex();
			// When the read completes, continueSending resumes with the next chunk.
			gattManager.getCharacteristicRequest(writeCharacteristic).invalid(new ResetListener() {
						@Override
						public void reset() {
							BleLog.warn(LOG_TAG, "invalid request");
							stateHandler.handleError(TAG_SEND_DATA, "invalid request-pkt in ota.");
						}
					})
					.done(new DeviceEventListener() {
						@Override
						public void onDeviceEvent(BluetoothDevice device) {
							byte[] dataBytes = writeCharacteristic.getValue();
							stateHandler.handleEvent(TAG_SEND_DATA, dataBytes);
						}
					})
					.fail(new DeviceStateListener() {
						@Override
						public void onStateChanged(BluetoothDevice device, int state) {
							BleLog.warn(LOG_TAG, "send fail:" + state);
							stateHandler.handleError(TAG_SEND_DATA, "failure send request pkt");
						}
					})
					.enqueue();
			return true;
		}
		return false;
	}

	/**
	 * Empty write that opens the session. The split, with and before listeners do nothing; success
	 * leads to the TAG_RESET write.
	 */
	private void sendStartPacket() {
		gattManager.writeCharacteristic(writeCharacteristic, new byte[] { })
						.split(new CharacteristicValueListener() {
							@Override
							public void onValueChanged(BluetoothDevice device, byte[] value, int type) {
							}
						})
						.with(new DataSentListener() {
							@Override
							public void onDataSent(BluetoothDevice device, Data data) {
							}
						})
						.invalid(new ResetListener() {
							@Override
							public void reset() {
								BleLog.warn(LOG_TAG, "invalid request");
								stateHandler.handleError(TAG_HEADER, "invalid request-pkt in ota.");
							}
						})
						.before(new DeviceActionListener() {
							@Override
							public void onDeviceAction(BluetoothDevice device) {
							}
						})
						.done(new DeviceEventListener() {
							@Override
							public void onDeviceEvent(BluetoothDevice device) {
								byte[] dataBytes = writeCharacteristic.getValue();
								stateHandler.handleEvent(TAG_HEADER, dataBytes);
							}
						})
						.fail(new DeviceStateListener() {
							@Override
							public void onStateChanged(BluetoothDevice device, int state) {
								BleLog.warn(LOG_TAG, "send fail:" + state);
								stateHandler.handleError(TAG_HEADER, "failure send request pkt");
							}
						})
						.enqueue();
	}

	/**
	 * First compares the text from ByteDump against fixed markers. If none match, a finished
	 * chunker gives TAG_RETRY and an unfinished one gives TAG_POLL.
	 */
	private int classifyResponse(byte[] data) {
		int result;
		String header = ByteDump.process(data, false).toLowerCase();
		int totalLen = data.length;
		packetizer.isComplete();
		if ("".equals(header)) {
			result = TAG_HEADER;
		} else if ("".equals(header)) {
			result = TAG_RESET;
		} else if ("".equals(header.substring(0, 4))) {
			result = TAG_CRC;
		} else if (packetizer.isComplete()) {
			result = TAG_RETRY;
		} else if (!packetizer.isComplete()) {
			result = TAG_POLL;
		} else {
			result = -1;
		}
		return result;
	}

	private void resetPacketizer() {
		packetizer.reset();
	}

	/**
	 * Reports a stop only while a transfer is running, then clears the flag and the chunker so a
	 * new startOta is accepted.
	 */
	public void stop() {
		if (otaRunning && statusCallback != null) {
			statusCallback.onTransferFinished("stop", getProgress());
		}
		otaRunning = false;
		resetPacketizer();
	}

	/**
	 * Maps each completed step to the next one: the start write to the empty write, that write to
	 * the first chunk, a middle chunk to a page check and the next chunk, the page read to the
	 * next chunk, the last chunk to the checksum packet, and the checksum packet to success.
	 */
	public final class OtaStateHandler {
		private OtaStateHandler() {
		}

		public void handleEvent(int type, Object payload) {
			if (type == TAG_WAIT) {
				ByteDump.process((byte[]) payload, false);
			} else if (type == TAG_HEADER) {
				sendEmptyPacket();
			} else if (type == TAG_RESET) {
				sendDataPacket(0);
			} else if (type == TAG_CRC) {
				// The checksum step is done, so the chunker is cleared and success is reported,
				// which also clears otaRunning.
				resetPacketizer();
				sendNextChunkIfReady();
				reportSuccess();
			} else if (type == TAG_RETRY) {
				// Short delay on the main thread before the checksum packet is sent.
				mainHandler.postDelayed(() -> runFinish(), 10L);
			} else if (type == TAG_POLL) {
				// The progress check below runs at once, before the delayed page check.
				mainHandler.postDelayed(() -> pollSendWindow(), 10L);
				sendNextChunkIfReady();
			} else if (type == TAG_SEND_DATA) {
				mainHandler.postDelayed(() -> continueSending(), 10L);
			}
		}

		public void handleError(int type, String reason) {
			// An error on the checksum step still counts as success. An error on any other step
			// clears the chunker and reports failure, which also stops the transfer.
			if(type==TAG_CRC){
				resetPacketizer();
				sendNextChunkIfReady();
				reportSuccess();
			}else{
				resetPacketizer();
				reportFailure();
			}
		}

		/**
		 * Same outcome as handleError, but keyed by a status value instead of a tag; it always
		 * returns false.
		 */
		public boolean handleErrorCode(int status) {
			if(status == TAG_CRC){
				resetPacketizer();
				sendNextChunkIfReady();
				reportSuccess();
			}else{
				resetPacketizer();
				reportFailure();
			}
			return false;
		}

		private void pollSendWindow() {
			// If no page read was queued, the next chunk goes out after another 10 ms.
			if(!sendPageWhenFull()){
				mainHandler.postDelayed(()->{
					resetAndStart();
				}, 10l);
			}
		}

		private void continueSending() {
			sendDataPacket(0);
		}

		private void resetAndStart(){
			sendDataPacket(0);
		}

		private void runFinish() {
			sendChecksumPacket();
		}

	}

	public boolean isOtaRunning() {
		return otaRunning;
	}

	/**
	 * otaRunning is cleared before notifying, so a later stop sends no stop event. Success is
	 * reported through onTransferStarted with 100.
	 */
	public void reportSuccess() {
		otaRunning = false;
		if(statusCallback != null) {
			statusCallback.onTransferStarted("success", 100);
		}
	}

	/**
	 * Sends the failure notice. stop then sends a second onTransferFinished with "stop" if the
	 * transfer was still running, and clears the state.
	 */
	public void reportFailure() {
		if(statusCallback != null) {
			statusCallback.onTransferFinished("failure", getProgress());
		}
		stop();
	}

	public void reportProgress() {
		if(statusCallback != null) {
			statusCallback.onTransferStarted("", getProgress());
		}
	}

	/**
	 * A call while a transfer runs is answered with a notice and otherwise ignored. Every request
	 * targets writeCharacteristic, so setupCharacteristics must have found one before this is
	 * called.
	 */
	public void startOta(byte[] firmware) {
		if (otaRunning) {
			if(statusCallback != null) {
				statusCallback.onTransferStarted("had ota task...", getProgress());
			}
			return;
		}
		otaRunning = true;
		resetPacketizer();
		packetizer.setFirmware(firmware);
		sendStartPacket();
	}

	public void setStatusCallback(TransferListener otaStatusCallbacks) {
		this.statusCallback = otaStatusCallbacks;
	}

	/**
	 * Takes the first characteristic of the OTA service as the target of every request. Returns
	 * true only when that service exists and the characteristic supports the chosen write type.
	 */
	public boolean setupCharacteristics(BluetoothGatt gatt) {
		boolean isSupport=false;
		BluetoothGattService service = gatt.getService(legacyServiceUuid);
		String revision = "check supported serviceUuid=" + legacyServiceUuid + ":" + service;
		if (service == null) {
			List<BluetoothGattService> services = gatt.getServices();
			for (BluetoothGattService sss : services) {
				String serviceInfo = "===" + sss.getUuid() + sss.getCharacteristics();
			}
		}
		service = gatt.getService(otaServiceUuid);
		String otaRevision = "2check supported serviceUuid=" + otaServiceUuid + ":" + service;
		if (service != null) {
			List<BluetoothGattCharacteristic> inOutChar = service.getCharacteristics();
			if(inOutChar!=null && inOutChar.size()>=1) {
				writeCharacteristic = inOutChar.get(0);
			}
			boolean writeSupported = false;
			if (writeCharacteristic != null) {
				// Prefer write without response, fall back to default write
				writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
				int properties = writeCharacteristic.getProperties();
				writeSupported = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;
				writeCharacteristic.getWriteType();
				writeCharacteristic.getWriteType();
				if (!writeSupported) {
					writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
					// With no write-without-response support, the request uses a write with
					// response, and support then depends on PROPERTY_WRITE.
					writeSupported = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
				}
				writeCharacteristic.setWriteType(writeType);
			}
			boolean notifySupported = writeCharacteristic != null
							&& (writeCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;

			String summary = "write=" + writeSupported + ",notify=" + notifySupported + "" +
							writeCharacteristic + ",out=" + writeCharacteristic;
			if (writeCharacteristic != null && writeCharacteristic!=null
							&& writeSupported) {
				isSupport = true;
			}
		}

		return isSupport;
	}

	/**
	 * Read from the chunker, so it is 0 again after any reset.
	 */
	public int getProgress() {
		return packetizer.getProgress();
	}



}
