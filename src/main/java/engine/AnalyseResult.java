/*
 * Holds one analysis hit: the MIME type, the byte range it covers in the analysed stream, and the
 * analyser that found it.
 */
package engine;

public final class AnalyseResult {
    
    public String mimeType;
    // byte offsets
    public long start = 0;
    public long end = 0;
    public StreamAnalyser analyser;
    
    public final String toString(){
        return new StringBuffer("AnalyseResult: mimeType=").append(mimeType).append(" start=").append(start).append(" end=").append(end).append(" analyser=").append(analyser).toString();
    }
}
