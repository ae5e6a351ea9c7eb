/*
 * Implements SyncControl directly on ContentResolver's static master auto-sync setting.
 */
package com.melroza.multicon;

import android.content.ContentResolver;

class SyncControl20 implements SyncControl {

	/**
	 * Calling the getter makes construction throw where that call fails, which SyncFix catches.
	 */
	public SyncControl20() throws Throwable {
		ContentResolver.getMasterSyncAutomatically();
	}

	@Override
	public void setEnabled(boolean on) {
		ContentResolver.setMasterSyncAutomatically(on);
	}

	@Override
	public boolean getEnabled() {
		return ContentResolver.getMasterSyncAutomatically();
	}

}
