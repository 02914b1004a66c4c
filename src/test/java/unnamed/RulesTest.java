/*
 * Calls the engine methods one at a time on fields set by hand: resolveCardPair for one pair of
 * moves, chooseOpponentMoves with scripted rolls, replenishEnergy, the scoring reached by ticking
 * state 104, and wrapText. Damage comes back as "player/opponent" and moves as three numbers, so
 * each case fits one assertion. fight runs first: it starts the engine, turns sound off, enters
 * 100 and ticks once before the positions are set.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The rules the battle rests on: the clash table, defence, steps, energy, the opponent's choices, scores and unlocks, and text wrapping. */
public class RulesTest
{
	private static void fight(int opponent, int playerPosition, int opponentPosition) throws Exception
	{
		Phone.start();
		Phone.set("soundEnabled", Boolean.FALSE);
		Phone.set("currentOpponent", Byte.valueOf((byte)opponent));
		Phone.enter(100);
		Phone.tick(1);
		Phone.setBytes("playerPosition opponentPosition", playerPosition, opponentPosition);
	}

	/** Plays one pair at full health and returns the damage taken, "player/opponent". */
	private static String hit(int playerMove, int opponentMove) throws Exception
	{
		// Health is reset to 100 first, so the string is the damage of this pair alone.
		Phone.setBytes("playerHealth opponentHealth", 100, 100);
		pair(playerMove, opponentMove);
		return (100 - Phone.getByte("playerHealth")) + "/" + (100 - Phone.getByte("opponentHealth"));
	}

	private static void pair(int playerMove, int opponentMove) throws Exception
	{
		// Only slot 0 of each side holds a move and slotIndex is 0, so resolveCardPair settles
		// that single pair.
		Phone.set("selectedCards", new byte[] {(byte)playerMove, -1, -1});
		Phone.set("opponentMoves", new byte[] {(byte)opponentMove, -1, -1});
		Phone.set("slotIndex", Byte.valueOf((byte)0));
		Phone.call("resolveCardPair");
	}

	private static String chosen(boolean easy, int opponentEnergy, int playerEnergy, int... values) throws Exception
	{
		Phone.set("easyMode", Boolean.valueOf(easy));
		Phone.setBytes("opponentEnergy playerEnergy", opponentEnergy, playerEnergy);
		Phone.set("random", Phone.rolls(values));
		Phone.call("chooseOpponentMoves");
		byte[] moves = (byte[])Phone.get("opponentMoves");
		return moves[0] + " " + moves[1] + " " + moves[2];
	}

	@Test
	public void heavyBeatsLightBeatsSpecialBeatsHeavyAndTheSuperMoveAlwaysHits() throws Exception
	{
		fight(1, 1, 2);
		// In each case one side's move beats the other's; the super move, 6, deals 30 both against
		// attack 4 and against 9.
		assertEquals("0/10", hit(1, 0));
		assertEquals("15/0", hit(2, 3));
		assertEquals("0/5", hit(0, 4));
		assertEquals("5/0", hit(5, 0));
		assertEquals("0/15", hit(4, 1));
		assertEquals("18/0", hit(3, 4));
		assertEquals("0/30", hit(6, 4));
		assertEquals("0/30", hit(6, 9));
	}

	@Test
	public void theSameClassIsSettledByWeightedSpeed() throws Exception
	{
		fight(1, 1, 2);
		// Speeds 70 against 50: rolls below 70 of 120 go to the player.
		Phone.set("random", Phone.rolls(69));
		assertEquals("0/5", hit(0, 2));
		Phone.set("random", Phone.rolls(-70));
		assertEquals("6/0", hit(0, 2));
	}

	@Test
	public void defenceBlocksNormalAttacksButNotSpecials() throws Exception
	{
		fight(1, 1, 2);
		// Move 9 on either side stops 3 and 1 but not 4.
		assertEquals("0/0", hit(3, 9));
		assertEquals("0/15", hit(4, 9));
		assertEquals("0/0", hit(9, 1));
		assertEquals("18/0", hit(9, 4));
	}

