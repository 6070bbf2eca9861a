/*
 * Plays animation sequences out of a PakChunk. play(seq) takes the entry range of a sequence from
 * indexOffsets, and loadEntry decodes one 5-byte entry: a 13-bit record index choosing a tile
 * range, flip bits in the top three bits of byte 1, a hold time in byte 2 and signed x and y
 * offsets in bytes 3 and 4. draw renders every tile of the current record and then advances time,
 * moving to the next entry or setting finished. chunk must be set and play called before draw.
 * seekFrame, getFrameBounds and getFrameHeight overwrite the same entry, cursor and frameRef
 * fields, so calling them between draws moves playback.
 */
import javax.microedition.lcdui.Image;

public final class SpriteAnimator {
    public PakChunk chunk = null;
    public byte variant = 0;
    public short sequenceIndex;
    public short entryOffset;

    public Image currentImage;
    public boolean finished = false;
    public boolean flipAllowed = true;
    public int frameWidth;
    public int frameHeight;

    public int accum = 0;
    public short entry;
    public short entryLimit;
    public short firstTile;
    public short endTile;
    public short frameRef;
    public short recordIndex;
    public short cursor;
    public short cycleCount;
    public short holdLimit;
    public short flags;
    public short flipBits;

    public final void draw(int x, int y) {
        if (!this.finished) {
            for (this.cursor = this.firstTile; this.cursor < this.endTile; ++this.cursor) {
                // Bytes 0 and 1 are little-endian with the top three bits masked off: bytes 5 and
                // 33 give frameRef (5 | 0x2100 & 8191) = 261, and 33 >> 5 = 1 for flipBits.
                this.frameRef = (short)(chunk.tileData[this.cursor * 4] & 255 | (chunk.tileData[this.cursor * 4 + 1] & 255) << 8 & 8191);
                this.flags = (short)((chunk.entryData[this.entry * 5 + 1] & 255) >> 5);
                this.flipBits = (short)((chunk.tileData[this.cursor * 4 + 1] & 255) >> 5);

                // Entry and tile offsets are signed bytes, so they can place a tile left of or
                // above the anchor.
                int drawX = x + chunk.entryData[this.entry * 5 + 3] + chunk.tileData[this.cursor * 4 + 2];
                int drawY = y + chunk.entryData[this.entry * 5 + 4] + chunk.tileData[this.cursor * 4 + 3];

                // With flipping disallowed the entry's horizontal flip bit is inverted, mirroring
                // the whole sprite.
                if (!this.flipAllowed) {
                    if ((this.flags & 1) == 0) {
                        this.flags = (short)(this.flags | 1);
                    } else {
                        this.flags = (short)(this.flags & -2);
                    }
                }

                if ((this.flags & 1) != 0) {
                    // When mirrored, the tile offset is negated and the frame width subtracted:
                    // anchor 0, tile offset 4 and width 10 give -14 instead of 4, so the tile
                    // covers -14 to -4.
                    drawX = x + chunk.entryData[this.entry * 5 + 3] - chunk.tileData[this.cursor * 4 + 2] - (chunk.frameData[this.frameRef * 6 + 3] & 255);
                    // Toggling combines the entry flip with the tile's own flip bits before the
                    // value indexes GameState.flipTransforms.
                    this.flipBits = (short)(this.flipBits ^ 1);
                }

                if ((this.flags & 2) != 0) {
                    drawY = y + chunk.entryData[this.entry * 5 + 4] - chunk.tileData[this.cursor * 4 + 3] - (chunk.frameData[this.frameRef * 6 + 4] & 255);
                    this.flipBits = (short)(this.flipBits ^ 2);
                }

                // Only frames whose byte 0 has bit 7 set are drawn; the low seven bits plus 40
                // pick the image row, and variant picks the column.
                if ((chunk.frameData[this.frameRef * 6] & 255 & 128) != 0) {
                    int frameIndex = chunk.frameData[this.frameRef * 6] & 255 & 127;
                    frameIndex += 40;
                    this.currentImage = GameState.frameImages[frameIndex][this.variant];
                    GameState.drawRegionClipped(this.currentImage, chunk.frameData[this.frameRef * 6 + 1] & 255, chunk.frameData[this.frameRef * 6 + 2] & 255, chunk.frameData[this.frameRef * 6 + 3] & 255, chunk.frameData[this.frameRef * 6 + 4] & 255, GameState.flipTransforms[this.flipBits], drawX, drawY, 20);
                }
            }

            this.accum += GameState.frameStep;

            // Time advances in steps of 40: an accum of 95 adds two cycles and leaves 15, while
            // exactly 40 waits for the next call.
            for (; this.accum > 40; this.accum -= 40) {
                ++this.cycleCount;
            }

            // A holdLimit of -1 keeps the entry on screen until another method changes it.
            if (this.holdLimit != -1) {
                if (this.cycleCount > this.holdLimit) {
                    ++this.entryOffset;
                    ++this.entry;
                    if (this.entry < this.entryLimit) {
                        this.loadEntry(true);
                    } else {
                        // Past the last entry both counters step back, so the final entry stays
                        // current and finished stops further drawing.
                        --this.entryOffset;
                        --this.entry;
                        this.finished = true;
                    }
                }
            }
        }
    }

