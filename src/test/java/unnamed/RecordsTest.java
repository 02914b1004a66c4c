/*
 * Writes records 1–4 of the KOF store and checks the engine fields after loadRecords. With record
 * 3 missing, loading falls back to defaults, and those values can be saved and loaded again.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Later runs load records 1–4 into the engine; a damaged store is created anew. */
public class RecordsTest
{
	/**
	 * Overwrites the four records a first run created, with sound, cleared stage, six scores and
	 * fifteen flags with the last one set, and returns the store still open.
	 */
	private static RecordStore store(byte sound, byte clearedStage) throws Exception
	{
		Phone.start();
		RecordStore store = RecordStore.openRecordStore("KOF", false);
		store.setRecord(1, new byte[] {sound}, 0, 1);
		store.setRecord(2, new byte[] {clearedStage}, 0, 1);
		store.setRecord(3, new byte[] {1, 2, 3, 4, 5, 6}, 0, 6);
		byte[] flags = new byte[15];
		flags[14] = 1;
		store.setRecord(4, flags, 0, 15);
		return store;
	}

	@Test
	public void laterRunsLoadTheRecords() throws Exception
	{
		store((byte)0, (byte)3).closeRecordStore();
		Phone.call("loadRecords");
		assertFalse(Phone.is("soundEnabled"));
		assertEquals(3, Phone.getByte("clearedStage"));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, (byte[])Phone.get("bestScores"));
		assertEquals(1, ((byte[])Phone.get("unlockFlags"))[14]);
	}

	@Test
	public void aDamagedStoreIsCreatedAnew() throws Exception
	{
		RecordStore store = store((byte)0, (byte)3);
		// With record 3 deleted, loading resets every value: sound on, stage 0 and zero scores.
		store.deleteRecord(3);
		store.closeRecordStore();
		Phone.call("loadRecords");
		assertTrue(Phone.is("soundEnabled"));
		assertEquals(0, Phone.getByte("clearedStage"));
		assertArrayEquals(new byte[6], (byte[])Phone.get("bestScores"));

		// saveRecords writes into the recreated store; a reload brings back stage 2 together with
		// zero scores and zero flags.
		Phone.set("clearedStage", Byte.valueOf((byte)2));
		Phone.call("saveRecords");
		Phone.set("clearedStage", Byte.valueOf((byte)0));
		Phone.call("loadRecords");
		assertEquals(2, Phone.getByte("clearedStage"));
		assertArrayEquals(new byte[6], (byte[])Phone.get("bestScores"));
		assertArrayEquals(new byte[15], (byte[])Phone.get("unlockFlags"));
	}
}
