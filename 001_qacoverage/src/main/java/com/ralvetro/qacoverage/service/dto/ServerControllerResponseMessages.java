/*
 * Three fixed constants, with no fields or methods of their own.
 */
package com.ralvetro.qacoverage.service.dto;

public enum ServerControllerResponseMessages {
    SERVER_INFO_UNAVAILABLE,
    UPDATER_FAILED,
    UPDATE_STARTED
}
