/*
 * Maps an application user and also serves as that user's Spring Security identity. Authentication
 * reads getUsername, getPassword and isEnabled straight from the columns. getAuthorities and
 * isSuperAdministrator both derive from the privileges of the user's single role, so changing the
 * role changes both. The expiry and lock checks always pass, which leaves enabled as the only
 * account switch. Project membership and uploaded images are held through relations, and
 * getProjects derives the projects from the ProjectUser links.
 */
package com.ralvetro.qacoverage.persistence.user.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.entity.Language;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.project.entity.ProjectUser;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserAccountPrivilege;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * A user of one account. It is also the Spring Security principal: the username is
 * "&lt;account name&gt;@&lt;email&gt;" and the authorities are the names of the account privileges of
 * the user's role.
 */
@Entity(name = "qacoverage_user")
public class User extends AbstractEntity implements UserDetails {

    private static final long serialVersionUID = 1L;

    /**
     * Privilege names that make a role's users super administrators (SaaS "**", on-premise "***").
     */
    private static final List<String> SUPER_ADMINISTRATOR_PRIVILEGES = List.of("**", "***");

    @Column(name = "full_name")
    private String fullName;

    /**
     * Returned unchanged by getUsername, which Spring Security uses as the login name.
     */
    @Column(name = "username")
    private String username;

    @Column(name = "email")
    private String email;

    /**
     * Encoded; null until the user creates a password.
     */
    @Column(name = "password")
    private String password;

    /**
     * Returned by isEnabled; false makes Spring Security refuse the login.
     */
    @Column(name = "enabled")
    private boolean enabled;

    /**
     * Owning side of UserRole.users.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_User_Role_Id")
    private UserRole userRole;

    /**
     * Required: a user cannot be saved without an account.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Id", nullable = false)
    private Account account;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Language_Id")
    private Language language;

    /**
     * The column allows null, so a user may have no theme.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Theme_Id")
    private Theme theme;

    /**
     * A catalogue avatar; null when the user shows an uploaded photo instead.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Avatar_Id")
    private Avatar avatar;

    /**
     * The uploaded image shown as profile picture, one of userMedias.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Photo_Media_Id")
    private Media photo;

    /**
     * Images the user uploaded. Owning side of Media.users.
     */
    @ManyToMany
    @JoinTable(name = "qacoverage_user_media",
            joinColumns = @JoinColumn(name = "user_id", referencedColumnName = "id"),
            inverseJoinColumns = @JoinColumn(name = "media_id", referencedColumnName = "id"))
    private List<Media> userMedias = new ArrayList<>();

    /**
     * The user's project assignments (inverse side of ProjectUser.user).
     */
    @OneToMany(mappedBy = "user")
    private List<ProjectUser> projectUsers = new ArrayList<>();

    /**
     * Pending password tokens, deleted with the user.
     */
    @OneToMany(mappedBy = "user", cascade = CascadeType.REMOVE)
    private List<UserPasswordToken> passwordTokens = new ArrayList<>();

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public User() {
    }

    /**
     * Leaves avatar, photo, media, projects and tokens unset. The password is stored as passed, so
     * callers give it already encoded, or null.
     */
    public User(String fullName, String username, String email, String password, boolean enabled, UserRole userRole,
            Account account, Language language, Theme theme) {
        this.fullName = fullName;
        this.username = username;
        this.email = email;
        this.password = password;
        this.enabled = enabled;
        this.userRole = userRole;
        this.account = account;
        this.language = language;
        this.theme = theme;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * Returns the stored username column unchanged; it is not assembled from account and email
     * here.
     */
    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Together with the three methods below, which always return true, this is the only status
     * check in this class that can block a login.
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public UserRole getUserRole() {
        return userRole;
    }

    public void setUserRole(UserRole userRole) {
        this.userRole = userRole;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public Theme getTheme() {
        return theme;
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    public void setAvatar(Avatar avatar) {
        this.avatar = avatar;
    }

    public Media getPhoto() {
        return photo;
    }

    public void setPhoto(Media photo) {
        this.photo = photo;
    }

    public List<Media> getUserMedias() {
        return userMedias;
    }

    /**
     * Changes only this list. Because this is the owning side, the join-table row is written when
     * the user is flushed, but Media.users is not updated in memory.
     */
    public void addUserMedia(Media media) {
        userMedias.add(media);
    }

    /**
     * Removes the first equal element, as decided by Media.equals. The photo field is not cleared,
     * even if it points to the removed media.
     */
    public void removeUserMedia(Media media) {
        userMedias.remove(media);
    }

    /**
     * The projects the user is assigned to.
     */
    public List<Project> getProjects() {
        // Builds a new list on each call, with one entry per ProjectUser link, so a project linked
        // twice appears twice. The list is empty when there are no links.
        return projectUsers.stream().map(ProjectUser::getProject).collect(Collectors.toList());
    }

    /**
     * True when the user's role holds the "**" or "***" privilege.
     */
    public boolean isSuperAdministrator() {
        // A null role gives false without touching any privileges. Otherwise, the scan stops at
        // the first privilege whose name is in the list.
        return userRole != null && userRole.getAccountPrivileges().stream().map(UserAccountPrivilege::getName)
                .anyMatch(SUPER_ADMINISTRATOR_PRIVILEGES::contains);
    }

    /**
     * The names of the account privileges of the user's role; none without a role.
     */
    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Returns an empty list, never null, so callers iterating the authorities need no null
        // check.
        if (userRole == null) {
            return new ArrayList<>();
        }
        // Each privilege name becomes one authority verbatim, with no prefix added; for example, a
        // role holding "**" gives the authority "**", and authority checks must name it exactly.
        return userRole.getAccountPrivileges().stream().map(privilege -> new SimpleGrantedAuthority(privilege.getName()))
                .collect(Collectors.toList());
    }

    /**
     * Always true: account expiry is not tracked, so a login is never rejected for this reason.
     */
    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    /**
     * Always true: no lock state is kept.
     */
    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    /**
     * Always true: password age is not tracked.
     */
    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }
}
