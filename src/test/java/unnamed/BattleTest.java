/*
 * Drives whole battles through the engine's static fields and methods by way of Phone. Each test
 * sets up a fight, presses keys and steps ticks by hand, then checks the engine's state byte, its
 * fields, painted pixels, the record store and which tune is playing. The helpers are used in one
 * order: fight reaches state 101 and then swaps in a seeded Random, hand and setBytes fix the
 * cards and positions, key presses pick and confirm cards, and play ticks while the state is 102.
 * winWithOneHit chains these into a won round that ends in state 70 after 17 more ticks.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The opening, the player's turn, a round, the end of a battle with its tunes, and the story's course. */
public class BattleTest
{
	/** Starts a fight on a story slot 0..5 the way the story or challenge menu does. */
	private static void fight(int slot, boolean story) throws Exception
	{
		// menu(0) resets progress and the menu-row indices, so both paths start from the same main
		// menu; sound is switched on so that tune() can see a player running.
		Phone.menu(0);
		Phone.set("soundEnabled", Boolean.TRUE);
		if (story)
		{
			// A story slot may first show pages in state 70, and OK is pressed until the fight
			// opens in state 100.
			Phone.call("enterStage", Integer.valueOf(slot));
			while (Phone.state() == 70)
				Phone.press(Phone.OK);
		}
		else
			Phone.call("enterChallenge", Integer.valueOf(slot));
		assertEquals(100, Phone.state());
		// One tick moves the engine from 100 to 101, so every caller starts its turn from the same
		// point.
		Phone.tick(1);
		assertEquals(101, Phone.state());
		// The Random is replaced only after the fight opens, so anything the opening drew stays as
		// it was and later rolls come from seed 7.
		Phone.set("random", new Random(7));
	}

	/**
	 * Fills hand slots from index 0 with the given cards and leaves the other first-four slots at
	 * -1, while slots 4..7 always hold 7, 8, 9 and 10; with no arguments the first four are empty,
	 * and the cursor goes back to 0.
	 */
	private static void hand(int... cards) throws Exception
	{
		byte[] hand = {-1, -1, -1, -1, 7, 8, 9, 10};
		for (int i = 0; i < cards.length; i++)
			hand[i] = (byte)cards[i];
		Phone.set("handCards", hand);
		Phone.set("handCursor", Byte.valueOf((byte)0));
	}

	private static void play() throws Exception
	{
		// Ticks until the state leaves 102, capped at 300 ticks so that a round which never ends
		// fails the following assertions instead of hanging.
		for (int i = 0; i < 300 && Phone.state() == 102; i++)
			Phone.tick(1);
	}

	/** Picks the super move and two rests, adjacent: the super move always hits first. */
	private static void winWithOneHit() throws Exception
	{
		// Adjacent at 1 and 2 with 30 opponent health: the super move's 30 damage, as RulesTest
		// measures it, ends the fight in the first pair.
		Phone.setBytes("playerPosition opponentPosition opponentHealth", 1, 2, 30);
		hand(6, 0, 0, 0);
		// OK takes card 6; LEFT wraps the cursor to slot 7, card 10, which the next two OKs take
		// twice; the last OK confirms the three picks.
		Phone.press(Phone.OK, Phone.LEFT, Phone.OK, Phone.OK, Phone.OK);
		play();
		assertEquals(104, Phone.state());
		assertEquals(0, Phone.getByte("battleResult"));
		// The same 17 ticks that RulesTest.win uses to reach the result pages in state 70.
		Phone.tick(17);
		assertEquals(70, Phone.state());
	}

	/** Which of the canvas's three tunes is playing, or -1. */
	private static int tune() throws Exception
	{
		Object player = read(Phone.canvas, "soundPlayer");
		if (!((Boolean)read(player, "playing")).booleanValue())
			return -1;
		// indexOf compares with equals, which for arrays is identity, so the player's data must be
		// the very array held by one of the three static fields; a copy would give -1.
		return Arrays.asList(read(null, "introSoundData"), read(null, "menuSoundData"), read(null, "fightSoundData")).indexOf(read(player, "data"));
	}

