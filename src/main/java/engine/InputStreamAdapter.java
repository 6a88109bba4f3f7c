/*
 * Exposes a DataStream as a java.io.InputStream that reads from the source's current position
 * onward, with no mark or reset support. Reads that yield zero bytes return -1, which InputStream
 * callers treat as end of stream.
 */
package engine;

import java.io.IOException;
import java.io.InputStream;

public final class InputStreamAdapter extends InputStream {

    private DataStream source;

    public final boolean markSupported(){
        return false;
    }

    public final int available() throws IOException {
        // Bytes left in the source, at most the largest int.
        return (int)Math.min(Integer.MAX_VALUE, source.length()-source.position());
    }

    public final void close() throws IOException {        
        super.close();
    }

    public InputStreamAdapter(DataStream source){
        this.source = source;        
    }

    public final int read() throws IOException {
        byte data[] = new byte[1];
        long count = source.readBytes(1, data, 0);
        if (count != 1) return -1;
        // Masking with 0xff returns 0xFF as 255 rather than -1, which would signal end of stream.
        return data[0]&0xff;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        long count = source.readBytes(len, b, off);
        if (count > 0){
            return (int)count;
        } else {
            return -1;
        }
    }
}
