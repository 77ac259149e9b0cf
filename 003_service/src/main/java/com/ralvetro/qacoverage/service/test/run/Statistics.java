/*
 * JAXB mapping of a statistics XML block into three lists of Stat entries, grouped as total, tag
 * and suite.
 */
package com.ralvetro.qacoverage.service.test.run;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * FIELD access makes JAXB bind the private fields directly, so the annotations on the fields take
 * effect and the accessors are ignored for mapping.
 */
@XmlAccessorType(XmlAccessType.FIELD)
class Statistics {

    /**
     * Each list maps to a wrapper element with repeated stat children, for example a total element
     * containing several stat elements. A missing wrapper leaves the list null.
     */
    @XmlElementWrapper(name = "total")
    @XmlElement(name = "stat")
    private List<Stat> totalStats;

    @XmlElementWrapper(name = "tag")
    @XmlElement(name = "stat")
    private List<Stat> tagStats;

    @XmlElementWrapper(name = "suite")
    @XmlElement(name = "stat")
    private List<Stat> suiteStats;

    public List<Stat> getTotalStats() {
        return totalStats;
    }

    public void setTotalStats(List<Stat> totalStats) {
        this.totalStats = totalStats;
    }

    public List<Stat> getTagStats() {
        return tagStats;
    }

    public void setTagStats(List<Stat> tagStats) {
        this.tagStats = tagStats;
    }

    public List<Stat> getSuiteStats() {
        return suiteStats;
    }

    public void setSuiteStats(List<Stat> suiteStats) {
        this.suiteStats = suiteStats;
    }
}
