/*
 * Picks a working BluetoothControl and copies its state codes into static fields, so callers can
 * compare getState() results without holding the control. Until a constructor succeeds, and if
 * none does, every code is -1.
 */
package com.melroza.multicon;

import android.content.Context;
import android.util.Log;

public class BluetoothFix
{
	public BluetoothControl mBluetoothControl;
	public static int BLUETOOTH_STATE_UNKNOWN = -1;
	public static int BLUETOOTH_STATE_OFF = -1;
	public static int BLUETOOTH_STATE_TURNING_ON = -1;
	public static int BLUETOOTH_STATE_ON = -1;
	public static int BLUETOOTH_STATE_TURNING_OFF = -1;
	
	public BluetoothFix(Context c)
	{
		// prefer BluetoothAdapter, fall back to the older control
		try{
			mBluetoothControl = new BluetoothControl20();
		}catch (Throwable err1){
			try{
				mBluetoothControl = new BluetoothControl16(c);
			}catch (Throwable err2){
				mBluetoothControl = null;
				Log.e("h9k", "Cant get hold of any bluetooth adapter.");
			}
		}
		if (mBluetoothControl!=null)
		{
			BluetoothFix.BLUETOOTH_STATE_UNKNOWN = mBluetoothControl.getUnknown();
			BluetoothFix.BLUETOOTH_STATE_OFF = mBluetoothControl.getOff();
			BluetoothFix.BLUETOOTH_STATE_TURNING_ON = mBluetoothControl.getPendingOn();
			BluetoothFix.BLUETOOTH_STATE_ON = mBluetoothControl.getOn();
			BluetoothFix.BLUETOOTH_STATE_TURNING_OFF = mBluetoothControl.getPendingOff();
		}
	}
	
	public int getState()
	{
		if (mBluetoothControl!=null) return mBluetoothControl.getBluetoothState();
		// Matches the -1 that every static code keeps when no control exists.
		return -1;
	}
	
	public void setState(boolean on)
	{		
		if (mBluetoothControl!=null) mBluetoothControl.setEnabled(on);
	}	
}
