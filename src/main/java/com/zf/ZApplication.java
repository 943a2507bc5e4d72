package com.zf;

import androidx.multidex.MultiDexApplication;

import startup.ModuleInitializer;
import locator.ServiceLocator;
import events.AppCreateEvent;
import util.Logger;
import eventbus.EventHub;

public class ZApplication extends MultiDexApplication {
	@Override
	public void onCreate() {
		super.onCreate();

		// The locator is initialised with the application before the modules start and before the
		// create event is posted, so their handlers can use it.
		ServiceLocator.get().init(this);
		ModuleInitializer.initialize();
		EventHub.getBus().post(new AppCreateEvent());
	}

	@Override
	public void onLowMemory() {
		Logger.log("ZApplication", "WARNING: MEMORY IS LOW");
	}
}
