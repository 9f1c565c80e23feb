/*
 * A ServiceConnection whose connect and disconnect callbacks do nothing, so a bind made with it
 * ignores the binder it receives.
 */
package com.zenvivik;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EmptyServiceConnection implements ServiceConnection {
	@Override public final void onServiceConnected(ComponentName c, IBinder b) { }
	@Override public final void onServiceDisconnected(ComponentName c) { }
}
