/*
 * Builds the libGDX configuration for the wallpaper service and starts LiveWallpaperStarter with
 * it when the backend creates the application.
 */
package com.dalneren.nlp;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;

/**
 * Wallpaper service: the libGDX Android backend hosts LiveWallpaperStarter in it.
 */
public class LiveWallpaper extends AndroidLiveWallpaperService {

	@Override
	public void onCreateApplication() {
		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		// The accelerometer feeds tilt-driven gravity, and the second flag asks the backend to
		// pass touches to the wallpaper.
		config.useAccelerometer = true;
		config.getTouchEventsForLiveWallpaper = true;
		initialize(new LiveWallpaperStarter(), config);
	}
}
