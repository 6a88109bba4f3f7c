/*
 * Lets javax.imageio readers read from a DataStream by forwarding seek, position, length and reads
 * to it. A single-byte read returns -1 when the source yields no byte, and a block read returns -1
 * when it yields nothing, otherwise the byte count.
 */
package engine;

import java.io.IOException;

import javax.imageio.stream.ImageInputStreamImpl;

public final class ImageInputStreamAdapter extends ImageInputStreamImpl {
    DataStream source;
    public ImageInputStreamAdapter(DataStream source){
        this.source = source;
    }
    
    public final void seek(long pos) throws IOException {
        source.seek(pos,DataStream.SEEK_START);
    }  
    public final int read() throws IOException {
        byte data[] = new byte[1];
        long count = source.readBytes(1,data,0);
        if (count != 1) return -1;
        // Masking with 0xff keeps a byte of 0xFF as 255, so it is not taken for -1.
        return data[0]&0xff;
    }  
    public final long getStreamPosition() throws IOException {
        return source.position();
    }  
    public final void close() throws IOException {
        super.close();
    }  
    public final int read(byte[] b, int off, int len) throws IOException {
        long r = source.readBytes(len, b, off);        
        if (r > 0) {
            // Keeps the inherited streamPos field in step with the source after a block read.
            streamPos = source.position();
            return (int)r;
        } else return -1;
    }  
    public final long length(){
        return source.length();
    }
}
