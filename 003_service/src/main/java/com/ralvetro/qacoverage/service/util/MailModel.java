/*
 * Holds the data for one templated email: recipient addresses, language, subject, template type,
 * the values fed into the template, and an optional attachment path and file name. MailingService
 * takes it in sendMailWithTemplate and sendMailWithTemplateAndAttachment, and every field is set
 * through a constructor or setter and read back unchanged.
 */
package com.ralvetro.qacoverage.service.util;

import java.util.Map;

public class MailModel {
    /**
     * The array is stored and returned as given, not copied, so later changes by a caller show up
     * here.
     */
    private String[] mailTo;
    private String language;
    private String subject;
    private String templateType;
    /**
     * Keys and values for the template body; the map is kept by reference, so entries added after
     * construction are still seen.
     */
    private Map<String, Object> emailBodyValue;
    private String attachmentPath;
    private String attachmentFileName;

    public String getLanguage() {
        return language;
    }

    public String getAttachmentFileName() {
        return attachmentFileName;
    }

    public void setAttachmentFileName(String attachmentFileName) {
        this.attachmentFileName = attachmentFileName;
    }

    public MailModel(String[] mailTo, String language, String subject, String templateType, Map<String, Object> emailBodyValue, String attachmentPath, String attachmentFileName) {
        this.mailTo = mailTo;
        this.language = language;
        this.subject = subject;
        this.templateType = templateType;
        this.emailBodyValue = emailBodyValue;
        this.attachmentPath = attachmentPath;
        this.attachmentFileName = attachmentFileName;
    }




    public String getAttachmentPath() {
        return attachmentPath;
    }

    public void setAttachmentPath(String attachmentPath) {
        this.attachmentPath = attachmentPath;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Leaves every field null, so callers must fill them through the setters.
     */
    public MailModel() {
    }

    public String[] getMailTo() {
        return mailTo;
    }

    public void setMailTo(String[] mailTo) {
        this.mailTo = mailTo;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTemplateType() {
        return templateType;
    }



    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Map<String, Object> getEmailBodyValue() {
        return emailBodyValue;
    }



    public void setEmailBodyValue(Map<String, Object> emailBodyValue) {
        this.emailBodyValue = emailBodyValue;
    }

    /**
     * Sets only the first five fields; attachmentPath and attachmentFileName stay null unless set
     * later.
     */
    public MailModel(String[] mailTo, String language, String subject, String templateType, Map<String, Object> emailBodyValue
     ) {
        this.mailTo = mailTo;
        this.language = language;
        this.subject = subject;
        this.templateType = templateType;
        this.emailBodyValue = emailBodyValue;
      
    }

}
