/*
 * Maps a user interface theme row: a display name, the identifiant value and a default flag.
 */
package com.ralvetro.qacoverage.persistence.user.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * A user interface theme: a display name and the identifiant the front end knows it by. One theme
 * is flagged as the default for new users.
 */
@Entity(name = "qacoverage_theme")
public class Theme extends AbstractEntity {

    @Column(name = "name")
    private String name;

    @Column(name = "identifiant")
    private String identifiant;

    /**
     * Nothing in this entity limits how many themes carry this flag.
     */
    @Column(name = "is_default")
    private boolean isDefault;

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public Theme() {
    }

    /**
     * Performs no checks, so a null name or identifiant is stored as null.
     */
    public Theme(String name, String identifiant, boolean isDefault) {
        this.name = name;
        this.identifiant = identifiant;
        this.isDefault = isDefault;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentifiant() {
        return identifiant;
    }

    public void setIdentifiant(String identifiant) {
        this.identifiant = identifiant;
    }

    /**
     * The getter isDefault and the setter setDefault follow the JavaBeans pattern for a boolean
     * property named default.
     */
    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
