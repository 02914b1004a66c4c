/*
 * Checks what a first start does: the splash states 1, 2 and 3 follow on ticks, a key in state 3
 * opens state 10, and a new store named KOF gets four records.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A fresh phone: the splashes and the records a first run creates. */
public class LaunchTest
{
	@Test
	public void splashesWaitThenAnyKeyOpensTheMenu() throws Exception
	{
		Phone.start();
		assertEquals(1, Phone.state());
		assertEquals(0x3060c0, Phone.pixel(Phone.paint(), 14, 32)); // cmcc
		// frameCounter is reset so that state 1 lasts exactly eight more ticks.
		Phone.set("frameCounter", Short.valueOf((short)0));
		Phone.tick(7);
		assertEquals(1, Phone.state());
		Phone.tick(1);
		assertEquals(2, Phone.state());
		assertEquals(0xc03030, Phone.pixel(Phone.paint(), 4, 14)); // logo
		// State 2 also lasts eight ticks; state 3 outlasts 40 ticks and leaves only on a key, here
		// LEFT.
		Phone.tick(8);
		assertEquals(3, Phone.state());
		Phone.tick(40);
		assertEquals(3, Phone.state());
		Phone.press(Phone.LEFT);
		assertEquals(10, Phone.state());
	}

	@Test
	public void firstRunCreatesTheRecordStore() throws Exception
	{
		Phone.start();
		RecordStore store = RecordStore.openRecordStore("KOF", false);
		// Records hold the sound byte 1, cleared stage 0, six zero scores and fifteen zero flags.
		assertEquals(4, store.getNumRecords());
		assertArrayEquals(new byte[] {1}, store.getRecord(1));
		assertArrayEquals(new byte[] {0}, store.getRecord(2));
		assertArrayEquals(new byte[6], store.getRecord(3));
		assertArrayEquals(new byte[15], store.getRecord(4));
		store.closeRecordStore();
	}
}
