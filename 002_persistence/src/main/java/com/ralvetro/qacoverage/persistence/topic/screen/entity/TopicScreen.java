/*
 * Maps a screen entity that belongs to an Account and holds a tree of layout data: screen, then
 * rows, then containers, then container fields, each of which may point at a TopicField. It also
 * links the screen to topic types through TopicTypeScreen entries. The flattening getters walk
 * rows in list order, take each row's containers sorted by container order, then each container's
 * fields sorted by field order. Each child's reference to its parent must be set before
 * persisting, because every child's join column is non-null. addTopicScreenRow and the list
 * constructor set that reference, but setTopicScreenRows does not, so rows passed to it must
 * already point here.
 */
package com.ralvetro.qacoverage.persistence.topic.screen.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity(name = "qacoverage_topic_screen")
public class TopicScreen extends AbstractEntity  {
    @Column(name = "name")
    private String name;

    /**
     * The TEXT column type lets the description grow beyond the default length of a varchar
     * column.
     */
    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    // Account to which the screen belongs
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Id", nullable = false, insertable = true, updatable = true)
    private Account account;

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

    // Rows of the screen
    @OneToMany(mappedBy = "topicScreen", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<TopicScreenRow> topicScreenRows = new ArrayList<>();


    /**
     * Without orphan removal, dropping an entry from this list does not delete it. Cascade ALL
     * still carries persist and delete of the screen through to the entries.
     */
    @OneToMany(mappedBy = "topicScreen", cascade = CascadeType.ALL, orphanRemoval = false)
    private List<TopicTypeScreen> topicTypeScreens = new ArrayList<>();

    /**
     * The row list has orphan removal, so a row taken out here is deleted on flush, along with its
     * containers and fields through their cascades. The reference back to this screen is cleared
     * so both sides agree.
     */
    public void removeTopicScreenRow(TopicScreenRow topicScreenRow, int order) {
        this.topicScreenRows.remove(topicScreenRow);
        topicScreenRow.setTopicScreen(null);
    }

    /**
     * The entry is not deleted, because orphan removal is off for this list. Its screen reference
     * is set to null, which detaches it instead.
     */
    public void removeTopicTypeScreen(TopicTypeScreen topicScreenRow) {
        this.topicTypeScreens.remove(topicScreenRow);
        topicScreenRow.setTopicScreen(null);
    }

    public List<TopicTypeScreen> getTopicTypeScreens() {
        return topicTypeScreens;
    }

    /**
     * Replaces the list instance with the caller's list and points every entry back at this
     * screen, so the mapped side stays consistent.
     */
    public void setTopicTypeScreens(List<TopicTypeScreen> topicTypeScreens) {
        this.topicTypeScreens = topicTypeScreens;
        for(TopicTypeScreen topicTypeScreen: topicTypeScreens) {
            topicTypeScreen.setTopicScreen(this);
        }
    }

    /**
     * Returns one topic type per entry, in list order, so duplicate links give duplicate types.
     */
    public List<TopicType> getTopicTypes() {
        List<TopicType> result = this.topicTypeScreens.stream().map(TopicTypeScreen::getTopicType)
                .collect(Collectors.toList());
        return result;
    }

    public List<TopicScreenRow> getTopicScreenRows() {
        return topicScreenRows;
    }

    public void setTopicScreenRows(List<TopicScreenRow> topicScreenRows) {
        this.topicScreenRows = topicScreenRows;
    }

    /**
     * For example, one row with a container of order 1 holding F2 (order 2) and F1 (order 1), and
     * a container of order 0 holding G, yields [G, F1, F2]. Rows are not sorted here. The result
     * holds null wherever a container field has no topic field.
     */
    public List<TopicField> getTopicFields() {
        List<TopicScreenRowContainer> allTopicScreenRowContainers = new ArrayList<>();
        this.topicScreenRows.forEach(item -> allTopicScreenRowContainers.addAll(item.getTopicScreenRowContainers()));

        List<TopicScreenRowContainerField> allTopicScreenRowContainerFields = new ArrayList<>();
        allTopicScreenRowContainers.forEach(container -> allTopicScreenRowContainerFields.addAll(container.getTopicScreenRowContainerFields()));

        return allTopicScreenRowContainerFields.stream().map(TopicScreenRowContainerField::getTopicField)
                .collect(Collectors.toList());
    }

    /**
     * Same walk as getTopicFields, but it returns the link entities themselves in a new list.
     * Changing that list does not change the entity.
     */
    public Collection<TopicScreenRowContainerField> getTopicScreenRowContainerFields() {
        List<TopicScreenRowContainer> allTopicScreenRowContainers = new ArrayList<>();
        this.topicScreenRows.forEach(item -> allTopicScreenRowContainers.addAll(item.getTopicScreenRowContainers()));

        List<TopicScreenRowContainerField> allTopicScreenRowContainerFields = new ArrayList<>();
        allTopicScreenRowContainers.forEach(container -> allTopicScreenRowContainerFields.addAll(container.getTopicScreenRowContainerFields()));
        return allTopicScreenRowContainerFields;
    }

    /**
     * Same order as getTopicFields, keeping only entries whose visible flag is true.
     */
    public List<TopicField> getVisibleTopicFields() {
        List<TopicScreenRowContainer> allTopicScreenRowContainers = new ArrayList<>();
        this.topicScreenRows.forEach(item -> allTopicScreenRowContainers.addAll(item.getTopicScreenRowContainers()));

        List<TopicScreenRowContainerField> allTopicScreenRowContainerFields = new ArrayList<>();
        allTopicScreenRowContainers.forEach(container -> allTopicScreenRowContainerFields.addAll(container.getTopicScreenRowContainerFields()));

        return allTopicScreenRowContainerFields.stream()
                .filter(scField -> scField.isVisible())
                .map(TopicScreenRowContainerField::getTopicField)
                .collect(Collectors.toList());
    }

    /**
     * Clears the list in place, so orphan removal deletes every row on flush. The rows' references
     * back to this screen are left as they are.
     */
    public void removeTopicScreenRows() {
        this.topicScreenRows.clear();
    }

    /**
     * Orphan removal is off for this list, so the entries are only dropped from memory. Each one
     * still references this screen.
     */
    public void removeTopicTypeScreens() {
        this.topicTypeScreens.clear();
    }

    public TopicScreen(String name, String description, Account account) {
        this.name = name;
        this.description = description;
        this.account = account;
    }

    /**
     * Sets each row's screen before adopting the caller's list itself as the row collection.
     */
    public TopicScreen(String name, String description, Account account, List<TopicScreenRow> topicScreenRows) {
        this.name = name;
        this.description = description;
        this.account = account;

        for (TopicScreenRow topicScreenRow: topicScreenRows) {
            topicScreenRow.setTopicScreen(this);
        }

        this.topicScreenRows = topicScreenRows;
    }

    /**
     * Sets the row's screen first so a cascaded persist has the required foreign key. The row is
     * appended at the end, and its own order value is left unchanged.
     */
    public void addTopicScreenRow(TopicScreenRow topicScreenRow, int order) {
        topicScreenRow.setTopicScreen(this);
        this.topicScreenRows.add(topicScreenRow);
    }
    /**
     * JPA needs a no-argument constructor to build instances when loading.
     */
    public TopicScreen() {}
}
