/*
 * Test automation frameworks known for Jenkins jobs: Robot, Katalon and Cypress.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum JenkinsAutomationFrameworks {
    ROBOT,
    KATALON,
    CYPRESS
}
