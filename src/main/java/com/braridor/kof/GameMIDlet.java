/*
 * Forwards the MIDlet lifecycle callbacks to static GameEngine calls, handing this MIDlet over on
 * start.
 */
package com.braridor.kof;

import javax.microedition.midlet.MIDlet;

import unnamed.GameEngine;

public class GameMIDlet extends MIDlet
{
	public void startApp()
	{
		GameEngine.startGame(this);
	}

	public void pauseApp()
	{
		GameEngine.pause();
	}

	public void destroyApp(boolean unconditional)
	{
		GameEngine.stop();
	}
}
