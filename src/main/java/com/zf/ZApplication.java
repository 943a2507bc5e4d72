/*
 * At application start, initializes the service locator with this application and runs module
 * initialization, then posts AppCreateEvent so modules are set up before the event goes out. Low
 * memory is only logged.
 */
package com.zf;

import androidx.multidex.MultiDexApplication;

import startup.ModuleInitializer;
import services.ServiceLocator;
import events.AppCreateEvent;
import logging.Logger;

public class ZApplication extends MultiDexApplication {
	@Override
	public void onCreate() {
		super.onCreate();

		ServiceLocator.getInstance().init(this);
		ModuleInitializer.initialize();
		ServiceLocator.getInstance().getEventBus().post(new AppCreateEvent());
	}

	@Override
	public void onLowMemory() {
		Logger.log("ZApplication", "WARNING: MEMORY IS LOW");
	}
}
