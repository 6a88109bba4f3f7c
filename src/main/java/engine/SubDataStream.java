/*
 * Presents the inclusive byte range startPosition..endPosition of another stream as its own stream
 * starting at 0. It keeps no position of its own: position() subtracts startPosition from the
 * source's position, so any other seek on the shared source moves this view too. seek converts
 * offsets to source offsets and clamps them into the range, and readBytes stops at endPosition.
 * Writing is refused.
 */
package engine;

import util.LogPrintStream;

/**
 * Shows only a certain part of an offset and size of an other DataStream.
 */

public final class SubDataStream extends DataStream {
    private static final String tag = "SubDataStream";
    private DataStream source;
    private long startPosition;
    private long endPosition;
    
    public SubDataStream(DataStream source, long startPosition, long endPosition){
        LogPrintStream.logTagged(tag, "creating SubDataStream startPos="+startPosition+" endPos="+endPosition);
        if (endPosition < startPosition) LogPrintStream.logErrorTagged(tag, "SubDataStream constructor error: endPos < startPos");
        this.source = source;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        // Places the source at the range start so a read without a prior seek begins at offset 0.
        source.seek(startPosition,DataStream.SEEK_START);
    }

    public final boolean requestWrite(boolean add){ return source.requestWrite(add); }
    public final boolean close(){ return source.close(); }

    public final long length(){
        if (endPosition < startPosition){ LogPrintStream.logErrorTagged(tag, "SubDataStream getSize error: endPos < startPos"); return 0; }
        // Both ends are inclusive: start 100 and end 199 give a length of 100.
        return endPosition-startPosition+1;
    }
    
    private void seekClamped(long pos){
        // With range 100..199, a target of 250 becomes 199 and a target of 50 becomes 100.
        pos = Math.max(startPosition, Math.min(pos,endPosition));
        source.seek(pos,DataStream.SEEK_START);        
    }

    /**
     * @param seekMode one of SEEK_START, SEEK_END, SEEK_CURRENT
     */
    public final boolean seek(long pos, int seekMode){
        try {
            long newPos;
            switch (seekMode){
                case DataStream.SEEK_START:
                    newPos = startPosition + pos;
                    break;
                case DataStream.SEEK_CURRENT:
                    newPos = startPosition+position()+pos;
                    break;
                case DataStream.SEEK_END:
                    // An offset of 0 lands on endPosition, the last byte of the range.
                    newPos = endPosition - pos;
                    break;
                default:
                    return false;
            }
            seekClamped(newPos);
            // When the target was clamped, this returns false even though the source was moved to
            // the range edge.
            if (startPosition+position() == newPos) return true;
            else return false;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public final long readBytes(long cnt, byte[] output, int offset){
        // position() counts from startPosition, endPosition from the source's start
        if (startPosition+position()>endPosition) return 0;
        // With range 100..199 and position 90, 199-100-90+1 = 10 bytes remain, so at most 10 are
        // read.
        long toRead = endPosition-startPosition-position()+1;
        toRead = Math.min(toRead, cnt);
        return source.readBytes(toRead, output, offset);
    }

    public final long position(){
        return source.position()-startPosition;
    }

    public final long writeBytes(long cnt, byte[] source, int offset){
        // read only, no writing enabled
        return 0;
    }

}
