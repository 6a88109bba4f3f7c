/*
 * Passes reads, seeks and writes straight to another DataStream and adds readers for one byte and
 * for 16-bit and 32-bit integers in a selectable byte order. Each multi-byte value is built from
 * single-byte reads at the source's current position, which advance it. mark and reset keep a
 * stack of saved positions so a caller can look ahead and return.
 */
package engine;

import java.util.Stack;

public final class EndianStream extends DataStream {
    DataStream source;
    private Stack positions = new Stack();

	public static final int LITTLE_ENDIAN = 1;
	public static final int BIG_ENDIAN = 2;	
    /**
     * Little endian unless setByteOrder changes it; any other value than LITTLE_ENDIAN is read as
     * big endian.
     */
    private int byteOrder = LITTLE_ENDIAN;

    public EndianStream(DataStream source){
        this.source = source;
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
    public final boolean seek(long pos, int mode){
        return source.seek(pos,mode);
    }
    public final long readBytes(long cnt, byte[] target, int offset){
        return source.readBytes(cnt, target, offset);
    }

    public final void setByteOrder(int endianness){
        byteOrder = endianness;
    }
    
    public final byte readByte(){
        byte data[] = new byte[1];
        source.readBytes(1,data, 0);
        return data[0];
    }
        
    /**
     * Bytes 0x34 then 0x12 give 0x1234 in little endian and 0x3412 in big endian.
     */
    public final short readShort(){
        short byte1 = (short)(readByte()&0xff);
        short byte2 = (short)(readByte()&0xff);
        
        if (byteOrder == LITTLE_ENDIAN)
            return (short)(byte1 | (byte2 << 8));
        else
            return (short)(byte2 | (byte1 << 8));
    }
    
    public final int readInt(){
        // Each byte is masked with 0xff so a negative byte does not spread sign bits into the
        // higher bytes when shifted.
        short byte1 = (short)(readByte()&0xff);
        short byte2 = (short)(readByte()&0xff);
        short byte3 = (short)(readByte()&0xff);
        short byte4 = (short)(readByte()&0xff);

        if (byteOrder == LITTLE_ENDIAN)
            return byte1 | (byte2 << 8) | (byte3 << 16) | (byte4 << 24);
        else 
            return (byte1 << 24) | (byte2 << 16) | (byte3 << 8) | (byte4);        
    } 
    
    public static long unsupported(){
        System.out.println("not yet implemented");
        return 0;
    }
    
    /**
     * Marks nest: each reset returns to the most recent mark and discards it, and a reset with no
     * mark left throws EmptyStackException from the Stack.
     */
    public final void mark(){
        positions.push(new Long(position()));
    }
    public final void reset(){
        source.seek(((Long)positions.pop()).longValue(),DataStream.SEEK_START);
    }
    public final long position(){
        return source.position();
    }
    
    public final long writeBytes(long cnt, byte[] source, int offset){
        return this.source.writeBytes(cnt, source, offset);
    }
}
