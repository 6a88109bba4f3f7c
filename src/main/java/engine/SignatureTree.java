package engine;

import util.LogPrintStream;

/**
 * A tree-like structure for looking up analysers by the given data. The signature stored with the analysers is used to navigate within the tree.
 * <p>
 * This data structure allows fast file type detection.
 */
public final class SignatureTree {
    private static final String treeName = "SignatureTree";
    
    /** Root of the signature tree. */
    SignatureNode root;
 
    public SignatureTree() {
        reset();
    }
    
    public final void reset() {
        root = new SignatureNode(this);
    }

    /**
     * Find a matching stream analyser by the given data prefix, by walking the tree of known signatures.
     * @param data First bytes of a file. Enough bytes must be contained to match with the deepest branch.
     * @return The found StreamAnalyser or null if nothing found.
     */
    public final StreamAnalyser find(byte[] data) {
        SignatureNode node;
        
        node = root.match(data);
        return (node == null ? null : node.analyser);
    }
    
    public final void dump() {
        root.print(0);
    }

    public final boolean addSignature(StreamAnalyser analyser, FileSignature signature) {
        SignatureNode node;
        
        node = root;
        // Each signature byte becomes one tree level, keyed by its absolute offset (base offset
        // plus index). For example, a primary offset of 4 with 3 bytes creates nodes at offsets 4,
        // 5 and 6.
        for (int i = 0, o = signature.primaryOffset; i < signature.primarySignature.length; i++) {
            if ((node = node.addChild(o + i, signature.primarySignature[i], signature.mimeType)) == null) break;
        }
        // A negative offset marks the secondary part as absent. The tertiary part continues from
        // whichever node the previous parts ended on.
        if ((node != null) && (signature.secondaryOffset >= 0)) {
            for (int i = 0, o = signature.secondaryOffset; i < signature.secondarySignature.length; i++) {
                if ((node = node.addChild(o + i, signature.secondarySignature[i], signature.mimeType)) == null) break;
            }
        }
        if ((node != null) && (signature.tertiaryOffset >= 0)) {
            for (int i = 0, o = signature.tertiaryOffset; i < signature.tertiarySignature.length; i++) {
                if ((node = node.addChild(o + i, signature.tertiarySignature[i], signature.mimeType)) == null) break;
            }
        }
        // A null node means the path ran into a node that already holds an analyser.
        if (node == null) {
            LogPrintStream.logError("Error adding signature for analyser: " + analyser + " sig=" + signature);
            return false;
        }

        // The analyser sits on the last node of the path. A longer signature through that node is
        // still matched first (see SignatureNode.match).
        node.analyser = analyser;
        return true;
    }
}
