/*
 * Carries one mail template as four unchecked strings; unlike most of these request bodies its
 * fields are private, so only the getters and setters reach them.
 */
package com.ralvetro.qacoverage.rest.system.parameter.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A mail template to add or replace: its type, language, subject and content.
 */
@ApiModel(value = "MailTemplateData", description = "Mail Template Data Model")
public class MailTemplateData {

    /**
     * Free text; the set of template types is not checked here.
     */
    @ApiModelProperty(position = 1, value = "type", example = "type")
    private String type;

    /**
     * Free text, e.g. "en"; nothing here checks it against the supported languages.
     */
    @ApiModelProperty(position = 2, value = "language", example = "en / fr")
    private String language;

    @ApiModelProperty(position = 3, value = "subject", example = "subject")
    private String subject;

    /**
     * Stored as given, with no escaping or placeholder check.
     */
    @ApiModelProperty(position = 4, value = "content", example = "content")
    private String content;

    public MailTemplateData() {
    }

    /**
     * All four are Strings in the order type, language, subject, content; a swap compiles
     * silently.
     */
    public MailTemplateData(String type, String language, String subject, String content) {
        this.type = type;
        this.language = language;
        this.subject = subject;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
