/*
 * Base SpaceEntity holding an id, a namespace name and a version number. Each field carries a
 * FieldSerializer giving its short stored name and serializer. @ID and @VersionID mark the id and
 * version fields, and only the version field lists a view, AllViews.
 */
package com.galtaren.spaces;

import com.galtaren.spaces.serialize.AllViews;
import com.galtaren.spaces.serialize.ClassSerializer;
import com.galtaren.spaces.serialize.FieldSerializer;
import com.galtaren.spaces.serialize.ID;
import com.galtaren.spaces.serialize.LongSerializer;
import com.galtaren.spaces.serialize.StringSerializer;
import com.galtaren.spaces.serialize.VersionID;

@ClassSerializer(name = "dse")
public class DefaultSpaceEntity implements SpaceEntity {

    @ID
    @FieldSerializer(shortName = "_id", serializeUsing = StringSerializer.class)
    private String _id;
    @FieldSerializer(shortName = "nssh", serializeUsing = StringSerializer.class)
    private String namespaceName;
    @VersionID
    @FieldSerializer(shortName = "vId", serializeUsing = LongSerializer.class, views = AllViews.class)
    private long versionId;

    public String getNamespaceName() {
        return namespaceName;
    }

    public void setNamespaceName(String namespaceName) {
        this.namespaceName = namespaceName;
    }

    /**
     * Increments in place; a new instance starts at version 0, so the first call makes it 1.
     */
    public void incVersionId() {
        this.versionId++;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public long getVersionId() {
        return this.versionId;
    }

    public void setVersionId(long versionId) {
        this.versionId = versionId;
    }
}
