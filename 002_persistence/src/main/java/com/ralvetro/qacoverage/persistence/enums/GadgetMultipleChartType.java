/*
 * Chart types available to gadgets that produce multiple results.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum GadgetMultipleChartType {

    AREA,
    BAR,
    DOUGHNUT,
    FUNNEL,
    HORIZONTAL_BAR,
    LINE,
    PIE,
    POLAR,
    RADAR,
    RADIAL_BAR,
    TREEMAP;
}
