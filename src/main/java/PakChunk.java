/**
 * Loads one sub-file of a numbered .pak archive into five tables that SpriteAnimator indexes. Each
 * table is preceded by a 16-bit count, masked to unsigned: frame records of 6 bytes, tile records
 * of 4 bytes, a tile offset table, entry records of 5 bytes and an index offset table. Both offset
 * tables are running sums of one-byte lengths, starting at 0, so item k spans [off[k], off[k+1]).
 * loadPak stops with false on a short read or exception, leaving later fields unset, and the
 * constructor ignores that result. A pakId of -1 loads nothing.
 */
public final class PakChunk {
   public short frameCount;
   public byte[] frameData = null;
   public short tileCount;
   public byte[] tileData = null;
   public short offsetCount;
   public short[] tileOffsets = null;
   public short entryCount;
   public byte[] entryData = null;
   public short indexCount;
   public short[] indexOffsets = null;

   public PakChunk(int pakId) {
      if(pakId != -1) {
         this.loadPak(pakId);
      }
   }

   public final void clear() {
      this.frameCount = -1;
      this.frameData = null;
      this.tileCount = -1;
      this.tileData = null;
      this.offsetCount = -1;
      this.tileOffsets = null;
      this.entryCount = -1;
      this.entryData = null;
      this.indexCount = -1;
      this.indexOffsets = null;
   }

   private boolean loadPak(int pakId) {
      // each archive holds four sub-files
      GameState.openResource("/A" + pakId / 4 + ".pak");
      // For pakId 9 this opens /A2.pak and seeks to sub-file 1.
      GameState.seekResource(pakId % 4);

      try {
         this.frameCount = GameState.readShort();
         // Masking makes a stored count of -1 read as 65535, so 393210 bytes are allocated.
         this.frameData = new byte[(this.frameCount & '\uffff') * 6];
         if(GameState.readBytes(this.frameData, (this.frameCount & '\uffff') * 6, 0) != (this.frameCount & '\uffff') * 6) {
            return false;
         }

         this.tileCount = GameState.readShort();
         this.tileData = new byte[(this.tileCount & '\uffff') * 4];
         if(GameState.readBytes(this.tileData, (this.tileCount & '\uffff') * 4, 0) != (this.tileCount & '\uffff') * 4) {
            return false;
         }

         this.offsetCount = GameState.readShort();
         // One extra slot holds the end of the last range.
         this.tileOffsets = new short[(this.offsetCount & '\uffff') + 1];
         this.tileOffsets[0] = 0;

         int i;
         for(i = 1; i < (this.offsetCount & '\uffff') + 1; ++i) {
            // Lengths 3 and 2 give offsets 0, 3, 5, so item 1 spans tiles 3 to 4; sums are cast
            // back to short and are masked again when read.
            this.tileOffsets[i] = (short)((this.tileOffsets[i - 1] & '\uffff') + GameState.readU8());
         }

         this.entryCount = GameState.readShort();
         this.entryData = new byte[(this.entryCount & '\uffff') * 5];
         if(GameState.readBytes(this.entryData, (this.entryCount & '\uffff') * 5, 0) != (this.entryCount & '\uffff') * 5) {
            return false;
         }

         this.indexCount = GameState.readShort();
         this.indexOffsets = new short[(this.indexCount & '\uffff') + 1];
         this.indexOffsets[0] = 0;

         for(i = 1; i < (this.indexCount & '\uffff') + 1; ++i) {
            this.indexOffsets[i] = (short)((this.indexOffsets[i - 1] & '\uffff') + GameState.readU8());
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }
}
