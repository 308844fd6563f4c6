/*
 * Callback interface with start and stop calls, extending Android's binder IInterface.
 */
package com.bravalia.juicedefender;

import android.os.IInterface;

public interface RemoteCallback extends IInterface{
	void stop();
	void start();
}
