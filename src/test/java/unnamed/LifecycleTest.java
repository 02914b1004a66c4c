/*
 * Checks that pause stops ticks, that resume keeps the same engine and thread, and that the exit
 * row ends the thread and the MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pause and resume as the phone calls them, then exit from the main menu, which ends the engine. */
public class LifecycleTest
{
	@Test
	public void pauseStopsTicksResumeKeepsTheEngineAndExitEndsTheLoop() throws Exception
	{
		Phone.start();
		Object engine = Phone.get("instance");
		Thread thread = (Thread)Phone.get("gameThread");
		Phone.enter(120);
		// With ticks paused, 600 ms in state 120 leave frameCounter at 0.
		Thread.sleep(600);
		assertEquals(0, ((Short)Phone.get("frameCounter")).intValue());

		Phone.midlet.startApp();
		assertSame(engine, Phone.get("instance"));
		assertSame(thread, Phone.get("gameThread"));
		// After startApp the loop ticks again within 2 s.
		for (int i = 0; i < 40 && ((Short)Phone.get("frameCounter")).intValue() == 0; i++)
			Thread.sleep(50);
		assertTrue(((Short)Phone.get("frameCounter")).intValue() > 0);
		Phone.midlet.pauseApp();
		Thread.sleep(300);

		Phone.enter(10);
		// Three DOWNs and OK pick the fourth main-menu row; the game thread ends and the MIDlet is
		// no longer current.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.OK);
		thread.join(2000);
		assertFalse(thread.isAlive());
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
