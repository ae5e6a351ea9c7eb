package com.melroza.multicon;

import android.content.ContentResolver;

import java.lang.reflect.Method;

/**
 * The master sync setting before 2.0: android.provider.Sync.Settings' "listen for network
 * tickles" flag. That class is not in today's SDK, so it is reached by reflection; where it is
 * absent the constructor throws.
 */
class SyncControl16 implements SyncControl {

	private ContentResolver mResolver;
	private Method mGet, mSet;

	public SyncControl16(ContentResolver cr) throws Exception {
		mResolver = cr;
		Class<?> settings = Class.forName("android.provider.Sync$Settings");
		mGet = settings.getMethod("getListenForNetworkTickles", ContentResolver.class);
		mSet = settings.getMethod("setListenForNetworkTickles", ContentResolver.class, boolean.class);
	}

	@Override
	public void setEnabled(boolean on) {
		try {
			mSet.invoke(null, mResolver, on);
		} catch (Exception e) {
			// the setting stays as it was
		}
	}

	@Override
	public boolean getEnabled() {
		try {
			return (Boolean) mGet.invoke(null, mResolver);
		} catch (Exception e) {
			return false;
		}
	}

}
