/*
 * An empty type; UnresolvedSpace holds one as its metaspace reference.
 */
package com.galtaren.spaces;

public class UnresolvedMetaspace {

}
