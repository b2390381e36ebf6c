package com.galtaren.spaces;

/**
 * Contract for entities stored in a space: an id for lookup, a version for optimistic locking and
 * a namespace for ownership.
 */
public interface SpaceEntity {

    /**
     * To be used for searching the entity within the Operational Datastore.
     */
    public String get_id();

    /**
     * To be used for searching the entity within the Operational Datastore.
     */
    public void set_id(String id);

    /**
     * To be used for optimistic locking around entities. This must be defined as
     * field within the class which extends this interface. An operation on this
     * object results in incrementing of this field.
     */
    public long getVersionId();

    /**
     * To be used for optimistic locking around entities. This must be defined as
     * field within the class which extends this interface. An operation on this
     * object results in incrementing of this field.
     */
    public void setVersionId(long versionId);

    /**
     * To be used for namespacing the entity in terms of client it belongs to
     */
    public String getNamespaceName();

    /**
     * To be used for namespacing the entity in terms of client it belongs to
     */
    public void setNamespaceName(String namespaceName);
    

    /**
     * To be used for optimistic locking around entities. This must be called as
     * a part of the set methods. So that, we see a new versionId being incremented
     * every time we update a spaceEntity
     */
    public void incVersionId();
}
