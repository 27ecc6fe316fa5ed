/*
 * Wraps a BluetoothDevice with data parsed from one or more BLE scan advertisements: name, RSSI, a
 * rolling window of distance estimates, and vendor flags, a device type and a keyhash taken from
 * service data and manufacturer-specific data. The ScanResult constructor delegates to init, which
 * can be called again with later results to refresh RSSI and add distance samples; the order of
 * its parsing passes and early returns decides which source sets each field. Equality and hashing
 * are based on the MAC address, with the short keyhash also compared when this object has one. The
 * Parcelable constructor reads fields in exactly the order writeToParcel writes them; the distance
 * and RSSI windows, the TX power and the sample counter are not parcelled.
 */
package com.norterix.ble.base;

import ZhuYunIT.zhuyunitsdk;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.SparseArray;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * 扩展的蓝牙设备类（广播包解析数据）：
 */
public class ExtendedBluetoothDevice implements Parcelable {

	private String TAG = getClass().getSimpleName();

	private BluetoothDevice device;
	private ScanResult scanResult;
	private String name = "Unknown";
	private int rssi;
	private int bleTXPowerLevel;// ble广播包中,发射功率(TXPower)
	/**
	 * distances and rssis are parallel ring buffers of this many slots, written at indexDistcnce %
	 * length.
	 */
	private final int lenDistances = 8;
	private float[] distances = new float[lenDistances];
	private float[] rssis = new float[lenDistances];
	/**
	 * Counts every sample ever taken and keeps growing after the buffer wraps; getDistance uses it
	 * to know how many slots hold data.
	 */
	private int indexDistcnce = 0;// distances中保存数据的位置

	/**
	 * Five-character short form: either cut from a full keyhash by getKeyhash5FromKeyhash or taken
	 * from the suffix after the last "_" in the name.
	 */
	private String _keyhash5;
	private String _keyhash;
	private short devTypeId;

	private boolean isZYBleDevice;
	private boolean hadKeyhash;

	private boolean hadSetConnectPassword;
	private boolean isIotOnline;
	private boolean isSupportedBleOTA;

	private byte tenantId;
	/** 生产商 */
	private String manufacture;
	private UUID serviceUuidCurrent;
	private boolean needPair = true;// 从广播数据中判断
	/**
	 * Because the bits are added in place, the stored values are 0, 0x10, 0x20 or 0x30 (0, 16, 32
	 * or 48).
	 */
	private byte connectType;// 广播数据中 bit4 与 bit5 之和

	/**
	 * Used without advertisement data: the device counts as ZY when its name contains "_", and a
	 * null name leaves the flag false and makes getName return "".
	 */
	public ExtendedBluetoothDevice(final BluetoothDevice device) {
		this.device = device;
		hadKeyhash = false;
		hadSetConnectPassword = true;
		rssi = 0;
		String _name = device.getName();
		isZYBleDevice = (null != _name && _name.contains("_"));
		this.name = _name;
		scanResult = null;
	}

	/**通过广播的扫描结果来初始化.*/
	public ExtendedBluetoothDevice(final ScanResult scanResult, List<UUID> filterServiceUuids) {
		init(scanResult, filterServiceUuids);
	}

	/**
	 * Must read in the same order writeToParcel writes; devTypeId travels as an int and is
	 * narrowed back to short.
	 */
	public ExtendedBluetoothDevice(Parcel in) {
		device = in.readParcelable(BluetoothDevice.class.getClassLoader());
		scanResult = in.readParcelable(ScanResult.class.getClassLoader());
		name = in.readString();
		rssi = in.readInt();
		ParcelUuid parcelUuid = in.readParcelable(ParcelUuid.class.getClassLoader());
		serviceUuidCurrent = parcelUuid == null ? null : parcelUuid.getUuid();
		_keyhash5 = in.readString();
		_keyhash = in.readString();
		devTypeId = (short)in.readInt();
		tenantId = in.readByte();
		hadKeyhash = in.readInt() == 1;
		isZYBleDevice = in.readInt() == 1;
		hadSetConnectPassword = in.readInt() == 1;
		isIotOnline = in.readInt() == 1;
		isSupportedBleOTA = in.readInt() == 1;
		manufacture = in.readString();
		needPair = in.readByte() == 1;
		connectType = in.readByte();
	}

