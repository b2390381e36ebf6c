package com.galtaren.spaces.serialize.scanned;

import com.galtaren.spaces.serialize.ClassSerializer;
import com.galtaren.spaces.serialize.FieldSerializer;
import com.galtaren.spaces.serialize.StringSerializer;

/**
 * Only the class path scanner registers this class, so its wrapper name is known only after a
 * scan.
 */
@ClassSerializer(name = "note")
public class Note {

    /**
     * tx is the only field, so a scanned Note holds just its text under that short name.
     */
    @FieldSerializer(shortName = "tx", serializeUsing = StringSerializer.class)
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
