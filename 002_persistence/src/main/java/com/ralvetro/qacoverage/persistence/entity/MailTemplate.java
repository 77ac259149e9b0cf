/*
 * Stores one mail's subject and HTML body for a template type and a language. The language is
 * reached lazily through a required foreign key.
 */
package com.ralvetro.qacoverage.persistence.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * The subject and HTML body of one mail type (a MailTemplateTypes name) in one language.
 */
@Entity(name = "qacoverage_mail_template")
public class MailTemplate extends AbstractEntity {

    @Column(name = "subject")
    private String subject;

    /**
     * Plain text rather than an enum, so any string is accepted, and a lookup by type must use the
     * name as it was stored.
     */
    @Column(name = "type")
    private String type;

    /**
     * MEDIUMTEXT allows bodies well beyond the 64 KB that a TEXT column holds.
     */
    @Column(name = "content", columnDefinition = "MEDIUMTEXT")
    private String content;

    /**
     * Lazy, so calling getLanguage outside an open session can fail with a lazy initialization
     * error. nullable=false means a template must have a language before it is saved.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Language_Id", nullable = false)
    private Language language;

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public MailTemplate() {
    }

    /**
     * The relation has no cascade, so the given language must already be persisted or the insert
     * fails.
     */
    public MailTemplate(String subject, String type, String content, Language language) {
        this.subject = subject;
        this.type = type;
        this.content = content;
        this.language = language;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }
}
