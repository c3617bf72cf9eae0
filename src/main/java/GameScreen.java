import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas singleton. Derives from <b>GameCanvas</b> and implements <b>Runnable</b>.
 * It runs the update/render loop, dispatches key events and switches scenes.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	/**
	 * The loop thread exits once running is cleared or another loop thread has replaced it, after
	 * finishing its current frame.
	 */
	private volatile Thread thread; // thread object

	// flags
	private volatile boolean running;

	/**
	 * A null scene is allowed. Input events and updates are skipped until one is set.
	 */
	public BaseScreen scene;

	// keyboard input
	public int pressedKey = -666;
	/**
	 * -666 marks "no key pending". There is only one slot per event type, so a second press within
	 * one frame replaces the first.
	 */
	private int releasedKey = -666;

	// singleton instance
	private static GameScreen instance;

	private GameScreen() {
		super(false);
		setFullScreenMode(true);
	}

	/**
	 * Returns the singleton instance of GameScreen or creates it if it doesn't exist.
	 * @return The singleton instance.
	 */
	public static final GameScreen getInstance() {
		if (instance == null) {
			instance = new GameScreen();
		}
		return instance;
	}

	/**
	 * Starts the update/render thread.
	 */
	public final void start() {
		// Repeated calls are ignored, so at most one loop thread is started per run.
		if (running) {
			return;
		}

		running = true;

		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Stops the update/render thread.
	 */
	public final void stop() {
		if (!running) {
			return;
		}

		running = false;
	}

	/**
	 * Runs the update/render loop. Capped at about 20 FPS.
	 */
	public final void run() {
		try {
			while (running && thread == Thread.currentThread()) {
				final long now = System.currentTimeMillis(); // start time

				// dispatch events and update the scene
				if (pressedKey != -666 && scene != null) {
					// The key is cleared before dispatch, so a key arriving during the handler is
					// kept for the next frame.
					final int c;
					synchronized (this) {
						c = pressedKey;
						pressedKey = -666;
					}
					scene.notifyKeyPressed(c);
				}
				if (releasedKey != -666 && scene != null) {
					final int c;
					synchronized (this) {
						c = releasedKey;
						releasedKey = -666;
					}
					scene.notifyKeyReleased(c);
				}
				if (scene != null) {
					scene.update();
					if (scene.dialog != null) {
						scene.dialog.update();
					}
					flushGraphics(); // render the scene
				}
				// sleep so that each frame takes about 50 ms, at least 10 ms
				Thread.sleep(Math.max(10L, 50L - (System.currentTimeMillis() - now)));
			}
		} catch (final Exception e) {
			e.printStackTrace();
			if(running && thread == Thread.currentThread()) {
				// After a failure while still running, the exception details are drawn on a
				// 128x128 black area for two seconds, and then the loop ends, so that start() can
				// begin a new one.
				final Graphics g = getGraphics();
				g.setClip(0, 0, 128, 128);
				g.setColor(0x000000);
				g.fillRect(0, 0, 128, 128);
				g.setColor(0xffff00);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.drawString(e.getClass().getName(), 0, 0, Graphics.TOP|Graphics.LEFT);
				g.drawString(String.valueOf(e.getMessage()), 0, 20, Graphics.TOP|Graphics.LEFT);
				g.drawString(scene.toString(), 0, 40, Graphics.TOP|Graphics.LEFT);
				flushGraphics();
				try {
					Thread.sleep(2000);
				} catch (final InterruptedException ex) {
				}
				running = false;
			}
		}
	}

	/**
	 * Switches to another scene. This method also calls the scene's <b>onShow()</b> method.
	 * @param scene The scene to switch to.
	 */
	public final void setScene(final BaseScreen scene) {
		this.scene = scene;
		if (this.scene != null) {
			this.scene.onShow();
		}
	}

	/**
	 * Retrieves this canvas' graphics object.
	 * @return The graphics object.
	 */
	public final Graphics getGraphics() {
		return super.getGraphics();
	}

	/**
	 * Key pressed method.
	 * @param keyCode The key pressed.
	 */
	public final synchronized void keyPressed(final int keyCode) {
		pressedKey = keyCode;
	}

	/**
	 * Key released method.
	 * @param keyCode The key released.
	 */
	public final synchronized void keyReleased(final int keyCode) {
		releasedKey = keyCode;
	}

	/**
	 * Draws a <b>ImageStrip</b> as a background "tile". Draws lots of copies of the image.
	 * @param tile The image strip to draw, using its current frame.
	 * @param x The X coordinate of the area to fill.
	 * @param y The Y coordinate of the area to fill.
	 * @param width The width of the area to fill.
	 * @param height The height of the area to fill.
	 * @param g The graphics object to render with.
	 */
	public static final void drawTiled(final ImageStrip tile, int x, int y, int width, int height, final Graphics g) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		// Drawing is clipped to the target area, so the partial last row and column do not spill
		// outside it. The caller's clip is restored afterwards.
		g.clipRect(x, y, width, height);
		final int tileWidth = tile.getFrameWidth();
		final int tileHeight = tile.getFrameHeight();
		// The counts are rounded up. For example, width 50 with 16-pixel tiles gives 3 columns
		// plus one partial column, so 4.
		int columns = width / tileWidth;
		int rows = height / tileHeight;
		if (width % tileWidth > 0) {
			columns++;
		}
		if (height % tileHeight > 0) {
			rows++;
		} 
		int tileX = x;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				tile.draw(tileX, y, g);
				tileX += tileWidth;
			}
			tileX = x;
			y += tileHeight;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
