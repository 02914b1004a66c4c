/*
 * Full-screen canvas that lets the static GameEngine drive drawing and input while supplying it
 * images, animation strips and tone playback. Each paint lets GameEngine draw first, then overlays
 * soft-key indicators set through setButtonState while GameEngine reports busy, or a cancel image
 * otherwise. Key presses become small byte codes for GameEngine.handleKey. One Sound object is
 * reinitialised with one of three tunes before each play.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas
{
	/**
	 * A buttonState of 1 shows the left indicator. A buttonIndex of 3 shows the third sprite cell
	 * on the right, any other nonzero index the second, and 0 none.
	 */
	private byte buttonState, buttonIndex;
	private Image buttonImage, cancelImage, animFrame0 = null, animFrames = null;
	/**
	 * Static arrays are initialised before any instance, so the intro data is set here despite
	 * being declared below.
	 */
	private Sound soundPlayer = new Sound(introSoundData, Sound.FORMAT_TONE);

	private static final byte[] introSoundData =
	{
		2, 74, 58, 64, 4, 0, -85, 30, -126, -20, 33, 2, -20, 33, 2, -20, 73, -90, 16, -127,
		-90, 16, -127, -90, 32, -69, 8, 64, -69, 8, 64, -69, 18, 105, -124, 32, -125, 44,
		33, 2, -20, 46, -62, 16, 46, -62, 16, 46, -60, -102, 97, 8, 26, 97, 8, 26, 98, 11,
		-80, -69, 11, -80, -84, 11, -60, -127, 11, -80, -124, 11, -80, -124, 11, -79, 38,
		-104, 66, 6, -104, 66, 6, -104, -126, -20, 33, 2, -20, 33, 2, -20, 73, -90, 16, -126,
		12, -80, -124, 11, -80, -69, 8, 64, -69, 8, 64, -69, 18, 105, -124, 32, 105, -124, 32,
		105, -120, 46, -62, -20, 46, -62, -80, 47, 16, 0
	};

	private static final byte[] menuSoundData =
	{
		2, 74, 58, 64, 4, 0, 49, 26, -94, 48, 35, 2, 48, 35, 2, -112, 39, 4, -101, -126,
		11, 64, -52, 11, 64, -52, 18, 110, 8, 49, 4, -101, -127, -56, 40, -116, 0, 0
	};

	private static final byte[] fightSoundData =
	{
		2, 74, 58, 64, 4, 0, 27, 30, -126, -91, 46, -109, 9, 44, 84, -111, 73, 54, 17,
		98, 14, 48, -87, 64, 0
	};

	public GameCanvas()
	{
		buttonState = buttonIndex = 0;

		try
		{
			// If either load throws IOException, it is swallowed and that image stays null.
			buttonImage = Image.createImage("/button.png");
			cancelImage = Image.createImage("/cancel.png");
		}
		catch(IOException e) {}
	}

	public void paint(Graphics g)
	{
		GameEngine.paint(g);

		if (GameEngine.isBusy())
		{
			if (buttonState == 1)
				GameEngine.drawSprite(g, buttonImage, 10, 117, 0, 0, 13, 10);

			if (buttonIndex == 3)
				GameEngine.drawSprite(g, buttonImage, 105, 117, 26, 0, 13, 10);
			else if (buttonIndex != 0)
				GameEngine.drawSprite(g, buttonImage, 105, 117, 13, 0, 13, 10);
		}
		else
			g.drawImage(cancelImage, 114, 119, Graphics.TOP | Graphics.LEFT);
	}

	public void keyPressed(int keyCode)
	{
		// Left soft key sends the same code 5 as FIRE; returning skips the game-action mapping
		// below.
		if (keyCode == FullCanvas.KEY_SOFTKEY1)
		{
			GameEngine.handleKey((byte)5);
			return;
		}
		else if (keyCode == FullCanvas.KEY_SOFTKEY2)
		{
			GameEngine.handleKey((byte)6);
			return;
		}

		// Codes are 1 up, 2 down, 3 left, 4 right, 5 fire, 6 right soft key, 0 anything else.
		switch (getGameAction(keyCode))
		{
			case Canvas.UP:
				GameEngine.handleKey((byte)1);
				break;

			case Canvas.LEFT:
				GameEngine.handleKey((byte)3);
				break;

			case Canvas.DOWN:
				GameEngine.handleKey((byte)2);
				break;

			case Canvas.RIGHT:
				GameEngine.handleKey((byte)4);
				break;

			case Canvas.FIRE:
				GameEngine.handleKey((byte)5);
				break;

			default:
				GameEngine.handleKey((byte)0);
				break;
		}
	}

	public void setButtonState(byte button, byte index)
	{
		buttonState = button;
		buttonIndex = index;
	}

	public Image loadImage(String path, int length) throws IOException
	{
		return Image.createImage(path + ".png");
	}

	public void loadAnimation(byte index) throws IOException
	{
		// Strip 0 has its own slot, while every index above 0 shares animFrames and loads only
		// while it is null, so releaseAnimations must run before switching nonzero strips.
		if (index == 0 && animFrame0 == null)
			animFrame0 = Image.createImage("/ani0.png");

		if (index > 0 && animFrames == null)
			animFrames = Image.createImage("/ani" + index + ".png");
	}

	public void releaseAnimations() throws IOException
	{
		animFrame0 = null;
		animFrames = null;
	}

	public void drawFrame(Graphics g, byte ani, byte frame, int x, int y)
	{
		if (ani == 0)
			GameEngine.drawSprite(g, animFrame0, x, y, frame * 32, 0, 32, 37);
		else
			GameEngine.drawSprite(g, animFrames, x, y, frame * 32, 0, 32, 37);
	}

	public void playSound(byte sound)
	{
		// An unknown code skips init and replays the last tune set.
		switch (sound)
		{
			case 0:
				soundPlayer.init(introSoundData, Sound.FORMAT_TONE);
				break;

			case 1:
				soundPlayer.init(menuSoundData, Sound.FORMAT_TONE);
				break;

			case 2:
				soundPlayer.init(fightSoundData, Sound.FORMAT_TONE);
				break;
		}

		// Plays the tune once.
		soundPlayer.play(1);
	}

	public void stopSound()
	{
		soundPlayer.stop();
	}
}
