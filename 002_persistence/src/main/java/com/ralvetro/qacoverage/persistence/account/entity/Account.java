/*
 * Maps a customer account row with JPA: its subscription period, usage limits, prices, billing
 * periodicity and licence fields, and the package it came from. Two constructors fill the scalar
 * columns, and the shorter one leaves the perpetual price null. The account owns two many-to-many
 * links, categories and features, whose join rows follow its lists. Many one-to-many collections
 * are mapped from the other side; a few cascade every operation, most cascade only removal, so
 * deleting an account deletes its dependent rows. Attachment usage is a running total adjusted by
 * the increment and decrement methods.
 */
package com.ralvetro.qacoverage.persistence.account.entity;

import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingDetail;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingHistorization;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingPaymentMethod;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingStripeApiData;
import com.ralvetro.qacoverage.persistence.dashboard.entity.Dashboard;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Language;
import com.ralvetro.qacoverage.persistence.entity.SystemParameter;
import com.ralvetro.qacoverage.persistence.feature.entity.Feature;
import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnection;
import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnection;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraConnection;
import com.ralvetro.qacoverage.persistence.integration.testRunWebhook.entity.TestRunWebhookConnection;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicBulkEditStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicExportStatus;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.OnlineOnpremiseUser;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserRole;

import java.util.ArrayList;
import java.util.Date;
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
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A customer account (tenant): its subscription period, limits, prices, licence type, topic
 * categories and features. On an on-premise installation the category and feature names and the
 * limits are stored in encoded form.
 */
@Entity(name = "qacoverage_account")
public class Account extends AbstractEntity {

    @Column(name = "name")
    private String name;

    /**
     * Free text; nothing here checks that it names a valid time zone.
     */
    @Column(name = "timezone")
    private String timezone;

    @Column(name = "locale_name")
    private String localeName;

    /**
     * Stored with both date and time, not the date alone.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_date")
    private Date startDate;

    /**
     * Both constructors take it as given; nothing in this class derives it from the start date or
     * trial days.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_date")
    private Date endDate;

    /**
     * The limits are plain ints, so with the no-argument constructor they stay 0 until set.
     */
    @Column(name = "max_projects_number")
    private int maxProjectsNumber;

    /**
     * Nothing here enforces this limit; getActiveUsers gives the count that callers can compare
     * with it.
     */
    @Column(name = "max_users_number")
    private int maxUsersNumber;

    @Column(name = "max_topics_number")
    private int maxTopicsNumber;

    /**
     * How many recently used projects are shown.
     */
    @Column(name = "display_last_used_project")
    private int displayLastUsedProject;

    /**
     * Seconds between two notification polls of the front end.
     */
    @Column(name = "notification_polling_frequency")
    private int notificationPollingFrequency;

    /**
     * The allowed total in MB. Nothing in this class compares it with actualAttachmentSizeMb, so
     * any check must read both.
     */
    @Column(name = "attachment_limit_mb")
    private int attachmentLimitMb;

    /**
     * Total size of the account's stored files, kept up to date by the upload and delete calls.
     */
    @Column(name = "actual_attachment_size_mb")
    private double actualAttachmentSizeMb;

    /**
     * Loaded lazily: the language row is fetched on first access, which needs an open persistence
     * context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Language_Id")
    private Language language;

    /**
     * The prices are nullable Doubles: null means not set, while 0 is a real price.
     */
    @Column(name = "annual_price")
    private Double annualPrice;

    /**
     * Only the full constructor sets it; the shorter one leaves it null.
     */
    @Column(name = "perpetual_price")
    private Double perpetualPrice;

    @Column(name = "monthly_price")
    private Double monthlyPrice;

    /**
     * A percentage, such as 20 for 20 %.
     */
    @Column(name = "price_annual_discount")
    private Double priceAnnualDiscount;

    /**
     * Held as text on the account itself, so reading it does not load accountPackage.
     */
    @Column(name = "package_name")
    private String packageName;

