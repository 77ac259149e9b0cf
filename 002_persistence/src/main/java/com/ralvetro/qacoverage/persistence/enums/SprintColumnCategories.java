/*
 * Sprint board column categories, each carrying a uniqueness flag, a deletable flag and a hex
 * display color. Only TO_DO is unique, and only IN_PROGRESS can be deleted.
 */
package com.ralvetro.qacoverage.persistence.enums;

public enum SprintColumnCategories {

    TO_DO(true, false, "#ff8500"),
    IN_PROGRESS(false, true, "#2dc1e1"),
    DONE(false, false, "#569515");


    private boolean isUnique;

    private boolean canBeDeleted;

    private String color;

    SprintColumnCategories(boolean isUnique, boolean canBeDeleted, String color) {
        this.isUnique = isUnique;
        this.canBeDeleted = canBeDeleted;
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public boolean isUnique() {
        return isUnique;
    }

    public boolean isCanBeDeleted() {
        return canBeDeleted;
    }
}
