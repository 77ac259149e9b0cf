/*
 * Maps a feature by its name alone; this class holds no link to packages or accounts.
 */
package com.ralvetro.qacoverage.persistence.feature.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * A feature that packages and accounts can include. The name is a Features constant, or its
 * encoded form on an on-premise installation.
 */
@Entity(name = "qacoverage_feature")
public class Feature extends AbstractEntity {

    @Column(name = "name")
    private String name;

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public Feature() {
    }

    /**
     * Stores the name as given; no encoding is applied here.
     */
    public Feature(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
