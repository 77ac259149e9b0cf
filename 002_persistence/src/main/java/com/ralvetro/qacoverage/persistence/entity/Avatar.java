/*
 * Maps one catalogue image to a row that holds its file name, its type and a lookup key. The
 * three-argument constructor builds an unsaved avatar; its id and creation time are filled on
 * insert.
 */
package com.ralvetro.qacoverage.persistence.entity;

import com.ralvetro.qacoverage.persistence.enums.AvatarTypes;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * An image of the shared avatar catalogue (universal-avatars/&lt;type&gt;/&lt;fileName&gt; on the
 * FTP server), found by its key.
 */
@Entity(name = "qacoverage_avatar")
public class Avatar extends AbstractEntity {

    @Column(name = "file_name")
    private String fileName;

    /**
     * Stored by constant name.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private AvatarTypes type;

    /**
     * The column is avatar_key because KEY is a reserved word in SQL.
     */
    @Column(name = "avatar_key")
    private String key;

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public Avatar() {
    }

    /**
     * The id stays null, so saving this instance inserts a new row rather than updating one.
     */
    public Avatar(String fileName, AvatarTypes type, String key) {
        this.fileName = fileName;
        this.type = type;
        this.key = key;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Reading a row whose stored name matches no AvatarTypes constant fails, so renaming a
     * constant breaks existing rows.
     */
    public AvatarTypes getType() {
        return type;
    }

    public void setType(AvatarTypes type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
