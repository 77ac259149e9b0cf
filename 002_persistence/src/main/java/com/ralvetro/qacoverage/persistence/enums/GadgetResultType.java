/*
 * Whether a gadget yields a single result or multiple results.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum GadgetResultType {
    SINGLE_RESULT,
    MULTIPLE_RESULT
}
