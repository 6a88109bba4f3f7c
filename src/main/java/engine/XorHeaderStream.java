/*
 * Forwards everything to another DataStream, except that writes are refused with 0 and, when XOR
 * is on, a read that starts at position 0 and asks for at least 8 bytes has its first 8 output
 * bytes XORed with 0xab.
 */
package engine;

public final class XorHeaderStream extends DataStream {
    protected DataStream source;
    protected boolean xorEnabled;
    
    public final void setXorEnabled(boolean state){
        xorEnabled = state;
    }
    
    public XorHeaderStream(DataStream source){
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
        // The position is taken before reading, since the read advances it.
        long cp = position();
        long result = source.readBytes(cnt, target, offset);
        // Reads that start later or ask for fewer than 8 bytes are returned unchanged; XORing the
        // same bytes twice restores them.
        if (xorEnabled && cp == 0 && cnt >= 8){
            for (int i=0;i<8;i++){
                target[offset+i] ^= 0xab;
            }
        }
        return result;
    }
    public final long position(){
        return source.position();
    }
    public final long writeBytes(long cnt, byte[] source, int offset){
        return 0;
    }
}
