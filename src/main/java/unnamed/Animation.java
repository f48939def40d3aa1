/*
 * Plays a frame sequence read from a stream. load reads, for each frame, a part index, a hold time
 * and a position delta. advance runs once per tick: it adds the deltas to a running offset and
 * steps through the frames. paint draws the current part at that offset and flips it horizontally
 * when mirrored. When the frames run out, playback restarts while cycles is below loops, or
 * forever when loops is -1; otherwise frameIndex becomes -1. copy shares the loaded arrays but
 * gets its own playback position.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Animation {
	private int id = -1;
	private int loops = 0;
	private byte[] offsetXs = null;
	private byte[] offsetYs = null;
	private byte[] speeds = null;
	private short[] hitFrames = null;
	private int offsetX = 0;
	private int offsetY = 0;
	private Part[] frames = null;
	private int frameIndex = 0;
	private int ticks = 0;
	private int cycles = 0;
	private boolean mirrored = false;

	/**
	 * Offsets build up on every call, not only when the frame changes. Because ticks is
	 * incremented before the test, a frame with speed s is shown for s+1 calls. With s = 2, ticks
	 * goes 1, 2, 3 and the frame steps on the third call.
	 */
	public final void advance() {
		if (frames == null) {
			return;
		}
		if (frameIndex < 0 || frameIndex >= frames.length) {
			return;
		}
		offsetX += offsetXs[frameIndex];
		offsetY += offsetYs[frameIndex];

		ticks++;

		// The speed byte is read unsigned, so a stored byte of -1 counts as 255 and holds that
		// frame for 256 calls.
		if (ticks > GameUtil.toUnsignedByte(speeds[frameIndex])) {
			ticks = 0;
			frameIndex++;
		}

		if (frameIndex >= frames.length) {
			// With loops 2, cycles goes 0→1 and 1→2 on the two restarts, then the third pass ends
			// at -1. That is three plays in all.
			if (loops == -1 || cycles < loops) {
				frameIndex = 0;
				cycles++;
			} else {
				frameIndex = -1;
			}
		}
	}

	public final void paint(Graphics g, int xofs, int yofs) {
		if (frames == null) {
			return;
		}

		// Negating the running x offset makes horizontal movement go the other way when the part
		// is drawn flipped.
		int x = mirrored ? -this.offsetX : this.offsetX;
		int y = this.offsetY;

		// Once playback has finished (frameIndex -1), the last frame keeps being drawn, so the
		// final pose stays on screen.
		if (frameIndex < 0 || frameIndex >= frames.length) {
			frames[frames.length - 1].draw(g, xofs + x, yofs + y, mirrored);
		} else {
			frames[frameIndex].draw(g, xofs + x, yofs + y, mirrored);
		}
	}

	/**
	 * Stream layout: an unsigned id byte, a short frame count, a signed hit-frame count byte
	 * followed by that many hit-frame bytes, then four bytes per frame: unsigned part index,
	 * speed, x delta and y delta. loops is reset to -1, so a loaded animation loops until setLoops
	 * is called. On an IOException the stack trace is printed and the arrays keep whatever had
	 * been read.
	 */
	public final void load(DataInputStream is, Animation2 partMap) {
		try {
			id = GameUtil.toUnsignedByte(is.readByte());
			short count = is.readShort();
			loops = -1;

			speeds = new byte[count];
			offsetXs = new byte[count];
			offsetYs = new byte[count];
			int index = 0;

			frames = new Part[count];

			// A zero or negative count leaves hitFrames null.
			byte hitFrameCount = 0;

			if ((hitFrameCount = is.readByte()) > 0) {
				hitFrames = new short[hitFrameCount];

				for (int i = 0; i < hitFrameCount; i++) {
					hitFrames[i] = GameUtil.toUnsignedShort(is.readByte());
				}
			}

			for (int i = 0; i < count; i++) {
				index = GameUtil.toUnsignedByte(is.readByte());
				frames[i] = partMap.getPart(index);
				speeds[i] = is.readByte();
				offsetXs[i] = is.readByte();
				offsetYs[i] = is.readByte();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public final int getFrameIndex() {
		return this.frameIndex;
	}

	public final void setFrameIndex(int index) {
		this.frameIndex = index;
	}

	public final void setLoops(int loops) {
		this.loops = loops;
	}

	public final int getLoops() {
		return this.loops;
	}

	public final int getId() {
		return id;
	}

	/**
	 * The arrays and parts are assigned, not duplicated, so the two instances share frame data but
	 * advance independently from the copied position.
	 */
	public final Animation copy() {
		Animation a = new Animation();

		a.id = id;
		a.loops = loops;
		a.offsetXs = offsetXs;
		a.offsetYs = offsetYs;
		a.speeds = speeds;
		a.offsetX = offsetX;
		a.offsetY = offsetY;
		a.frameIndex = frameIndex;
		a.ticks = ticks;
		a.cycles = cycles;
		a.frames = frames;
		a.mirrored = mirrored;
		a.hitFrames = hitFrames;

		return a;
	}

	public final void setMirrored(boolean mirrored) {
		this.mirrored = mirrored;
	}

	public final boolean isFinished() {
		// A finite animation is finished once it reached -1; a looping one (loops -1) always counts
		// as finished, so waits on a unit's idle stance or on the credits never block.
		if (loops >= 0 && frameIndex != -1) {
			return false;
		}
		return true;
	}

	public final boolean isMirrored() {
		return mirrored;
	}

	/**
	 * This is true on every call while a listed frame is current. Since a frame is held for
	 * speed+1 ticks, a caller can see it more than once per hit frame.
	 */
	public final boolean isHitFrame() {
		if (hitFrames == null || hitFrames.length == 0) {
			return false;
		} else {
			for (int i = 0; i < hitFrames.length; i++) {
				if (hitFrames[i] == frameIndex) {
					return true;
				}
			}
		}
		return false;
	}

	public final int getHitCount() {
		return (hitFrames == null ? 0 : hitFrames.length);
	}
}