    /**
     * A BillingPeriodicity name (MONTHLY, YEARLY, ...).
     */
    @Column(name = "billing_periodicity")
    private String billingPeriodicity;

    /**
     * An AccountLicenseTypes name (SAAS or ON_PREMISE).
     */
    @Column(name = "license_type")
    private String licenseType;

    /**
     * A primitive, so it is false rather than null when not given.
     */
    @Column(name = "activated")
    private boolean activated;

    /**
     * The expiry alert period last mailed, so the same alert is not sent twice.
     */
    @Column(name = "expiration_email_period")
    private String expirationEmailPeriod;

    /**
     * The machine id the on-premise licence of this account is bound to.
     */
    @Column(name = "license_machine_id")
    private String licenseMachineId;

    /**
     * Lazy like language. Only the reference is held; none of the package's lists are copied onto
     * the account.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Account_Package_Id")
    private AccountPackage accountPackage;

    /**
     * Owning side of TopicCategory.accounts: the join rows follow this list.
     */
    @ManyToMany
    @JoinTable(name = "qacoverage_account_topic_category",
            joinColumns = @JoinColumn(name = "account_id", referencedColumnName = "id"),
            inverseJoinColumns = @JoinColumn(name = "topic_category_id", referencedColumnName = "id"))
    private List<TopicCategory> topicCategories = new ArrayList<>();

    /**
     * Owning side, like topicCategories, with its own join table. There is no cascade, so each
     * Feature must already be persisted before the account is saved with it.
     */
    @ManyToMany
    @JoinTable(name = "qacoverage_account_feature",
            joinColumns = @JoinColumn(name = "account_id", referencedColumnName = "id"),
            inverseJoinColumns = @JoinColumn(name = "feature_id", referencedColumnName = "id"))
    private List<Feature> accountFeatures = new ArrayList<>();

    /**
     * Saved with the account.
     */
    @OneToMany(mappedBy = "account", cascade = CascadeType.ALL)
    private List<AccountRegistrationStatus> accountRegistrationStatuses = new ArrayList<>();

    /**
     * Setting it to null and saving the account deletes the token row.
     */
    @OneToOne(mappedBy = "account", cascade = CascadeType.ALL, orphanRemoval = true)
    private AccountActivationToken accountActivationToken;

    /**
     * Cascade ALL saves and deletes the billing detail with the account. Without orphanRemoval,
     * setting it to null does not delete its row, unlike the activation token.
     */
    @OneToOne(mappedBy = "account", cascade = CascadeType.ALL)
    private BillingDetail billingDetail;

    /**
     * Cascade REMOVE only: these rows are deleted with the account but are not saved through it,
     * so new ones must be persisted on their own.
     */
    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<BillingStripeApiData> billingStripeApiDatas = new ArrayList<>();

    /**
     * Same removal-only cascade as the Stripe data.
     */
    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<BillingPaymentMethod> paymentMethods = new ArrayList<>();

    /**
     * No cascade: deleting the account does not delete its projects through this mapping.
     */
    @OneToMany(mappedBy = "account")
    private List<Project> projects = new ArrayList<>();

    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<ProjectMenuSchema> projectMenus = new ArrayList<>();

    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<TopicScreen> topicScreens = new ArrayList<>();

    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<TopicField> topicFields = new ArrayList<>();

    /**
     * Deleted with the account, but not saved through it.
     */
    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<UserRole> userRoles = new ArrayList<>();

    /**
     * Holds every user, enabled or not; getActiveUsers filters this list.
     */
    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<User> users = new ArrayList<>();

