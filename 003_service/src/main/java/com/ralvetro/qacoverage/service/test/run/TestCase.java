/*
 * JAXB binding for one testcase element of a JUnit-style report. name and status come from
 * attributes, while failure, error and skipped hold the text of optional child elements. getStatus
 * merges these into one outcome string and prefers the explicit attribute when it is present.
 */
package com.ralvetro.qacoverage.service.test.run;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One testcase element of a Katalon report, e.g.
 * {@code <testcase name="Test Cases/TC12_login" status="PASSED"/>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TestCase {

    /**
     * Kept exactly as written, e.g. Test Cases/TC12_login, with no trimming or splitting.
     */
    @XmlAttribute(name = "name")
    private String name;

    /**
     * Katalon writes PASSED, FAILED, ERROR or INCOMPLETE here.
     */
    @XmlAttribute(name = "status")
    private String status;

    /**
     * Plain JUnit children, read only when the status attribute is missing.
     */
    @XmlElement(name = "failure")
    private String failure;

    /**
     * Only whether this is non-null matters to getStatus, not its content.
     */
    @XmlElement(name = "error")
    private String error;

    @XmlElement(name = "skipped")
    private String skipped;

    public String getName() {
        return name;
    }

    /**
     * The status attribute; without it the status follows the JUnit children: ERROR for an error,
     * FAILED for a failure, SKIPPED for skipped, else PASSED.
     */
    public String getStatus() {
        if (status != null) {
            return status;
        }
        // The order of checks matters: a testcase with both error and failure children reports
        // ERROR, and skipped counts only when neither is present.
        if (error != null) {
            return "ERROR";
        }
        if (failure != null) {
            return "FAILED";
        }
        return skipped != null ? "SKIPPED" : "PASSED";
    }
}
