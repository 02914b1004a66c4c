/*
 * Walks the menus with key presses from a main menu set up with a given progress, and checks the
 * rows offered, the states entered and the fields each choice sets. Rows are read from menuItems
 * and pages from textLines, while pixels of a painted frame check icons, face boxes and soft-key
 * marks.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.nokia.mid.ui.FullCanvas;

/** The menus and what they open: modes, story and challenge lists, scores, opponent data, help, sound, text pages. */
public class MenuTest
{
	/**
	 * Colours of a soft-key button and of the cancel mark in the painted 128×128 frame.
	 */
	private static final int BUTTON = 0x60a060, CANCEL_MARK = 0xc04040;

	private static List items() throws Exception
	{
		return Arrays.asList((String[])Phone.get("menuItems"));
	}

	private static List page(int page) throws Exception
	{
		return Arrays.asList(((String[][])Phone.get("textLines"))[page]);
	}

	@Test
	public void mainMenuRowsFollowProgressAndTheCursorStaysInside() throws Exception
	{
		Phone.menu(0);
		assertEquals(Arrays.asList("开始游戏", "帮助", "音效", "退出"), items());
		// The cursor stops at rows 0 and 3 and does not wrap.
		Phone.press(Phone.UP);
		assertEquals(0, Phone.getByte("menuIndex"));
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals(3, Phone.getByte("menuIndex"));
		Phone.press(Phone.UP, Phone.UP);
		// Soft key 1 acts as OK on row 1 and opens 19.
		Phone.canvas.keyPressed(FullCanvas.KEY_SOFTKEY1);
		assertEquals(19, Phone.state());

		// Progress 1 adds two rows, so help moves to row 3 and still opens 19.
		Phone.menu(1);
		assertEquals(Arrays.asList("开始游戏", "最高分", "对手资料", "帮助", "音效", "退出"), items());
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.OK);
		assertEquals(19, Phone.state());
	}

	@Test
	public void modeAndStorySelectListClearedFightsPlusTheNext() throws Exception
	{
		// With progress 2, story mode lists the cleared fights plus the next one, and the first
		// row opens state 120.
		Phone.menu(2);
		Phone.press(Phone.OK);
		assertEquals(11, Phone.state());
		assertEquals(Arrays.asList("故事模式", "挑战模式"), items());
		Phone.press(Phone.OK);
		assertEquals(15, Phone.state());
		assertEquals(Arrays.asList("二阶堂红丸 易", "二阶堂红丸 难", "不知火舞 易"), items());
		Phone.press(Phone.OK);
		assertEquals(120, Phone.state());

		Phone.menu(2);
		// The third row sets opponent 2, easy and story mode, and shows text that leads on to 100.
		Phone.press(Phone.OK, Phone.OK, Phone.DOWN, Phone.DOWN, Phone.OK);
		assertEquals(70, Phone.state());
		assertEquals(2, Phone.getByte("currentOpponent"));
		assertTrue(Phone.is("easyMode"));
		assertTrue(Phone.is("storyMode"));
		assertEquals(100, Phone.getByte("nextStateAfterText"));

		Phone.menu(2);
		// CANCEL steps back one menu at a time: story list to 11, then 11 to 10.
		Phone.press(Phone.OK, Phone.OK, Phone.CANCEL);
		assertEquals(11, Phone.state());
		Phone.press(Phone.CANCEL);
		assertEquals(10, Phone.state());
	}

	@Test
	public void challengeListsOnlyClearedFights() throws Exception
	{
		Phone.menu(2);
		Phone.press(Phone.OK, Phone.DOWN, Phone.OK);
		assertEquals(16, Phone.state());
		assertEquals(Arrays.asList("二阶堂红丸 易", "二阶堂红丸 难"), items());
		// The second challenge row is opponent 1 in hard mode and goes straight to 100.
		Phone.press(Phone.DOWN, Phone.OK);
		assertEquals(100, Phone.state());
		assertEquals(1, Phone.getByte("currentOpponent"));
		assertFalse(Phone.is("easyMode"));
		assertFalse(Phone.is("storyMode"));
	}

	@Test
	public void highScoresShowTheSixSlotsTimesTen() throws Exception
	{
		Phone.menu(1);
		Phone.set("bestScores", new byte[] {1, 2, 3, 4, 5, 6});
		Phone.press(Phone.DOWN, Phone.OK);
		assertEquals(70, Phone.state());
		List lines = page(0);
		// Each score is shown times ten, and an opponent's easy and hard lines are two lines
		// apart.
		assertEquals(lines.indexOf("二阶堂红丸 易: 10") + 2, lines.indexOf("二阶堂红丸 难: 20"));
		assertTrue(lines.contains("不知火舞 易: 30"));
		assertTrue(lines.contains("八神庵 难: 60"));
		Phone.press(Phone.CANCEL);
		assertEquals(10, Phone.state());
	}

	@Test
	public void opponentDataOpensUnlockedCardsOnly() throws Exception
	{
		Phone.menu(1);
		byte[] flags = new byte[15];
		flags[6] = 1; // opponent 2, card 1
		Phone.set("unlockFlags", flags);
		// The third row opens 17, and DOWN then OK picks opponent 2 in state 30.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.OK);
		assertEquals(17, Phone.state());
		Phone.press(Phone.DOWN, Phone.OK);
		assertEquals(30, Phone.state());
		assertEquals(2, Phone.getByte("currentOpponent"));
		// OK on card 0, which is locked, stays in 30.
		Phone.press(Phone.OK);
		assertEquals(30, Phone.state());
		// The keys end on card 1, the unlocked one, which opens 31 with heavyPunchFrames.
		Phone.press(Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.OK);
		assertEquals(31, Phone.state());
		assertSame(SpriteData.heavyPunchFrames, Phone.get("opponentFrames"));
		// After as many ticks as frame list 2 has, frameCounter wraps to 0.
		Phone.tick(SpriteData.heavyPunchFrames[2].length);
		assertEquals(0, ((Short)Phone.get("frameCounter")).intValue());
		assertEquals(0xd040a0, Phone.pixel(Phone.paint(), 80, 70)); // the opponent's frames
		Phone.press(Phone.CANCEL);
		assertEquals(30, Phone.state());
		Phone.press(Phone.CANCEL);
		assertEquals(17, Phone.state());
	}

	@Test
	public void helpHasFivePagesAndTheRulesShowIcons() throws Exception
	{
		Phone.menu(0);
		Phone.press(Phone.DOWN, Phone.OK);
		assertEquals(5, items().size());
		for (int row = 0; row < 5; row++)
		{
			// Each row is reached from a fresh state 19, so its DOWN count is its row number.
			Phone.enter(19);
			for (int i = 0; i < row; i++)
				Phone.press(Phone.DOWN);
			Phone.press(Phone.OK);
			assertEquals(70, Phone.state());
			// Row 1 holds eight pages with icons painted on the first; the other rows hold one
			// page each.
			assertEquals(row == 1 ? 8 : 1, ((String[][])Phone.get("textLines")).length);
			if (row == 1)
			{
				Image image = Phone.paint();
				assertEquals(0x5080b0, Phone.pixel(image, 25, 84));
				assertEquals(0xe04040, Phone.pixel(image, 58, 89));
				Phone.press(Phone.OK);
				assertEquals(1, Phone.getByte("pageIndex"));
			}
			Phone.press(Phone.CANCEL);
			assertEquals(19, Phone.state());
		}
	}

	@Test
	public void soundSettingOpensOnTheCurrentChoiceAndIsSaved() throws Exception
	{
		Phone.menu(0);
		// With sound on, the setting opens on row 0.
		Phone.set("soundEnabled", Boolean.TRUE);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.OK);
		assertEquals(18, Phone.state());
		assertEquals(0, Phone.getByte("menuIndex"));
		// Row 1 turns sound off, returns to 10 and writes 0 to record 1.
		Phone.press(Phone.DOWN, Phone.OK);
		assertEquals(10, Phone.state());
		assertFalse(Phone.is("soundEnabled"));
		RecordStore store = RecordStore.openRecordStore("KOF", false);
		assertEquals(0, store.getRecord(1)[0]);
		store.closeRecordStore();
		// Reopened, the setting starts on row 1; CANCEL leaves sound off.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.OK);
		assertEquals(1, Phone.getByte("menuIndex"));
		Phone.press(Phone.CANCEL);
		assertFalse(Phone.is("soundEnabled"));
	}

	@Test
	public void textPagesScrollTurnAndLeaveWithAFaceBoxPerStoryPage() throws Exception
	{
		Phone.menu(0);
		Phone.call("enterStage", Integer.valueOf(0));
		// lineOffset stays at 0 going up and stops at lines - 2 going down.
		int lines = page(0).size();
		Phone.press(Phone.UP);
		assertEquals(0, Phone.getByte("lineOffset"));
		for (int i = 0; i < lines; i++)
			Phone.press(Phone.DOWN);
		assertEquals(lines - 2, Phone.getByte("lineOffset"));
		Phone.press(Phone.UP);
		assertEquals(lines - 3, Phone.getByte("lineOffset"));
		// The story page paints its face box at 44,101.
		assertEquals(0x203060, Phone.pixel(Phone.paint(), 44, 101));
		// Three OKs turn to page 3 and reset lineOffset to 0, and its face box paints again in
		// other colours.
		Phone.press(Phone.OK, Phone.OK, Phone.OK);
		assertEquals(3, Phone.getByte("pageIndex"));
		assertEquals(0, Phone.getByte("lineOffset"));
		Image image = Phone.paint();
		assertEquals(0x808080, Phone.pixel(image, 44, 101));
		assertEquals(0xe0b090, Phone.pixel(image, 50, 104));
		// CANCEL skips the rest of the pages and goes on to 100.
		Phone.press(Phone.CANCEL);
		assertEquals(100, Phone.state());
	}

	@Test
	public void softKeysShowWhileBusyAndTheCancelMarkOtherwise() throws Exception
	{
		Phone.menu(0);
		// The main menu shows only the left button.
		Image image = Phone.paint();
		assertEquals(BUTTON, Phone.pixel(image, 11, 118));
		assertNotEquals(BUTTON, Phone.pixel(image, 106, 118));
		// Help shows both buttons.
		Phone.press(Phone.DOWN, Phone.OK);
		image = Phone.paint();
		assertEquals(BUTTON, Phone.pixel(image, 11, 118));
		assertEquals(BUTTON, Phone.pixel(image, 106, 118));
		// One tick into a fight, the cancel mark shows and the left button does not.
		Phone.set("currentOpponent", Byte.valueOf((byte)1));
		Phone.enter(100);
		Phone.tick(1);
		image = Phone.paint();
		assertEquals(CANCEL_MARK, Phone.pixel(image, 120, 125));
		assertNotEquals(BUTTON, Phone.pixel(image, 11, 118));
		// CANCEL in the fight brings the right button back and hides the mark.
		Phone.press(Phone.CANCEL);
		image = Phone.paint();
		assertEquals(BUTTON, Phone.pixel(image, 106, 118));
		assertNotEquals(CANCEL_MARK, Phone.pixel(image, 120, 125));
	}
}
