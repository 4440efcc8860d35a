/*
 * Wraps one list row as a tagged entry. Each entry gets a fresh random UUID and a ListItemType
 * target, plus at most one of an Order payload, an OrderItem state or a String tag, depending on
 * which constructor built it. Equality and hashing cover all five fields.
 */
package com.es.CEdev.models.inventory;

import java.util.Objects;
import java.util.UUID;

import com.es.CEdev.models.list.Order;
import com.es.CEdev.enums.ListItemType;

public class ListEntry {
    /**
     * Every constructor draws a new random id, so two entries built separately compare unequal
     * even when their content is identical. The target enum is compared by identity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ListEntry listEntry = (ListEntry) o;
        return Objects.equals(getId(), listEntry.getId()) && Objects.equals(getPayload(), listEntry.getPayload()) && Objects.equals(getItemState(), listEntry.getItemState()) && getTarget() == listEntry.getTarget() && Objects.equals(getTag(), listEntry.getTag());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getPayload(), getItemState(), getTarget(), getTag());
    }

    private UUID id;
    private Order payload;
    private OrderItem itemState;
    private ListItemType target;
    private String tag;

    /**
     * Leaves payload, itemState and tag null, and each other constructor fills only its own one of
     * them.
     */
    public ListEntry(ListItemType lt) {
        this.id = UUID.randomUUID();
        target = lt;
    }

    public ListEntry(ListItemType lt, String tag) {
        this.id = UUID.randomUUID();
        target = lt;
        this.tag = tag;
    }

    public ListEntry(Order entity, ListItemType lt) {
        this.id = UUID.randomUUID();
        payload = entity;
        target = lt;
    }

    public ListEntry(OrderItem itemState, ListItemType lt) {
        this.id = UUID.randomUUID();
        this.itemState = itemState;
        this.target = lt;
    }

    public UUID getId() {
        return id;
    }

    public Order getPayload() {
        return payload;
    }

    public OrderItem getItemState() {
        return itemState;
    }

    public ListItemType getTarget() {
        return target;
    }

    public String getTag() {
        return tag;
    }
}