    /*
     * The other rows an account owns; they are removed with it (mapped for that only).
     */
    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<AccountUpgradeStatus> accountUpgradeStatuses = new ArrayList<>();

    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<BillingHistorization> billingHistorizations = new ArrayList<>();

    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<Dashboard> dashboards = new ArrayList<>();

    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<SystemParameter> systemParameters = new ArrayList<>();

    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<AzureDevopsConnection> azureDevopsConnections = new ArrayList<>();

    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<JenkinsConnection> jenkinsConnections = new ArrayList<>();

    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<JiraConnection> jiraConnections = new ArrayList<>();

    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<TestRunWebhookConnection> testRunWebhookConnections = new ArrayList<>();

    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<TestResultStatus> testResultStatuses = new ArrayList<>();

    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<TopicBulkEditStatus> topicBulkEditStatuses = new ArrayList<>();

    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<TopicExportStatus> topicExportStatuses = new ArrayList<>();

    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<TopicFieldStatus> topicFieldStatuses = new ArrayList<>();

    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<TopicLinkType> topicLinkTypes = new ArrayList<>();

    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<TopicType> topicTypes = new ArrayList<>();

    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<TopicTypeScreen> topicTypeScreens = new ArrayList<>();

    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<OnlineOnpremiseUser> onlineOnpremiseUsers = new ArrayList<>();

    @OneToMany(mappedBy = "account", cascade = CascadeType.REMOVE)
    private List<UserProjectRole> userProjectRoles = new ArrayList<>();

    /**
     * JPA needs a no-argument constructor to build instances.
     */
    public Account() {
    }

    /**
     * Without a perpetual price. The actual attachment size starts at 0.
     */
    public Account(String name, String timezone, String localeName, Date startDate, Date endDate,
            int maxProjectsNumber, int maxUsersNumber, int maxTopicsNumber, int displayLastUsedProject,
            int notificationPollingFrequency, int attachmentLimitMb, Language language, Double annualPrice,
            Double monthlyPrice, Double priceAnnualDiscount, String packageName, String billingPeriodicity,
            AccountPackage accountPackage, String licenseType, boolean activated) {
        // Passes null in the perpetualPrice slot, which sits between annualPrice and monthlyPrice.
        // As all three are Double, a misordered argument still compiles.
        this(name, timezone, localeName, startDate, endDate, maxProjectsNumber, maxUsersNumber, maxTopicsNumber,
                displayLastUsedProject, notificationPollingFrequency, attachmentLimitMb, language, annualPrice, null,
                monthlyPrice, priceAnnualDiscount, packageName, billingPeriodicity, accountPackage, licenseType,
                activated);
    }

