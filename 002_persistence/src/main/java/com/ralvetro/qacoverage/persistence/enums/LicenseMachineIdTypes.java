/*
 * How a license identifies its machine: by MAC address or by IP address.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum LicenseMachineIdTypes {
    MAC_ADDRESS,
    IP_ADDRESS
}