	@Test
	public void stepsAndRestApplyOnlyWhenNoAdjacentAttackCancelsThem() throws Exception
	{
		fight(1, 1, 2);
		// The adjacent 0 hits for 5 and cancels the player's 7, so the player stays at 1.
		assertEquals("5/0", hit(7, 0));
		assertEquals(1, Phone.getByte("playerPosition"));
		Phone.setBytes("playerEnergy opponentEnergy", 50, 50);
		// The opponent's rest 10 is cancelled by the adjacent 0, so its energy stays at 50, while
		// the player's 0 costs 10.
		pair(0, 10);
		assertEquals(50, Phone.getByte("opponentEnergy"));
		assertEquals(40, Phone.getByte("playerEnergy"));
		pair(8, 8);
		assertEquals(1, Phone.getByte("playerPosition"));
		assertEquals(2, Phone.getByte("opponentPosition"));

		// Two apart, the 0 misses and the rest adds 20, yet the attack still costs 10.
		Phone.setBytes("playerPosition opponentPosition", 0, 2);
		assertEquals("0/0", hit(0, 10));
		assertEquals(70, Phone.getByte("opponentEnergy"));
		assertEquals(30, Phone.getByte("playerEnergy"));
		// Both play 8 from 0 and 2: the player moves to 1 and the opponent stays at 2.
		pair(8, 8);
		assertEquals(1, Phone.getByte("playerPosition"));
		assertEquals(2, Phone.getByte("opponentPosition"));
		// 7 takes them to 0 and 3, and a second 7 leaves them there, so the positions run from 0
		// to 3.
		pair(7, 7);
		assertEquals(0, Phone.getByte("playerPosition"));
		assertEquals(3, Phone.getByte("opponentPosition"));
		pair(7, 7);
		assertEquals(0, Phone.getByte("playerPosition"));
		assertEquals(3, Phone.getByte("opponentPosition"));
	}

	@Test
	public void energyIsChargedPerAttackAndRefilledUpToOneHundred() throws Exception
	{
		// The rest takes 90 to 100 rather than 110; move 4 costs 30, from 95 to 65.
		fight(2, 0, 3);
		Phone.setBytes("playerEnergy opponentEnergy", 90, 95);
		pair(10, 4);
		assertEquals(100, Phone.getByte("playerEnergy"));
		assertEquals(95 - 30, Phone.getByte("opponentEnergy"));
		// Move 6 costs 50 from 100, and the opponent's rest takes 65 to 85.
		pair(6, 10);
		assertEquals(50, Phone.getByte("playerEnergy"));
		assertEquals(85, Phone.getByte("opponentEnergy"));
		// replenishEnergy adds 20 to each side, capped at 100 (85 becomes 100), and copies the
		// player's 70 to remainingEnergy.
		Phone.call("replenishEnergy");
		assertEquals(70, Phone.getByte("playerEnergy"));
		assertEquals(100, Phone.getByte("opponentEnergy"));
		assertEquals(70, Phone.getByte("remainingEnergy"));
	}

	@Test
	public void theOpponentStepsRestsDefendsOrAttacksWithinItsEnergy() throws Exception
	{
		fight(1, 0, 2);
		// Easy: advance when far and strong, retreat when weak, rest or defend below the
		// threshold, attacks by cut-off only while affordable.
		assertEquals("8 0 4", chosen(true, 100, 100, 14, 0, 1, 0, 18));
		assertEquals("7 9 10", chosen(true, 15, 100, 9, 12, 3));
		assertEquals("9 0 1", chosen(true, 30, 100, 19, 18, 0, 0, 0, 3));
		// Hard: advance on the energy lead, else rest; defend on the player's energy.
		assertEquals("8 2 3", chosen(false, 100, 40, 19, 0, 9, 0, 12));
		assertEquals("10 1 9", chosen(false, 40, 40, 0, 0, 5, 0));
		// Adjacent in hard mode: with the player at 70 the opponent steps back, defends and
		// attacks; with 15 energy against 0 it rests three times.
		Phone.setBytes("playerPosition opponentPosition", 1, 2);
		assertEquals("7 9 0", chosen(false, 40, 70, 9, 6, 7, 1));
		assertEquals("10 10 10", chosen(false, 15, 0, 3, 3, 3));
	}

