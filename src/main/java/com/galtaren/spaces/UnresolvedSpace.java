package com.galtaren.spaces;

// Placeholder for a space that is resolved lazily

public class UnresolvedSpace {
    /**
     * The metaspace is fixed at construction.
     */
    final UnresolvedMetaspace metaspace;
    
    
    public UnresolvedSpace(UnresolvedMetaspace metaspace) {
        this.metaspace = metaspace;
    }
    
    /**
     * Always returns null.
     */
    private Space resolveSpace(Namespace ns) {
        return null;
    }
}
