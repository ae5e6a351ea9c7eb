/*
 * Switch for a sync setting: turn it on or off, read its state.
 */
package com.melroza.multicon;

public interface SyncControl {

	void setEnabled(boolean on);
	boolean getEnabled();

}
