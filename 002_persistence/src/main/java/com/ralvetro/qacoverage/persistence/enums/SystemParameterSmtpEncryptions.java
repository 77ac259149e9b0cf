/*
 * SMTP encryption choices for system parameters: SSL or TLS.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum SystemParameterSmtpEncryptions {
    SSL,
    TLS
}
