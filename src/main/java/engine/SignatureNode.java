package engine;

import util.LogPrintStream;
import util.Utils;

/**
 * A node structure, which comprises the SignatureTree structure.
 */
final class SignatureNode {
    public int             offset;
    public byte            value;
    public String          info;
    public StreamAnalyser  analyser;
    public SignatureNode[] children;
    
    final SignatureTree tree;
    
    public SignatureNode(SignatureTree tree) {
        this.tree = tree;
        children = new SignatureNode[0];
    }
    
    private SignatureNode(SignatureTree tree, int offset, byte value, String info) {
        this.tree = tree;
        this.children = new SignatureNode[0];

        this.offset = offset;
        this.value  = value;
        this.info   = info;
    }

    /**
     * Add a child link node to the node. The child node is checked first if it already exists.
     * @param offset Offset from the file head, this matching must occur.
     * @param value Matched value.
     * @param info Extra information.
     * @return The new or existing node, or null if the existing node is a "final" node (which "knows" an analyser).
     */
    public final SignatureNode addChild(int offset, byte value, String info) {
        SignatureNode node;
        
        // Signatures with common leading bytes share a path. Nothing may be added below a node
        // that holds an analyser.
        if ((node = findChild(offset, value)) != null) {
            if (node.analyser != null) {
                LogPrintStream.log("Warning: part of signature already used for analyser: " + node.analyser);
                return null;
            }
            
            return node;
        }

        SignatureNode child;
        SignatureNode[] grown;
            
        child = new SignatureNode(tree, offset, value, info);
        // The array grows by one for each new child. Insertion order is the order in which match
        // tries the children.
        grown = new SignatureNode[children.length + 1];
        for (int i = 0; i < children.length; i++) grown[i] = children[i];
        grown[children.length] = child;
        children = grown;
        return child;
    }
    
    private SignatureNode findChild(int offset, byte value) {
        SignatureNode n;
        
        for (int i = 0; i < children.length; i++) {
            n = children[i];
            if (n.offset == offset) {
                if (n.value == value) return n;
            }
        }
        
        return null;
    }

    public final SignatureNode match(byte[] data) {
        // The search descends into each child whose byte matches, in insertion order, and goes on
        // with its siblings when that path ends without an analyser. A longer signature below a
        // node is tried before the analyser on that node.
        for (int i = 0; i < children.length; i++) {
            SignatureNode child;
            
            child = children[i];
            // Offsets beyond the data are skipped rather than read, so input that is too short
            // yields no match instead of an exception.
            if (child.offset < data.length) {
                if (data[child.offset] == child.value) {
                    SignatureNode found = child.match(data);
                    if (found == null && child.analyser != null) found = child;
                    if (found != null) return found;
                }
            }
        }
        
        return null;
    }

    public final void print(int depth) {
        String s;
        s = "";
        // Indents two spaces per depth level.
        for (int i = 0; i < depth; i++) {
            s += "  ";
        }

        System.out.println(s + "node: ofs=" + offset + " val=0x" + Utils.toHexString(value) + " info=" + info + " an=" + analyser);
        for (int i = 0; i < children.length; i++) {
            children[i].print(depth + 1);
        }
    }

}
