/*
 * Categories of stored media, from user avatars and logos to invoices, exports and licenses.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum MediaTypes {
    USER_AVATAR,
    LOGO,
    PROJECT_ICON,
    TOPIC_ATTACHMENT,
    STATUS_FIELD,
    INVOICE,
    TRACEABILITY_TOPIC_LINK_TYPE,
    TOPIC_EXPORT,
    PROJECT_TMP_FILE,
    LICENSE
}
