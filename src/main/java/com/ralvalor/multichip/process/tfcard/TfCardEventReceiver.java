/*
 * Forwards media eject or removed broadcasts, and mounted broadcasts, to the TFHandle singleton
 * using the application context, the same handling as TFHandle's own receiver. A null intent is
 * logged and ignored.
 */
package com.ralvalor.multichip.process.tfcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TfCardEventReceiver extends BroadcastReceiver {
	private static final String tag = TfCardEventReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(tag, "xdjatfprocessService BroadcastReceiver" );
			if(intent == null){
				Log.v("tag", "TfCardEventReceiver intent null");
				return;
			}

		if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction()) || Intent.ACTION_MEDIA_REMOVED.equals(intent.getAction())) {
			Log.v(tag, "tf卡移除" );
			TFHandle.getInstance().handleMediaRemoved(context.getApplicationContext());
		}
		if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
			Log.v(tag, "tf卡被挂载" );
			TFHandle.getInstance().handleMediaMounted(context.getApplicationContext());
		}
	}

}