	/** Ends a won battle on the given story slot and returns the score. */
	private static int win(int slot, boolean story, int turnsLeft, int health) throws Exception
	{
		// The opponent is slot / 2 + 1 and even slots are easy, so slot 3 is opponent 2 in hard
		// mode.
		Phone.set("currentOpponent", Byte.valueOf((byte)(slot / 2 + 1)));
		Phone.set("easyMode", Boolean.valueOf(slot % 2 == 0));
		Phone.set("storyMode", Boolean.valueOf(story));
		Phone.enter(104);
		Phone.setBytes("battleResult turnsLeft playerHealth", 0, turnsLeft, health);
		Phone.tick(17);
		assertEquals(70, Phone.state());
		return Phone.getByte("score");
	}

	private static String unlocked(int opponent) throws Exception
	{
		StringBuilder flags = new StringBuilder();
		for (int i = 0; i < 5; i++)
			flags.append(((byte[])Phone.get("unlockFlags"))[(opponent - 1) * 5 + i]);
		return flags.toString();
	}

	@Test
	public void scoresUnlockAtMostOneCardAndOnlyTheFurthestFightAdvancesTheStory() throws Exception
	{
		fight(1, 1, 2);
		Phone.set("unlockFlags", new byte[15]);
		Phone.set("bestScores", new byte[] {70, 0, 0, 0, 0, 0});
		Phone.set("clearedStage", Byte.valueOf((byte)0));
		// Score is turnsLeft*5/2 + health/2: 50 + 15 = 65, below the stored 70, so the best stays
		// and newHighScore is false.
		assertEquals(20 * 5 / 2 + 30 / 2, win(0, true, 20, 30));
		assertEquals("01000", unlocked(1));
		assertEquals(70, ((byte[])Phone.get("bestScores"))[0]);
		assertFalse(Phone.is("newHighScore"));
		// The story win raises clearedStage from 0 to 1, and winning slot 0 again keeps it at 1
		// while unlocking one more card.
		assertEquals(1, Phone.getByte("clearedStage"));
		win(0, true, 20, 30);
		assertEquals("11000", unlocked(1));
		assertEquals(1, Phone.getByte("clearedStage"));
		win(0, true, 20, 30);
		assertFalse(Phone.is("newOpponentUnlocked"));

		// 12*5/2 + 62/2 = 30 + 31 = 61, a new best for slot 3, and opponent 2's card 3 is
		// unlocked.
		assertEquals(61, win(3, false, 12, 62));
		assertEquals("00010", unlocked(2));
		assertEquals(61, ((byte[])Phone.get("bestScores"))[3]);
		assertTrue(Phone.is("newHighScore"));
		// 10*5/2 + 10/2 = 30 unlocks nothing; 30 turns and 100 health, 75 + 50 = 125, unlocks card
		// 4.
		assertEquals(30, win(5, false, 10, 10));
		assertEquals("00000", unlocked(3));
		Phone.set("clearedStage", Byte.valueOf((byte)5));
		win(5, false, 30, 100);
		assertEquals("00001", unlocked(3));
		// A challenge win leaves clearedStage at 5.
		assertEquals(5, Phone.getByte("clearedStage"));
	}

	@Test
	public void textBreaksAtSlashesAndAtTheLineWidth() throws Exception
	{
		Phone.start();
		// A slash breaks the line and "//" leaves an empty line; a space after a slash is dropped,
		// and empty text gives no lines.
		assertArrayEquals(new String[] {"A", "", "B"}, (String[])Phone.call("wrapText", "A//B"));
		assertArrayEquals(new String[] {"A", "B"}, (String[])Phone.call("wrapText", "A/ B"));
		assertEquals(0, ((String[])Phone.call("wrapText", "")).length);
		// A long rule text is split into lines narrower than 113 pixels, each as full as fits, so
		// one more character would reach 113; joined together, the lines give back the text.
		String text = (String)((String[])Phone.get("ruleTexts"))[5];
		String[] lines = (String[])Phone.call("wrapText", text);
		assertTrue(lines.length > 1);
		Font font = (Font)Phone.get("font");
		assertEquals(text, String.join("", lines));
		for (int i = 0; i < lines.length; i++)
		{
			assertTrue(font.stringWidth(lines[i]) < 113);
			if (i < lines.length - 1)
				assertTrue(font.stringWidth(lines[i] + lines[i + 1].charAt(0)) >= 113);
		}
	}
}
