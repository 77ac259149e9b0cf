/*
 * Refresh frequency choices: fifteen, thirty, forty-five or sixty.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum RefreshFrequency {
    FIFTEEN,
    THIRTY,
    FORTY_FIVE,
    SIXTY
}
