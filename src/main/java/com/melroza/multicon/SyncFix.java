/*
 * Chooses a SyncControl at construction: SyncControl20 first, then SyncControl16 on the content
 * resolver if that throws. With neither, reads return false and writes do nothing.
 */
package com.melroza.multicon;

import android.content.Context;

public class SyncFix implements SyncControl {

	SyncControl syncer = null;

	public SyncFix(Context context) {
		try {
			syncer = new SyncControl20();
		} catch (Throwable e) {
			syncer = null;
		}
		if (syncer == null) {
			try {
				syncer = new SyncControl16(context.getContentResolver());
			} catch (Throwable e) {
				syncer = null;
			}
		}
	}

	@Override
	public boolean getEnabled() {
		return syncer != null ? syncer.getEnabled() : false;
	}

	@Override
	public void setEnabled(boolean on) {
		if (syncer != null) syncer.setEnabled(on);
	}

}
