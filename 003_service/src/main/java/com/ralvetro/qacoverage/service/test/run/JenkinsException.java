/*
 * Checked exception that carries only a message and keeps no cause.
 */
package com.ralvetro.qacoverage.service.test.run;

public class JenkinsException extends Exception {

    public JenkinsException(String errorMessage) {
        super(errorMessage);
    }
}
