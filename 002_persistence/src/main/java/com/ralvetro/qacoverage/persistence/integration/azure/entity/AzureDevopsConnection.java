/*
 * Represents an account's connection to an Azure DevOps organisation: a name, a description, the
 * owning account, one authorization and a list of linked projects. Persisting, merging or removing
 * a connection cascades to its authorization and projects. Dropping a project from the list, or
 * replacing the authorization, deletes the dropped row at the next flush. The project list is the
 * inverse side, so each project's azureConnection must point back here for its foreign key to be
 * written.
 */
package com.ralvetro.qacoverage.persistence.integration.azure.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

/**
 * An account's link to an Azure DevOps organisation. It owns its authorization and its project
 * links, which are saved and deleted with it.
 */
@Entity(name = "qacoverage_integration_azure_connection")
public class AzureDevopsConnection extends AbstractEntity {

    @Column(name = "name")
    private String name;

    /**
     * TEXT, so descriptions are not limited to the default VARCHAR length of 255.
     */
    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    /**
     * Lazy and without cascade, so the account must already be saved; the join column allows null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Id")
    private Account account;

    /**
     * Replacing or clearing it deletes the previous authorization row.
     */
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "FK_Azure_Connection_Authorization_Id")
    private AzureDevopsConnectionAuthorization azureDevopsConnectionAuthorization;

    /**
     * Inverse side of AzureDevopsConnectionProject.azureConnection.
     */
    @OneToMany(mappedBy = "azureConnection", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<AzureDevopsConnectionProject> azureConnectionProjects = new ArrayList<>();

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public AzureDevopsConnection() {
    }

    /**
     * The project list starts empty. The given authorization is inserted together with the
     * connection through the cascade.
     */
    public AzureDevopsConnection(String name, String description, Account account,
            AzureDevopsConnectionAuthorization azureDevopsConnectionAuthorization) {
        this.name = name;
        this.description = description;
        this.account = account;
        this.azureDevopsConnectionAuthorization = azureDevopsConnectionAuthorization;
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

    public AzureDevopsConnectionAuthorization getAzureDevopsConnectionAuthorization() {
        return azureDevopsConnectionAuthorization;
    }

    public void setAzureDevopsConnectionAuthorization(
            AzureDevopsConnectionAuthorization azureDevopsConnectionAuthorization) {
        // Takes effect at the next flush. With null, the foreign key column is cleared as well.
        this.azureDevopsConnectionAuthorization = azureDevopsConnectionAuthorization;
    }

    /**
     * Returns the managed list itself, so adding to it or removing from it is how projects are
     * attached or deleted. Also set each project's azureConnection, because only that side writes
     * the key.
     */
    public List<AzureDevopsConnectionProject> getAzureConnectionProjects() {
        return azureConnectionProjects;
    }
}
