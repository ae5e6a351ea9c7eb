/*
 * Interface for switching Bluetooth on or off and reading its state against state codes supplied
 * by each implementation.
 */
package com.melroza.multicon;

public interface BluetoothControl 
{
	public void setEnabled(boolean enable);
	public int getBluetoothState();
	
	public int getUnknown();
	public int getOff();
	public int getPendingOn();
	public int getOn();
	public int getPendingOff();
}
