/*
 * Describes a file type by up to three byte patterns, each expected at a fixed offset in a buffer,
 * together with its MIME type and extension. The constructors differ only in how many patterns
 * they set, and unused patterns get a null array and offset -1. matches accepts a buffer only when
 * every pattern whose offset is not -1 equals the bytes found at that offset.
 */
package engine;

public final class FileSignature {
    public String mimeType;
    /**
     * An offset of -1 marks the pattern as unused, so matches skips it and never touches its
     * array.
     */
    public int primaryOffset = -1;
    public int secondaryOffset = -1;
    public int tertiaryOffset = -1;
    public byte[] primarySignature;
    public byte[] secondarySignature;
    public byte[] tertiarySignature;
    public String extension;

    public final String toString(){
        return "mime: "+mimeType+", ext: "+extension;
    }
    
    public FileSignature(String mimeType, String extension, byte[] primarySignature, int primaryOffset, byte[] secondarySignature, int secondaryOffset, byte[] tertiarySignature, int tertiaryOffset) {
        this.initialize(mimeType,extension,primarySignature,primaryOffset,secondarySignature,secondaryOffset,tertiarySignature,tertiaryOffset);
    }
    public FileSignature(String mimeType, String extension, byte[] primarySignature, int primaryOffset) {
        this.initialize(mimeType,extension,primarySignature,primaryOffset,null,-1,null,-1);
    }
    public FileSignature(String mimeType, String extension, byte[] primarySignature, int primaryOffset, byte[] secondarySignature, int secondaryOffset) {
        this.initialize(mimeType,extension,primarySignature,primaryOffset,secondarySignature,secondaryOffset,null,-1);
    }
    
    private void initialize(String mimeType, String extension, byte[] primarySignature, int primaryOffset, byte[] secondarySignature, int secondaryOffset, byte[] tertiarySignature, int tertiaryOffset) {
        this.mimeType = mimeType;
        this.primarySignature = primarySignature;
        this.secondarySignature = secondarySignature;
        this.tertiarySignature = tertiarySignature;
        this.primaryOffset = primaryOffset;
        this.secondaryOffset = secondaryOffset;
        this.tertiaryOffset = tertiaryOffset;
        this.extension = extension;
    }
    
    /**
     * The set patterns are combined with AND, and a signature with no set pattern matches any
     * buffer. For example, a pattern {1,2} at offset 3 compares target[3] with 1 and target[4]
     * with 2.
     */
    public final boolean matches(byte[] target) {
        if (primaryOffset != -1 && !matchesAt(primarySignature, target, primaryOffset)) return false;
        if (secondaryOffset != -1 && !matchesAt(secondarySignature, target, secondaryOffset)) return false;
        if (tertiaryOffset != -1 && !matchesAt(tertiarySignature, target, tertiaryOffset)) return false;
        return true;
    }
    
    /**
     * The target must hold at least offset+signature.length bytes, otherwise the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    private static boolean matchesAt(byte[] signature, byte[] target, int offset){
        for (int i=0;i<signature.length;i++){
            if (signature[i] != target[offset+i]) return false;
        }
        return true;
    }
}
