final class SpriteData
{
	short frameCount;
	byte[] frameTable;
	short partCount;
	byte[] partTable;
	      // 4 bytes per entry (frame index with transform bits, then relative x and y)
	short frameOffsetCount;
	short[] frameOffsets;
	short sequenceCount;
	byte[] sequenceData;
	      // 5 bytes per entry (frame id with flip bits, hold ticks, then x and y)
	short seqOffsetCount;
	short[] seqOffsets;
	      // start of each sequence's records in sequenceData (prefix sums)

	  final  void release()
	  {
	    frameCount = -1;
	    frameTable = null;
	    partCount = -1;
	    partTable = null;
	    frameOffsetCount = -1;
	    frameOffsets = null;
	    sequenceCount = -1;
	    sequenceData = null;
	    seqOffsetCount = -1;
	    seqOffsets = null;
	    System.gc();
	  }

	  final  boolean load(String path, int position, boolean openFirst, boolean flush)
	  {
		if (openFirst)
			GameEngine.loadPak(path);
		GameEngine.seekResource(position);
		try {
		    // Counts are 16-bit little-endian and masked with 0xffff, so values up to 65535 are
		    // read as positive.
		    frameCount = (short)(GameEngine.dataStream.read() | GameEngine.dataStream.read() << 8);
		    // Each frame record is 6 bytes; drawParts reads a flag byte, offsets and size from it.
		    frameTable = new byte[(frameCount & 0xffff) * 6];
		    // A short read leaves the tables partly filled and returns false; any exception also
		    // returns false.
		    if (GameEngine.readFully(frameTable, 0, (frameCount & 0xffff) * 6) != (frameCount & 0xffff) * 6)
		      return false;
		    partCount = (short)(GameEngine.dataStream.read() | GameEngine.dataStream.read() << 8);
		    partTable = new byte[(partCount & 0xffff) << 2];
		    if (GameEngine.readFully(partTable, 0, (partCount & 0xffff) << 2) != (partCount & 0xffff) << 2)
		      return false;
		    frameOffsetCount = (short)(GameEngine.dataStream.read() | GameEngine.dataStream.read() << 8);
		    // One extra slot turns per-entry byte lengths into prefix sums, so entry i spans
		    // frameOffsets[i] to frameOffsets[i+1]; lengths 3, 2 give 0, 3, 5.
		    frameOffsets = new short[(frameOffsetCount & 0xffff) + 1];
		    frameOffsets[0] = 0;
		    for (int idx = 1; idx < (frameOffsetCount & 0xffff) + 1; idx++)
		      frameOffsets[idx] = (short)((frameOffsets[idx - 1] & 0xffff) + (GameEngine.dataStream.read() & 0xff));
		    sequenceCount = (short)(GameEngine.dataStream.read() | GameEngine.dataStream.read() << 8);
		    sequenceData = new byte[(sequenceCount & 0xffff) * 5];
		    if (GameEngine.readFully(sequenceData, 0, (sequenceCount & 0xffff) * 5) != (sequenceCount & 0xffff) * 5)
		      return false;
		    seqOffsetCount = (short)((GameEngine.dataStream.read() & 0xff) | (GameEngine.dataStream.read() & 0xff) << 8);
		    seqOffsets = new short[(seqOffsetCount & 0xffff) + 1];
		    seqOffsets[0] = 0;
		    for (int idx = 1; idx < (seqOffsetCount & 0xffff) + 1; idx++)
		      seqOffsets[idx] = (short)((seqOffsets[idx - 1] & 0xffff) + (GameEngine.dataStream.read() & 0xff));
		    // Flushing after the read lets the shared stream be released once this sprite is fully
		    // loaded.
		    if (flush)
		      GameEngine.closeResource();
		    System.gc();
		    return true;
		  } catch (Exception e) {
		    
		  }
		  return false;
		}
}
