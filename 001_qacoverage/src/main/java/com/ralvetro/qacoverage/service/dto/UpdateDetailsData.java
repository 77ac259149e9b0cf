/*
 * Plain mutable holder that pairs a version number with a has-updates flag.
 */
package com.ralvetro.qacoverage.service.dto;

public class UpdateDetailsData {

    /**
     * Boxed, so unlike hasUpdates it can be null.
     */
    private Long version;
    private boolean hasUpdates;

    /**
     * Leaves version null and hasUpdates false until the setters run.
     */
    public UpdateDetailsData() {
    }

    public UpdateDetailsData(Long version, boolean hasUpdates) {
        this.version = version;
        this.hasUpdates = hasUpdates;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public boolean isHasUpdates() {
        return hasUpdates;
    }

    public void setHasUpdates(boolean hasUpdates) {
        this.hasUpdates = hasUpdates;
    }
}