	private static Object read(Object owner, String name) throws Exception
	{
		// A null owner reads a static field of GameCanvas; otherwise the field must be declared by
		// the owner's own class, not by a superclass.
		Field field = (owner == null ? GameCanvas.class : owner.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static String lines() throws Exception
	{
		StringBuilder text = new StringBuilder();
		// Joins each page's lines with '/' and ends each page with '|', so a whole text can be
		// matched as one string.
		for (String[] page : (String[][])Phone.get("textLines"))
			text.append(String.join("/", page)).append('|');
		return text.toString();
	}

	@Test
	public void openingFadesFourPagesThenTellsTheFirstSegment() throws Exception
	{
		Phone.menu(0);
		Phone.press(Phone.OK);
		assertEquals(120, Phone.state());
		assertEquals(4, ((String[][])Phone.get("textLines")).length);
		// Twenty ticks into state 120 the frame shows the checked colour.
		Phone.tick(20);
		assertEquals(0xc0a020, Phone.pixel(Phone.paint(), 10, 50)); // the amulet
		// State 120 holds through tick 89 and gives way to 70 on tick 90, with seven pages and
		// opponent 1 set.
		Phone.tick(69);
		assertEquals(120, Phone.state());
		Phone.tick(1);
		assertEquals(70, Phone.state());
		assertEquals(7, ((String[][])Phone.get("textLines")).length);
		assertEquals(1, Phone.getByte("currentOpponent"));

		Phone.menu(0);
		// OK then CANCEL skips the opening straight into 70, and faceIndices is the same array
		// object as stageFaces[0].
		Phone.press(Phone.OK, Phone.CANCEL);
		assertEquals(70, Phone.state());
		assertSame(((byte[][])Phone.get("stageFaces"))[0], Phone.get("faceIndices"));
	}

	@Test
	public void playerTurnMovesOverCardsPicksAndOpensItsDialogs() throws Exception
	{
		fight(0, false);
		// A challenge fight starts with 30 turns and the first of the three tunes.
		assertEquals(30, Phone.getByte("turnsLeft"));
		assertEquals(0, tune());
		hand(0, -1, 4, 1);
		// LEFT wraps from slot 0 to 7; the two RIGHTs go 7 to 0 to 2, passing over the empty slot
		// 1.
		Phone.press(Phone.LEFT);
		assertEquals(7, Phone.getByte("handCursor"));
		Phone.press(Phone.RIGHT, Phone.RIGHT);
		assertEquals(2, Phone.getByte("handCursor"));

		Phone.set("remainingEnergy", Byte.valueOf((byte)20));
		// With 20 energy, card 4, which costs 30 below, opens notEnoughDialog; RIGHT inside the
		// dialog leaves the hand cursor where it was.
		Phone.press(Phone.OK);
		assertTrue(Phone.is("notEnoughDialog"));
		Phone.press(Phone.RIGHT, Phone.CANCEL);
		assertFalse(Phone.is("notEnoughDialog"));
		assertEquals(2, Phone.getByte("handCursor"));

		Phone.set("remainingEnergy", Byte.valueOf((byte)100));
		// Picking 4 and 1 costs 30 and 15; RIGHT then passes the slot the pick left empty and
		// lands on card 7, and the third pick opens fightDialog.
		Phone.press(Phone.OK, Phone.RIGHT, Phone.OK, Phone.RIGHT);
		assertEquals(100 - 30 - 15, Phone.getByte("remainingEnergy"));
		assertFalse(Phone.is("fightDialog"));
		Phone.press(Phone.OK);
		assertTrue(Phone.is("fightDialog"));
		assertArrayEquals(new byte[] {4, 1, 7}, (byte[])Phone.get("selectedCards"));
		// CANCEL returns the picks to the first free slots in pick order, so {0,-1,4,1} becomes
		// {0,4,1,-1}; it also clears the selection and refunds the energy.
		Phone.press(Phone.CANCEL);
		assertArrayEquals(new byte[] {0, 4, 1, -1, 7, 8, 9, 10}, (byte[])Phone.get("handCards"));
		assertArrayEquals(new byte[] {-1, -1, -1}, (byte[])Phone.get("selectedCards"));
		assertEquals(100, Phone.getByte("remainingEnergy"));

		Phone.press(Phone.LEFT, Phone.OK, Phone.UP);
		assertTrue(Phone.is("reshuffleDialog"));
		Phone.press(Phone.OK);
		// OK in the reshuffle dialog leaves the hand, the empty selection and the energy as they
		// were after the cancel.
		assertArrayEquals(new byte[] {0, 4, 1, -1, 7, 8, 9, 10}, (byte[])Phone.get("handCards"));
		assertArrayEquals(new byte[] {-1, -1, -1}, (byte[])Phone.get("selectedCards"));
		assertEquals(100, Phone.getByte("remainingEnergy"));
		// CANCEL in 101 opens quitDialog and a second CANCEL closes it; CANCEL then OK leaves the
		// battle for state 10 and stops the tune.
		Phone.press(Phone.CANCEL);
		assertTrue(Phone.is("quitDialog"));
		Phone.press(Phone.CANCEL);
		assertEquals(101, Phone.state());
		Phone.press(Phone.CANCEL, Phone.OK);
		assertEquals(10, Phone.state());
		assertEquals(-1, tune());
	}

	@Test
	public void downPreviewsADrawnCardAndShowsAFixedMovesRule() throws Exception
	{
		fight(0, false);
		hand(2, 3);
		// DOWN previews card 2 in state 103 without picking it; after as many ticks as its frame
		// list 0 has, frameCounter wraps to 0.
		Phone.press(Phone.DOWN);
		assertEquals(103, Phone.state());
		assertSame(SpriteData.lightKickFrames, Phone.get("playerFrames"));
		Phone.tick(SpriteData.lightKickFrames[0].length);
		assertEquals(0, ((Short)Phone.get("frameCounter")).intValue());
		assertEquals(0xe06020, Phone.pixel(Phone.paint(), 50, 70)); // the player's frames
		// OK moves from the preview to a text page that starts with the card's rule; one more OK
		// returns to 101.
		Phone.press(Phone.OK);
		assertEquals(70, Phone.state());
		assertTrue(lines().startsWith("轻拳和轻腿克制必杀技"));
		Phone.press(Phone.OK);
		assertEquals(101, Phone.state());

		// With hand {2,3,-1,-1,7,8,9,10}, three LEFTs reach slot 5, card 8, and DOWN goes straight
		// to a text page with no preview state.
		Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.DOWN);
		assertEquals(70, Phone.state());
		assertTrue(lines().startsWith("任何攻击都能使前进和后退"));
		Phone.press(Phone.CANCEL);
		assertEquals(101, Phone.state());
	}

	@Test
	public void aRoundPlaysThreePairsAndTheThirtiethEndsInADraw() throws Exception
	{
		fight(0, false);
		// Three apart with no energy, the three rests meet no attack and cost nothing.
		Phone.setBytes("playerPosition opponentPosition playerEnergy remainingEnergy", 0, 3, 0, 0);
		hand(0, 1, 2, 3);
		Phone.press(Phone.LEFT, Phone.OK, Phone.OK, Phone.OK, Phone.OK);
		assertEquals(102, Phone.state());
		Phone.tick(4);
		// Four ticks into 102, the first pick still reads 10.
		assertEquals(10, ((byte[])Phone.get("selectedCards"))[0]); // still shown face up
		play();
		assertEquals(101, Phone.state());
		assertEquals(29, Phone.getByte("turnsLeft"));
		// Three rests add 20 each and the end-of-turn refill adds 20 more: 0 + 60 + 20 = 80.
		assertEquals(3 * 20 + 20, Phone.getByte("playerEnergy"));
		assertEquals(100, Phone.getByte("playerHealth"));
		assertArrayEquals(new byte[] {-1, -1, -1}, (byte[])Phone.get("selectedCards"));
		// The hand keeps card 10 in slot 7 although it was picked three times.
		assertArrayEquals(new byte[] {0, 1, 2, 3, 7, 8, 9, 10}, (byte[])Phone.get("handCards"));

		// With one turn left and both fighters standing, the round ends in 104 with result 2.
		Phone.set("turnsLeft", Byte.valueOf((byte)1));
		Phone.press(Phone.LEFT, Phone.OK, Phone.OK, Phone.OK, Phone.OK);
		play();
		assertEquals(104, Phone.state());
		assertEquals(2, Phone.getByte("battleResult"));
	}

	@Test
	public void aChallengeWinIsScoredSavedAndOffersAnotherGo() throws Exception
	{
		fight(3, false);
		// bestScores is the engine's own array, so writing slot 3 sets the stored best to 50.
		byte[] best = (byte[])Phone.get("bestScores");
		best[3] = 50;
		// The score is 20*5/2 + 60/2 = 80, which beats 50; it is shown times ten as 800 and stored
		// as 80.
		Phone.setBytes("turnsLeft playerHealth", 20, 60);
		winWithOneHit();
		assertEquals(1, tune());
		assertEquals("获胜！//得分：800/新的得分记录！/获得新的对手资料！//再玩一次？|", lines());
		// A challenge win leaves clearedStage at 0.
		assertEquals(0, Phone.getByte("clearedStage"));
		RecordStore store = RecordStore.openRecordStore("KOF", false);
		assertEquals(80, store.getRecord(3)[3]);
		// Bytes 5..9 of record 4 are opponent 2's five flags, since slot 3 is opponent 3/2+1 = 2;
		// the win set card 3.
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0}, Arrays.copyOfRange(store.getRecord(4), 5, 10));
		store.closeRecordStore();
		// OK on "play again" restarts the fight in 100, and after a second win CANCEL goes to 10.
		Phone.press(Phone.OK);
		assertEquals(100, Phone.state());

