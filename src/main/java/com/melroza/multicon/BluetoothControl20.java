/*
 * Controls Bluetooth through the platform's default BluetoothAdapter. The constructor fails when
 * the device has no adapter. Otherwise it copies the adapter's state constants into static fields,
 * and the getters return those fields, so a caller compares getBluetoothState() against getOff(),
 * getOn() and the rest.
 */
package com.melroza.multicon;

import android.bluetooth.BluetoothAdapter;

public class BluetoothControl20 implements BluetoothControl 
{
	public static int BLUETOOTH_STATE_UNKNOWN;
	public static int BLUETOOTH_STATE_OFF;
	public static int BLUETOOTH_STATE_TURNING_ON;
	public static int BLUETOOTH_STATE_ON;
	public static int BLUETOOTH_STATE_TURNING_OFF;
	
	private BluetoothAdapter mAdapter;
	
	public BluetoothControl20()
	{
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		// Throwing here lets BluetoothFix, which catches any Throwable, fall back to another
		// control.
		if (mAdapter==null) throw new UnsupportedOperationException("No default bluetooth adapter");
		
		// The adapter defines no unknown-state constant, so -1 is used; all five statics read 0
		// until the first instance is constructed.
		BluetoothControl20.BLUETOOTH_STATE_UNKNOWN = -1;
		BluetoothControl20.BLUETOOTH_STATE_OFF = BluetoothAdapter.STATE_OFF;
		BluetoothControl20.BLUETOOTH_STATE_TURNING_ON = BluetoothAdapter.STATE_TURNING_ON;
		BluetoothControl20.BLUETOOTH_STATE_ON = BluetoothAdapter.STATE_ON;
		BluetoothControl20.BLUETOOTH_STATE_TURNING_OFF = BluetoothAdapter.STATE_TURNING_OFF;
	}
	
	public int getBluetoothState()
	{
		return mAdapter.getState();
	}
	
	public void setEnabled(boolean enable)
	{
		if (enable) mAdapter.enable();
		else mAdapter.disable();
	}

	@Override
	public int getUnknown() {
		return BluetoothControl20.BLUETOOTH_STATE_UNKNOWN;
	}

	@Override
	public int getOff() {
		return BluetoothControl20.BLUETOOTH_STATE_OFF;
	}

	@Override
	public int getPendingOn() {
		return BluetoothControl20.BLUETOOTH_STATE_TURNING_ON;
	}

	@Override
	public int getOn() {
		return BluetoothControl20.BLUETOOTH_STATE_ON;
	}

	@Override
	public int getPendingOff() {
		return BluetoothControl20.BLUETOOTH_STATE_TURNING_OFF;
	}
}
