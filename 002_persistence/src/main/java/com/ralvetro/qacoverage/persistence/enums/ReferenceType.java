/*
 * Fields a reference can point at: creation time, update time, test case order.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum ReferenceType {

    CREATED_AT,
    UPDATED_AT,
    TC_ORDER

}