	/** 根据rssi信号强度 rssi与txPower(发射功率)来计算距离 */
	private float calculateDistance(int _rssi, double _txPower) {
		// Worked example: rssi -60 and txPower 0 give 60/20 = 3, and 10^3/1000 = 1.0; every 20 dB
		// added to |rssi| multiplies the result by ten.
		double temp = (Math.abs(_rssi) - _txPower) / 20;
		return (float)Math.pow(10, temp) / 1000;
	}

	/**
	 * Returns null when the result has no scan record or the record has no data for that UUID.
	 */
	private byte[] getServiceData(final ScanResult result, final UUID serviceUuid) {
		byte[] data = null;
		ScanRecord scanRecord = result.getScanRecord();
		if (null != scanRecord) {
			ParcelUuid parcelUuid = new ParcelUuid(serviceUuid);
			data = scanRecord.getServiceData(parcelUuid);
		}
		return data;
	}

	public boolean checkIsZYBle() {
		return isZYBleDevice;
	}

	@Override
	public boolean equals(final Object other) {
		if (other instanceof ExtendedBluetoothDevice) {
			ExtendedBluetoothDevice otherZY = (ExtendedBluetoothDevice)other;
			// With a short keyhash, both keyhash5 and address must match, and a null address on
			// this side counts as a match; without one, only a non-null equal address matches.
			if (_keyhash5 != null) {
				return (_keyhash5 != null && _keyhash5.equals(otherZY._keyhash5) &&
						(device.getAddress() == null || device.getAddress().equals(otherZY.device.getAddress())));
			}
			return device.getAddress() == null
					? false : device.getAddress().equals(otherZY.device.getAddress());

		} else if (other instanceof BluetoothDevice) {
			return device.getAddress() == null
					? false : device.getAddress().equals(((BluetoothDevice)other).getAddress());
		}
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		String address = device == null ? null : device.getAddress();
		// Only the address feeds the hash, so objects that are equal by address share a bucket.
		return address == null ? 0 : address.hashCode();
	}

	public String getAddress() {
		return device.getAddress();
	}

	public int getBleTXPowerLevel() {
		return bleTXPowerLevel;
	}

	public byte getConnectType() {
		return connectType;
	}

