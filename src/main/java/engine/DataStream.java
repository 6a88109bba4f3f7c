package engine;

/**
 * This is the abstract base class for the various implementations of data streams.
 * It provides the basic interface to position and read data from a stream regardless of
 * the actual storage implementation.
 */

public abstract class DataStream {
    
    /**
     * Seek modes. With SEEK_END the offset is subtracted from the end, so a positive offset moves
     * backwards. With SEEK_CURRENT it is added to position(). Implementations that switch on the
     * mode return false for any other value.
     */
    public static final int SEEK_START = 1;
    public static final int SEEK_CURRENT = 2;
    public static final int SEEK_END = 3;
    
    /** request to open the stream with write permission
     * this will fail on read only drives and logical (calculated) drive streams
     */
    public abstract boolean requestWrite(boolean add);
    
    /** close the stream, release any locks on the resource and free all cached data */
    public abstract boolean close();
    
    /** return size of the stream in bytes */
    public abstract long length();
    
    /** 
     * change the position in the stream, the position depends on the offset interpreted
     * relative to "mode".
     * @param offset offset to the "currentPosition" returned by position() believed at the "start" or the "end" of the stream
     * before read is called
     * @param mode is one of:
     *      SEEK_START
     *      SEEK_END
     *      SEEK_CURRENT
     */
    public abstract boolean seek(long offset, int mode);
    
    /** read the given count of bytes at the currently set position in the device */
    public abstract long readBytes(long cnt, byte[] output, int offset);
    
    /** write the given count of bytes at the currently set position in the device */
    public abstract long writeBytes(long cnt, byte[] input, int offset);
    
    /**
     * @return the current position in this stream
     */
    public abstract long position();
}
