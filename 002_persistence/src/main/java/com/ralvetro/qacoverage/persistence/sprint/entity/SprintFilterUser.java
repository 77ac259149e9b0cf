/*
 * A JPA link entity tying one user to one sprint filter. It holds the foreign keys behind the
 * filter's user list.
 */
package com.ralvetro.qacoverage.persistence.sprint.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(
        name = "qacoverage_sprint_filter_user"
)
public class SprintFilterUser extends AbstractEntity {

    @ManyToOne(
            fetch = FetchType.LAZY
    )
    @JoinColumn(
            name = "FK_User_Id",
            nullable = true,
            insertable = true,
            updatable = true
    )
    private User user;

    /**
     * Owning side of SprintFilter.sprintFilterUsers. When this is null, the link is saved without
     * a filter.
     */
    @ManyToOne(
            fetch = FetchType.LAZY
    )
    @JoinColumn(
            name = "FK_Sprint_Filter_Id",
            nullable = true,
            insertable = true,
            updatable = true
    )
    private SprintFilter sprintFilter;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public SprintFilter getSprintFilter() {
        return sprintFilter;
    }

    public void setSprintFilter(SprintFilter sprintFilter) {
        this.sprintFilter = sprintFilter;
    }

    /**
     * Takes the user first and then the filter, the reverse of the topic type link. It does not
     * add itself to the filter's list.
     */
    public SprintFilterUser(User user, SprintFilter sprintFilter) {
        this.user = user;
        this.sprintFilter = sprintFilter;
    }

    public SprintFilterUser() {}
}
