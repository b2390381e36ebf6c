/*
 * A test entity for the serialization handlers. Each written field carries @FieldSerializer with
 * the short name used as its document key and the serializer class for its type. Trade and the
 * nested Party carry @ClassSerializer names, and trade is the wrapper key in the wrapped form.
 * price and side also name the Summary view, which limits a view-based write to them. The
 * remaining fields cover null handling, an Object-typed field marked runtime, a set of nested
 * objects and a final field with no setter; plain getters and setters give the tests access to
 * each field.
 */
package com.galtaren.spaces.serialize;

import com.galtaren.spaces.DefaultSpaceEntity;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An entity with a field of every kind the serializers handle; its id, namespace and version
 * come from DefaultSpaceEntity.
 */
@ClassSerializer(name = "trade")
public class Trade extends DefaultSpaceEntity {

    /**
     * An empty marker: a field joins this view by listing it in views.
     */
    public static class Summary implements SerializationView {
    }

    public enum Side {
        BUY("B"), SELL("S");

        /**
         * toString returns this code, for example S for SELL, rather than the constant's name.
         */
        private final String code;

        Side(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return code;
        }
    }

    /**
     * Written as nested documents: as cp, as elements of legs and as elements of pts.
     */
    @ClassSerializer(name = "party")
    public static class Party {
        /**
         * nm and sh form the last segment of update paths such as cp.nm and legs.1.nm.
         */
        @FieldSerializer(shortName = "nm", serializeUsing = StringSerializer.class)
        private String name;
        @FieldSerializer(shortName = "sh", serializeUsing = DoubleSerializer.class)
        private double share;

        public Party() {
        }

        public Party(String name, double share) {
            this.name = name;
            this.share = share;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public double getShare() {
            return share;
        }

        public void setShare(double share) {
            this.share = share;
        }
    }

    /**
     * Each field is written under its short name, so quantity appears as qty, and likewise for the
     * fields below.
     */
    @FieldSerializer(shortName = "qty", serializeUsing = IntegerSerializer.class)
    private int quantity;
    @FieldSerializer(shortName = "tt", serializeUsing = LongSerializer.class)
    private long tradeTime;
    /**
     * price and side also list Summary, so a Summary write keeps them and leaves the plain fields
     * out.
     */
    @FieldSerializer(shortName = "px", serializeUsing = DoubleSerializer.class, views = Summary.class)
    private double price;
    @FieldSerializer(shortName = "act", serializeUsing = BooleanSerializer.class)
    private boolean active;
    @FieldSerializer(shortName = "cr", serializeUsing = DateSerializer.class)
    private Date created;
    @FieldSerializer(shortName = "side", serializeUsing = EnumSerializer.class, views = Summary.class)
    private Side side;
    /**
     * A single nested Party, written as an embedded document under cp.
     */
    @FieldSerializer(shortName = "cp", serializeUsing = ObjectSerializer.class)
    private Party counterparty;
    /**
     * Lists of objects and lists of strings share ListSerializer; element i of legs has the path
     * legs.i in the update form.
     */
    @FieldSerializer(shortName = "legs", serializeUsing = ListSerializer.class)
    private List<Party> legs;
    @FieldSerializer(shortName = "tags", serializeUsing = ListSerializer.class)
    private List<String> tags;
    @FieldSerializer(shortName = "attrs", serializeUsing = MapSerializer.class)
    private Map<String, String> attributes;
    @FieldSerializer(shortName = "flags", serializeUsing = SetSerializer.class)
    private Set<String> flags;
    /**
     * Party overrides neither equals nor hashCode, so each added instance stays a separate element
     * of this set.
     */
    @FieldSerializer(shortName = "pts", serializeUsing = SetSerializer.class)
    private Set<Party> parties;
    // left null: fields that are written as null, or not at all
    @FieldSerializer(shortName = "grade", serializeUsing = CharacterSerializer.class)
    private Character grade;
    /**
     * serializeIfNull is true here and on broker, but not on grade.
     */
    @FieldSerializer(shortName = "kind", serializeUsing = ClassNameSerializer.class, serializeIfNull = true)
    private Class<?> kind;
    @FieldSerializer(shortName = "bk", serializeUsing = ObjectSerializer.class, serializeIfNull = true)
    private Party broker;
    /**
     * Declared as Object with runtime set; the tests leave it null.
     */
    @FieldSerializer(shortName = "note", serializeUsing = RuntimeSerializer.class, runtime = true)
    private Object note;
    // read only
    @FieldSerializer(shortName = "ag", serializeUsing = ObjectSerializer.class)
    private final Party agent = new Party("desk", 1.0);

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public long getTradeTime() {
        return tradeTime;
    }

    public void setTradeTime(long tradeTime) {
        this.tradeTime = tradeTime;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Side getSide() {
        return side;
    }

    public void setSide(Side side) {
        this.side = side;
    }

    public Party getCounterparty() {
        return counterparty;
    }

    public void setCounterparty(Party counterparty) {
        this.counterparty = counterparty;
    }

    public List<Party> getLegs() {
        return legs;
    }

    public void setLegs(List<Party> legs) {
        this.legs = legs;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public Set<String> getFlags() {
        return flags;
    }

    public void setFlags(Set<String> flags) {
        this.flags = flags;
    }

    public Set<Party> getParties() {
        return parties;
    }

    public void setParties(Set<Party> parties) {
        this.parties = parties;
    }

    public Character getGrade() {
        return grade;
    }

    public void setGrade(Character grade) {
        this.grade = grade;
    }

    public Class<?> getKind() {
        return kind;
    }

    public void setKind(Class<?> kind) {
        this.kind = kind;
    }

    public Party getBroker() {
        return broker;
    }

    public void setBroker(Party broker) {
        this.broker = broker;
    }

    public Object getNote() {
        return note;
    }

    public void setNote(Object note) {
        this.note = note;
    }

    /**
     * Returns the Party created with this Trade; the reference never changes.
     */
    public Party getAgent() {
        return agent;
    }
}