	public short getDevTypeId() {
		return devTypeId;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	/** 计算平均距离 */
	public float getDistance() {
		// All eight slots are summed; a slot not yet written holds 0 and is not counted.
		if (null == distances) return 0;
		int len = distances.length;
		float total = 0;
		for (int i = 0; i < len; i++) {
			total += distances[i];
		}
		// Divisor example: after 3 samples it is 3; after 10 samples min(10, 8) = 8, the mean of
		// the last eight; with no samples it is 1 and the result is 0.
		int count = indexDistcnce == 0 ? 1 : Math.min(indexDistcnce, len);
		return total / (count * 1.0f);
	}

	public float[] getDistances() {
		return distances;
	}

	public int getIndexDistcnce() {
		return indexDistcnce;
	}

	public String getKeyhash() {
		return _keyhash;
	}

	public String getKeyhash5() {
		return _keyhash5;
	}

	public String getKeyhash5FromKeyhash(final String keyhash) {
		// Keeps the first two characters and the three before the last one, e.g. "ABCDEFGH" gives
		// "AB" + "EFG" = "ABEFG"; null or strings shorter than 6 come back unchanged.
		if (null == keyhash || keyhash.length() < 6) return keyhash;
		return keyhash.substring(0, 2) + keyhash.substring(keyhash.length() - 4, keyhash.length() - 1);
	}

	public String getManufacture() {
		return manufacture;
	}

	public String getName() {
		if (null == this.name) return "";
		return this.name;
	}

	public int getRssi() {
		return rssi;
	}

	public ScanResult getScanResult() {
		return scanResult;
	}

	public UUID getServiceUuid() {
		return serviceUuidCurrent;
	}

	public byte getTenantId() {
		return tenantId;
	}

	public boolean hadBlePairPassword() {
		return hadSetConnectPassword;
	}

	public boolean hadKeyhash() {
		return hadKeyhash;
	}

	/**
	 * Without a scan record, only the result, device and RSSI are updated; with one, a distance
	 * sample is added, isZYBleDevice is reset and the name, manufacturer data and service data are
	 * parsed.
	 */
	public void init(final ScanResult scanResult, List<UUID> filterServiceUuids) {
		this.scanResult = scanResult;
		device = this.scanResult.getDevice();
		rssi = this.scanResult.getRssi();

		ScanRecord scanRecord = this.scanResult.getScanRecord();
		if (null == distances) distances = new float[8];

		int length = distances.length;
		if (null != scanRecord) {
			bleTXPowerLevel = scanRecord.getTxPowerLevel();
			// The ninth sample (index 8) overwrites slot 0, so the window holds the latest eight
			// readings.
			rssis[indexDistcnce % length] = rssi;
			distances[indexDistcnce % length] = calculateDistance(rssi, (double)bleTXPowerLevel);
			++indexDistcnce;

			// The advertised name replaces any earlier one; "无" stands in when it is absent, so
			// name is non-null from here on.
			name = scanRecord.getDeviceName();
			if (name == null) {
				name = "无";
			}
			isZYBleDevice = false;
			SparseArray manufacturerKey = scanRecord.getManufacturerSpecificData();
			if (null != manufacturerKey) {
				int msize = manufacturerKey.size();
				// When manufacturer data exists but the name has no "_", init ends here and skips
				// the name and service-data passes below.
				if (!name.contains("_")) return;
				int pos = name.lastIndexOf("_");
				// 名字 "_" 之后正好两个字符
				boolean hasZYName = (pos >= 0 && (pos + 1) < name.length() && name.substring(pos + 1).length() == 2);
				if (hasZYName) {
					List<ParcelUuid> serviceUuids =  scanRecord.getServiceUuids();
					if (null != filterServiceUuids && null != serviceUuids) {
						// A single advertised UUID is taken first, then replaced by any filter
						// UUID that carries service data; the last such filter wins.
						if (1 == serviceUuids.size()) {
							serviceUuidCurrent = serviceUuids.get(0).getUuid();
						}
						for (UUID u : filterServiceUuids) {
							byte[] data = getServiceData(scanResult, u);
							if (data != null) {
								serviceUuidCurrent = u;
								int len = data.length;
								if (len >= 4) {
									// The ZY header is 0x5A 0x59, and the device type is
									// big-endian in bytes 2 and 3, e.g. 0x01, 0x02 gives 258; &
									// 0xFF stops sign extension.
									if (data[0] == 0x5A && data[1] == 0x59) {
										isZYBleDevice = true;
										manufacture = "ZY";
										devTypeId = (short)(((data[2] & 0xFF) << 8) + (data[3] & 0xFF));
										// Missing flag bytes read as 0.
										byte dots = len > 4 ? data[4] : 0;
										byte pressSign = len > 5 ? data[5] : 0;
										int connect = dots & 2;
										int bleOta = dots & 4;
										// A clear bit means the feature is on: bit0 clear means a
										// password is set, bit1 clear online, bit2 clear OTA
										// supported, bit3 clear pairing needed.
										hadSetConnectPassword = (dots & 1) != 1;
										isIotOnline = (connect != 2);
										isSupportedBleOTA = (bleOta != 4);
										needPair = ((dots & 8) == 0);
										int bit4 = (dots & 0x10);
										int bit5 = (dots & 0x20);
										// Example: dots 0x20 gives type 32 but ttype 1;
										// connectType stores 32 and the mismatch is logged.
										int type = bit4 + bit5;
										int ttype = 0;
										if (bit4 == bit5 && bit4 == 0) {
											ttype = 0;
										} else if (bit4 == bit5 && bit4 != 0)  {
											ttype = 3;
										} else if (bit4 == 0 && bit5 != 0) {
											ttype = 1;
										} else if (bit4 != 0 && bit5 == 0) {
											ttype = 2;
										}
										connectType = (byte)type;
										if (type != ttype) {
											zhuyunitsdk.Zhuyunit(TAG, "::parseConnectType.type=" + type + "!=" + ttype);
										}
									} else {
										// Service data without the ZY header ends init at once,
										// before any keyhash is built.
										return;
									}
								}
							}
						}
					}
					// KeyHash
					ByteBuffer dataAll = ByteBuffer.allocate(28).order(ByteOrder.BIG_ENDIAN);
					for (int i = 0; i < msize; i++) {
						final int manufacture = manufacturerKey.keyAt(i);
						byte[] buff = (byte[])manufacturerKey.valueAt(i);
						if (buff != null) {
							putBounded(dataAll, new byte[] {(byte)(manufacture & 0xFF), (byte)((manufacture >> 8) & 0xFF)}, 2);
							if (i == msize - 1 && buff.length > 0) {
								putBounded(dataAll, buff, buff.length - 1);
								tenantId = buff[buff.length - 1];
							} else {
								putBounded(dataAll, buff, buff.length);
							}
						}
					}
					// Builds from the whole 28-byte array, so unwritten slots remain zero bytes
					// inside the string; it is decoded with the platform default charset.
					this._keyhash = new String(dataAll.array());
					_keyhash5 = getKeyhash5FromKeyhash(_keyhash);
					hadKeyhash = true;
					if (null != name) {
						// A 28-character name replaces the keyhash built from manufacturer data.
						if (name.length() == 28) {
							_keyhash5 = getKeyhash5FromKeyhash(name);
							_keyhash = name;
							hadKeyhash = true;
						} else if (name.contains("_")) {
							pos = name.lastIndexOf("_");
							if (pos >= 0 && (pos + 1) < name.length()) {
								String sub = name.substring(pos + 1);
								if (sub.length() == 5) {
									hadKeyhash = false;
									_keyhash5 = name.substring(pos + 1);
								} else if (sub.length() == 2) {
									((Buffer)dataAll).clear();
									dataAll = ByteBuffer.wrap(sub.getBytes()).order(ByteOrder.BIG_ENDIAN);
									byte[] buff = new byte[2];
									dataAll.get(buff);
									sub = new String(buff);
									if (_keyhash != null && _keyhash.indexOf(sub) != 0) {
										isZYBleDevice = false;
										return;
									}
								}
							}
						}
					}
					((Buffer)dataAll).clear();
					// Returns so that the generic name and service-data passes below run only for
					// records without this ZY-style name.
					return;
				} else if (msize > 0) {
					// 判断是否zy_广播
					for (int i = 0; i < msize; i++) {
						final int manufacture = manufacturerKey.keyAt(i);
						byte[] buff = (byte[])manufacturerKey.valueAt(i);
						// Each entry that does not match overwrites manufacture with its payload
						// text, so the last such entry is kept unless a match breaks the loop
						// first.
						if (buff.length >= 2 && 31098 == manufacture && buff[0] == 0x69 && buff[1] == 0x74) {// it
							isZYBleDevice = true;
							this.manufacture = "zyit";
							break;
						} else if (buff.length >= 4 && 26714 == manufacture &&
								buff[0] == 0x75 && buff[1] == 0x59 && buff[2] == 0x75 && buff[3] == 0x6E) {// uYun
							isZYBleDevice = true;
							this.manufacture = "ZhuYun";
							break;
						} else {
							this.manufacture = new String(buff);
						}
					}
				}
			}

			if (null != name) {
				// Generic name rule: a 28-character name is the full keyhash, otherwise the text
				// after the last "_" of any length becomes keyhash5.
				if (name.length() == 28) {
					_keyhash5 = getKeyhash5FromKeyhash(name);
					_keyhash = name;
					hadKeyhash = true;
				} else if (name.contains("_")) {
					int pos = name.lastIndexOf("_");
					if (pos >= 0 && (pos + 1) < name.length()) {
						_keyhash5 = name.substring(pos + 1);
					}
				}
			}

			// A simpler service-data layout in which a zero byte means yes: byte 0 means a
			// password is set, byte 1 online and byte 2 OTA support; at least two bytes are
			// needed.
			List<ParcelUuid> serviceUuids =  scanRecord.getServiceUuids();
			if (null != filterServiceUuids && null != serviceUuids) {
				if (1 == serviceUuids.size()) {
					serviceUuidCurrent = serviceUuids.get(0).getUuid();
				}
				for (UUID u : filterServiceUuids) {
					byte[] data = getServiceData(scanResult, u);
					if (data != null) {
						serviceUuidCurrent = u;
						int len = data.length;
						if (len > 1) {
							hadSetConnectPassword = data[0] == 0;
							isIotOnline = data[1] == 0;
							if (len > 2) {
								isSupportedBleOTA = data[2] == 0;
							}
						}
					}
				}
			}
		}
	}

	private static void putBounded(ByteBuffer buffer, byte[] src, int length) {
		// Copies no more than the space left, so entries past 28 bytes are truncated and no
		// BufferOverflowException is thrown.
		buffer.put(src, 0, Math.min(length, buffer.remaining()));
	}

	public boolean isIotOnline() {
		return isIotOnline;
	}

	public boolean isSupportedBleOTA() {
		return isSupportedBleOTA;
	}

	public boolean matches(final ScanResult scanResult) {
		if (scanResult == null)
			return false;
		// Matches by MAC address only, ignoring keyhash and advertisement contents.
		return device.getAddress().equals(scanResult.getDevice().getAddress());
	}

	/**
	 * 是否需要配对.
	 */
	public boolean maybeNeedPair() {
		return needPair;
	}

	public void setHadBlePairPassword(boolean hadSet) {
		hadSetConnectPassword = hadSet;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setNeedPair(boolean needPair) {
		this.needPair = needPair;
	}

	public void setRssi(final int rssi) {
		this.rssi = rssi;
	}

	@Override
	public String toString() {
		return "BleDev{" + "" + "name=" + name + ",rssi=" + rssi + ",iotOnline=" + isIotOnline + ",hadPairPwd=" +
				hadSetConnectPassword + ",canBleOTA=" + isSupportedBleOTA + "}";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here is the read order of the Parcel constructor; changing one requires
		// changing the other.
		dest.writeParcelable(device, flags);
		dest.writeParcelable(scanResult, flags);
		dest.writeString(name);
		dest.writeInt(rssi);
		dest.writeParcelable(serviceUuidCurrent == null ? null : new ParcelUuid(serviceUuidCurrent),flags);
		dest.writeString(_keyhash5);
		dest.writeString(_keyhash);
		dest.writeInt(devTypeId);
		dest.writeByte(tenantId);
		dest.writeInt(hadKeyhash ? 1 : 0);
		dest.writeInt(isZYBleDevice ? 1 : 0);
		dest.writeInt(hadSetConnectPassword ? 1 : 0);
		dest.writeInt(isIotOnline ? 1 : 0);
		dest.writeInt(isSupportedBleOTA ? 1 : 0);
		dest.writeString(manufacture);
		dest.writeByte(needPair ? (byte)1 : 0);
		dest.writeByte(connectType);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ExtendedBluetoothDevice> CREATOR = new Creator<ExtendedBluetoothDevice>() {
		@Override
		public ExtendedBluetoothDevice createFromParcel(Parcel in) {
			return new ExtendedBluetoothDevice(in);
		}

		@Override
		public ExtendedBluetoothDevice[] newArray(int size) {
			return new ExtendedBluetoothDevice[size];
		}
	};
}
