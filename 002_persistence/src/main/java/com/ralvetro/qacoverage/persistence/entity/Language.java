/*
 * Maps an application language as a code plus a display name; MailTemplate refers to it by foreign
 * key.
 */
package com.ralvetro.qacoverage.persistence.entity;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * A language the application is offered in, such as code "EN", name "English".
 */
@Entity(name = "qacoverage_language")
public class Language extends AbstractEntity {

    @Column(name = "code")
    private String code;

    @Column(name = "name")
    private String name;

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public Language() {
    }

    /**
     * Stores code and name exactly as given, with no case change and no check for duplicates.
     */
    public Language(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