    /**
     * Sets every scalar column except actualAttachmentSizeMb, expirationEmailPeriod and
     * licenseMachineId, which keep their defaults (0 and null). The collections keep their empty
     * initial lists.
     */
    public Account(String name, String timezone, String localeName, Date startDate, Date endDate,
            int maxProjectsNumber, int maxUsersNumber, int maxTopicsNumber, int displayLastUsedProject,
            int notificationPollingFrequency, int attachmentLimitMb, Language language, Double annualPrice,
            Double perpetualPrice, Double monthlyPrice, Double priceAnnualDiscount, String packageName,
            String billingPeriodicity, AccountPackage accountPackage, String licenseType, boolean activated) {
        this.name = name;
        this.timezone = timezone;
        this.localeName = localeName;
        this.startDate = startDate;
        this.endDate = endDate;
        this.maxProjectsNumber = maxProjectsNumber;
        this.maxUsersNumber = maxUsersNumber;
        this.maxTopicsNumber = maxTopicsNumber;
        this.displayLastUsedProject = displayLastUsedProject;
        this.notificationPollingFrequency = notificationPollingFrequency;
        this.attachmentLimitMb = attachmentLimitMb;
        this.language = language;
        this.annualPrice = annualPrice;
        this.perpetualPrice = perpetualPrice;
        this.monthlyPrice = monthlyPrice;
        this.priceAnnualDiscount = priceAnnualDiscount;
        this.packageName = packageName;
        this.billingPeriodicity = billingPeriodicity;
        this.accountPackage = accountPackage;
        this.licenseType = licenseType;
        this.activated = activated;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getLocaleName() {
        return localeName;
    }

    public void setLocaleName(String localeName) {
        this.localeName = localeName;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getMaxProjectsNumber() {
        return maxProjectsNumber;
    }

    public void setMaxProjectsNumber(int maxProjectsNumber) {
        this.maxProjectsNumber = maxProjectsNumber;
    }

    public int getMaxUsersNumber() {
        return maxUsersNumber;
    }

    public void setMaxUsersNumber(int maxUsersNumber) {
        this.maxUsersNumber = maxUsersNumber;
    }

    public int getMaxTopicsNumber() {
        return maxTopicsNumber;
    }

    public void setMaxTopicsNumber(int maxTopicsNumber) {
        this.maxTopicsNumber = maxTopicsNumber;
    }

    public int getDisplayLastUsedProject() {
        return displayLastUsedProject;
    }

    public void setDisplayLastUsedProject(int displayLastUsedProject) {
        this.displayLastUsedProject = displayLastUsedProject;
    }

    public int getNotificationPollingFrequency() {
        return notificationPollingFrequency;
    }

    public void setNotificationPollingFrequency(int notificationPollingFrequency) {
        this.notificationPollingFrequency = notificationPollingFrequency;
    }

    public int getAttachmentLimitMb() {
        return attachmentLimitMb;
    }

    public void setAttachmentLimitMb(int attachmentLimitMb) {
        this.attachmentLimitMb = attachmentLimitMb;
    }

    public double getActualAttachmentSizeMb() {
        return actualAttachmentSizeMb;
    }

    /**
     * Adds without checking attachmentLimitMb or the sign of sizeMb. The new total is written when
     * the account is next flushed.
     */
    public void incrementAttachmentSize(double sizeMb) {
        actualAttachmentSizeMb += sizeMb;
    }

    /**
     * Never goes below 0.
     */
    public void decrementAttachmentSize(double sizeMb) {
        // Example: a total of 3.0 minus 5.0 gives max(0, -2.0) = 0, so removing more than was
        // counted cannot make the total negative.
        actualAttachmentSizeMb = Math.max(0, actualAttachmentSizeMb - sizeMb);
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public Double getAnnualPrice() {
        return annualPrice;
    }

    public void setAnnualPrice(Double annualPrice) {
        this.annualPrice = annualPrice;
    }

    public Double getPerpetualPrice() {
        return perpetualPrice;
    }

    public void setPerpetualPrice(Double perpetualPrice) {
        this.perpetualPrice = perpetualPrice;
    }

    public Double getMonthlyPrice() {
        return monthlyPrice;
    }

    public void setMonthlyPrice(Double monthlyPrice) {
        this.monthlyPrice = monthlyPrice;
    }

    public Double getPriceAnnualDiscount() {
        return priceAnnualDiscount;
    }

    public void setPriceAnnualDiscount(Double priceAnnualDiscount) {
        this.priceAnnualDiscount = priceAnnualDiscount;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getBillingPeriodicity() {
        return billingPeriodicity;
    }

    public void setBillingPeriodicity(String billingPeriodicity) {
        this.billingPeriodicity = billingPeriodicity;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public String getExpirationEmailPeriod() {
        return expirationEmailPeriod;
    }

    public void setExpirationEmailPeriod(String expirationEmailPeriod) {
        this.expirationEmailPeriod = expirationEmailPeriod;
    }

    public String getLicenseMachineId() {
        return licenseMachineId;
    }

    public void setLicenseMachineId(String licenseMachineId) {
        this.licenseMachineId = licenseMachineId;
    }

    public AccountPackage getAccountPackage() {
        return accountPackage;
    }

    public void setAccountPackage(AccountPackage accountPackage) {
        this.accountPackage = accountPackage;
    }

    /**
     * Returns the live list, so changes made to it alter the join rows on the next flush.
     */
    public List<TopicCategory> getTopicCategories() {
        return topicCategories;
    }

    /**
     * The stored category names (encoded on an on-premise installation).
     */
    public List<String> getTopicCategoriesStr() {
        // Builds a new list on each call, so every topicCategoriesContains call maps the whole
        // collection again.
        return topicCategories.stream().map(TopicCategory::getName).collect(Collectors.toList());
    }

    /**
     * Whether the account has the category with this stored name.
     */
    public boolean topicCategoriesContains(String topicCategoryName) {
        // An exact, case-sensitive match on the stored string, so callers must pass the name in
        // the form it is stored in.
        return getTopicCategoriesStr().contains(topicCategoryName);
    }

    public void addTopicCategories(TopicCategory topicCategory) {
        // No duplicate check: adding the same category twice leaves two entries in the list.
        topicCategories.add(topicCategory);
    }

    public void removeTopicCategories(TopicCategory topicCategory) {
        // List.remove drops only the first equal entry.
        topicCategories.remove(topicCategory);
    }

    /**
     * The live list, like getTopicCategories; changes to it reach the join table.
     */
    public List<Feature> getAccountFeatures() {
        return accountFeatures;
    }

    /**
     * The stored feature names (encoded on an on-premise installation).
     */
    public List<String> getAccountFeaturesStr() {
        // A fresh list of names on each call, so changes to it do not touch the features.
        return accountFeatures.stream().map(Feature::getName).collect(Collectors.toList());
    }

    public void addFeature(Feature feature) {
        // No duplicate check, as with addTopicCategories.
        accountFeatures.add(feature);
    }

    public void removeFeature(Feature feature) {
        accountFeatures.remove(feature);
    }

    public List<AccountRegistrationStatus> getAccountRegistrationStatuses() {
        return accountRegistrationStatuses;
    }

    /**
     * The status must already point to this account.
     */
    public void addAccountRegistrationStatus(AccountRegistrationStatus accountRegistrationStatus) {
        // The list is the inverse side, so the foreign key comes from the status's own account
        // reference, not from this add.
        accountRegistrationStatuses.add(accountRegistrationStatus);
    }

    public AccountActivationToken getAccountActivationToken() {
        return accountActivationToken;
    }

    public void setAccountActivationToken(AccountActivationToken accountActivationToken) {
        // The new token must reference this account, because the mapping is owned by the token.
        // Replacing the token also deletes the previous row by the orphan rule.
        this.accountActivationToken = accountActivationToken;
    }

    public BillingDetail getBillingDetail() {
        return billingDetail;
    }

    public void setBillingDetail(BillingDetail billingDetail) {
        // A new detail is persisted through the cascade when the account is saved. It must
        // reference this account, since the detail owns the mapping.
        this.billingDetail = billingDetail;
    }

    public List<BillingStripeApiData> getBillingStripeApiDatas() {
        return billingStripeApiDatas;
    }

    public List<BillingPaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public List<Project> getProjects() {
        return projects;
    }

    public List<ProjectMenuSchema> getProjectMenus() {
        return projectMenus;
    }

    public List<TopicScreen> getTopicScreens() {
        return topicScreens;
    }

    /**
     * The account's field of a type that may exist only once per account, or null.
     */
    public TopicField getUniqueTopicFieldByType(String fieldTypeName) {
        // Returns the first match in list order. Every field needs a field type, or getName()
        // throws NullPointerException. Reading topicFields loads the whole collection.
        return topicFields.stream().filter(field -> field.getFieldType().getName().equals(fieldTypeName)).findFirst()
                .orElse(null);
    }

    public List<UserRole> getUserRoles() {
        return userRoles;
    }

    public List<User> getUsers() {
        return users;
    }

    /**
     * The enabled users of the account.
     */
    public List<User> getActiveUsers() {
        // Builds a new list on each call, so changes to it do not affect users.
        return users.stream().filter(User::isEnabled).collect(Collectors.toList());
    }
}
