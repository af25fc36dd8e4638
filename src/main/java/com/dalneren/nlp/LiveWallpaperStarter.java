/*
 * Starts the game with a LiveWallpaperScreen as its only screen.
 */
package com.dalneren.nlp;

import com.badlogic.gdx.Game;

public class LiveWallpaperStarter extends Game {

	@Override
	public void create() {
		setScreen(new LiveWallpaperScreen(this));
	}
}
