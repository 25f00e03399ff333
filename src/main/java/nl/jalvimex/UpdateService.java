package nl.jalvimex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Fetches new messages once each time it is started, when the app is registered.
 */
public class UpdateService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		JalvimexApplication app = (JalvimexApplication) getApplication();
		if (app.isRegistered())
			app.getServer().doRetrieveNewMessages();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
