package com.ralvetro.qacoverage.rest.backOffice.notification.dto;

/**
 * Notification mail controller handled exceptions messages
 */
public enum BackOfficeNotificationMailControllerResponseMessages {
    /**
     * Constants go to clients through name(), so renaming one changes the response text.
     */
    INVALID_DATA, MAIL_NOT_FOUND,MAIL_UPDATED,MAIL_ADDED,MAILS_DELETED
}
