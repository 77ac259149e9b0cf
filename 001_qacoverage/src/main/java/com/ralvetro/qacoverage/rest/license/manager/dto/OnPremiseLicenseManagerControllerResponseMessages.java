/*
 * Defines nine constants with no fields or methods, so code relies only on their names and
 * declaration order.
 */
package com.ralvetro.qacoverage.rest.license.manager.dto;

public enum OnPremiseLicenseManagerControllerResponseMessages {
    
    INVALID_DATA,
    LICENSE_GENERATED,
    INVALID_MACHINE_ID_FORMAT,
    LICENSE_GENERATION_ERROR,
    DATABASE_CONFIGURED, 
    CONFIGURATION_ALREADY_DONE,
    MACHINE_ID_ALREADY_USED,
    WRONG_CREDENTIALS,
    MACHINE_ID_MISMATCH_ACCOUNT,
}
