/*
 * An AsyncTask holding the DeviceInfo that creates it at the end of loadDeviceInfo.
 */
package app.frame;

import android.os.AsyncTask;

class InitTask extends AsyncTask<Void, Void, Void> {
	final DeviceInfo owner;

	InitTask(DeviceInfo o) {
		owner = o;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}
}
