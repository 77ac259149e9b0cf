/*
 * JPA entity for a category that board columns point to, with a name the mapping marks unique, a
 * color string and two flags. ProjectMenuSprintColumn refers to it many-to-one, so many columns
 * can share one category, and nothing in this class refers back.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;

@Entity(name = "qacoverage_sprint_column_category")
public class SprintColumnCategory extends AbstractEntity {

    @Column(name = "name", unique = true)
    private String name;

    @Column(name = "color")
    private String color;

    /**
     * Stored as bit; its accessors are isUnique and setUnique, so bean-style tools see the
     * property as unique.
     */
    @Column(name = "is_unique", columnDefinition = "bit")
    private boolean isUnique;

    /**
     * Category-level flag, kept apart from the flag of the same name on each column.
     */
    @Column(name = "can_be_deleted", columnDefinition = "bit")
    private boolean canBeDeleted;

    /**
     * Arguments come in the order name, isUnique, canBeDeleted, color, which differs from the
     * field order.
     */
    public SprintColumnCategory(String name, boolean isUnique, boolean canBeDeleted, String color) {
        this.name = name;
        this.isUnique = isUnique;
        this.canBeDeleted = canBeDeleted;
        this.color = color;
    }

    public String getColor() {
        return this.color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isUnique() {
        return isUnique;
    }

    public void setUnique(boolean unique) {
        isUnique = unique;
    }

    public boolean isCanBeDeleted() {
        return this.canBeDeleted;
    }

    public void setCanBeDeleted(boolean canBeDeleted) {
        this.canBeDeleted = canBeDeleted;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SprintColumnCategory() {
    }
}
