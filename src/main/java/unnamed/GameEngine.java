/*
 * Runs a card-driven fighting game on a 128x128 screen as one static state machine shared by a
 * worker thread and the canvas. run calls update about every 250 ms to advance timers and battle
 * resolution for the current state, handleKey reacts to input, and paint draws that same state;
 * all three read and write the static fields below. setState is the one place that switches state:
 * it loads images for the new state, drops those of the old one and resets the counters they use.
 * A battle goes from setup (100) to choosing three cards (101), resolving them slot by slot (102)
 * and a result banner (104), with text pages (70) between screens. Sound setting, story progress,
 * best scores and unlocked cards are kept in four records of a record store.
 */
package unnamed;

import com.braridor.kof.GameMIDlet;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameEngine implements Runnable {
	private static GameEngine instance = null; // 唯一引擎
	private static GameMIDlet midlet; // 游戏程序
	private static GameCanvas canvas; // 游戏画板
	private static Thread gameThread; // 游戏线程
	private static boolean running; // 是否正在运行
	private static boolean paused; // 是否已暂停
	/**
	 * A button effect requested by setEffect is parked in these three fields and handed to the
	 * canvas on the next paint, which then clears the pending flag.
	 */
	private static byte effectType; // 效果类型
	private static byte effectValue; // 效果值
	private static boolean effectPending; // 等待处理效果
	/**
	 * Set by every setState call and cleared again only by states 101, 120 and 121 and by closing
	 * a battle dialog; other code reads it through isBusy.
	 */
	private static boolean busy; // 是否忙绿
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); // 字体
	private static boolean needsRepaint; // 是否需要重绘
	/**
	 * Its meaning depends on the state: a splash wait, an animation frame index, or in state 102 a
	 * countdown from -8 that reaches 0 when a slot's cards are resolved.
	 */
	private static short frameCounter; // 帧计数器
	/**
	 * Screens are numbered 1..3 for the splashes, 10..19 for menus, 30 and 31 for card data, 70
	 * for text pages, 100..104 for the battle, 110 for the next story step, and 120 and 121 for
	 * the opening and closing animations.
	 */
	private static byte state; // 当前状态
	private static Image splashImage = null; // 启屏图像
	private static final String[] fighterNames = {"二阶堂红丸", "不知火舞", "八神庵"}; // 对手名字
	/**
	 * Rebuilt by setState on entering each menu state; handleKey uses the per-row index fields
	 * below because the main menu changes layout once a stage is cleared.
	 */
	private static String[] menuItems = null; // 菜单项
	private static byte menuIndex; // 菜单选项
	private static byte startIndex; // 开始菜单项索引
	private static byte rankingIndex; // 纪录菜单项索引
	private static byte opponentDataIndex; // 对手资料菜单项索引
	private static byte helpIndex; // 帮助菜单项索引
	private static byte soundIndex; // 音效菜单项索引
	private static byte exitIndex; // 退出菜单项索引
	private static Image backgroundImage = null; // 背景图像
	private static Image menuImage = null; // 菜单图像
	private static Image menuSelectImage = null; // 选中菜单图像
	private static Image kyoBgImage = null; // 草雉京背景图像
	/**
	 * Selected card on the data screen, kept within 0..4 by handleKey.
	 */
	private static byte slotCursor; // 资料选项
	private static Image slotSelectImage = null; // 选定资料图像
	/**
	 * Text shown by state 70 and by the animations, indexed [page][line], each page being the
	 * output of wrapText.
	 */
	private static String[][] textLines = null; // 文本
	/**
	 * One face column per text page, -1 for a page without a face; null when the pages carry no
	 * face at all.
	 */
	private static byte[] faceIndices = null; // 面板索引
	/**
	 * One icon row per page, set only for the rules pages; null otherwise.
	 */
	private static byte[][] iconIndices = null; // 专家指导面板
	private static byte pageIndex; // 页索引
	/**
	 * First visible line of the current page; handleKey lets it go no further than two lines
	 * before the end of the page.
	 */
	private static byte lineOffset; // 行起始偏移
	/**
	 * Confirm on the last page leads to the first of these states, cancel on any page to the
	 * second.
	 */
	private static byte nextStateAfterText; // 下个状态
	private static byte textExitState; // 退出时的状态
	private static Image infoImage = null; // 资料图像
	private static Image faceBoxImage = null; // 面板框图像
	private static Image faceImage = null; // 面板图像
	private static Image beatImage = null; // 连击图像
	private static final String[] ruleTexts = {
	 "１、重拳和重腿克制轻拳和轻腿。",
	 "２、轻拳和轻腿克制必杀技。",
	 "３、必杀技克制重拳和重腿。",
	 "４、防守可以抵御普通攻击。",
	 "５、必杀技可以令防御失效！",
	 "６、超级必杀技所向无敌，但只有在生命值低于百分之二十时可以使用。",
	 "７、如果使用同种类型的攻击，较快的攻击胜算更大。",
	 "８、任何攻击都能使休息、前进、或后退失效。"
	}; // 游戏规则
	/**
	 * One icon row per entry of ruleTexts. Values 0..3 are the fixed moves 7..10 (back, forward,
	 * defend, rest) as drawn in the battle bar, 4..10 are moves 0..6 through strip column m+4, and
	 * 18 is drawn as the separate beat image instead of a strip column.
	 */
	private static final byte[][] ruleIcons = {
	 { 5, 7,18, 4, 6},
	 { 4, 6,18, 8, 9},
	 { 8, 9,18, 5, 7},
	 { 2,18, 4, 6, 5, 7},
	 { 8, 9,18, 2},
	 {10},
	 {},
	 { 3, 0, 1}
	}; // 规则插图
	/**
	 * Dialogue for story stages 0..6, one page per string, where '/' breaks a line and '//' leaves
	 * an empty one. Stages 2k and 2k+1 are the easy and hard fight against opponent k+1, and stage
	 * 6 is the closing text.
	 */
	private static final String[][] storyTexts = {
	 {
	  "草雉京丢失了生命中最重要的东西：火炎之链。//从出生的那天起，这条祖先留下来的项链就是他和草雉家族，以及火炎格斗术之间最重要的维系。",
	  "在上次的格斗大会中，草雉京托他多年的朋友，二阶堂红丸保管火炎之链。然而，红丸却和火炎之链一起失踪了。//为了找回这条神秘的项链，草雉京不惜付出任何代价！",
	  "//草雉京 对 红丸",
	  "红丸，你跑到哪里去了？我一直在到处找你。",
	  "我一直在这里等你，等待我们之间无法避免的这一战。",
	  "无法避免？为什么？我只想要回我的火炎之链，你为什么要偷走？",
	  "偷？你把你多年的朋友当成是贼？好吧，让我看看没有了火炎之链，你还有什么本事！"
	 },
	 {
	  "看起来就算没有这条项链，你依然是个强大的对手。但我怀疑你能不能接得住我的雷刃拳。",
	  "看来我们不再是朋友了，也许真的是无法避免。那就来吧！"
	 },
	 {
	  "我已经赢了你了，把火炎之链还给我吧。",
	  "我真希望能把它还给你，可事实上火炎之链被不知火舞骗走了。咳，真丢脸。//我应该早点告诉你的，可是我却说不出口。我想舞已经回到不知火神社了。京，对不起。",
	  "//草雉京 对 不知火舞",
	  "舞，我想你拿了属于我的东西。",
	  "京，能见到你真好。你说的是什么东西啊？",
	  "别和我开玩笑，我是来要火炎之链的，而且我决不会空手而归！"
	 },
	 {
	  "看来就算丢了火炎之链，你还是很厉害的嘛。",
	  "我不想再听你的废话了，把火炎之链还给我！"
	 },
	 {
	  "你敢向我挑战，真难得啊。只可惜女子格斗队的其他成员不在，不然的话…",
	  "够了！我的项链在哪儿？",
	  "哦，你生气的样子都这么可爱。只是你来晚了，我已经把你的宝贝项链给八神庵了。",
	  "//草雉京 对 八神庵",
	  "草雉京，你总算来了。",
	  "为什么你要拿我的东西？",
	  "因为这实在是太容易了，而且我知道你会来。",
	  "你别以为我会让你拿着火炎之链。",
	  "你也别以为我会象红丸和舞那样不堪一击。"
	 },
	 {
	  "就象我的祖先所说的，草雉家族的确很厉害，看却不是不可战胜的。",
	  "是吗？我觉得你真是不堪一击啊。",
	  "哈！只要我掌握着火炎之链，你和你的家族是没有任何机会的！"
	 },
	 {
	  "输给你真是让我的家族蒙羞！",
	  "火炎之链回到了我的手上，你再也没有赢的可能了。",
	  "今天只是我不走运，但迟早有一天，我要摧毁草雉家族。迟早有一天！"
	 }
	}; // 背景故事
	/**
	 * Face column for each page of the matching storyTexts stage, -1 where a page shows none; each
	 * row has exactly as many entries as that stage has pages, which paint relies on when it
	 * indexes by pageIndex.
	 */
	private static final byte[][] stageFaces = {
	 {  -1, -1, -1,  0,  1,  0,  1},
	 {   1,  0},
	 {   0,  1, -1,  0,  2,  0},
	 {   2,  0},
	 {   2,  0,  2, -1,  3,  0,  3,  0,  3},
	 {   3,  0,  3},
	 {   3,  0,  3}
	}; // 专家面板
	/**
	 * Indexed by currentOpponent - 1 on a loss.
	 */
	private static final String[] resultTexts = {
	 "我们的友谊居然会走到这一步，真遗憾。",
	 "哦，你鼻青脸肿的样子比平时更可爱。哈哈！",
	 "草雉家族的后人居然如此的软弱，如此的无助。我们八尺琼家总算复仇了！"
	}; // 失败时对手的台词
	private static final String[] failureHints = {
	 "提示：在游戏中，按上键来重新出牌。",
	 "提示：在游戏中，按下键来阅读牌的资料。",
	 "提示：每个对手都有最常用的招数。",
	 "提示：注意对手出招的特点。"
	}; // 失败提示
	/**
	 * 1..3 while an opponent is chosen; 0 is the player's own row in the SpriteData tables and the
	 * player's side for canvas drawing.
	 */
	private static byte currentOpponent; // 当前对手
	private static boolean storyMode; // 故事/挑战模式
	private static boolean easyMode; // 难度
	private static Random random; // 随机数
	/**
	 * Starts at 30 and drops by one after each three-slot round; reaching zero ends the battle as
	 * a draw.
	 */
	private static byte turnsLeft; // 剩余回合
	/**
	 * Which of the three slots state 102 is resolving; it reaches 3 after the last slot and is
	 * reset by startRound.
	 */
	private static byte slotIndex; // 插槽索引
	/**
	 * Health and energy both live in 0..100; energy gains are capped at 100 and health losses
	 * clamp at 0.
	 */
	private static byte playerHealth; // 玩家生命值
	private static byte opponentHealth; // 敌方生命值
	private static byte playerEnergy; // 玩家力量
	private static byte opponentEnergy; // 敌方力量
	/**
	 * The player's picking budget: it starts at playerEnergy each turn and drops with each drawn
	 * card picked. chooseOpponentMoves borrows it for the opponent's budget and leaves it at 0
	 * until replenishEnergy or returnCards sets it again.
	 */
	private static byte remainingEnergy; // 剩余力量
	private static StringBuffer turnsText; // 回合文字
	private static StringBuffer playerEnergyText; // 玩家力量文字
	private static StringBuffer opponentEnergyText; // 敌方力量文字
	/**
	 * Stage columns 0..3 with the player always left of the opponent; a gap of 1 means the
	 * fighters are adjacent and attacks can land.
	 */
	private static byte playerPosition; // 玩家站位
	private static byte opponentPosition; // 敌方站位
	private static byte[][][] playerFrames; // 玩家动画帧
	private static byte[][][] opponentFrames; // 敌方动画帧
	/**
	 * Slots 0..3 hold drawn moves 0..6, or -1 once used; slots 4..7 always hold the fixed moves
	 * 7..10 and are never emptied.
	 */
	private static byte[] handCards; // 玩家手牌
	private static byte handCursor; // 手牌索引
	/**
	 * Filled in order; selectedCount is the next free slot and -1 marks an empty one.
	 */
	private static byte[] selectedCards; // 插槽
	private static byte[] opponentMoves; // 敌方移动
	private static byte selectedCount; // 插槽索引
	private static boolean reshuffleDialog; // 重洗对话框
	private static boolean quitDialog; // 退出对话框
	private static boolean fightDialog; // 开战对话框
	private static boolean notEnoughDialog; // 力量不足对话框
	/**
	 * 0 when the player wins, 1 when the opponent wins, 2 for a draw on time.
	 */
	private static byte battleResult; // 战斗结果
	/**
	 * 0..125, shown to the player multiplied by 10.
	 */
	private static byte score; // 分数
	private static boolean newHighScore; // 是否是新纪录
	private static boolean newOpponentUnlocked; // 是否刚获得新资料
	private static Image stageBgImage = null; // 场地背景图像
	private static Image hpBarImage = null; // 每条HP的前景色
	private static Image roundImage = null; // 'ROUND1'
	private static Image nameImage = null; // 姓名文字
	private static Image opponentNameImage = null; // 对手名字
	private static Image powImage = null; // POW
	private static Image turnImage = null; // TURN
	private static Image iconsImage = null; // 图标
	private static Image cardImage = null; // 牌
	private static Image flipImage = null; // 背面
	private static Image resultImage = null; // 结果
	/**
	 * Grey ramp for the text fade: phases 0..4 step up through it and phases 10..14 step back
	 * down.
	 */
	private static final int[] fadeColors = {0x333333, 0x666666, 0x999999, 0xcccccc, 0xffffff}; // 透明颜色
	private static Image opBgImage = null; // 开场画面背景
	private static Image flashImage = null; // 开场画面融化效果
	private static Image amuletImage = null; // 护符
	private static Image opCardImage = null; // 魔法卡
	private static Image lightImage = null; // 发光效果
	private static Image kyoImage = null; // 草雉京
	private static boolean soundEnabled; // 音效启用
	/**
	 * Count of story stages won, 0..6; story stage n can be chosen once clearedStage is at least
	 * n, and challenge stage n once it is above n.
	 */
	private static byte clearedStage; // 最高可挑战对手
	/**
	 * Six record slots, one per opponent and difficulty at opponent*2-2 (easy) or opponent*2-1
	 * (hard), each a tenth of the shown score.
	 */
	private static byte[] bestScores; // 纪录数据
	/**
	 * Five cards per opponent starting at (opponent-1)*5, 1 meaning unlocked; easy wins can unlock
	 * cards 0 and 1, hard wins cards 2..4.
	 */
	private static byte[] unlockFlags; // 资料解锁标记

	private GameEngine() {
	}

	/**
	 * Start application
	 * @param launcher Midlet class
	 */
	public static void startGame(GameMIDlet launcher) {
		// Only the first call builds the engine and thread; a later call, as after pause, just
		// clears paused so the running loop resumes.
		if (instance == null) {
			// 创建引擎
			instance = new GameEngine();
			midlet = launcher;

			// 创建场景
			canvas = new GameCanvas();
			needsRepaint = true;
			frameCounter = 0;

			// 加载程序 RMS
			loadRecords();

			// Set button effect
			setEffect((byte) 0, (byte) 0);

			// Set initial application state
			setState((byte) 1);

			// Paint the canvas on the screen
			Display.getDisplay(launcher).setCurrent(canvas);

			// Start the game thread
			running = true;
			paused = false;
			// running must already be true here, otherwise the new thread's loop would end at once
			// and destroy the MIDlet.
			gameThread = new Thread(instance);
			gameThread.start();
		} else {
			paused = false;
		}
	}

	/**
	 * Each pass updates unless paused and then sleeps 250 ms, so the game runs at about four ticks
	 * a second and every count in update is in these ticks. Exceptions are logged and the loop
	 * carries on; only stop ends it, after which the MIDlet is told it is destroyed.
	 */
	public void run() {
		// Game loop
		while (running)
			// Use a try-catch expression to make sure that the application isn't
			// stopped by an unexpected exception
			try {
				if (!paused) {
					// Update
					GameEngine.update();
				}

				// Sort of (bad) framerate control
				Thread.sleep(250);
			} catch (InterruptedException e) {
				logError("Run: " + e.toString());
			} catch (RuntimeException e) {
				logError("Run: " + e.toString());
			}

		// Notify the displaymanager to stop the application
		midlet.notifyDestroyed();
	}

	/**
	 * Pause application.
	 */
	public static void pause() {
		// Only update checks this flag; handleKey and paint keep working on the frozen state.
		paused = true;
	}

	/**
	 * Stop application.
	 */
	public static void stop() {
		// The loop sees the change after its current sleep and then destroys the MIDlet.
		running = false;
	}

	/**
	 * Update and execute commands.
	 */
	private static void update() {
		try {
			// Execute frame-based commands
			switch (state) {
			 // The image loaded at the end of each 8-tick splash wait is the one the next state
			 // paints: state 2 shows logo.png and state 3 kof.png, while state 1's own image is
			 // loaded by paint.
			 case 1:
				++frameCounter; // 等待片刻
				if (frameCounter >= 8) {
					frameCounter = 0;
					splashImage = Image.createImage("/logo.png"); // 标志
					setState((byte) 2);
				}
				break;
			 case 2:
				++frameCounter; // 等待片刻
				if (frameCounter >= 8) {
					frameCounter = 0;
					splashImage = Image.createImage("/kof.png"); // KOF标志
					setState((byte) 3);
				}
				break;
			 case 31: // 对手资料
				// Loops the open card's move animation for the opponent whose data is shown,
				// wrapping to 0 at the end of that opponent's row.
				frameCounter++;
				if (frameCounter >= opponentFrames[currentOpponent].length) {
					frameCounter = 0;
				}
				needsRepaint = true;
				break;
			 case 100: // 初始战斗
				// setState(100) only loads the battle images; setup happens on the next tick, and
				// initBattle ends by switching to 101.
				initBattle();
				break;
			 case 101: // 玩家回合
				// Cycles 0..3 so drawFighter steps through the idle frames while the player
				// chooses.
				++frameCounter;
				if (frameCounter >= 4) {
				 frameCounter = 0;
				}
				// While any dialog is open the tick repaint is skipped, so the fighters stand
				// still behind it; dialogs ask for a repaint themselves when they open.
				if (!reshuffleDialog && !quitDialog && !fightDialog && !notEnoughDialog) {
				 needsRepaint = true;
				}
				break;
			 case 102: // 战斗回合
				++frameCounter;

				// frameCounter comes here from -8, set by setState or after the previous slot;
				// ticks -7..-1 are the card reveal drawn by paint, and the pair is resolved on the
				// tick it reaches 0.
				if (frameCounter == 0) {
				 // 第一次
				 resolveCardPair();
				}
				// The slot lasts until both animations are over, measured on the player's row 0
				// and on the opponent's own row. Health is checked only afterwards, so a
				// knock-down animation plays out before the result.
				if (frameCounter < 0 || frameCounter < playerFrames[0].length || frameCounter < opponentFrames[currentOpponent].length) {
				 // 人物移动或攻击
				}
				else if (playerHealth == 0) { // 敌方赢
				 battleResult = 1;
				 setState((byte) 104);
				 return;
				}
				else if (opponentHealth == 0) { // 玩家赢
				 battleResult = 0;
				 setState((byte) 104);
				 return;
				}
				else { // 下个插槽
				 // Starts the next slot's reveal countdown; after the third slot slotIndex is 3
				 // and the check below ends the round.
				 ++slotIndex;
				 frameCounter = -8;
				}

				// Three resolved slots use up one turn; at zero turns with both fighters standing
				// the battle is a draw, otherwise energy and the hand are refilled for the next
				// choice.
				if (slotIndex == 3) {
				 // 一回合结束
				 --turnsLeft;
				 setNumberText(turnsText, turnsLeft);
				 if (turnsLeft == 0) { // 时间耗尽，平局
				  battleResult = 2;
				  setState((byte) 104);
				  return;
				 }
				 replenishEnergy();
				 setState((byte) 101);
				}
				needsRepaint = true;
				break;
			 case 103: // 查看招式
				++frameCounter;
				if (frameCounter >= playerFrames[0].length) {
				 frameCounter = 0;
				}
				needsRepaint = true;
				break;
			 case 104: // 战斗结束
				++frameCounter;

				// setState(104) starts the counter at 20, so the result banner stays for 17 ticks,
				// about four seconds, before scoring and the result text.
				if (frameCounter > 36) {
				 if (battleResult == 0) {
				  // 玩家赢，保存分数然后提供开锁
				  int slot = easyMode ? currentOpponent * 2 - 2 : currentOpponent * 2 - 1;
				  newHighScore = false;
				  // 2.5 points per turn left plus half the remaining health, so 20 turns and 60
				  // health give 50 + 30 = 80, shown as 800. A win inside the first round at full
				  // health gives 30*5/2 + 100/2 = 125, which still fits a byte.
				  score = (byte) (turnsLeft * 5 / 2 + playerHealth / 2);
				  if (score > bestScores[slot]) {
				   bestScores[slot] = score;
				   newHighScore = true;
				  }
				  newOpponentUnlocked = false;
				  // At most one card is unlocked per win: the highest locked card whose threshold
				  // the score beats. Easy needs over 60 for card 1 and over 30 for card 0; hard
				  // needs over 90, 60 and 30 for cards 4, 3 and 2, so a hard score of 80 with card
				  // 3 locked unlocks card 3.
				  if (easyMode) {
				   for (int i = 1; i >= 0; --i) {
				    if (unlockFlags[(currentOpponent - 1) * 5 + i] == 0 && score > (i + 1) * 30) {
				     unlockFlags[(currentOpponent - 1) * 5 + i] = 1;
				     newOpponentUnlocked = true;
				     break;
				    }
				   }
				  } 
				  else {
				   for (int i = 4; i >= 2; --i) {
				    if (unlockFlags[(currentOpponent - 1) * 5 + i] == 0 && score > (i - 1) * 30) {
				     unlockFlags[(currentOpponent - 1) * 5 + i] = 1;
				     newOpponentUnlocked = true;
				     break;
				    }
				   }
				  }
				  // Only winning the story stage equal to clearedStage opens the next one; replays
				  // of earlier stages and challenge wins leave it as it is.
				  if (storyMode && slot == clearedStage) {
				   ++clearedStage; // 解锁新关卡
				  }
				  // 更新RMS数据
				  saveRecords();
				 }
				 textLines = null;

				 if (battleResult == 0) {
				  // 玩家赢
				  if (soundEnabled) {
				   canvas.playSound((byte) 1);
				  }
				  // wrapText turns each '/' into a line break, so '//' after the heading leaves an
				  // empty line.
				  String message = "获胜！//得分：" + (score * 10) + "/";
				  if (newHighScore) {
				   message += "新的得分记录！/";
				  }
				  if (newOpponentUnlocked) {
				   message += "获得新的对手资料！/";
				  }
				  if (!storyMode) {
				   message += "/再玩一次？";
				  }
				  textLines = new String[1][];
				  textLines[0] = wrapText(message);
				  // In story mode both confirm and cancel lead to state 110 for the next story
				  // step; in challenge mode confirm replays the fight and cancel returns to the
				  // main menu.
				  if (storyMode) {
				   openTextPage((byte) 110, (byte) -1);
				  } 
				  else {
				   openTextPage((byte) 100, (byte) 10);
				  }
				 } 
				 else {
				  // 敌方赢
				  if (soundEnabled) {
				   canvas.playSound((byte) 2);
				  }
				  // A loss shows two pages, the opponent's line with their face and then a random
				  // hint without one; confirm restarts the same battle and cancel goes to the main
				  // menu.
				  textLines = new String[2][];
				  faceIndices = new byte[2];
				  textLines[0] = wrapText(resultTexts[currentOpponent - 1]);
				  faceIndices[0] = currentOpponent;
				  int hint = Math.abs(random.nextInt()) % failureHints.length;
				  textLines[1] = wrapText("失败//" + failureHints[hint] + "//再玩一次？");
				  faceIndices[1] = -1;
				  openTextPage((byte) 100, (byte) 10);
				 }
				}
				break;
			 case 110: // 故事下一段
				{
				 // The next stage follows the won one: easy stage 2k leads to hard stage 2k+1, a
				 // hard stage to the next opponent's easy stage, and stage 5 to the closing text
				 // of stage 6. Animations are released only after a hard stage, when the next
				 // stage brings a new opponent.
				 int slot = easyMode ? currentOpponent * 2 - 2 : currentOpponent * 2 - 1;
				 if (!easyMode) {
				  canvas.releaseAnimations();
				 }
				 enterStage(slot + 1);
				}
				break;
			 case 120: // 开场动画
				frameCounter++;
				// The opening lasts 90 ticks before the first story stage starts; during the
				// animation phases 16..24 of each 25-tick page only odd ticks repaint.
				if (frameCounter >= 90) {
				 // 等待片刻
				 enterStage(0);
				 return;
				} 
				else {
				 // 闪烁文字
				 int phase = frameCounter % 25;
				 if (phase > 15 && phase % 2 != 1) {
				  // 不重绘
				 } 
				 else {
				  needsRepaint = true;
				 }
				}
				break;
			 case 121: // 通关后的退出动画
				frameCounter++;
				if (frameCounter >= 120) {
					setState((byte) 10);
					return;
				}
				else {
					int phase = frameCounter % 25;
					// Repaints stop at tick 100, so the last 20 ticks hold the final frame.
					if (frameCounter < 100 && (phase <= 15 || phase % 2 == 1)) {
						needsRepaint = true;
					}
				}
				break;
			}
		} catch (IOException e) {
			logError("Execute: " + e.toString());
		}

		// Repaint when needed
		if (needsRepaint) {
			// Requests made while handling keys are also served here, on the next tick.
			canvas.repaint();
		}
	}

	/**
	 * Key handling
	 * @param key 按键码：1上 2下 3左 4右 5确定 6取消
	 */
	public static void handleKey(byte key) {
		// Key codes follow the javadoc; a runtime exception while handling a key is logged and the
		// key is dropped.
		try {
			// Handle active menu keys
			if (state >= 10 && state < 30) {
				if (key == 1) { // 上
					if (menuIndex > 0) {
						--menuIndex;
						needsRepaint = true;
					}
					return; // Exit method if key was handled
				} else if (key == 2) { // 下
					if (menuIndex < menuItems.length - 1) {
						++menuIndex;
						needsRepaint = true;
					}
					return; // Exit method if key was handled
				}
			}

			// Handle OK keys and other keys that weren't handled previously
			switch (state) {
			 // Any key skips the splash screens and the full-screen image of state 3 straight to
			 // the main menu.
			 case 1: // 启屏
			 case 2: // KOF启屏
			 case 3:
				setState((byte) 10);
				break;
			 case 10: // 主菜单
				if (key == 5) {
				 // Tested first on purpose: before any stage is cleared rankingIndex and
				 // opponentDataIndex may still be 0, and this check keeps them from matching the
				 // start row.
				 if (menuIndex == startIndex) {
				  // With no stage cleared there is no mode choice and the game goes straight to
				  // the opening animation.
				  if (clearedStage > 0) {
				   // 进入模式选择
				   setState((byte) 11);
				  } 
				  else {
				   // 进入故事
				   setState((byte) 120);
				  }
				 } 
				 else if (menuIndex == rankingIndex) {
				  // 显示最高分
				  StringBuffer buffer = new StringBuffer();
				  // Six lines, one per record slot: i/2 picks the opponent, even i is the easy
				  // score and odd i the hard one, each shown times 10.
				  for (int i = 0; i < 6; i++) {
				   buffer.append(fighterNames[i / 2]);
				   if (i % 2 == 0) {
				    buffer.append(" 易: ");
				   } 
				   else {
				    buffer.append(" 难: ");
				   }
				   buffer.append(bestScores[i] * 10);
				   buffer.append("//");
				  }
				  textLines = new String[1][];
				  textLines[0] = wrapText(buffer.toString());
				  openTextPage((byte) 10, (byte) -1);
				 } 
				 else if (menuIndex == opponentDataIndex) {
				  setState((byte) 17);
				 } 
				 else if (menuIndex == helpIndex) {
				  setState((byte) 19);
				 } 
				 else if (menuIndex == soundIndex) {
				  // The sound menu lists on then off; when sound is off the cursor is moved to the
				  // off row, overriding the 0 that setState just set.
				  setState((byte) 18);
				  if (!soundEnabled) {
				   // 一步到位
				   menuIndex = 1;
				   canvas.repaint();
				  }
				 }
				 else if (menuIndex == exitIndex) {
				  // 直接退出
				  stop();
				 }
				}
				break;
			 case 11: // 模式选择
				if (key == 5) {
					if (menuIndex == 0) {
						setState((byte) 15); // 故事模式
					} else {
						setState((byte) 16); // 挑战模式
					}
				} else if (key == 6) {
					setState((byte) 10); // 返回主菜单
				}
				break;
			 case 15: // 故事模式选择
				if (key == 5) {
					if (menuIndex == 0) { // 开场
						setState((byte) 120);
					} 
					else { // 故事部分
						// Story row n is stage n; row 0 plays the opening first, which then leads
						// into stage 0.
						enterStage(menuIndex);
					}
				} else if (key == 6) {
					setState((byte) 11); // 返回模式菜单
				}
				break;
			 case 16: // 挑战模式选择
				if (key == 5) {
					// Challenge row n uses the story mapping, opponent n/2+1 with easy on even
					// rows, but skips the dialogue.
					enterChallenge(menuIndex);
				} else if (key == 6) {
					setState((byte) 11); // 返回模式菜单
				}
				break;
			 case 17: // 资料选择
				if (key == 5) {
					// Menu rows 0..2 map to opponents 1..3.
					currentOpponent = (byte) (menuIndex + 1);
					setState((byte) 30);
				} else if (key == 6) {
					setState((byte) 10); // 返回主菜单
				}
				break;
			 case 18: // 音效
				if (key == 5) {
					// Row 0 turns sound on and row 1 off; the choice is saved at once.
					soundEnabled = (menuIndex == 0);
					saveRecords();
					setState((byte) 10); // 返回主菜单
				} 
				else if (key == 6) {
					setState((byte) 10); // 返回主菜单
				}
				break;
			 case 19: // 帮助
				if (key == 5) {
				 switch (menuIndex) {
				  case 0:
				  {
				   textLines = new String[1][];
				   textLines[0] = wrapText("为了打败二阶堂红丸、不知火舞、八神庵，并夺回草雉京的火炎之链，你需要在每个回合中选择三张牌来进攻或防守。//每种进攻招数都有一定的速度、攻击力、和所需要的力量。//你必须在３０个回合中战胜对手。");
				   openTextPage((byte) 19, (byte) -1);
				   break;
				  }
				  case 1:
				  {
				   textLines = new String[ruleTexts.length][];
				   for (int i = 0; i < textLines.length; ++i) {
				    textLines[i] = wrapText(ruleTexts[i]);
				   }
				   // Eight rule pages, each with its own icon row, and cancel returns to the help
				   // menu instead of leaving the pages in order.
				   iconIndices = ruleIcons;
				   openTextPage((byte) 19, (byte) 19);
				   break;
				  }
				  case 2:
				   textLines = new String[1][];
				   textLines[0] = wrapText("确定：出牌//取消：退出游戏//左：左移光标//右：右移光标//上：重新出牌//下：阅读牌的资料");
				   openTextPage((byte) 19, (byte) -1);
				   break;
				  case 3:
				   textLines = new String[1][];
				   textLines[0] = wrapText("故事模式：在故事发展的过程中，分别战胜每个对手，并最终夺回草雉京的火炎之链。//挑战模式：只有在故事模式中战胜某个对手之后，才能在挑战模式中挑战该对手。//通过挑战对手，你可以获得更高的分数，并获得更多的对手资料。");
				   openTextPage((byte) 19, (byte) -1);
				   break;
				  case 4:
				   textLines = new String[1][];
				   textLines[0] = wrapText("电话：000-00000000//E-mail: help@support.example");
				   openTextPage((byte) 19, (byte) -1);
				   break;
				 }
				} 
				else if (key == 6) {
				 // 返回主菜单
				 setState((byte) 10);
				}
				break;
			 case 30: // 资料卡
				switch (key) {
				 case 3:
				  // 左移光标
				  if (slotCursor > 0) {
				   --slotCursor;
				   needsRepaint = true;
				  }
				  break;
				 case 4:
				  // 右移光标
				  if (slotCursor < 4) {
				   ++slotCursor;
				   needsRepaint = true;
				  }
				  break;
				 case 5:
				  // 显示资料
				  if (unlockFlags[(currentOpponent - 1) * 5 + slotCursor] == 1) {
				   setState((byte) 31);
				  }
				  break;
				 case 6:
				  // 返回资料列表
				  setState((byte) 17);
				  break;
				}
				break;
			 case 31: // 对手资料
				if (key == 5 || key == 6) {
					setState((byte) 30);
				}
				break;
			 case 70: // 文字
				switch (key) {
				 case 1:
				  // 上卷一行
				  if (lineOffset > 0) {
				   --lineOffset;
				   needsRepaint = true;
				  }
				  break;
				 case 2:
				  // 下卷一行
				  if (lineOffset < textLines[pageIndex].length - 2) {
				   ++lineOffset;
				   needsRepaint = true;
				  }
				  break;
				 case 5:
				  // Confirm pages forward and on the last page leaves for nextStateAfterText;
				  // cancel leaves from any page for textExitState.
				  if (pageIndex == textLines.length - 1) {
				   // 进入nextStateAfterText
				   setState(nextStateAfterText);
				  } 
				  else {
				   // 下一页
				   ++pageIndex;
				   lineOffset = 0;
				   needsRepaint = true;
				  }
				  break;
				 case 6:
				  // 返回退出状态
				  if (textExitState != -1) {
				   setState(textExitState);
				  }
				  break;
				}
				break;
			 case 101: // 玩家回合
				// An open dialog takes the key first, checked in the order reshuffle, quit, fight,
				// not enough, and only confirm or cancel close it. Each close restores button
				// effect 1/4 and clears busy, undoing the 1/2 effect and busy flag set when it
				// opened.
				if (reshuffleDialog) {
				 if (key != 5 && key != 6) {
				  // 忽略其他键
				 } 
				 else {
				  if (key == 5) {
				   // Confirming a reshuffle puts the chosen drawn cards back and restores the
				   // budget; the hand itself is not redrawn.
				   returnCards();
				  }
				  reshuffleDialog = false;
				  setEffect((byte) 1, (byte) 4);
				  busy = false;
				 }
				} 
				else if (quitDialog) {
				 if (key == 5) {
				  setState((byte) 10);
				 } 
				 else if (key == 6) {
				  quitDialog = false;
				  setEffect((byte) 1, (byte) 4);
				  busy = false;
				 }
				} 
				else if (fightDialog) {
				 if (key != 5 && key != 6) {
				  // ignore other keys
				 } 
				 else {
				  // Confirm plays the three chosen cards; cancel empties the slots back into the
				  // hand, as a reshuffle would.
				  if (key == 5) {
				   // 开始战斗
				   startRound();
				  } 
				  else {
				   // 重置暂存插槽
				   returnCards();
				   setEffect((byte) 1, (byte) 4);
				   busy = false;
				  }
				  fightDialog = false;
				 }
				} 
				else if (notEnoughDialog) {
				 if (key != 5 && key != 6) {
				  // ignore other keys
				 } 
				 else {
				  notEnoughDialog = false;
				  setEffect((byte) 1, (byte) 4);
				  busy = false;
				 }
				} 
				else {
				 switch (key) {
				  case 1:
				   // 重新出牌对话框
				   reshuffleDialog = true;
				   setEffect((byte) 1, (byte) 2);
				   busy = true;
				   canvas.repaint();
				   break;
				  case 3:
				   // 左移光标, 如果刚好为空插槽
				   --handCursor;
				   while (handCursor >= 0 && handCards[handCursor] == -1) {
				    --handCursor;
				   }
				   if (handCursor < 0) {
				    // 循环遍历
				    handCursor = 7;
				   }
				   break;
				  case 4:
				   // 右移光标, 跳过空插槽
				   ++handCursor;
				   if (handCursor > 7) {
				    handCursor = 0;
				   }
				   while (handCards[handCursor] == -1) {
				    ++handCursor;
				   }
				   break;
				  case 2:
				   // 显示移动的动画
				   if (handCursor < 4) {
				    if (handCards[handCursor] != -1) {
				     playerFrames = getFrames(handCards[handCursor]);
				     setState((byte) 103);
				    }
				   } 
				   else {
				    // 显示信息
				    showCardInfo(handCards[handCursor]);
				   }
				   break;
				  case 5:
				   // 选择卡片
				   if (handCursor < 4) {
				    if (handCards[handCursor] != -1) {
				     if (remainingEnergy >= SpriteData.energyCosts[0][handCards[handCursor]]) {
				      // 移入插槽
				      selectCard();
				     } 
				     else {
				      // 剩余力量不足？
				      notEnoughDialog = true;
				      setEffect((byte) 1, (byte) 2);
				      busy = true;
				      canvas.repaint();
				     }
				    }
				   } 
				   else {
				    // 移入插槽
				    selectCard();
				   }
				   break;
				  case 6:
				   // 退出对话框
				   quitDialog = true;
				   setEffect((byte) 1, (byte) 2);
				   busy = true;
				   canvas.repaint();
				   break;
				 }
				}
				break;
			 case 103: // 移动视图
				// The text page opened here returns to the card choice, not to this animation
				// view.
				if (key == 5) {
				 // 显示信息
				 showCardInfo(handCards[handCursor]);
				} 
				else if (key == 6) {
				 // 返回卡片列表
				 setState((byte) 101);
				}
				break;
			 case 120: // 开场动画
				// Either key skips the rest of the opening and starts the first story stage.
				if (key == 5 || key == 6) {
					enterStage(0);
				}
				break;
			 case 121: // 通关动画
				if (key == 5 || key == 6) {
					setState((byte) 10);
				}
				break;
			}
		} catch (RuntimeException e) {
			logError("Key: " + e.toString());
		}
	}

	/**打开脚本页*/
	private static void openTextPage(byte nextState, byte exitState) {
		// Set current text state.
		nextStateAfterText = nextState;
		// exitState -1 makes cancel do the same as confirm on the last page; every new text starts
		// on its first page and line.
		textExitState = exitState;
		if (exitState == -1) {
			// Exit to next state by default
			textExitState = nextState;
		}
		pageIndex = 0;
		lineOffset = 0;
		setEffect((byte) 1, (byte) 2);
		setState((byte) 70);
	}

	/**打断文字*/
	private static String[] wrapText(String text) {
		// Splits text into screen lines: an explicit '/' ends a line and longer runs are cut to
		// fit 113 pixels. Two slashes in a row give an empty line, so 'ab//cd' yields 'ab', '' and
		// 'cd'.
		Vector vector = new Vector();
		int lineStart = 0;
		while (lineStart < text.length()) {
			// 跳过空格和换行
			int start = lineStart;
			// Leading spaces of a line are dropped, and a slash right after them is consumed as
			// well.
			while (text.charAt(start) == ' ') {
				start++;
				if (text.charAt(start) == '/') {
					// 表明空字符串
					start++;
				}
			}
			lineStart = GameEngine.findLineBreak(text, start);
			// Add the current line
			vector.addElement(text.substring(start, lineStart));
			// The slash that ended a line is consumed so the next line starts after it; a second
			// slash there ends the next line at once, which makes it empty.
			if (lineStart < text.length() && text.charAt(lineStart) == '/') {
				// 显式换行
				lineStart++;
			}
		}

		// Convert vector to array
		String[] lines = new String[vector.size()];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = (String) vector.elementAt(i);
		}
		return lines;
	}

	/**查找确切断行*/
	private static int findLineBreak(String text, int start) {
		int end = start;
		if ("中".equals("en")) {
			// 英语
			int slash = text.indexOf('/', start); // 显式换行
			int space = text.indexOf(' ', start); // 单词界限
			if (slash != -1 && (slash < space || space == -1)) {
				end = slash;
			} 
			else if (space == -1) {
				end = text.length();
			} 
			else {
				while (font.substringWidth(text, start, space - start) < 113) {
					// 下个单词无贴合
					end = space;
					if (space == slash || space == text.length()) {
						return end;
					}
					// 查找单词或显式换行
					space = text.indexOf(' ', space + 1);
					if (slash != -1 && (slash < space || space == -1)) {
						space = slash;
					} 
					else if (space == -1) {
						space = text.length();
					}
				}
			}
		} 
		else {
			// Chinese
			// 快速最大可能宽度
			int i;
			// Starts from a guess of how many wide glyphs fit in 113 pixels and widens one
			// character at a time until the width reaches 113 or the text runs out; i - start - 1
			// is then the count that fits. With a 12-pixel glyph the guess is start + 113/12 + 1 =
			// start + 10.
			for (i = start + 113 / font.stringWidth("中") + 1; i <= text.length(); ++i) {
				if (font.substringWidth(text, start, i - start) >= 113) {
					break;
				}
			}
			int length = i - start - 1;
			// 替补
			int slash = text.indexOf('/', start); // displayed slash
			// An explicit slash inside the fitting range cuts the line there; otherwise the line
			// ends at the fit, or at the end of the text when less than that remains.
			if (slash != -1 && slash < start + length) {
				end = slash;
			} 
			else if (text.length() < start + length) {
				end = text.length();
			} 
			else {
				end = start + length;
			}
		}
		return end;
	}

	/**绘制画面*/
	public static void paint(Graphics graphics) {
		// Cleared before drawing, so a repaint request made during paint survives and is served on
		// the next tick.
		needsRepaint = false;
		try {
			switch (state) {
			 case 1: // 显示标识
				if (splashImage == null) {
					// State 1's image is loaded here on the first paint, since update only
					// replaces splashImage at the end of the wait.
					splashImage = Image.createImage("/cmcc.png");
				}
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 128, 128);
				graphics.drawImage(splashImage, 14, 32, Graphics.TOP | Graphics.LEFT);
				break;
			 case 2: // 显示KOF标识
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 128, 128);
				graphics.drawImage(splashImage, 4, 14, Graphics.TOP | Graphics.LEFT);
				break;
			 case 3: // 显示整个
				graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			 case 10: // 主菜单
			 case 11: // 模式选择
			 case 15: // 故事模式选择
			 case 16: // 挑战模式选择
			 case 17: // 资料选择
			 case 18: // 音效设置
			 case 19: // 帮助
				drawMenu(graphics);
				break;
			 case 30: // 资料卡
				if (slotSelectImage == null) {
				 cardImage = canvas.loadImage("/card", 288);
				 slotSelectImage = Image.createImage("/csel.png");
				}
				drawBackground(graphics);
				for (int i = 0; i < 5; i++) {
				 // Two cards on the top row at x 31 and 73 and three below at x 10, 52 and 94,
				 // each 24x29 from the card strip, where column 11 at x 264 is the locked face.
				 int x = i < 2 ? 31 + i * 42 : 10 + (i - 2) * 42;
				 int y = i < 2 ? 24 : 75;
				 if (unlockFlags[(currentOpponent - 1) * 5 + i] == 1) {
				  // 已解锁
				  drawSprite(graphics, cardImage, x, y, i * 24, 0, 24, 29);
				 } 
				 else {
				  // 锁定
				  drawSprite(graphics, cardImage, x, y, 264, 0, 24, 29);
				 }
				 if (i == slotCursor) {
				  // 显示光标
				  graphics.drawImage(slotSelectImage, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
				 }
				}
				break;
			 case 31: // 详细资料
				// Card slotCursor stands for move slotCursor, the same move setState loaded into
				// opponentFrames; the fighter is drawn at position 2.
				drawCardInfo(graphics, currentOpponent, slotCursor);
				drawFighter(graphics, currentOpponent, opponentFrames, 2);
				break;
			 case 70: // 显示文字
				if (infoImage == null) {
				 infoImage = canvas.loadImage("/info", 128);
				}

				// Draw the background
				drawSprite(graphics, infoImage, 0, 0, 0, 0, 128, 8);
				int y;
				for (y = 8; y < 96; y += 8) {
				 drawSprite(graphics, infoImage, 0, y, 0, 8, 128, 8);
				}
				drawSprite(graphics, infoImage, 0, y, 0, 16, 128, 32);
				// Draw the text
				graphics.setFont(font);
				graphics.setColor(0xffff00);
				// Text is clipped at 106 pixels, at 98 when a face box sits below it, and at 81
				// when a rule icon row does; the icon row wins when both are set.
				int clipHeight = 106;
				if (faceIndices != null && faceIndices[pageIndex] != -1) {
				 // 裁剪对话框
				 clipHeight = 98;
				}
				if (iconIndices != null && iconIndices[pageIndex].length > 0) {
				 // 裁剪规则图标
				 clipHeight = 81;
				}
				graphics.setClip(0, 0, 128, clipHeight);

				int line = lineOffset;
				int lineHeight = font.getHeight() + 2;
				// Lines are drawn from lineOffset at a pitch of font height plus 2, starting at y
				// 6, until y 106 or the end of the page.
				for (int lineY = 6; lineY < 106 && line < textLines[pageIndex].length; lineY += lineHeight, ++line) {
				 graphics.drawString(textLines[pageIndex][line], 9, lineY, Graphics.TOP | Graphics.LEFT);
				}
				graphics.setClip(0, 0, 128, 128);

				if (faceIndices != null && faceIndices[pageIndex] != -1) {
				 if (faceBoxImage == null) {
				  // 加载框和面板图像
				  faceBoxImage = Image.createImage("/box.png");
				  faceImage = Image.createImage("/face.png");
				 }
				 // 显示框和面板
				 int boxX = 43;
				 graphics.drawImage(faceBoxImage, boxX, 100, Graphics.TOP | Graphics.LEFT);
				 // faceIndices gives the 30-pixel column of face.png, drawn inside the box at y
				 // 100.
				 drawSprite(graphics, faceImage, boxX + 6, 103, faceIndices[pageIndex] * 30, 0, 30, 20);
				}

				if (iconIndices != null && iconIndices[pageIndex].length > 0) {
				 if (beatImage == null) {
				  // 加载图标
				  iconsImage = canvas.loadImage("/icons", 288);
				  beatImage = Image.createImage("/beat.png");
				 }
				 // Centres n icons of 16 pixels in a row of 8: five icons start at (8-5)*16/2 =
				 // 24.
				 int iconX = (8 - iconIndices[pageIndex].length) * 16 / 2;
				 for (int i = 0; i < iconIndices[pageIndex].length; i++) {
				  // 显示图标
				  if (iconIndices[pageIndex][i] == 18) {
				   // 击
				   graphics.drawImage(beatImage, iconX + i * 16 + 1, 88, Graphics.TOP | Graphics.LEFT);
				  } 
				  else {
				   drawSprite(graphics, iconsImage, iconX + i * 16, 83, iconIndices[pageIndex][i] * 16, 0, 16, 21);
				  }
				 }
				}
				break;
			 case 101: // 玩家回合
				drawBattle(graphics);
				drawFighter(graphics, (byte) 0, SpriteData.idleFrames, playerPosition);
				drawFighter(graphics, currentOpponent, SpriteData.idleFrames, opponentPosition);

				// 当前活动卡
				graphics.setColor(0xffff00);
				// The cursor frame sits over hand slot handCursor, 16 pixels per slot.
				graphics.drawRect(handCursor * 16 + 1, 108, 12, 18);

				if (reshuffleDialog || quitDialog || fightDialog || notEnoughDialog) {
				 if (infoImage == null) {
				  infoImage = canvas.loadImage("/info", 128);
				 }
				 // Dialogs are drawn along the bottom edge, using the info image at its own
				 // height.
				 int textY = 128 - infoImage.getHeight();
				 // Show question
				 graphics.drawImage(infoImage, 0, textY, Graphics.TOP | Graphics.LEFT);
				 // Display text
				 if (reshuffleDialog) {
				  graphics.drawString("重新出牌？", 9, textY + 8, Graphics.TOP | Graphics.LEFT);
				 } 
				 else if (quitDialog) {
				  graphics.drawString("退出游戏？", 9, textY + 8, Graphics.TOP | Graphics.LEFT);
				 } 
				 else if (fightDialog) {
				  graphics.drawString("开始战斗？", 9, textY + 8, Graphics.TOP | Graphics.LEFT);
				 } 
				 else {
				  graphics.drawString("力量不足。", 9, textY + 8, Graphics.TOP | Graphics.LEFT);
				 }
				}
				break;
			 case 102: // 回合
				drawBattle(graphics);

				if (cardImage == null) {
				 cardImage = canvas.loadImage("/card", 288);
				}
				if (flipImage == null) {
				 flipImage = Image.createImage("/flip.png");
				}

				// Reveal timing in ticks: -7 and -6 show both card backs, -5 the flip image, and
				// -4..-1 the two chosen moves, player at x 30 and opponent at x 74; from 0 the
				// cards are gone and the animations play.
				if (frameCounter > -8) {
				 // 卡片交换对
				 int cardX = 30;
				 if (frameCounter < -5) {
				  // 显示背面
				  drawSprite(graphics, cardImage, cardX, 26, 264, 0, 24, 29);
				  drawSprite(graphics, cardImage, 104 - cardX, 26, 264, 0, 24, 29);
				 } 
				 else if (frameCounter < -4) {
				  // 翻转卡片
				  graphics.drawImage(flipImage, cardX + 7, 26, Graphics.TOP | Graphics.LEFT);
				  graphics.drawImage(flipImage, 111 - cardX, 26, Graphics.TOP | Graphics.LEFT);
				 } 
				 else if (frameCounter < 0) {
				  // 显示所选牌
				  drawSprite(graphics, cardImage, cardX, 26, 24 * selectedCards[slotIndex], 0, 24, 29);
				  // Opponent moves 7 and 8 are taken from strip columns 8 and 7 respectively;
				  // other moves use their own number as the column.
				  if (opponentMoves[slotIndex] == 7) {
				   // 后退
				   drawSprite(graphics, cardImage, 104 - cardX, 26, 192, 0, 24, 29);
				  } 
				  else if (opponentMoves[slotIndex] == 8) {
				   // 前进
				   drawSprite(graphics, cardImage, 104 - cardX, 26, 168, 0, 24, 29);
				  } 
				  else {
				   drawSprite(graphics, cardImage, 104 - cardX, 26, 24 * opponentMoves[slotIndex], 0, 24, 29);
				  }
				 }
				}
				// Fighters are drawn last so they sit on top of the revealed cards.
				drawFighter(graphics, (byte) 0, playerFrames, playerPosition);
				drawFighter(graphics, currentOpponent, opponentFrames, opponentPosition);
				break;
			 case 103: // 画面移动
				drawCardInfo(graphics, (byte) 0, handCards[handCursor]);
				drawFighter(graphics, (byte) 0, playerFrames, 1);
				break;
			 case 104: // 战斗结束
				drawBattle(graphics);

				if (resultImage == null) {
				 resultImage = Image.createImage("/result.png");
				}
				// A draw uses the 36-pixel-tall piece of the result image at y 18, any other
				// result the 18-pixel piece at y 0.
				if (battleResult == 2) {
				 // 平局
				 drawSprite(graphics, resultImage, 32, 23, 0, 18, 64, 36);
				} 
				else {
				 drawSprite(graphics, resultImage, 32, 32, 0, 0, 64, 18);
				}
				if (battleResult == 0) {
				 // 敌方被打败
				 drawFighter(graphics, currentOpponent, SpriteData.knockedDownFrames, opponentPosition);
				} 
				else {
				 drawFighter(graphics, currentOpponent, SpriteData.idleFrames, opponentPosition);
				}
				if (battleResult == 1) {
				 // 玩家被打败
				 drawFighter(graphics, (byte) 0, SpriteData.knockedDownFrames, playerPosition);
				} 
				else {
				 drawFighter(graphics, (byte) 0, SpriteData.idleFrames, playerPosition);
				}
				break;
			 case 120: // 开场动画
			 case 121: // 通关动画
				// Each text page takes 25 ticks. Phases 0..14 show text (fade in 0..4, white 5..9,
				// fade out 10..14 except on the last page), and phases 15..24 show the animation.
				// At 250 ms a tick, a page lasts about six seconds. From tick 100 the closing holds
				// the frame of tick 99.
				int tick = Math.min(frameCounter, 99);
				int page = tick / 25;
				int phase = tick % 25;
				if (phase < 15) {
				 graphics.setColor(0x000000);
				 graphics.fillRect(0, 0, 128, 128);
				 graphics.setFont(font);
				 // 淡入文字
				 if (phase < 5) {
				  graphics.setColor(fadeColors[phase]);
				 } 
				 else if (phase < 10) {
				  graphics.setColor(0xffffff);
				 } 
				 else if (page < 3) {
				  graphics.setColor(fadeColors[14 - phase]);
				 } 
				 else {
				  graphics.setColor(0xffffff);
				 }
				 // Every line of the page is drawn, with no scrolling, at the same pitch as state
				 // 70.
				 for (int i = 0; i < textLines[page].length; ++i) {
				  graphics.drawString(textLines[page][i], 9, 6 + (font.getHeight() + 2) * i, Graphics.TOP | Graphics.LEFT);
				 }
				} 
				else { // 显示动画
				 if (opBgImage == null) {
				  // 加载图像
				  opBgImage = Image.createImage("/opbg.png");
				  flashImage = Image.createImage("/flash.png");
				  amuletImage = Image.createImage("/amulet.png");
				 }
				 // 背景
				 for (int i = 0; i < 128; i += 8) {
				  graphics.drawImage(opBgImage, 0, i, Graphics.TOP | Graphics.LEFT);
				 }
				 if (page == 0 || page == 3) {
				  // 显示护符动画
				  if (page == 3 && kyoImage == null) {
				   // 加载护符动画帧
				   lightImage = null;
				   opCardImage = null;
				   amuletImage = Image.createImage("/amulet.png");
				   kyoImage = Image.createImage("/kyo.png");
				  }
				  // 淡出效果
				  int flashX = -30;
				  for (int i = 0; i < 128; i += 8) {
				   graphics.drawImage(flashImage, flashX, i, Graphics.TOP | Graphics.LEFT);
				   flashX += 8;
				  }
				  // The amulet shows from phase 19 on page 0 and throughout page 3's animation;
				  // the character joins it from phase 19 on page 3.
				  if (page == 3 || phase > 18) {
				   graphics.drawImage(amuletImage, 0, 9, Graphics.TOP | Graphics.LEFT);
				  }
				  if (page == 3 && phase > 18) {
				   graphics.drawImage(kyoImage, 66, 1, Graphics.TOP | Graphics.LEFT);
				  }
				 } 
				 else {
				  // 显示牌和发动动画
				  if (lightImage == null) {
				   // 加载图像
				   amuletImage = null;
				   // Pages 1 and 2 share the card scene; entering it drops the amulet image, which
				   // is why page 3 reloads it.
				   lightImage = Image.createImage("/light.png");
				   opCardImage = Image.createImage("/opcard.png");
				  }
				  // 发动
				  if (page == 2 && phase != 15 && phase != 19) {
				   // 显示发光效果
				   graphics.drawImage(lightImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				  }
				  // 牌
				  graphics.drawImage(opCardImage, 4, 16, Graphics.TOP | Graphics.LEFT);
				 }
				}
				break;
			}

			// 按钮效果
			if (effectPending) {
				canvas.setButtonState(effectType, effectValue);
				effectPending = false;
			}
		} catch (IOException e) {
			logError("Paint: " + e.toString());
		} catch (RuntimeException e) {
			logError("Paint: " + e.toString());
		}
	}

	/**绘制菜单*/
	private static void drawMenu(Graphics graphics) throws IOException {
		// Every menu shares the tiled background; the main menu adds its own picture on top.
		drawBackground(graphics);
		if (state == 10) {
			// 主菜单背景
			if (kyoBgImage == null) {
				kyoBgImage = Image.createImage("/kyobg.png");
			}
			graphics.drawImage(kyoBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (menuImage == null) {
			// 加载菜单图像
			menuImage = Image.createImage("/menu.png");
			menuSelectImage = Image.createImage("/msel.png");
		}
		int height = menuSelectImage.getHeight();
		int x = 11;
		// Centres the rows within room for six: four rows of 20 pixels start at y 5 + (6-4)*10 =
		// 25.
		int y = 5 + (6 - menuItems.length) * (height / 2);
		if (state == 10) {
			// 主菜单居中
			x = 41;
		}
		graphics.setFont(font);
		graphics.setColor(0x000000);
		for (int i = 0; i < menuItems.length; ++i) {
			if (state == 10) {
				// 主菜单
				graphics.drawImage(menuImage, x, y, Graphics.TOP | Graphics.LEFT);
				if (i == menuIndex) {
					// 当前选中菜单
					graphics.drawImage(menuSelectImage, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
				}
			} 
			else {
				// 子菜单
				drawSprite(graphics, menuImage, x, y, 0, 0, 40, height - 2);
				// Sub-menu rows are 106 pixels wide, built from the first 40 pixels of the menu
				// image and 66 pixels starting at its x 20; the selection frame is built the same
				// way from 40 and 68 pixels.
				drawSprite(graphics, menuImage, x + 40, y, 20, 0, 66, height - 2);
				if (i == menuIndex) {
					drawSprite(graphics, menuSelectImage, x - 1, y - 1, 0, 0, 40, height);
					drawSprite(graphics, menuSelectImage, x + 39, y - 1, 20, 0, 68, height);
				}
			}
			// Draw string
			graphics.drawString(menuItems[i], x + 5, y + (height - font.getHeight() - 2) / 2, Graphics.TOP | Graphics.LEFT);
			y += height;
		}
	}

	/**绘制对手*/
	private static void drawFighter(Graphics graphics, byte side, byte[][][] frames, int position) {
		// Positions 0..3 map to x 7, 37, 67 and 97; every frame is drawn on the base line y 54
		// plus any offset in its entry.
		int baseX = position * 30 + 4 + 3;
		if (frameCounter < 0) {
			// 开始-前进动画
			byte pose = (byte) ((frameCounter + 100) % 4);
			canvas.drawFrame(graphics, side, SpriteData.idleFrames[side][pose][0], baseX + SpriteData.idleFrames[side][pose][1], 54);
		} 
		else if (frameCounter < frames[side].length) {
			// 中间动画
			if (frames[side][frameCounter].length >= 3) {
			 // 显示多帧
			 for (int i = 0; i < frames[side][frameCounter].length / 3; ++i) {
			  // Entries of three or more values are groups of frame, x offset and y offset drawn
			  // together; shorter entries hold a single frame and its x offset.
			  canvas.drawFrame(graphics, side, frames[side][frameCounter][i * 3], baseX + frames[side][frameCounter][i * 3 + 1], 54 + frames[side][frameCounter][i * 3 + 2]);
			 }
			} 
			else {
			 canvas.drawFrame(graphics, side, frames[side][frameCounter][0], baseX + frames[side][frameCounter][1], 54);
			}
		} 
		else {
			// 结束动画
			if (frames == SpriteData.knockedDownFrames) {
			 // 被打倒
			 canvas.drawFrame(graphics, side, frames[side][6][0], baseX + frames[side][6][1], 54);
			} 
			else if (frames == SpriteData.hurtFrames) {
			 // 受伤
			 canvas.drawFrame(graphics, side, frames[side][5][0], baseX + frames[side][5][1], 54);
			} 
			else {
			 // After the animation ends, knocked-down and hurt sequences hold their frame 6 or 5,
			 // and any other move returns to idle pose 3.
			 canvas.drawFrame(graphics, side, SpriteData.idleFrames[side][3][0], baseX + SpriteData.idleFrames[side][3][1], 54);
			}
		}
	}

	/**绘制卡片*/
	private static void drawCardInfo(Graphics graphics, byte side, byte card) throws IOException {
		// Stats come from row `side`. Row 0 is the player and rows 1..3 the opponents.
		drawBackground(graphics);
		graphics.setFont(font);
		graphics.setColor(0xffffff);
		if (cardImage == null) {
			cardImage = canvas.loadImage("/card", 288);
		}
		// 绘制所选卡片
		drawSprite(graphics, cardImage, 16, 20, 24 * card, 0, 24, 29);
		// 显示信息
		graphics.drawString("攻击力：" + SpriteData.attackPowers[side][card], 50, 20, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("速度：" + SpriteData.speeds[side][card], 50, 40, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("所需力量：" + SpriteData.energyCosts[side][card], 20, 96, Graphics.TOP | Graphics.LEFT);
	}

	/**绘制战斗*/
	private static void drawBattle(Graphics graphics) throws IOException {
		// The stage background depends on the opponent and is cached; leaving the battle drops it
		// so the next fight loads the right one.
		if (stageBgImage == null) {
			// 加载战斗图像
			stageBgImage = canvas.loadImage("/bg" + currentOpponent, 128);
			iconsImage = canvas.loadImage("/icons", 288);
		}

		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 128, 128);

		// 生命条和名字
		graphics.drawImage(hpBarImage, 0, 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(hpBarImage, 74, 1, Graphics.TOP | Graphics.LEFT);
		// Each health bar is 50 pixels wide and the lost part is painted black from the centre
		// side: at 60 health the player gets a 20-pixel block from x 32, while the opponent's
		// block starts at x 76 and grows right.
		graphics.fillRect(2 + playerHealth / 2, 3, (100 - playerHealth) / 2, 5);
		graphics.fillRect(76, 3, (100 - opponentHealth) / 2, 5);
		graphics.drawImage(nameImage, 1, 10, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(opponentNameImage, 126, 10, Graphics.TOP | Graphics.RIGHT);
		graphics.drawImage(roundImage, 51, 1, Graphics.TOP | Graphics.LEFT);

		// 舞台信息
		graphics.drawImage(stageBgImage, 0, 23, Graphics.TOP | Graphics.LEFT);

		// The energy line sits one pixel below the stage image, with its icons centred on the font
		// height.
		int textY = 23 + stageBgImage.getHeight() + 1;
		int barX = 48;
		int iconY = textY + (font.getHeight() - 7) / 2;
		graphics.drawImage(powImage, 1, iconY - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(powImage, 126, iconY - 1, Graphics.TOP | Graphics.RIGHT);
		graphics.setFont(font);
		graphics.setColor(0xffffff);
		graphics.drawString(playerEnergyText.toString(), 15, textY, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(opponentEnergyText.toString(), 112, textY, Graphics.TOP | Graphics.RIGHT);
		graphics.setColor(0xff0000);
		graphics.drawString(turnsText.toString(), 71, (20 - font.getHeight()) / 2 + 2, Graphics.TOP | Graphics.RIGHT);

		// 显示插槽
		for (int i = 0; i < 3; ++i) {
			// Each filled selection slot gets a 10x3 mark in the red just set, over the turn
			// image.
			if (selectedCards[i] != -1) {
				// 所选牌
				graphics.fillRect(barX + 10 * i + 1, iconY + 2, 10, 3);
			}
		}

		graphics.drawImage(turnImage, barX, iconY, Graphics.TOP | Graphics.LEFT);

		// 显示可用牌
		for (int i = 0; i < 4; ++i) {
			// Move m uses strip column m+4 when affordable and m+11 when greyed out. The first 64
			// pixels of the strip are drawn as one block at x 64.
			if (handCards[i] != -1) {
				// 现有卡
				if (remainingEnergy >= SpriteData.energyCosts[0][handCards[i]]) {
				 // 正常
				 drawSprite(graphics, iconsImage, i * 16, 107, (handCards[i] + 4) * 16, 0, 16, 21);
				} 
				else {
				 // 未激活
				 drawSprite(graphics, iconsImage, i * 16, 107, (handCards[i] + 11) * 16, 0, 16, 21);
				}
			}
		}
		// 重新出牌
		drawSprite(graphics, iconsImage, 64, 107, 0, 0, 64, 21);
	}

	/**绘制场地背景*/
	private static void drawBackground(Graphics graphics) throws IOException {
		if (backgroundImage == null) {
			// 菜单图像
			backgroundImage = canvas.loadImage("/bg", 128);
		}
		graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**显示帧块*/
	public static void drawSprite(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
		// Clips to the target rectangle and shifts the whole image so the source rectangle lands
		// inside it; the clip is then reset to the full 128x128 screen, so a caller's own clip
		// does not survive the call.
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, 128, 128);
	}

	/**
	 * Story stage n is the dialogue before fight n, with 2k and 2k+1 the easy and hard fight
	 * against opponent k+1. Both text exits lead to the battle, so cancel skips the rest of the
	 * dialogue. Stage 6 is the closing text and leads to the closing animation instead of a fight.
	 */
	private static void enterStage(int stage) {
		// 显示对话
		textLines = new String[storyTexts[stage].length][];
		for (int i = 0; i < textLines.length; ++i) {
			textLines[i] = wrapText(storyTexts[stage][i]);
		}
		faceIndices = stageFaces[stage];
		if (stage < 6) {
			currentOpponent = (byte) (stage / 2 + 1);
			storyMode = true;
			easyMode = (stage % 2 == 0);
			openTextPage((byte) 100, (byte) 100);
		} 
		else {
			openTextPage((byte) 121, (byte) 121);
		}
	}

	private static void enterChallenge(int stage) {
		// Same stage mapping as enterStage, without dialogue or story progress.
		currentOpponent = (byte) (stage / 2 + 1);
		storyMode = false;
		easyMode = (stage % 2 == 0);
		setState((byte) 100);
	}

	/** 初始化战斗 */
	private static void initBattle() {
		// 最初的战斗状态
		turnsLeft = 30;
		playerHealth = 100;
		opponentHealth = 100;
		playerEnergy = 100;
		opponentEnergy = 100;
		// A new generator for each battle serves the hand draws, opponent choices, clashes and
		// loss hints.
		random = new Random();

		// 显示信息
		turnsText = new StringBuffer();
		playerEnergyText = new StringBuffer();
		opponentEnergyText = new StringBuffer();
		setNumberText(turnsText, turnsLeft);
		setNumberText(playerEnergyText, playerEnergy);
		setNumberText(opponentEnergyText, opponentEnergy);

		// 站位
		playerPosition = 1;
		opponentPosition = 2;

		// 牌
		handCards = new byte[8];
		for (int i = 0; i < 4; ++i) {
			handCards[i] = -1;
		}
		for (int i = 4; i < 8; ++i) {
			// Slots 4..7 get the fixed moves 7..10 for the whole battle; slots 0..3 start empty
			// and are drawn by replenishEnergy below.
			handCards[i] = (byte) (i + 3);
		}
		handCursor = 0;
		selectedCount = 0;
		selectedCards = new byte[3];
		opponentMoves = new byte[3];
		for (int i = 0; i < 3; ++i) {
			selectedCards[i] = -1;
		}
		reshuffleDialog = quitDialog = fightDialog = notEnoughDialog = false;

		replenishEnergy();

		// 播放声音
		if (soundEnabled) {
			canvas.playSound((byte) 0);
		}

		setState((byte) 101);
	}

	/** 补充能量和卡片 */
	private static void replenishEnergy() {
		// 双方回复20点
		playerEnergy += 20;
		// Each turn gives both sides 20 energy up to 100, then resets the player's picking budget
		// to the new energy.
		if (playerEnergy > 100) {
			playerEnergy = 100;
		}
		setNumberText(playerEnergyText, playerEnergy);
		opponentEnergy += 20;
		if (opponentEnergy > 100) {
			opponentEnergy = 100;
		}
		setNumberText(opponentEnergyText, opponentEnergy);
		remainingEnergy = playerEnergy;

		// 重置
		selectedCount = 0;
		refillHand();
	}

	/**返回卡*/
	private static void returnCards() {
		remainingEnergy = playerEnergy;
		setNumberText(playerEnergyText, playerEnergy);
		for (int i = 0; i < 3; ++i) {
			// Only drawn moves, below 7, go back into the first empty slots 0..3; fixed moves
			// never left the hand.
			if (selectedCards[i] != -1 && selectedCards[i] < 7) {
				// 返回手中
				for (int j = 0; j < 4; ++j) {
					if (handCards[j] == -1) {
						handCards[j] = selectedCards[i];
						break;
					}
				}
			}
			// 重置
			selectedCards[i] = -1;
		}
		selectedCount = 0;
	}

	/**重画卡片*/
	private static void refillHand() {
		for (int i = 0; i < 4; ++i) {
			if (handCards[i] == -1) {
				// Rolls moves 0..5; at 20 health or less the special moves 4 and 5 become the
				// super special 6, so about a third of new cards are 6.
				int card = Math.abs(random.nextInt()) % 6;
				// 生命值不高于20时以超级必杀技代替必杀技
				if (playerHealth <= 20 && card > 3) {
					handCards[i] = 6;
				} 
				else {
					handCards[i] = (byte) card;
				}
			}
		}
	}

	/**选择卡片*/
	private static void selectCard() {
		// 移动卡到插槽
		selectedCards[selectedCount] = handCards[handCursor];
		selectedCount++;
		if (handCursor < 4) { // 普通移动
			// 消耗能量
			remainingEnergy -= SpriteData.energyCosts[0][handCards[handCursor]];
			setNumberText(playerEnergyText, remainingEnergy);
			// 插槽
			handCards[handCursor] = -1;
		}
		if (selectedCount == 3) {
			// 执行信息
			fightDialog = true;
			setEffect((byte) 1, (byte) 2);
			busy = true;
			canvas.repaint();
		}
	}

	/**显示数字文字*/
	private static void setNumberText(StringBuffer buffer, int value) {
		// Reuses the buffer that drawBattle reads instead of making a new string.
		buffer.delete(0, buffer.length());
		buffer.append(value);
	}

	/**表控动画*/
	private static byte[][][] getFrames(byte index) {
		// Maps moves 0..10 to their animation tables; any other value gives null.
		switch (index) {
		 case 0: // 轻拳
			return SpriteData.lightPunchFrames;
		 case 1: // 重拳
			return SpriteData.heavyPunchFrames;
		 case 2: // 轻腿
			return SpriteData.lightKickFrames;
		 case 3: // 重腿
			return SpriteData.heavyKickFrames;
		 case 4: // 必杀技
			return SpriteData.specialFrames;
		 case 5: // 强力必杀技
			return SpriteData.strongSpecialFrames;
		 case 6: // 超级必杀技
			return SpriteData.superSpecialFrames;
		 case 7: // 后退
			return SpriteData.backFrames;
		 case 8: // 前进
			return SpriteData.forwardFrames;
		 case 9: // 防守
			return SpriteData.defendFrames;
		 case 10: // 休息
			return SpriteData.idleFrames;
		}
		return null;
	}

	/**显示卡属性*/
	private static void showCardInfo(byte move) {
		textLines = new String[1][];
		switch (move) {
		 case 0: // 轻拳
		 case 2: // 轻腿
			textLines[0] = wrapText("轻拳和轻腿克制必杀技，但被重拳和重腿所克制。");
			break;
		 case 1: // 重拳
		 case 3: // 重腿
			textLines[0] = wrapText("重拳和重腿克制轻拳和轻腿，但被必杀技所克制。");
			break;
		 case 4: // 必杀技
		 case 5: // 强力必杀
			textLines[0] = wrapText("必杀技克制重拳和重腿，但被轻拳和轻腿所克制。//必杀技可以令防御失效！");
			break;
		 case 6: // 超级必杀技
			textLines[0] = wrapText("超级必杀技所向无敌，但只有在生命值低于百分之二十时可以使用。");
			break;
		 case 7: // 后退
		 case 8: // 前进
			textLines[0] = wrapText("任何攻击都能使前进和后退失效。");
			break;
		 case 9: // 防守
			textLines[0] = wrapText("防守可以抵御普通攻击，但必杀技可以令防御失效！");
			break;
		 case 10: // 休息
			textLines[0] = wrapText("恢复２０点力量，但任何攻击都能使休息失效。");
			break;
		 default:
			break;
		}
		// One text page describing the move; both confirm and cancel return to the card choice.
		openTextPage((byte) 101, (byte) -1);
	}

	/** 开始战斗回合 */
	private static void startRound() {
		// The opponent's three moves are fixed before any slot plays. The energy text goes back
		// from the budget to the real value because energy is charged slot by slot during
		// resolution.
		chooseOpponentMoves();
		slotIndex = 0;
		setNumberText(playerEnergyText, playerEnergy);
		setState((byte) 102);
	}

	/** 选择对手移动 */
	private static void chooseOpponentMoves() {
		// remainingEnergy is the opponent's budget for all three slots, so each chosen attack
		// reduces what later slots can afford.
		remainingEnergy = opponentEnergy;

		for (int i = 0; i < 3; ++i) {
			int roll = Math.abs(random.nextInt()) % 20;
			// 前进和后退
			if (easyMode) {
			 // Easy, first slot only: with a gap over one and energy above the column 0 threshold,
			 // step forward on 15 rolls in 20; at or below it with room behind, step back on 10 in
			 // 20.
			 if (i == 0
			  && opponentPosition - playerPosition > 1 // 距离
			  && remainingEnergy > SpriteData.opponentTactics[currentOpponent][0] // 力量
			  && roll < 15) { // 足以靠近玩家了
			  // 前进
			  opponentMoves[i] = 8;
			  continue;
			 } 
			 if (i == 0
			  && opponentPosition < 3
			  && remainingEnergy <= SpriteData.opponentTactics[currentOpponent][0] // 精力
			  && roll < 10) {
			  // 力量不足，后退
			  opponentMoves[i] = 7;
			  continue;
			 } 
			 // Easy, any slot: below the threshold the opponent rests or defends with even odds
			 // and does not attack.
			 if (remainingEnergy < SpriteData.opponentTactics[currentOpponent][0]) {
			  // 力量不足以进行下次攻击
			  if (roll < 10) {
			   // 休息
			   opponentMoves[i] = 10;
			  } 
			  else {
			   // 防守
			   opponentMoves[i] = 9;
			  }
			  continue;
			 } 
			}
			else {
			 // Hard, first slot with a gap: step forward with odds (budget - player energy)/3 in
			 // 20, otherwise rest. At 100 against 40 that is 20, so it always advances.
			 if (i == 0 && opponentPosition - playerPosition > 1) {
			  if (roll < (remainingEnergy - playerEnergy) / 3) {
			   // 前进
			   opponentMoves[i] = 8;
			  } 
			  else { // 休息
			   opponentMoves[i] = 10;
			  }
			  continue;
			 } 
			 // Hard, first slot with room behind: step back with odds (player energy - budget)/3
			 // in 20, which is never when the opponent has more energy.
			 if (i == 0 && opponentPosition < 3 && roll < (playerEnergy - remainingEnergy) / 3) {
			  // 后退
			  opponentMoves[i] = 7;
			  continue;
			 } 
			 // Short of the threshold or of the player's energy, it rests only when the roll is
			 // below budget minus player energy, then defends with odds playerEnergy/10 in 20, 8
			 // in 20 at 80; failing both it still tries an attack.
			 if (remainingEnergy < SpriteData.opponentTactics[currentOpponent][0] || remainingEnergy < playerEnergy) {
			  // 力量不足以进行攻击
			  if (roll < remainingEnergy - playerEnergy) {
			   // 休息
			   opponentMoves[i] = 10;
			   continue;
			  } 
			  if (roll < playerEnergy / 10) {
			   // 防守
			   opponentMoves[i] = 9;
			   continue;
			  }
			 }
			}

			// Columns 1..5 of opponentTactics[currentOpponent] act as rising cut-offs for a 0..19
			// roll, picking moves 0..4 in turn. A move the budget can't pay for, or a roll past
			// the last cut-off, falls back to defending. Moves 5 and 6 are never chosen for the
			// opponent.
			int attackRoll = Math.abs(random.nextInt()) % 20;

			// 发动攻击
			if (attackRoll < SpriteData.opponentTactics[currentOpponent][1]) {
			 // 轻拳
			 if (SpriteData.energyCosts[currentOpponent][0] <= remainingEnergy) {
			  opponentMoves[i] = 0;
			  remainingEnergy -= SpriteData.energyCosts[currentOpponent][0];
			  continue;
			 }
			} 
			else if (attackRoll < SpriteData.opponentTactics[currentOpponent][2]) {
			 // 重拳
			 if (SpriteData.energyCosts[currentOpponent][1] <= remainingEnergy) {
			  opponentMoves[i] = 1;
			  remainingEnergy -= SpriteData.energyCosts[currentOpponent][1];
			  continue;
			 }
			} 
			else if (attackRoll < SpriteData.opponentTactics[currentOpponent][3]) {
			 // 轻腿
			 if (SpriteData.energyCosts[currentOpponent][2] <= remainingEnergy) {
			  opponentMoves[i] = 2;
			  remainingEnergy -= SpriteData.energyCosts[currentOpponent][2];
			  continue;
			 }
			} 
			else if (attackRoll < SpriteData.opponentTactics[currentOpponent][4]) {
			 // 重腿
			 if (SpriteData.energyCosts[currentOpponent][3] <= remainingEnergy) {
			  opponentMoves[i] = 3;
			  remainingEnergy -= SpriteData.energyCosts[currentOpponent][3];
			  continue;
			 }
			} 
			else if (attackRoll < SpriteData.opponentTactics[currentOpponent][5]
			 && SpriteData.energyCosts[currentOpponent][4] <= remainingEnergy) {
			 // 必杀技
			 opponentMoves[i] = 4;
			 remainingEnergy -= SpriteData.energyCosts[currentOpponent][4];
			 continue;
			}
			// 防守（缺省）
			opponentMoves[i] = 9;
		}

		// Clears the borrowed budget; replenishEnergy or returnCards sets it again for the player.
		remainingEnergy = 0;
	}

	/**发动*/
	private static void resolveCardPair() {
		// Both slots are cleared as they are played, so the selection marks in drawBattle
		// disappear one by one.
		byte playerMove = selectedCards[slotIndex];
		byte opponentMove = opponentMoves[slotIndex];

		// 重置插槽
		selectedCards[slotIndex] = -1;
		opponentMoves[slotIndex] = -1;

		// Moves 0..6 are attacks and 7..10 are not; contact needs adjacent fighters and at least
		// one attack, otherwise both moves act as movement or stances with no damage.
		if (opponentPosition - playerPosition == 1 && (playerMove < 7 || opponentMove < 7)) {
			// 相邻且至少一方在攻击
			if (playerMove < 7 && opponentMove >= 7) {
			 // 只有玩家在攻击
			 if (opponentMove == 9 && playerMove < 4) { // 对手在防守
			  playerFrames = getFrames(playerMove);
			  opponentFrames = getFrames(opponentMove);
			 } 
			 else {
			  takeOpponentDamage(playerMove);
			 }
			} 
			else if (playerMove >= 7 && opponentMove < 7) {
			 // 只有对手在攻击
			 if (playerMove == 9 && opponentMove < 4) { // 玩家在防守
			  playerFrames = getFrames(playerMove);
			  opponentFrames = getFrames(opponentMove);
			 } 
			 else {
			  takePlayerDamage(opponentMove);
			 }
			} 
			else {
			 // 都在攻击
			 switch (playerMove) {
			  case 0: // 轻拳
			  case 2: // 轻腿
			  	switch (opponentMove) {
				 case 0: // 轻拳
				 case 2: // 轻腿
					resolveClash(playerMove, opponentMove);
					break;
				 case 1: // 重拳
				 case 3: // 重腿
					takePlayerDamage(opponentMove);
					break;
				 case 4: // 必杀技
					takeOpponentDamage(playerMove);
					break;
				}
				break;
			  case 1: // 重拳
			  case 3: // 重腿				   
			  	switch (opponentMove) {
				 case 0: // 轻拳
				 case 2: // 轻腿
					takeOpponentDamage(playerMove);
					break;
				 case 1: // 重拳
				 case 3: // 重腿
					resolveClash(playerMove, opponentMove);
					break;
				 case 4: // 必杀技
					takePlayerDamage(opponentMove);
					break;
				}
				break;
			  case 4: // 必杀技
			  case 5: // 强力必杀技
			  	switch (opponentMove) {
				 case 0: // 轻拳
				 case 2: // 轻腿
					takePlayerDamage(opponentMove);
					break;
				 case 1: // 重拳
				 case 3: // 重腿
					takeOpponentDamage(playerMove);
					break;
				 case 4: // 必杀技
					resolveClash(playerMove, opponentMove);
					break;
				}
				break;
			  case 6: // 超级必杀技
				takeOpponentDamage(playerMove);
				break;
			 }
			}
		} 
		else {
			// 玩家移动
			if (playerMove == 8) { // 前进
				// The player steps first: from positions 1 and 3 both stepping forward moves the
				// player to 2, and the opponent's step then finds a gap of 1 and plays idle.
				if (opponentPosition - playerPosition > 1) {
					// 距离足够
					++playerPosition;
					playerFrames = SpriteData.forwardFrames;
				} 
				else {
					// 距离太小，无法前进
					playerFrames = SpriteData.idleFrames;
				}
			} 
			else if (playerMove == 7) { // 后退
				// Backing off stops at the screen edge, column 0 for the player and column 3 for
				// the opponent.
				if (playerPosition > 0) {
					// 距离足够
					--playerPosition;
					playerFrames = SpriteData.backFrames;
				} 
				else {
					// 已达到屏幕边缘，无法后退
					playerFrames = SpriteData.idleFrames;
				}
			} 
			else {
				// Rest gives 20 energy up to 100 at once, in addition to the gain at the start of
				// the next turn.
				if (playerMove == 10) { // 休息
					playerEnergy += 20;
					if (playerEnergy > 100) {
						playerEnergy = 100;
					}
					playerEnergyText.delete(0, playerEnergyText.length());
					playerEnergyText.append(playerEnergy);
				}
				// Defend, rest, and any attack out of reach only play their animation here.
				playerFrames = getFrames(playerMove);
			}
			
			// 敌方移动
			if (opponentMove == 8) { // 前进
				if (opponentPosition - playerPosition > 1) {
					// 距离足够
					--opponentPosition;
					opponentFrames = SpriteData.forwardFrames;
				}
				else {
					// 距离太小，无法前进
					opponentFrames = SpriteData.idleFrames;
				}
			} 
			else if (opponentMove == 7) { // 后退
				if (opponentPosition < 3) {
					// 距离足够
					++opponentPosition;
					opponentFrames = SpriteData.backFrames;
				} 
				else {
					// 已达到屏幕边缘，无法后退
					opponentFrames = SpriteData.idleFrames;
				}
			} 
			else {
				if (opponentMove == 10) { // 休息
					opponentEnergy += 20;
					if (opponentEnergy > 100) {
						opponentEnergy = 100;
					}
					opponentEnergyText.delete(0, opponentEnergyText.length());
					opponentEnergyText.append(opponentEnergy);
				}
				opponentFrames = getFrames(opponentMove);
			}
		}

		// 扣掉动画需要的能量
		if (playerMove < 7) { // 普通动画
			// Energy for attacks is charged here whether or not the attack landed. The player uses
			// stat row 0 and the opponent its own number.
			playerEnergy -= SpriteData.energyCosts[0][playerMove];
			playerEnergyText.delete(0, playerEnergyText.length());
			playerEnergyText.append(playerEnergy);
		}
		if (opponentMove < 7) { // 普通动画
			opponentEnergy -= SpriteData.energyCosts[currentOpponent][opponentMove];
			opponentEnergyText.delete(0, opponentEnergyText.length());
			opponentEnergyText.append(opponentEnergy);
		}
	}

	private static void takePlayerDamage(byte move) {
		// 玩家受伤
		playerHealth -= SpriteData.attackPowers[currentOpponent][move];
		// Damage comes from the attacker's row of attackPowers. Health is clamped at 0, which
		// update treats as the end of the fight once the animations finish.
		if (playerHealth > 0) {
			playerFrames = SpriteData.hurtFrames;
		} 
		else {
			playerHealth = 0;
			playerFrames = SpriteData.knockedDownFrames;
		}
		opponentFrames = getFrames(move);
	}

	/**
	 * Mirror of takePlayerDamage, with damage read from the player's row 0 of attackPowers.
	 */
	private static void takeOpponentDamage(byte move) {
		// 敌方受伤
		opponentHealth -= SpriteData.attackPowers[0][move];
		if (opponentHealth > 0) {
			opponentFrames = SpriteData.hurtFrames;
		} 
		else {
			opponentHealth = 0;
			opponentFrames = SpriteData.knockedDownFrames;
		}
		playerFrames = getFrames(move);
	}

	/** 相撞 */
	private static void resolveClash(byte playerMove, byte opponentMove) {
		// 计算速度的权值决定谁赢
		int total = SpriteData.speeds[0][playerMove] + SpriteData.speeds[currentOpponent][opponentMove];
		
		// The player wins with chance playerSpeed / (sum of both speeds): speeds 6 and 4 roll 0..9
		// and the player wins on 0..5, 60 percent.
		if (Math.abs(random.nextInt()) % total < SpriteData.speeds[0][playerMove]) {
			// 玩家赢
			takeOpponentDamage(playerMove);
		} 
		else {
			// 敌方赢
			takePlayerDamage(opponentMove);
		}
	}

	/**
	 * Change to new state.
	 */
	private static void setState(byte newState) {
		// Entry work for the new state runs before the exit work of the old one; the state changes
		// and a repaint is requested only after both.
		busy = true;

		// A failed image load skips the rest of the entry and exit work, but the state still
		// switches below.
		try {
			// Handle state initialization
			switch (newState) {
			 case 10: { // 主菜单
				splashImage = null;
				canvas.releaseAnimations();
				stageBgImage = null;
				hpBarImage = null;
				roundImage = null;
				nameImage = null;
				opponentNameImage = null;
				powImage = null;
				turnImage = null;
				iconsImage = null;
				cardImage = null;
				flipImage = null;
				resultImage = null;
				slotSelectImage = null;
				infoImage = null;
				canvas.stopSound();
				menuIndex = 0;
				// The main menu has 4 rows before any stage is cleared (start, help, sound, exit)
				// and 6 after (start, best scores, card data, help, sound, exit); sound and exit
				// are the last two rows either way.
				int count = clearedStage > 0 ? 5 : 3;
				menuItems = new String[count + 1];
				soundIndex = (byte) (count - 1);
				menuItems[soundIndex] = "音效";
				exitIndex = (byte) count;
				menuItems[exitIndex] = "退出";
				startIndex = 0;
				menuItems[startIndex] = "开始游戏";
				if (clearedStage > 0) {
				 // 显示'最高得分'和'对手资料'
				 rankingIndex = 1;
				 menuItems[rankingIndex] = "最高分";
				 opponentDataIndex = 2;
				 menuItems[opponentDataIndex] = "对手资料";
				}
				helpIndex = (byte) (count - 2);
				menuItems[helpIndex] = "帮助";
				setEffect((byte) 1, (byte) 0);
			 } break;
			 case 11: // 模式选择
				menuIndex = 0;
				if (clearedStage == 0) {
					// 只描述了'故事模式'
					menuItems = new String[1];
				} 
				else {
					// 模式选择
					menuItems = new String[2];
					menuItems[1] = "挑战模式"; // 挑战模式
				}
				menuItems[0] = "故事模式"; // 故事模式
				setEffect((byte) 1, (byte) 2);
				break;
			 case 15: // 故事模式选择
			 case 16: // 挑战模式
				menuIndex = 0;
				// Story lists the cleared stages plus the next one, up to six; challenge lists
				// only cleared stages. With clearedStage 3 that gives 4 and 3 rows, row i naming
				// opponent i/2 with easy on even rows.
				if (newState == 15 && clearedStage < 6) {
					// 包含下一关
					menuItems = new String[1 + clearedStage];
				} 
				else {
					menuItems = new String[clearedStage];
				}
				for (int i = 0; i < menuItems.length; ++i) {
					if (i % 2 == 0) {
						menuItems[i] = fighterNames[i / 2] + " 易";
					} 
					else {
						menuItems[i] = fighterNames[i / 2] + " 难";
					}
				}
				setEffect((byte) 1, (byte) 2);
				break;
			 case 17: // Opponent selection
				canvas.releaseAnimations();
				menuIndex = 0;
				menuItems = new String[3];
				menuItems[0] = "二阶堂红丸";
				menuItems[1] = "不知火舞";
				menuItems[2] = "八神庵";
				setEffect((byte) 1, (byte) 2);
				break;
			 case 18: // 音效
				menuIndex = 0;
				menuItems = new String[2];
				menuItems[0] = "音效：开";
				menuItems[1] = "音效：关";
				setEffect((byte) 1, (byte) 2);
				break;
			 case 19: // 帮助
				menuIndex = 0;
				menuItems = new String[5];
				menuItems[0] = "游戏介绍";
				menuItems[1] = "游戏规则";
				menuItems[2] = "操作";
				menuItems[3] = "游戏模式";
				menuItems[4] = "客服信息";
				setEffect((byte) 1, (byte) 2);
				break;
			 case 30: // 资料卡
				slotCursor = 0;
				setEffect((byte) 1, (byte) 2);
				break;
			 case 31: // 对手资料
				kyoBgImage = null;
				// The detail view plays move slotCursor of this opponent, looped by update from
				// frame 0.
				canvas.loadAnimation(currentOpponent);
				frameCounter = 0;
				opponentFrames = getFrames(slotCursor);
				setEffect((byte) 1, (byte) 2);
				break;
			 case 100: // 初始战斗
				menuItems = null;
				backgroundImage = null;
				menuImage = null;
				menuSelectImage = null;
				kyoBgImage = null;
				// The battle's fixed images and both fighters' animations are loaded here; update
				// sets up the battle itself on the next tick.
				hpBarImage = Image.createImage("/hp.png");
				roundImage = Image.createImage("/round.png");
				nameImage = Image.createImage("/name0.png");
				opponentNameImage = Image.createImage("/name" + currentOpponent + ".png");
				powImage = Image.createImage("/pow.png");
				turnImage = Image.createImage("/turn.png");
				canvas.loadAnimation((byte) 0); // 玩家动画
				canvas.loadAnimation(currentOpponent); // 敌方动画
				break;
			 case 101: // 玩家回合
				frameCounter = 0;
				busy = false;
				setEffect((byte) 1, (byte) 4);
				break;
			 case 102: // 回合
				infoImage = null;
				// Starts the reveal countdown of the first slot.
				frameCounter = -8;
				setEffect((byte) 0, (byte) 0);
				break;
			 case 103: // 查看招式
				stageBgImage = null;
				iconsImage = null;
				infoImage = null;
				frameCounter = 0;
				setEffect((byte) 1, (byte) 2);
				break;
			 case 104: // 战斗结束
				// Starting at 20 gives the result banner 17 ticks before update shows the result
				// text.
				frameCounter = 20;
				break;
			 case 120: // 开场动画
				textLines = new String[4][];
				textLines[0] = wrapText("一回背叛…//一次丢失");
				textLines[1] = wrapText("四名格斗家…//一场经典对决");
				textLines[2] = wrapText("命运掌握在牌中");
				textLines[3] = wrapText("谁能最终拥有火炎之链？//你？");
				frameCounter = 0;
				busy = false;
				setEffect((byte) 0, (byte) 5);
				break;
			 case 121: // 通关后退出动画
				textLines = new String[4][];
				textLines[0] = wrapText("丢失…//失而复得");
				textLines[1] = wrapText("挑战…//战而胜之");
				textLines[2] = wrapText("每个时代，杰出的格斗家层出不穷");
				textLines[3] = wrapText("但真正的格斗之王//只有一个！");
				frameCounter = 0;
				busy = false;
				setEffect((byte) 0, (byte) 5);
				break;
			}
			
			switch (state) {
			 case 70: // 退出文字
				// Entry work has already run, so for 121 textLines now holds the closing pages,
				// which must not be dropped.
				if (newState != 121) {
				 // 只有非退出画面才需要移除文字
				 textLines = null;
				}
				faceIndices = null;
				iconIndices = null;
				faceBoxImage = null;
				faceImage = null;
				beatImage = null;
				// Battle states 100 and above keep drawing the icons image, so it is only dropped
				// for menus and the text states below 100.
				if (newState < 100) {
				 // 删除故事文字之后的图标
				 iconsImage = null;
				}
				break;
			 case 102: // 回合
				cardImage = null;
				flipImage = null;
				break;
			 case 103: // 查看招式
			 	cardImage = null;
	 			backgroundImage = null;
				break;
			 case 104: // 战斗结束
			 	stageBgImage = null;
				iconsImage = null;
				resultImage = null;
				break;
			 case 120: // 开场动画
			 case 121: // 通关动画
				opBgImage = null;
				flashImage = null;
				amuletImage = null;
				opCardImage = null;
				lightImage = null;
				kyoImage = null;
				break;
			}
			// Asks for the dropped images to be reclaimed before the new state loads its own.
			System.gc();
		} catch (IOException e) {
		}

		// Set new state
		state = newState;
		// Repaint
		canvas.repaint();
	}

	/**
	 * Set button effect
	 * @param type 效果类型
	 * @param value 效果值
	 */
	private static void setEffect(byte type, byte value) {
		// Only stores the request; paint hands it to the canvas.
		effectType = type;
		effectValue = value;
		effectPending = true;
	}

	/**
	 * Is engine busy?
	 */
	public static boolean isBusy() {
		return busy;
	}

	/** 加载数据 */
	private static void loadRecords() {
		RecordStore store = null;
		try {
			// 打开RMS以进行读取
			store = RecordStore.openRecordStore("KOF", false);
			// 读取数据
			soundEnabled = (store.getRecord(1)[0] == 1);
			clearedStage = store.getRecord(2)[0];
			bestScores = store.getRecord(3);
			unlockFlags = store.getRecord(4);
		} catch (RecordStoreNotFoundException e) {
			// 第一次运行，初始化
			initRecords();
		} catch (RecordStoreException e) {
			// RMS数据已损坏: delete it, so initRecords creates records 1..4 in a new store.
			try {
				// An unreadable store is closed and deleted so initRecords can create records 1..4
				// in a new one.
				store.closeRecordStore();
				store = null;
				RecordStore.deleteRecordStore("KOF");
			} catch (Exception ex) {
				logError("Load RMS: " + ex.toString());
			}
			initRecords();
		} finally {
			// Close RMS.
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				logError("Load RMS: " + e.toString());
			}
		}
	}

	/**保存数据*/
	private static void saveRecords() {
		RecordStore store = null;
		try {
			// 打开RMS以进行更新
			store = RecordStore.openRecordStore("KOF", false);
			// 保存数据
			byte[] flag = new byte[1];
			if (soundEnabled) {
			 flag[0] = 1;
			}
			else {
			 flag[0] = 0;
			}
			// Opens without creating, so loadRecords or initRecords must have made the store
			// first; the record ids are fixed at 1..4.
			store.setRecord(1, flag, 0, 1);
			flag[0] = clearedStage;
			store.setRecord(2, flag, 0, 1);
			store.setRecord(3, bestScores, 0, 6);
			store.setRecord(4, unlockFlags, 0, 15);
		} catch (RecordStoreException e) {
			// RMS数据已损坏,记错误
			logError("Save RMS: " + e.toString());
		} finally {
			// Close RMS
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				logError("Save RMS: " + e.toString());
			}
		}
	}

	/**创建初始数据*/
	private static void initRecords() {
		// 默认数据
		soundEnabled = true;
		clearedStage = 0;
		bestScores = new byte[6];
		// 没有得分
		for (int i = 0; i < 6; ++i) {
			bestScores[i] = 0;
		}
		unlockFlags = new byte[15];
		// 初始化数据
		for (int i = 0; i < 15; ++i) {
			unlockFlags[i] = 0;
		}

		// 保存数据
		RecordStore store = null;
		try {
			// 创建RMS并打开以进行读写
			store = RecordStore.openRecordStore("KOF", true);
			// 保存数据
			byte[] flag = new byte[1];
			if (soundEnabled) {
			 flag[0] = 1;
			}
			else {
			 flag[0] = 0;
			}
			// A new store numbers its records from 1 in the order they are added, which gives the
			// ids that loadRecords and saveRecords use.
			store.addRecord(flag, 0, 1);
			flag[0] = clearedStage;
			store.addRecord(flag, 0, 1);
			store.addRecord(bestScores, 0, 6);
			store.addRecord(unlockFlags, 0, 15);
		} catch (RecordStoreException e) {
			// RMS数据已损坏
			logError("Init RMS: " + e.toString());
		} finally {
			// 关闭RMS
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				logError("Init RMS: " + e.toString());
			}
		}
	}

	/**记录数据*/
	private static void logError(String message) {
		// Errors only go to standard output; callers carry on after logging.
		System.out.println(message);
	}
}
