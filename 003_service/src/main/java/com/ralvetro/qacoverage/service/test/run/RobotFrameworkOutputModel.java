/*
 * JAXB binding for the root element of a Robot Framework report, of which only the statistics
 * child is mapped, into a Statistics object.
 */
package com.ralvetro.qacoverage.service.test.run;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of a Robot Framework output.xml. Only the statistics element is bound; suites, tests and
 * errors are skipped by the unmarshaller.
 */
@XmlRootElement(name = "robot")
@XmlAccessorType(XmlAccessType.FIELD)
public class RobotFrameworkOutputModel {

    /**
     * Stays null when the report has no statistics element.
     */
    @XmlElement(name = "statistics")
    private Statistics statistics;

    /**
     * Package-private, so only classes in this package read it, and they must allow for null.
     */
    Statistics getStatistics() {
        return statistics;
    }
}
