/*
 * JPA entity for a test result status that belongs to an account and holds its color, flags,
 * display order, weight, an optional avatar and icon, attached media and one title per language.
 * The titles form a cascaded, orphan-removing child list, and both the constructor and the title
 * setter set each title's back-reference. The title lookup picks the title that matches a language
 * code, or falls back to the first one. Media links live in a join table and are edited through
 * the add and remove methods.
 */
package com.ralvetro.qacoverage.persistence.test.result.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.entity.Media;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity(name="qacoverage_test_result_status")
public class TestResultStatus extends AbstractEntity {

    @Column(name = "color")
    private String color;
    /**
     * Mapped to a bit column, as are the other two flags.
     */
    @Column(name = "is_default", columnDefinition = "bit")
    private boolean isDefault;
    @Column(name = "is_active", columnDefinition = "bit")
    private boolean isActive;
    @Column(name = "is_executed", columnDefinition = "bit")
    private boolean isExecuted;
    /**
     * The column name differs from the field name, so native SQL must use status_order.
     */
    @Column(name = "status_order")
    private int order;

    @Column(name = "status_weight")
    private int weight;

    /**
     * The not-null join column makes the account required; the avatar and icon below may be null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Id", nullable = false, insertable = true, updatable = true)
    private Account account;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Avatar_Id", nullable = true, insertable = true, updatable = true)
    private Avatar avatar;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Media_Id",nullable = true, insertable = true, updatable = true)
    private Media icon;

    /**
     * No cascade is set, so each Media must already be persisted; this side owns the join table
     * rows.
     */
    @ManyToMany
    @JoinTable(
            name = "qacoverage_test_result_status_media",
            joinColumns = @JoinColumn(name = "status_id", referencedColumnName = "id"),
            inverseJoinColumns = @JoinColumn(name = "media_id", referencedColumnName = "id")
    )
    private List<Media> statusMedias = new ArrayList<>();

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    public void setAvatar(Avatar avatar) {
        this.avatar = avatar;
    }

    public Media getIcon() {
        return icon;
    }

    public void setIcon(Media icon) {
        this.icon = icon;
    }

    public boolean isExecuted() {
        return isExecuted;
    }

    public void setExecuted(boolean executed) {
        isExecuted = executed;
    }

    public List<Media> getStatusMedias(){return statusMedias;}

    public void setStatusMedias(List<Media> statusMedias){
        this.statusMedias = statusMedias;
    }

    /**
     * The title side owns the foreign key through its testResultStatus field; with cascade ALL and
     * orphanRemoval, a title dropped from this list is deleted.
     */
    @OneToMany(mappedBy = "testResultStatus",
            cascade = CascadeType.ALL,
            orphanRemoval = true
    )
    private List<TestResultStatusTitle> testResultStatusTitles = new ArrayList<>();

    public List<TestResultStatusTitle> getTestResultStatusTitles() {
        return testResultStatusTitles;
    }

    /**
     * Matches the language code case-insensitively, so "EN" finds a title in "en". With no match
     * it returns the first title, and an empty list raises IndexOutOfBoundsException.
     */
    public TestResultStatusTitle getTestResultStatusTitle(String langCode) {
        Optional<TestResultStatusTitle> titleByLang = testResultStatusTitles.stream()
                .filter(title -> title.getLanguage().getCode().equalsIgnoreCase(langCode))
                .findFirst();
        return titleByLang.isPresent() ? titleByLang.get() : testResultStatusTitles.get(0);
    }

    /**
     * Copies into the existing list instead of replacing it, because Hibernate tracks that
     * instance for orphan removal. The identity check stops clear() from emptying the list when
     * the same list is passed back in. Every title then points back to this status.
     */
    public void setTestResultStatusTitles(List<TestResultStatusTitle> testResultStatusTitles) {
        if (this.testResultStatusTitles != testResultStatusTitles) {
            this.testResultStatusTitles.clear();
            this.testResultStatusTitles.addAll(testResultStatusTitles);
        }
        this.testResultStatusTitles.forEach(item->item.setTestResultStatus(this));
    }

    /**
     * Unlike the setter, this adopts the caller's list as the field itself, and a null list fails
     * in the loop.
     */
    public TestResultStatus(String color, boolean isDefault, boolean isActive, boolean isExecuted, int order, Account account, Avatar avatar, Media icon, int weight, List<TestResultStatusTitle> testResultStatusTitles) {
        this.color = color;
        this.isDefault = isDefault;
        this.isActive = isActive;
        this.isExecuted = isExecuted;
        this.order = order;
        this.account = account;
        this.avatar = avatar;
        this.icon = icon;
        this.weight = weight;
        this.testResultStatusTitles = testResultStatusTitles;
        for (final TestResultStatusTitle testResultStatusTitle : testResultStatusTitles) {
            testResultStatusTitle.setTestResultStatus(this);
        }
    }

    public int getWeight() { return weight; }

    public void setWeight(int weight) { this.weight = weight; }

    /**
     * No-argument constructor that JPA uses to instantiate loaded rows.
     */
    public TestResultStatus() {

    }

    public void addStatusMedia(Media createdMedia) {
        statusMedias.add(createdMedia);
    }

    /**
     * Removes the first element equal to media; its join row goes away on flush.
     */
    public void removeStatusMedia(Media media) { statusMedias.remove(media); }
}
