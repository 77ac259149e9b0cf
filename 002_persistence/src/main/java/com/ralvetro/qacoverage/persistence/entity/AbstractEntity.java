/*
 * Gives every mapped entity a UUID key that Hibernate generates on insert, plus creation and
 * last-update timestamps that JPA lifecycle callbacks set. Through @MappedSuperclass each subclass
 * table carries id, created_at and updated_at. The timestamps pass through
 * TimestampMicrosConverter, so they keep their fraction of a second. isEqualTo compares persisted
 * identity only, so two unsaved instances are never equal.
 */
package com.ralvetro.qacoverage.persistence.entity;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.hibernate.annotations.GenericGenerator;

/**
 * Base of every entity: a generated UUID id stored as BINARY(16), the creation date and the date
 * of the last update. Serializable because users (and what they reach) are stored inside the
 * serialized OAuth2 authentication.
 */
@MappedSuperclass
public abstract class AbstractEntity implements Serializable {

    /**
     * Kept fixed so that serialized instances can still be deserialized; changing it makes already
     * stored serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Generated on insert. BINARY(16) is what Hibernate binds a java.util.UUID to, so native
     * queries that pass the UUID as a parameter match it; join columns take the same type.
     */
    @Id
    @GeneratedValue(generator = "uuid2")
    @GenericGenerator(name = "uuid2", strategy = "org.hibernate.id.UUIDGenerator")
    @Column(name = "id", columnDefinition = "BINARY(16)", updatable = false, nullable = false)
    private UUID id;

    /**
     * Set when the row is inserted; the column is never updated afterwards.
     */
    @Column(name = "created_at", updatable = false, columnDefinition = "DATETIME(6)")
    @Convert(converter = TimestampMicrosConverter.class)
    private Timestamp createdAt;

    /**
     * Null until the row is first updated.
     */
    @Column(name = "updated_at", columnDefinition = "DATETIME(6)")
    @Convert(converter = TimestampMicrosConverter.class)
    private Timestamp updatedAt;

    @PrePersist
    protected void onCreate() {
        // Runs just before the first insert and overwrites any value given through setCreatedAt.
        // System.currentTimeMillis gives milliseconds, so the last three of the six stored
        // fractional digits are always zero.
        createdAt = new Timestamp(System.currentTimeMillis());
    }

    @PreUpdate
    protected void onUpdate() {
        // Fires only when Hibernate flushes a change to a managed entity, so an entity that is
        // never modified after insert keeps updatedAt null.
        updatedAt = new Timestamp(System.currentTimeMillis());
    }

    public UUID getId() {
        return id;
    }

    /**
     * A null id makes the next save insert a new row.
     */
    public void setId(UUID id) {
        this.id = id;
    }

    public Timestamp getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Timestamp createdAt) {
        // Because created_at is not updatable, a value set after the insert is never written back
        // to the row.
        this.createdAt = createdAt;
    }

    public Timestamp getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Timestamp updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * True when both entities are stored with the same id; false when either id is null.
     */
    public boolean isEqualTo(AbstractEntity other) {
        return other != null && id != null && id.equals(other.getId());
    }
}
