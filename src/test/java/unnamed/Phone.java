package unnamed;

import com.braridor.kof.GameMIDlet;
import com.nokia.mid.ui.FullCanvas;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless phone inside the test JVM. The engine's own thread is
 * paused as the phone would pause it, and the tests step its ticks themselves.
 */
public final class Phone
{
	public static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, OK = 5, CANCEL = 6;

	public static GameMIDlet midlet;
	public static GameCanvas canvas;

	private Phone() {}

	/** Starts the MIDlet once per JVM (each test class has its own fork) and pauses its ticks. */
	public static synchronized void start() throws Exception
	{
		if (midlet != null)
			return;
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "com.braridor.kof.GameMIDlet"});
		for (int i = 0; i < 100 && !(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas); i++)
			Thread.sleep(50);
		midlet = (GameMIDlet)MIDletBridge.getCurrentMIDlet();
		canvas = (GameCanvas)Display.getDisplay(midlet).getCurrent();
		midlet.pauseApp();
		// A tick already under way finishes within one sleep of the loop.
		Thread.sleep(300);
	}

	/** Opens the main menu with the given progress, from the menu rows a fresh engine has. */
	public static void menu(int clearedStage) throws Exception
	{
		start();
		set("clearedStage", Byte.valueOf((byte)clearedStage));
		// Progress only grows in a run, so the rows a menu with progress set stay set.
		set("rankingIndex", Byte.valueOf((byte)0));
		set("opponentDataIndex", Byte.valueOf((byte)0));
		enter(10);
	}

	/** Presses keys as the phone sends them: the arrows and FIRE by game action, cancel by soft key 2. */
	public static void press(int... keys)
	{
		int[] actions = {0, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};
		for (int key : keys)
		{
			canvas.keyPressed(key == CANCEL ? FullCanvas.KEY_SOFTKEY2 : canvas.getKeyCode(actions[key]));
			painted();
		}
	}

	/** Waits until the phone has served the repaints asked for so far, which it does on its own thread. */
	private static void painted()
	{
		CountDownLatch latch = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(latch::countDown);
		try
		{
			latch.await(2, TimeUnit.SECONDS);
		}
		catch(InterruptedException e) {}
	}

	public static void tick(int count) throws Exception
	{
		for (int i = 0; i < count; i++)
			call("update");
	}

	public static int state() throws Exception
	{
		return getByte("state");
	}

	/** Enters a state through the engine's own setState. */
	public static void enter(int state) throws Exception
	{
		call("setState", Byte.valueOf((byte)state));
	}

	/** Paints the canvas, engine output and soft-key overlay, into a 128×128 image. */
	public static Image paint()
	{
		Image image = Image.createImage(128, 128);
		canvas.paint(image.getGraphics());
		return image;
	}

	public static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	public static Object get(String name) throws Exception
	{
		return field(name).get(null);
	}

	public static byte getByte(String name) throws Exception
	{
		return ((Byte)get(name)).byteValue();
	}

	public static boolean is(String name) throws Exception
	{
		return ((Boolean)get(name)).booleanValue();
	}

	public static void set(String name, Object value) throws Exception
	{
		field(name).set(null, value);
	}

	/** A Random whose nextInt gives these values in turn. */
	public static Random rolls(final int... values)
	{
		return new Random() {
			private int next;
			public int nextInt()
			{
				return values[next++];
			}
		};
	}

	/** Sets byte fields, named in one string, to the values in turn. */
	public static void setBytes(String names, int... values) throws Exception
	{
		String[] name = names.split(" ");
		for (int i = 0; i < name.length; i++)
			set(name[i], Byte.valueOf((byte)values[i]));
	}

	public static Object call(String name, Object... args) throws Exception
	{
		for (Method method : GameEngine.class.getDeclaredMethods())
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
			{
				method.setAccessible(true);
				Object result = method.invoke(null, args);
				painted();
				return result;
			}
		throw new NoSuchMethodException(name);
	}

	private static Field field(String name) throws Exception
	{
		Field field = GameEngine.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
