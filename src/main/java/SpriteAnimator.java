/*
 * Plays and draws frame sequences from the SpriteData tables in GameEngine.sprites. selectSprite
 * binds the tables, and setSequence or advanceBy points dataPos at a sequence record. loadFrame
 * turns that record into a run of part records and a hold count. Each paint draws those parts,
 * cutting each one out of the pending image, then counts a tick and advances or sets animDone.
 * playSequence chains these calls to draw one chosen record.
 */
import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.DirectUtils;

final class SpriteAnimator {
	int spriteIndex;
	boolean animDone = false;
	/**
	 * When false, each part's horizontal flip bit is toggled and each piece is shifted left by its
	 * width, which mirrors the whole sprite.
	 */
	boolean noFlip = true;
	int imageIndex;
	int pendingImage;
	int frameWidth;
	int drawX;
	int drawY;
	int offsetX;
	int offsetY;
	int frameW;
	int frameH;

	int imageW;
	int imageH;
	int tmp;
	int sequenceIndex;
	int elapsed;
	int dataPos;
	int dataEnd;
	int partStart;
	int partEnd;
	int frameRecordIndex;
	int frameId;
	int cursor;
	int tick;
	/**
	 * Hold ticks from the current sequence record; -1 means hold until forceAdvance is set.
	 */
	int loopCount;


	int flipBits;
	int transformBits;
	int seqRecordPos;
	int partRecordPos;
	int frameRecordPos;
	byte[] frameData;
	byte[] partData;
	short[] frameOffsets;
	byte[] seqData;
	short[] seqOffsets;
	boolean forceAdvance = false;




	final void clearFrameData() {
		frameData = null;
		partData = null;
		frameOffsets = null;
		seqData = null;
		seqOffsets = null;
	}

	/**
	 * Turns record indices into byte positions at 5 bytes per sequence record, 6 per frame and 4
	 * per part, so (3, 2, 7) gives 15, 12 and 28. A negative index leaves its position unchanged.
	 */
	private void setOffsets(int seqRecord, int frameRecord, int partRecord) {
		if (seqRecord >= 0) {
			seqRecordPos = (seqRecord << 2) + seqRecord;
		}
		if (partRecord >= 0) {
			partRecordPos = partRecord << 2;
		}
		if (frameRecord >= 0) {
			frameRecordPos = (frameRecord << 2) + frameRecord + frameRecord;
		}
	}

	final void selectSprite(int index) {
		spriteIndex = index;
		frameData = GameEngine.sprites[spriteIndex].frameTable;
		partData = GameEngine.sprites[spriteIndex].partTable;
		frameOffsets = GameEngine.sprites[spriteIndex].frameOffsets;
		seqData = GameEngine.sprites[spriteIndex].sequenceData;
		seqOffsets = GameEngine.sprites[spriteIndex].seqOffsets;
	}

	final void setSequence(int seq) {
		setOffsets(sequenceIndex, -1, -1);
		animDone = false;
		sequenceIndex = seq;
		dataPos = seqOffsets[sequenceIndex] & 0xFFFF;
		elapsed = 0;
		dataEnd = seqOffsets[sequenceIndex + 1] & 0xFFFF;
		loadFrame();
	}

	private void loadFrame() {
		setOffsets(dataPos, -1, -1);
		// The frame id is the low 13 bits of a little-endian 16-bit value, and the top 3 bits are
		// flip bits: bytes 0x05, 0x21 give id 261 and flip bits 1.
		frameId = (seqData[seqRecordPos] & 0xFF | (seqData[seqRecordPos + 1] & 0xFF) << 8) & 0x1FFF;
		// An id with all 13 bits set marks a jump. Byte 2 is the record offset within the sequence
		// to loop back to, and the record there is read instead.
		if (frameId == 8191) {
			dataPos = (seqOffsets[sequenceIndex] & 0xFFFF) + (seqData[seqRecordPos + 2] & 0xFF);
			setOffsets(dataPos, -1, -1);
			frameId = (seqData[seqRecordPos] & 0xFF | (seqData[seqRecordPos + 1] & 0xFF) << 8) & 0x1FFF;
		}
		tick = 0;
		partStart = frameOffsets[frameId] & 0xFFFF;
		partEnd = frameOffsets[frameId + 1] & 0xFFFF;
		loopCount = seqData[seqRecordPos + 2] & 0xFF;
		// A hold count of 0 becomes -1, which the paint step reads as holding until an advance is
		// forced.
		if (loopCount == 0) {
			loopCount = -1;
		}
	}

