/*
 * Static helpers for Android Bluetooth pairing, bond removal, connection-state queries and forced
 * disconnects. Where the public API falls short, they reach hidden framework methods and fields
 * through reflection. pair calls createBond, then setPin, then createBond again, each with a
 * public-API path and a reflective path. The disconnect helpers fetch the adapter's hidden manager
 * and its GATT service, then call clientDisconnect and unregisterClient on that service. Failures
 * are mostly logged and turned into false, a state code or an early return, not thrown.
 */
package com.norterix.ble;

import app.ble.util.BleLog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

public class ClsUtils {
	
	
    public static final int STATE_DISCONNECTED = 0;

    public static final int STATE_CONNECTED = 1;
    
    /**
     * Returned when the hidden service cannot be read, and also returned early on older platforms
     * and for one manufacturer.
     */
    public static final int STATE_ERROR = -1;
    
	/**
	 * 打印类的所有公有方法和字段
	 */
	public static void printAllInform(Class clsShow) {
		try {
			// 取得所有方法
			Method[] hideMethod = clsShow.getMethods();
			// getMethods includes inherited public methods, so the index counts across the whole
			// public hierarchy; all output goes to the error log level.
			int i = 0;
			for (; i < hideMethod.length; i++) {
				BleLog.error("method name", hideMethod[i].getName() + ";and the i is:" + i);
			}
			// 取得所有字段
			Field[] allFields = clsShow.getFields();
			for (i = 0; i < allFields.length; i++) {
				BleLog.error("Field name", allFields[i].getName());
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取消配对时的用户输入
	 */
	public static boolean cancelPairingUserInput(Class btClass, BluetoothDevice btDevice) throws Exception {
		// Exceptions from the lookup or the call reach the caller; the Boolean result is unwrapped
		// as is.
		Method createBondMethod = btClass.getMethod("cancelPairingUserInput");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);

		String s = "cancel pair input=" + returnValue;

		return returnValue.booleanValue();
	}

	/**
	 * 取消绑定过程
	 */
	public static boolean cancelBondProcess(Class btClass, BluetoothDevice btDevice) throws Exception {

		// Reflects on the given class, so it resolves to the public method of that class or a
		// superclass, and any lookup failure is thrown to the caller.
		Method createBondMethod = btClass.getMethod("cancelBondProcess");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);

		String s = "cancel bond process=" + returnValue;

		return returnValue.booleanValue();
	}

	/**
	 * 与设备进行配对，先用系统接口，失败时再用反射
	 */
	public static boolean createBond(Class btClass, BluetoothDevice btDevice) throws Exception {
		boolean returnValue = false;
		// On API 19 and above the public createBond is tried first; the reflective call runs only
		// when that returns false or on older platforms.
		if (Build.VERSION.SDK_INT >= 19) {
			returnValue = btDevice.createBond();
			BleLog.warn("ClsUtils", "createBond.result=" + returnValue);
		}
		if (!returnValue) {
			try {
				Method creMethod = btClass.getMethod("createBond");
				returnValue = (Boolean) creMethod.invoke(btDevice);
				BleLog.warn("ClsUtils", "createBond2.result=" + returnValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return returnValue;
	}

	/**
	 * 与设备取消配对
	 */
	public static boolean removeBond(Class btClass, BluetoothDevice btDevice) {

		try {
			// Any lookup or invoke failure is logged and reported as false.
			Method m = btClass.getMethod("removeBond");
			boolean returnValueM = (Boolean) m.invoke(btDevice);
			BleLog.warn(ClsUtils.class.getSimpleName(), btDevice.getName() + " removeBond=" + returnValueM);
			return returnValueM;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 设置配对 PIN，先用反射，失败时再用系统接口
	 */
	static public boolean setPin(Class btClass, BluetoothDevice btDevice, String str) throws Exception {
        boolean result = false;
        // A null PIN or device returns false at once, before any reflection.
        if (str == null || btDevice == null) {
            return result;
        }

        try {
            // getDeclaredMethod searches only the given class itself, so passing a subclass of the
            // declaring class makes this step fail and fall through.
            Method setPin = btClass.getDeclaredMethod("setPin", new Class[]{byte[].class});
            setPin.setAccessible(true);

            // The PIN bytes come from String.getBytes, which uses the platform default charset.
            Boolean returnValue = (Boolean) setPin.invoke(btDevice, new Object[] {str.getBytes()});
            BleLog.warn(" setPin returnValue", returnValue + ",method=" + setPin);
            result = returnValue;
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The public setPin runs only if the reflective path failed or returned false, and
            // only on API 19 and above.
            if (!result && Build.VERSION.SDK_INT >= 19) {
                byte[] pins = str.getBytes();

                boolean b = btDevice.setPin(pins);
                BleLog.warn("ClsUtils", "setPin:" + b);
                if (b) {
                    result = b;
                    return result;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

	/**
	 * 断开已经连接的蓝牙设备
	 */
	public static void disconnectedHadConnectedDev(String devMac) {
        if (devMac == null) {
            return;
		}
		BluetoothAdapter mBTA = BluetoothAdapter.getDefaultAdapter();

		try {
			// Reaches the adapter's hidden manager, then its GATT service; a failure here is
			// logged under "exp=".
			Object sIManager = getIBluetoothManager(mBTA);
			Object mIBluetoothGatt = getIBluetoothGatt(sIManager);

			try {
				String s = sIManager + " had gatt=" + mIBluetoothGatt + " " + (mIBluetoothGatt instanceof BluetoothGatt)
						+ " " + mIBluetoothGatt.getClass();

				// Both methods are looked up on the runtime class of the GATT service object, not
				// on the public BluetoothGatt class.
				Method test = getDeclaredMethod(mIBluetoothGatt, "clientDisconnect", new Class[] { int.class, String.class });
				Method test2 = getDeclaredMethod(mIBluetoothGatt, "unregisterClient", new Class[] {int.class});

				Object[] args = new Object[] { 0, devMac };
				Object[] args2 = new Object[] { 0 };
				// Calls both methods with each integer first argument from 0 to 9, for the given
				// address; the return values are discarded.
				for (int i = 0; i < 10; i++) {
					args[0] = i;
					args2[0] = i;
					Object returnValue = test.invoke(mIBluetoothGatt, args);
					String s2 = " test.disconnect==" + returnValue;
					Object returnValue2 = test2.invoke(mIBluetoothGatt, args2);
					String s3 = "test.close==" + returnValue2;
				}

				System.out.println("断开已连接的ZY设备" + devMac);
			} catch (Exception e1) {
				// Failures after the service objects are obtained are logged under "..exp=", which
				// separates them from lookup failures.
				BleLog.warn("bt-BleClsUtil", "..exp=" + e1);
			}

		} catch (Exception e) {
			BleLog.warn("bt-BleClsUtil", "exp=" + e);
		}

	}

	/*
	 * 看该手机是否已配过该设备
	 */
	public static boolean checkDevHadBond(String bleMac) {
		BluetoothAdapter mBTA = BluetoothAdapter.getDefaultAdapter();

		// Discovery is cancelled before the bond state is read, and a disabled adapter gives false
		// at once.
		mBTA.cancelDiscovery();
		boolean mEnblue = mBTA.isEnabled();
		if (!mEnblue) {
			return false;
		}

		BluetoothAdapter.checkBluetoothAddress(bleMac);
		// getRemoteDevice throws IllegalArgumentException for a malformed address, and that
		// exception is not caught here.
		BluetoothDevice btDev = mBTA.getRemoteDevice(bleMac);
		return btDev.getBondState() == BluetoothDevice.BOND_BONDED;
	}

	/*
	 * 为该设备配对。若已配对则直接视为成功
	 */
	public static boolean pair(String bleMac, String bleKey) {
		boolean bonded = false;
		BluetoothAdapter mBTA = BluetoothAdapter.getDefaultAdapter();

		mBTA.cancelDiscovery();
		boolean mEnblue = mBTA.isEnabled();


		BluetoothAdapter.checkBluetoothAddress(bleMac);
		BluetoothDevice btDev = mBTA.getRemoteDevice(bleMac);
		int btState = btDev.getBondState();
		try {
			// For an unbonded device the result is b1 & b2 & (b5 or any state other than
			// BOND_NONE). For example, true, true and false while BOND_BONDING gives true.
			if (btState != BluetoothDevice.BOND_BONDED) {
				String s = "NOT BOND_BONDED::" + btDev + "  " + btDev.getClass().getSimpleName();
				if (Build.VERSION.SDK_INT >= 26) {
					boolean disco = mBTA.isDiscovering();
					boolean le2m = mBTA.isLe2MPhySupported();
					boolean lec = mBTA.isLeCodedPhySupported();
				}

				boolean b1 = ClsUtils.createBond(btDev.getClass(), btDev);
				boolean b2 = ClsUtils.setPin(btDev.getClass(), btDev, bleKey);
				boolean b5 = ClsUtils.createBond(btDev.getClass(), btDev);
				// The non-short-circuit & means every operand is evaluated, though all three calls
				// have already run.
				bonded = b1 & b2 & (b5 || btDev.getBondState() != BluetoothDevice.BOND_NONE);
			} else {
				// An already bonded device still gets the same three calls, but their results are
				// ignored and success is reported.
				boolean r1 = ClsUtils.createBond(btDev.getClass(), btDev);
				boolean r2 = ClsUtils.setPin(btDev.getClass(), btDev, bleKey);
				boolean r5 = ClsUtils.createBond(btDev.getClass(), btDev);
				bonded = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bonded;
	}

	public static Object getIBluetoothGatt(Object sIManager) throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {

		Method bmM = getDeclaredMethod(sIManager, "getBluetoothGatt");

		return bmM.invoke(sIManager);
	}

	public static Object getIBluetoothManager(BluetoothAdapter object) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		// Passing a Class selects the Class overload, because Class<?> is more specific than
		// Object, so the lookup is on BluetoothAdapter itself.
		Method bmM = getDeclaredMethod(BluetoothAdapter.class, "getBluetoothManager", new Class[] {});

		return bmM.invoke(object);
	}

    /**
     * 根据反射获取该设备的实际物理链路连接状态
     *
     * @param mac
     */
    public static int getInternalConnectionState(String mac) {
        // Returns -1 on platforms below API 23, which equals STATE_ERROR.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return -1;
        }

        if (Build.MANUFACTURER.equalsIgnoreCase("OPPO")) {
            return -1;
        }

        int reslt = STATE_CONNECTED;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        Object obj;

        try {
            // The hidden static field sService is read with a null receiver; a missing field or a
            // null value yields STATE_ERROR.
            Field mSerivce = BluetoothDevice.class.getDeclaredField("sService");
            mSerivce.setAccessible(true);
            obj = mSerivce.get(null);
            if (obj == null) {
                //如果 获取 系统层服务对象为null,则说明无法获取到...
                return STATE_ERROR;
            }
        } catch (Exception e) {
            return STATE_ERROR;
        }

        try {
            //获取 设备连接状态(物理连接状态)
            Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected");
            isConnectedMethod.setAccessible(true);
            boolean conn = (boolean) isConnectedMethod.invoke(device);
            isConnectedMethod.setAccessible(false);
            return conn ? STATE_CONNECTED : STATE_DISCONNECTED;

        } catch (Exception e) {

            try {
                //遇到了异常,则 反向,主动获取
                Method getStateMethod = obj.getClass().getDeclaredMethod("getConnectionState",
                        BluetoothDevice.class);
                getStateMethod.setAccessible(true);
                int connState = (int) getStateMethod.invoke(obj, device);
                getStateMethod.setAccessible(false);

                //非 0 视为已连接
                if (connState == 0) {
                    reslt = STATE_DISCONNECTED;
                }
            } catch (Exception e2) {
                return STATE_ERROR;
            }
        }

        return reslt;
    }

	public static Method getDeclaredMethod(Object object, String methodName, Class<?>... parameterTypes)
			throws NoSuchMethodException {
		// Uses the object's runtime class and only its own declared methods, so inherited methods
		// are not found and NoSuchMethodException is thrown.
		Method method = object.getClass().getDeclaredMethod(methodName, parameterTypes);
		method.setAccessible(true);
		return method;
	}

	public static Method getDeclaredMethod(Class<?> homeClass, String methodName, Class<?>... parameterTypes)
			throws NoSuchMethodException {
		Method method = null;

		Class<?> clazz = homeClass;
		method = clazz.getDeclaredMethod(methodName, parameterTypes);
		method.setAccessible(true);
		return method;

	}

	/** 
	 * 获取对象所属类中声明的Field，并设为可访问
	 */
	public static Field getDeclaredField(Object object, String fieldName) throws NoSuchFieldException {
		Field field = object.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Like the overload above, this finds only fields declared on the given class itself and makes
	 * them accessible before returning.
	 */
	public static Field getDeclaredField(Class<?> clss, String fieldName) throws NoSuchFieldException {
		Field field = null;

		Class<?> clazz = clss;
		field = clazz.getDeclaredField(fieldName);
		field.setAccessible(true);
		return field;
	}

	public static void getHadConnectedDevsAndDisconnect() {
		BluetoothAdapter mBTA = BluetoothAdapter.getDefaultAdapter();

		try {
			Object sIManager = getIBluetoothManager(mBTA);
			Object mIBluetoothGatt = getIBluetoothGatt(sIManager);

			// The candidates are the bonded devices; a GATT service is required only when at least
			// one of them exists.
			Set<BluetoothDevice> bounds = mBTA.getBondedDevices();
			int number = bounds.size();
			if (mIBluetoothGatt == null && bounds.size()>0) {
				return;
			}
			Method test = getDeclaredMethod(mIBluetoothGatt, "clientDisconnect", new Class[] { int.class, String.class });
			Method test2 = getDeclaredMethod(mIBluetoothGatt, "unregisterClient",new Class[] {int.class});


			Object[] args = new Object[2];
			Object[] args2 = new Object[1];
			//遍历
			Iterator it = bounds.iterator();
			while (it.hasNext()) {
				BluetoothDevice device = (BluetoothDevice) it.next();
				String deviceN = device.getName();
				// Keeps only names containing "_" whose part after the first underscore is 2 to 5
				// characters long. For example, "ab_1234" qualifies, while "ab_123456" and "ab_"
				// are skipped.
				if (deviceN != null && deviceN.contains("_")) {
					// With a limit of -1, trailing empty strings are kept, so a name ending in "_"
					// still has an element at index 1.
					String cPassw = deviceN.split("_", -1)[1];
					if (cPassw == null || cPassw.length() <= 1 || cPassw.length() >= 6) {
						continue;
					}
					Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected");
					isConnectedMethod.setAccessible(true);
					boolean conn = (boolean) isConnectedMethod.invoke(device);
					if (conn) {
						try {
							String s = sIManager + " had gatt=" + mIBluetoothGatt + " "
									+ (mIBluetoothGatt instanceof BluetoothGatt) + " " + mIBluetoothGatt.getClass();
							// The address slot is set once per device, while the loop below
							// changes only the integer first argument, from 0 to 9.
							args[1] = device.getAddress();
							for (int i = 0; i < 10; i++) {
								args[0] = i;
								args2[0] = i;

								Object returnValue = test.invoke(mIBluetoothGatt, args);
								String s2 = " test.disconnect==" + returnValue;
								Object returnValue2 = test2.invoke(mIBluetoothGatt, args2);
								String s3 = "test.close==" + returnValue2;
							}

							System.out.println("断开已连接的ZY设备");

						} catch (Exception e1) {
							// A failure while disconnecting one device is logged, and iteration
							// continues with the next bonded device.
							BleLog.warn("BleClsUtil", "..exp=" + e1);
						}

					}
				}
			}


		} catch (Exception e) {
			// Failures in the hidden-service lookups, the method lookups or the isConnected call
			// end the whole scan here.
			BleLog.warn("BleClsUtil", "exp=" + e);
		}

	}

}
