/*
 * Maps a topic type owned by one account, with a name, a long description, a required category and
 * an optional avatar. Screens are attached through TopicTypeScreen link entities rather than
 * through a direct many-to-many relation, so getTopicScreens builds the screen list from those
 * links on each call. getTopicCategory reaches one level further, through the type's category, so
 * callers do not have to walk that chain themselves.
 */
package com.ralvetro.qacoverage.persistence.topic.type.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * A topic type of an account (for example "Functional Requirement"), in one topic type category.
 */
@Entity(name = "qacoverage_topic_type")
public class TopicType extends AbstractEntity {

    @Column(name = "name")
    private String name;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    /**
     * Required: the column is non-null, so a type cannot be saved without an account.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Id", nullable = false)
    private Account account;

    /**
     * Required as well: the category column is non-null, and getTopicCategory depends on it being
     * set.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Type_Category_Id", nullable = false)
    private TopicTypeCategory topicTypeCategory;

    /**
     * Optional: the column allows null, so a type may have no avatar.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Avatar_Id")
    private Avatar avatar;

    /**
     * Inverse side of TopicTypeScreen.topicType; the screen links are managed on their own.
     */
    @OneToMany(mappedBy = "topicType")
    private List<TopicTypeScreen> topicTypeScreens = new ArrayList<>();

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public TopicType() {
    }

    public TopicType(String name, String description, Account account, TopicTypeCategory topicTypeCategory,
            Avatar avatar) {
        this.name = name;
        this.description = description;
        this.account = account;
        this.topicTypeCategory = topicTypeCategory;
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public TopicTypeCategory getTopicTypeCategory() {
        return topicTypeCategory;
    }

    public void setTopicTypeCategory(TopicTypeCategory topicTypeCategory) {
        this.topicTypeCategory = topicTypeCategory;
    }

    /**
     * The topic category of this type's category.
     */
    public TopicCategory getTopicCategory() {
        // Throws NullPointerException when the category is unset, as on an instance from the
        // no-argument constructor that has not been filled yet. Each call may also trigger loading
        // of the lazy category.
        return topicTypeCategory.getTopicCategory();
    }

    public Avatar getAvatar() {
        return avatar;
    }

    public void setAvatar(Avatar avatar) {
        this.avatar = avatar;
    }

    public List<TopicTypeScreen> getTopicTypeScreens() {
        // Returns the live mapped list, not a copy. Adding to it does not persist any link,
        // because this is the inverse side.
        return topicTypeScreens;
    }

    /**
     * The screens this type is linked to, one entry per link.
     */
    public List<TopicScreen> getTopicScreens() {
        // Builds a new list on each call, so changing it does not touch the links. Iterating may
        // load the links and then each linked screen.
        return topicTypeScreens.stream().map(TopicTypeScreen::getTopicScreen).collect(Collectors.toList());
    }
}