	final void advanceBy(int step) {
		setOffsets(-1, -1, -1);
		dataPos = (seqOffsets[sequenceIndex] & 0xFFFF) + step;
		loadFrame();
	}

	final void seekFrame(int offset) {
		setOffsets(-1, -1, -1);
		dataPos = (seqOffsets[sequenceIndex] & 0xFFFF) + offset;
		loadFrame();
		cursor = partStart;
		setOffsets(dataPos, -1, cursor);
		frameRecordIndex = (partData[partRecordPos] & 0xFF | (partData[partRecordPos + 1] & 0xFF) << 8) & 0x1FFF;
		setOffsets(-1, frameRecordIndex, -1);
		frameWidth = frameData[frameRecordPos + 3] & 0xFF;
	}

	final int frameIndexInSeq() {
		setOffsets(-1, -1, -1);
		return dataPos - (seqOffsets[sequenceIndex] & 0xFFFF);
	}


	final void paint(int dx, int dy, boolean clip) {
		drawParts(dx, dy, clip);
	}

	final void paintAt(int dx, int dy) {
		paintFull(dx, dy, false, false);
	}

	final void paintFull(int dx, int dy, boolean clip, boolean flip) {
		drawParts(dx, dy, false);
	}

	private void drawParts(int dx, int dy, boolean clip) {
		cursor = partStart;
		int unusedA = 0;
		int unusedB = 0;
		int unusedC = 0;
		int unusedD = 0;
		if (clip) {
			unusedA = GameEngine.graphics.getClipX();
			unusedB = GameEngine.graphics.getClipY();
			unusedC = GameEngine.graphics.getClipWidth();
			unusedD = GameEngine.graphics.getClipHeight();
		}
		setOffsets(-1, -1, -1);
		while (cursor < partEnd) {
			setOffsets(-1, -1, cursor);
			frameRecordIndex = (partData[partRecordPos] & 0xFF | (partData[partRecordPos + 1] & 0xFF) << 8) & 0x1FFF;
			setOffsets(dataPos, frameRecordIndex, cursor);
			flipBits = (seqData[seqRecordPos + 1] & 0xFF) >> 5;
			transformBits = (partData[partRecordPos + 1] & 0xFF) >> 5;
			drawX = seqData[seqRecordPos + 3] + partData[partRecordPos + 2];
			drawY = seqData[seqRecordPos + 4] + partData[partRecordPos + 3];

			if (!noFlip) {
				if ((flipBits & 1) == 0) {
					flipBits |= 1;
				} else {
					flipBits &= -2;
				}
			}

			// A sequence-level flip negates the part's offset and toggles the matching part flip,
			// so two flips cancel.
			if ((flipBits & 2) != 0) {
				drawY *= -1;
				if ((transformBits & 2) != 0) {
					transformBits &= -3;
				} else {
					transformBits |= 2;
				}
			}

			if ((flipBits & 1) != 0) {
				drawX *= -1;
				if ((transformBits & 1) != 0) {
					transformBits &= -2;
				} else {
					transformBits |= 1;
				}
			}

			drawX += dx;
			drawY += dy;

			// Only frame records with bit 0x80 set draw a piece; the rest are skipped.
			if (((frameData[frameRecordPos] & 0xFF) & 0x80) != 0) {
				imageIndex = pendingImage;
				offsetX = frameData[frameRecordPos + 1] & 0xFF;
				offsetY = frameData[frameRecordPos + 2] & 0xFF;
				frameW = frameData[frameRecordPos + 3] & 0xFF;
				frameH = frameData[frameRecordPos + 4] & 0xFF;
				imageW = GameEngine.images[imageIndex].getWidth();
				imageH = GameEngine.images[imageIndex].getHeight();
				tmp = 0;

				// Bit 4 turns the piece a quarter turn. The image and piece sizes swap, and the
				// new x offset is measured from the far edge of the image.
				if ((transformBits & 4) != 0) {
					tmp = offsetX;
					offsetX = imageH - (offsetY + frameH);
					offsetY = tmp;
					tmp = imageW;
					imageW = imageH;
					imageH = tmp;
					tmp = frameW;
					frameW = frameH;
					frameH = tmp;
				}

				// Mirroring measures the piece from the opposite image edge: image width 64,
				// offset 10 and width 16 give an offset of 38.
				if ((transformBits & 1) != 0) {
					offsetX = imageW - offsetX - frameW;
				}
				if ((transformBits & 2) != 0) {
					offsetY = imageH - offsetY - frameH;
				}

				if (!noFlip) {
					drawX -= frameW;
				}

				int clipX = GameEngine.graphics.getClipX();
				int clipY = GameEngine.graphics.getClipY();
				int clipWidth = GameEngine.graphics.getClipWidth();
				int clipHeight = GameEngine.graphics.getClipHeight();

				// Clipping to the piece's box and shifting the whole image back by its offset
				// shows only that piece at drawX, drawY.
				GameEngine.graphics.clipRect(drawX, drawY, frameW,
						frameH);
				drawX -= offsetX;
				drawY -= offsetY;
				// flipModes maps the 3 transform bits to a DirectGraphics manipulation; 0 uses the
				// plain Graphics draw.
				if (GameEngine.flipModes[transformBits] == 0) {
					GameEngine.graphics.drawImage(GameEngine.images[imageIndex],
							drawX, drawY, Graphics.TOP | Graphics.LEFT);
				} else {
					DirectUtils.getDirectGraphics(GameEngine.graphics).
					drawImage(GameEngine.images[imageIndex], drawX, drawY,
							Graphics.TOP | Graphics.LEFT,
							GameEngine.flipModes[transformBits]);
				}
				// Resets the clip to the 176 by 208 screen, then intersects it with the saved
				// rectangle, which restores the earlier clip when that lay inside the screen.
				GameEngine.graphics.setClip(0, 0, 176, 208);
				GameEngine.graphics.clipRect(clipX, clipY,
						clipWidth, clipHeight);
			}
			cursor++;
		}

		tick++;
		// a frame without a tick count holds until an advance is forced
		if (!forceAdvance && loopCount == -1) {
			return;
		}

		// With a hold count of 3, the frame is drawn on ticks 1 to 4 and advances on the fourth
		// paint. Past the last record, dataPos stays on that record and animDone is set.
		if (forceAdvance || tick > loopCount) {
			dataPos++;
			elapsed++;
			if (dataPos < dataEnd) {
				loadFrame();
			} else {
				dataPos--;
				animDone = true;
			}
		}
		forceAdvance = false;
	}

	final void animate(int dx, int dy, int sprite, int image, int seq, int advance) {
		playSequence(dx, dy, sprite, image, seq, advance, false);
	}

	/**
	 * Setting forceAdvance first makes the paint draw the record at offset advance and then move
	 * on, whatever its hold count.
	 */
	final void playSequence(int dx, int dy, int sprite, int pendingImage, int seq, int advance, boolean clip) {
		forceAdvance = true;
		selectSprite(sprite);
		this.pendingImage = pendingImage;
		setSequence(seq);
		advanceBy(advance);
		paint(dx, dy, clip);
	}

}
