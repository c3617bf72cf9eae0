import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single image holding several frames. Each frame is a rectangle given by offset and size, and
 * one frame is drawn at a time through clipping.
 */
public final class ImageStrip{

	/**
	 * Amount of image frames specified for this <b>ImageStrip</b>.
	 */
	private int frameCount;

	/**
	 * X offsets for each frame.
	 */
	private int[] offsetX;

	/**
	 * Y offsets for each frame.
	 */
	private int[] offsetY;

	/**
	 * Widths of each frame.
	 */
	private int[] frameWidth;

	/**
	 * Heights of each frame.
	 */
	private int[] frameHeight;

	/**
	 * Currently drawn frame index.
	 */
	public int currentFrame;

	/**
	 * Image object.
	 */
	private Image image;

	/**
	 * Creates a new <b>ImageStrip</b> using the specified <b>DataInputStream</b>. The
	 * image is loaded from the InputStream too.
	 * @param dis The DataInputStream containing the image data.
	 * @throws IOException If an I/O error occurs.
	 */
	public ImageStrip(final DataInputStream dis) throws IOException {
		// The layout is a frame count, then four unsigned shorts per frame (x, y, width, height),
		// then the image bytes in the rest of the stream.
		frameCount=dis.readUnsignedShort();
		offsetX=new int[frameCount];
		offsetY=new int[frameCount];
		frameWidth=new int[frameCount];
		frameHeight=new int[frameCount];
		for(int i=0;i<frameCount;i++){
			offsetX[i]=dis.readUnsignedShort();
			offsetY[i]=dis.readUnsignedShort();
			frameWidth[i]=dis.readUnsignedShort();
			frameHeight[i]=dis.readUnsignedShort();
		}
		image=Image.createImage(dis);
	}

	/**
	 * Retrieves the currently active frame's width.
	 * @return The frame width.
	 */
	public final int getFrameWidth() {
		// This indexes by currentFrame, so that frame must be below frameCount.
		return frameWidth[currentFrame];
	}

	/**
	 * Retrieves the currently active frame's height.
	 * @return The frame height.
	 */
	public final int getFrameHeight() {
		return frameHeight[currentFrame];
	}

	/**
	 * Draws the currently active frame. Will call the corresponding <b>Graphics.drawImage</b>
	 * method. Will do the necessary XY calculations to offset the specified XY and the
	 * frame offset.
	 * @param x X coordinate where to draw.
	 * @param y Y coordinate where to draw.
	 * @param g The graphics object to render with.
	 */
	public final void draw(final int x, final int y, final Graphics g) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		// The clip narrows to the frame, and the whole image is shifted so the frame's top-left
		// lands at x, y. The caller's clip is then restored.
		g.clipRect(x, y, frameWidth[currentFrame], frameHeight[currentFrame]);
		g.drawImage(image, x - offsetX[currentFrame], y - offsetY[currentFrame], Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
