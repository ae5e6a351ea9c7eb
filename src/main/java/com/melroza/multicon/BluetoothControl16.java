package com.melroza.multicon;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Bluetooth for platforms before 2.0: the system's "bluetooth" service object with its
 * enable/disable/getBluetoothState calls and BLUETOOTH_STATE_* codes. None of these are in
 * today's SDK, so they are reached by reflection; where they are absent the constructor throws.
 */
public class BluetoothControl16 implements BluetoothControl
{
	private Object mService;
	private Method mEnable, mDisable, mGetState;
	private int mUnknown, mOff, mPendingOn, mOn, mPendingOff;

	public BluetoothControl16(Context c) throws Exception
	{
		mService = c.getSystemService("bluetooth");
		if (mService==null) throw new UnsupportedOperationException("No bluetooth service");
		Class<?> cl = mService.getClass();
		mEnable = cl.getMethod("enable");
		mDisable = cl.getMethod("disable");
		mGetState = cl.getMethod("getBluetoothState");
		mUnknown = cl.getField("BLUETOOTH_STATE_UNKNOWN").getInt(null);
		mOff = cl.getField("BLUETOOTH_STATE_OFF").getInt(null);
		mPendingOn = cl.getField("BLUETOOTH_STATE_TURNING_ON").getInt(null);
		mOn = cl.getField("BLUETOOTH_STATE_ON").getInt(null);
		mPendingOff = cl.getField("BLUETOOTH_STATE_TURNING_OFF").getInt(null);
	}

	public int getBluetoothState()
	{
		try {
			return (Integer) mGetState.invoke(mService);
		} catch (Exception e) {
			return mUnknown;
		}
	}

	public void setEnabled(boolean enable)
	{
		try {
			(enable ? mEnable : mDisable).invoke(mService);
		} catch (Exception e) {
			// the state stays as it was
		}
	}

	@Override
	public int getUnknown() {
		return mUnknown;
	}

	@Override
	public int getOff() {
		return mOff;
	}

	@Override
	public int getPendingOn() {
		return mPendingOn;
	}

	@Override
	public int getOn() {
		return mOn;
	}

	@Override
	public int getPendingOff() {
		return mPendingOff;
	}
}
