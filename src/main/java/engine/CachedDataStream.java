/*
 * Wraps another DataStream with a read cache held in memory, splitting the stream into fixed-size
 * blocks grouped into cache lines of blocksPerRead blocks. On a miss, fillBlock loads a whole line
 * from the source. Once cacheLines lines are held, it evicts the least recently used line and
 * reuses that line's array. It then copies the wanted block into the one-block buffer that
 * readBytes copies from. The stream keeps its own position, so seek only checks and moves that
 * counter, and the source is repositioned only when a line is loaded or a write happens.
 */
package engine;

import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

import util.LogPrintStream;

public final class CachedDataStream extends DataStream {
    private DataStream source;
    private static final String tag = "CachedDataStream";
    
    private int blocksPerRead;
    
    /**
     * Maps a line index (Long) to its byte array of blocksPerRead*blockSize bytes.
     */
    private HashMap cache = new HashMap();
    private Random random = new Random();
    /**
     * Line indices from least to most recently used; the first element is evicted when the cache
     * is full.
     */
    private Vector cacheOrder = new Vector();
    private int cacheLines;
    private int blockSize;
    long currentPosition;
    private byte[] block;
    /**
     * Index of the block now held in block; -1 means none, so the next read always goes through
     * fillBlock.
     */
    private long lastBlock=-1;
    
    public CachedDataStream(DataStream source, int blocksPerRead, int maxCacheSize, int blockSize){
        this.source = source;
        
        // blocksPerRead is given in bytes
        // maxCacheSize is also given in bytes
        // and represents the amount of memory we want to spend on caching
        this.blocksPerRead = blocksPerRead / blockSize;

        // Both byte sizes are rounded down to whole units, e.g. 65536 bytes per read with 512-byte
        // blocks gives 128 blocks per line, and 4194304 bytes of cache gives 4194304/65536 = 64
        // lines.
        this.cacheLines = maxCacheSize/(this.blocksPerRead*blockSize);

        LogPrintStream.logTagged(tag, "CachedDataStream, cacheLines="+cacheLines+" blocksPerRead="+this.blocksPerRead);
        
        this.blockSize = blockSize;
        this.block = new byte[blockSize];
        currentPosition = 0;
    }
    
    /**
     * Also resets lastBlock, because block may still hold bytes that a write has since replaced.
     */
    public final void clearCache(){
        cache.clear();
        cacheOrder.clear();
        lastBlock = -1;
    }
    
    public final boolean requestWrite(boolean mode){
        return source.requestWrite(mode);
    }
    public final boolean close(){
        return source.close();
    }
    public final long length(){
        return source.length();
    }
    
    /**
     * Only the position counter changes here. Targets at or past length() are refused, so SEEK_END
     * needs an offset of at least 1 to land on the last byte.
     */
    public final boolean seek(long pos, int mode){
        if (source==null){
            return false;
        }
        
        long newPosition;
        switch (mode){
            case DataStream.SEEK_START:
                newPosition = pos;
                break;
            case DataStream.SEEK_END:
                newPosition = source.length()-pos;
                break;
            case DataStream.SEEK_CURRENT:
                newPosition = currentPosition+pos;
                break;
            default :
                return false;
        }

        if (newPosition >= source.length() || newPosition < 0){
            LogPrintStream.logErrorTagged(tag, "error: seek out of range ("+newPosition+")");
            return false;
        }

        currentPosition = newPosition;
        return true;
    }
    
    private boolean fillBlock(long pos){
        boolean result = true;
        Long dataPos = new Long(pos/blocksPerRead);        
        byte[] data;

        // A hit moves the key to the end of cacheOrder, making it the most recently used line.
        if (cache.containsKey(dataPos)){
            data = (byte[])cache.get(dataPos);
            
            // put position to top of order vector
            cacheOrder.remove(dataPos);
            cacheOrder.add(dataPos);
        } else {
            /* not found in cache, but cache not completely full,
             * create new cache entry */
            if (cache.size() < cacheLines){
                LogPrintStream.logTagged(tag, "filling cache "+cache.size()+"/"+cacheLines);
                data = new byte[blocksPerRead*blockSize];
            } else {
                /* cache too full or even full, need to purge other entry */
                Long oldest = (Long)cacheOrder.firstElement();
                data = (byte[])cache.get(oldest);
                
                cache.remove(oldest);
                cacheOrder.remove(oldest);
            }

            /* now fill the buffer, data may contain bytes from previous
             * operations, but we don't care about it */
            long linePosition = dataPos*blocksPerRead*blockSize;
            // A failed seek or short read makes the method return false, but the line is still
            // stored and the block is still copied.
            if (!source.seek(linePosition,DataStream.SEEK_START)){
                LogPrintStream.logErrorTagged(tag, "CachedDataStream: Error seeking pos="+linePosition);
                result = false;
            }
            long cnt = blocksPerRead*blockSize;
            
            // The last line of the stream may be partial; only the bytes that remain are read, and
            // the rest of the array keeps earlier contents.
            if (linePosition+cnt > source.length()){
                cnt = source.length()-linePosition;
            }
            
            if (source.readBytes(cnt, data, 0) != cnt){
                LogPrintStream.logErrorTagged(tag, "CachedDataStream: Error reading cnt="+cnt+" at pos="+linePosition);
                result = false;
            }
            // cache the data
            cache.put(dataPos, data);
            cacheOrder.add(dataPos);
        }
        /* data now contains the requested data, simulate filling our internal block data */
        int blockOffset = (int)((pos%blocksPerRead)*blockSize);
        System.arraycopy(data,blockOffset,block,0,blockSize);
        return result;
    }

    /**
     * Worked case with 512-byte blocks: at position 1000, reading 100 bytes gives endPos 1100 and
     * blocks 1 to 2. Block 1 supplies bytes 488..511 (24 bytes) and block 2 supplies bytes 0..75
     * (1100%512 = 76 bytes), for 100 in total.
     */
    public final long readBytes(long cnt, byte[] output, int offset){
        // Clamps the request to the bytes left before the end of the source.
        if (currentPosition+cnt > source.length()) cnt = source.length()-currentPosition;
        long startBlock = currentPosition/blockSize;
        long endPos = currentPosition+cnt;
        long endBlock = (endPos-1)/blockSize;
        int targetPos = offset;
        long result = 0;
        for (long i=startBlock;i<=endBlock;i++){
            int srcPos = 0;
            int srcLen = blockSize;
            if (i==startBlock) srcPos = (int)(currentPosition%blockSize);
            if (i==endBlock) srcLen = (int)(endPos%blockSize);
            // An end position exactly on a block boundary means the whole final block is used.
            if (srcLen==0) srcLen = blockSize;
            
            srcLen -= srcPos;
            
            // Consecutive reads inside the same block reuse the buffer without a cache lookup.
            if (lastBlock==i){
                result+=srcLen;
            } else {
                if (fillBlock(i)) result+=srcLen;
                lastBlock=i;
            }
            
            // copy from internal block to target array
            System.arraycopy(block,srcPos,output,targetPos,srcLen);
            targetPos+=srcLen;
        }
        currentPosition += cnt;
        return result;
    }

    public final long position(){
        return currentPosition;
    }

    public final long writeBytes(long cnt, byte[] source, int offset){
        // Writes at the sought position; the cached lines no longer hold what is there.
        clearCache();
        // Fills may have moved the source, so it is sought to this stream's position before
        // writing.
        this.source.seek(currentPosition, DataStream.SEEK_START);
        long written = this.source.writeBytes(cnt, source, offset);
        currentPosition += written;
        return written;
    }
}