		Phone.tick(1);
		winWithOneHit();
		Phone.press(Phone.CANCEL);
		assertEquals(10, Phone.state());
	}

	@Test
	public void aLossShowsTheOpponentsLineThenAHintAndReplays() throws Exception
	{
		fight(4, true);
		// Adjacent, with the player at 5 health and story slot 4 already reached.
		Phone.setBytes("playerPosition opponentPosition playerHealth clearedStage", 1, 2, 5, 4);
		// Three light punches, then the hint roll.
		Phone.set("random", Phone.rolls(19, 0, 19, 0, 19, 0, 2));
		// An empty hand leaves LEFT on slot 7, so card 10 is picked three times.
		hand();
		Phone.press(Phone.LEFT, Phone.OK, Phone.OK, Phone.OK, Phone.OK);
		play();
		assertEquals(104, Phone.state());
		assertEquals(1, Phone.getByte("battleResult"));
		Phone.tick(17);
		// A loss plays the third tune and shows face 3, the opponent's page first and then the
		// defeat page with its hint.
		assertEquals(2, tune());
		assertArrayEquals(new byte[] {3, -1}, (byte[])Phone.get("faceIndices"));
		assertTrue(lines().startsWith("草雉家族的后人"));
		assertTrue(lines().contains("|失败//提示：每个对手都有最常用"));
		// A loss leaves clearedStage at 4.
		assertEquals(4, Phone.getByte("clearedStage"));
		// Two OKs pass both pages and restart the fight in 100.
		Phone.press(Phone.OK, Phone.OK);
		assertEquals(100, Phone.state());
	}

	@Test
	public void storyWinsLeadOnAndTheLastEndsInTheClosing() throws Exception
	{
		fight(0, true);
		winWithOneHit();
		// A story win on slot 0 moves clearedStage from 0 to 1.
		assertEquals(1, Phone.getByte("clearedStage"));
		Phone.press(Phone.OK);
		// State 110 lasts one tick before two pages in 70; two OKs then open slot 1, opponent 1 in
		// hard mode.
		assertEquals(110, Phone.state());
		Phone.tick(1);
		assertEquals(70, Phone.state());
		assertEquals(2, ((String[][])Phone.get("textLines")).length);
		Phone.press(Phone.OK, Phone.OK);
		assertEquals(100, Phone.state());
		assertEquals(1, Phone.getByte("currentOpponent"));
		assertFalse(Phone.is("easyMode"));

		fight(5, true);
		Phone.set("clearedStage", Byte.valueOf((byte)5));
		winWithOneHit();
		// Winning slot 5 with clearedStage 5 raises it to 6.
		assertEquals(6, Phone.getByte("clearedStage"));
		// CANCEL and one tick give three pages, and three OKs lead to state 121 with four pages.
		Phone.press(Phone.CANCEL);
		Phone.tick(1);
		assertEquals(3, ((String[][])Phone.get("textLines")).length);
		Phone.press(Phone.OK, Phone.OK, Phone.OK);
		assertEquals(121, Phone.state());
		assertEquals(4, ((String[][])Phone.get("textLines")).length);
		Phone.tick(105);
		// The last 20 ticks hold the final frame, Kyo, also when the phone itself repaints.
		assertEquals(Phone.pixel(Image.createImage("/kyo.png"), 0, 0), Phone.pixel(Phone.paint(), 100, 60));
		// State 121 lasts 120 ticks, and the 120th leaves it for 10.
		Phone.tick(14);
		assertEquals(121, Phone.state());
		Phone.tick(1);
		assertEquals(10, Phone.state());
	}
}
