/*
 * Order entity holding a customer name and an amount, each with a short field name ("cust", "amt")
 * that the example's and tests' queries and aggregations use. The three-argument constructor also
 * fills the inherited id, the namespace "shop" and version 1.
 */
package com.galtaren.spaces.example;

import com.galtaren.spaces.DefaultSpaceEntity;
import com.galtaren.spaces.serialize.ClassSerializer;
import com.galtaren.spaces.serialize.DoubleSerializer;
import com.galtaren.spaces.serialize.FieldSerializer;
import com.galtaren.spaces.serialize.StringSerializer;

/**
 * An entity of the example: its id, namespace and version come from DefaultSpaceEntity.
 */
@ClassSerializer(name = "order")
public class Order extends DefaultSpaceEntity {

    /**
     * Criteria and groupings refer to this field as "cust", not "customer", so changing shortName
     * changes what those queries must name.
     */
    @FieldSerializer(shortName = "cust", serializeUsing = StringSerializer.class)
    private String customer;

    @FieldSerializer(shortName = "amt", serializeUsing = DoubleSerializer.class)
    private double amount;

    public Order() {
    }

    /**
     * Every order built here starts in namespace shop at version 1. A caller saving a later
     * version passes that version with its save, as SpacesExample and MetaspacesTest do.
     */
    public Order(String id, String customer, double amount) {
        set_id(id);
        setNamespaceName("shop");
        setVersionId(1);
        this.customer = customer;
        this.amount = amount;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    @Override
    public String toString() {
        return "Order{_id=" + get_id() + ", ns=" + getNamespaceName() + ", version=" + getVersionId()
                + ", customer=" + customer + ", amount=" + amount + "}";
    }
}
