/*
 * Chart types for single-result gadgets; the only one is a plain number.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum GadgetSingleChartType {

    NUMBER
}
