/*
 * Kinds of entity an avatar image can belong to.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum AvatarTypes {
    USER,
    TOPIC_TYPE,
    PROJECT,
    STATUS_FIELD,
    EXECUTION_STATUS,
    TRACEABILITY_TOPIC_LINK_TYPE,
    GADGET,
    INTEGRATION
}