    public final void play(int seq) {
        this.finished = false;
        this.sequenceIndex = (short)seq;
        this.entryOffset = 0;
        // The sequence's entries span [indexOffsets[seq], indexOffsets[seq+1]).
        this.entry = (short)(chunk.indexOffsets[this.sequenceIndex] & '\uffff');
        this.entryLimit = (short)(chunk.indexOffsets[this.sequenceIndex + 1] & '\uffff');
        this.loadEntry(true);
    }

    private void loadEntry(boolean resetCycle) {
        this.recordIndex = (short)(chunk.entryData[this.entry * 5] & 255 | (chunk.entryData[this.entry * 5 + 1] & 255) << 8 & 8191);
        // 8191 marks a jump back to an earlier entry of the sequence
        if (this.recordIndex == 8191) {
            this.entryOffset = (short)(chunk.entryData[this.entry * 5 + 2] & 255);
            // Byte 2 of a jump entry is an offset from the sequence start, and it is also kept as
            // entryOffset.
            this.entry = (short)((chunk.indexOffsets[this.sequenceIndex] & '\uffff') + (chunk.entryData[this.entry * 5 + 2] & 255));
            // Only one jump is resolved per load, so the target entry is decoded as a normal
            // record.
            this.recordIndex = (short)(chunk.entryData[this.entry * 5] & 255 | (chunk.entryData[this.entry * 5 + 1] & 255) << 8 & 8191);
        }

        if (resetCycle) {
            this.cycleCount = 0;
            this.accum = 0;
        }

        // The record's tiles span [tileOffsets[r], tileOffsets[r+1]), which draw walks with
        // cursor.
        this.firstTile = (short)(chunk.tileOffsets[this.recordIndex] & '\uffff');
        this.endTile = (short)(chunk.tileOffsets[this.recordIndex + 1] & '\uffff');
        this.holdLimit = (short)(chunk.entryData[this.entry * 5 + 2] & 255);
        if (this.holdLimit == 0) {
            this.holdLimit = -1;
        } else {
            // The hold byte is halved with integer division: 7 gives 3, so the entry advances on
            // the fourth cycle, and 1 gives 0, advancing after the first.
            this.holdLimit = (short)(this.holdLimit / 2);
        }

    }

    /**
     * entryIndex counts from the sequence start, not from the current entry.
     */
    public final void seekEntry(int entryIndex) {
        this.entry = (short)((chunk.indexOffsets[this.sequenceIndex] & '\uffff') + entryIndex);
        this.loadEntry(true);
    }

    /**
     * Unlike seekEntry this also caches the width and height of the first tile's frame in
     * frameWidth and frameHeight; finished is left as it was.
     */
    public final void seekFrame(int frame) {
        this.entry = (short)((chunk.indexOffsets[this.sequenceIndex] & '\uffff') + frame);
        this.loadEntry(true);
        this.cursor = this.firstTile;
        this.frameRef = (short)(chunk.tileData[this.cursor * 4] & 255 | (chunk.tileData[this.cursor * 4 + 1] & 255) << 8 & 8191);
        this.frameWidth = chunk.frameData[this.frameRef * 6 + 3] & 255;
        this.frameHeight = chunk.frameData[this.frameRef * 6 + 4] & 255;
    }

    /**
     * Rewinds to the sequence's first entry and writes x, y, width and height of its first tile
     * into out, which needs at least four slots. Entry flips are applied but flipAllowed is not.
     */
    public final void getFrameBounds(int[] out) {
        this.entry = (short)(chunk.indexOffsets[this.sequenceIndex] & '\uffff');
        this.loadEntry(true);
        this.cursor = this.firstTile;
        this.frameRef = (short)(chunk.tileData[this.cursor * 4] & 255 | (chunk.tileData[this.cursor * 4 + 1] & 255) << 8 & 8191);
        this.flags = (short)((chunk.entryData[this.entry * 5 + 1] & 255) >> 5);
        int boundX = chunk.entryData[this.entry * 5 + 3] + chunk.tileData[this.cursor * 4 + 2];
        int boundY = chunk.entryData[this.entry * 5 + 4] + chunk.tileData[this.cursor * 4 + 3];
        if ((this.flags & 1) != 0) {
            boundX = chunk.entryData[this.entry * 5 + 3] - chunk.tileData[this.cursor * 4 + 2] - (chunk.frameData[this.frameRef * 6 + 3] & 255);
        }

        if ((this.flags & 2) != 0) {
            boundY = chunk.entryData[this.entry * 5 + 4] - chunk.tileData[this.cursor * 4 + 3] - (chunk.frameData[this.frameRef * 6 + 4] & 255);
        }

        out[0] = boundX;
        out[1] = boundY;
        out[2] = chunk.frameData[this.frameRef * 6 + 3] & 255;
        out[3] = chunk.frameData[this.frameRef * 6 + 4] & 255;
    }

    public final int getFrameHeight() {
        // Reads the first tile of whichever record is current, overwriting frameRef.
        this.frameRef = (short)(chunk.tileData[this.firstTile * 4] & 255 | (chunk.tileData[this.firstTile * 4 + 1] & 255) << 8 & 8191);
        return chunk.frameData[this.frameRef * 6 + 4] & 255;
    }
}
