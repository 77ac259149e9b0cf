package com.ralvetro.qacoverage.service.util;

import com.sendgrid.Attachments;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingPaymentMethod;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.enums.BackOfficeNotificationMailCategories;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldComment;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.List;
import java.util.UUID;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * Service in charge of handling email sending
 * for all use cases
 *
 */
public interface MailingService {
    /**
     * <b> This method sends email with html/text template</b>
     * @param mailModel {@link MailModel}
     * @param html boolean return true if is html template
     * @throws MessagingException
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendMailWithTemplate(MailModel mailModel, boolean html) throws MessagingException, IOException, TemplateException, URISyntaxException;

    /**
     * @param userId {@link UUID}
     * @param userEmailAddress {@link String}
     * @param token {@link UUID}
     * @throws MessagingException
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendMailToCreatePassword(UUID userId, String userEmailAddress, UUID token) throws MessagingException, IOException, TemplateException, URISyntaxException;

    /**
     * @param message {@link String}
     * @throws IOException
     * @throws TemplateException
     */
    void sendAlertMailToAdministrator(String message) throws IOException, TemplateException;

    /**
     * @param userId {@link UUID}
     * @param userEmailAddress {@link String}
     * @param token {@link UUID}
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendMailToResetPassword(UUID userId, String userEmailAddress, UUID token) throws IOException, TemplateException, URISyntaxException;

    /**
     * @param accountId {@link UUID}
     * @param paymentId {@link UUID}
     * @param planName {@link String}
     * @param invoiceData {@link Media}
     * @param accountBillingEmail {@link String}
     * @throws IOException
     * @throws TemplateException
     * @throws MessagingException
     * @throws URISyntaxException
     */
    void sendMailForSuccessfulPayment(UUID accountId, UUID paymentId, String planName, Media invoiceData, String accountBillingEmail) throws IOException, TemplateException, MessagingException, URISyntaxException;

    /**
     * @param accountId {@link UUID}
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendMailForFailedPayment(UUID accountId) throws IOException, TemplateException, URISyntaxException;

    /**
     * @param mailModel {@link MailModel}
     * @throws MessagingException
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendMailWithTemplateAndAttachment(MailModel mailModel) throws MessagingException, IOException, TemplateException, URISyntaxException;

    /**
     * @param account {@link Account}
     * @param paymentMethod {@link BillingPaymentMethod}
     * @param planName {@link String}
     * @param language {@link String}
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendAlertMailToAccountManagers(Account account, BillingPaymentMethod paymentMethod, String planName, String language, String message) throws IOException, TemplateException, URISyntaxException;

    /**
     * @param category {@link BackOfficeNotificationMailCategories}
     * @param accountName {@link String}
     * @param users {@link String}
     * @param accountId {@link String}
     * @param planName {@link String}
     * @param planCode {@link String}
     * @param address {@link String}
     * @param addressCountry {@link String}
     * @param addressCity {@link String}
     * @param phoneNumber {@link String}
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendBackOfficeNotificationMailForNewPurchase(BackOfficeNotificationMailCategories category, String accountName, String users, String accountId, String planName, String planCode, String address, String addressCountry, String addressCity, String phoneNumber) throws IOException, TemplateException, URISyntaxException;
    /**
     * @param category {@link BackOfficeNotificationMailCategories}
     * @param accountName {@link String}
     * @param users {@link String}
     * @param accountId {@link String}
     * @param planName {@link String}
     * @param planCode {@link String}
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendBackOfficeNotificationMailForNewProspect(BackOfficeNotificationMailCategories category, String accountName, String users, String accountId, String planName, String planCode) throws IOException, TemplateException, URISyntaxException;

    /**
     * Sends HTML that is already built, rather than rendering a template. Attachments come in two
     * forms: javax.mail MIME body parts and SendGrid Attachments objects. The throws clause has no
     * MessagingException, so an implementation cannot throw that checked exception from here.
     */
    void sendMailWithHtmlContent(List<String> toEmails, String subject, String htmlContent, List<MimeBodyPart> attachmentBase64EncodedList, List<Attachments> attachments) throws IOException, TemplateException, URISyntaxException;

    /**
     * encode file to base64 string content
     * @param is
     * @return
     */
    String encodeToBase64(InputStream is);

    /**
     * @param userId {@link UUID}
     * @param userAccountNames {@link java.util.List<String>}
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendMailForgetAccounts(UUID userId, List<String> userAccountNames) throws IOException, TemplateException, URISyntaxException;

    /**
     *
     * @param userId {@link UUID}
     * @param activationToken
     * @param userEmailAddress
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendMailToActivateOnPremiseAccount(UUID userId, UUID activationToken, String userEmailAddress) throws IOException, TemplateException, URISyntaxException;

    /**
     *
     * @param userId
     * @param file {@link File}
     * @param userEmailAddress
     * @throws MessagingException
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendLicenseMailToOnPremiseUser(UUID userId, File file, String userEmailAddress) throws MessagingException, IOException, TemplateException, URISyntaxException;


    /**
     *
     * @param comment {@link TopicFieldComment}
     * @param userEmailAddress
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendNotificationMailForComment(TopicFieldComment comment, String userEmailAddress, String currentUserFullName) throws IOException, TemplateException, URISyntaxException;

    /**
     *
     * @param category {@link BackOfficeNotificationMailCategories}
     * @param name {@link String}
     * @param lastM4Status {@link String}
     * @param currentStatus {@link String}
     * @param accountStatus {@link String}
     * @param planName {@link String}
     * @param region {@link String}
     * @param email {@link String}
     * @param accountId {@link String}
     * @param address {@link String}
     * @param expirationDate {@link  String}
     * @param phoneNumber {@link String}
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendBackOfficeNotificationMailForFailedPayment(BackOfficeNotificationMailCategories category, String name, String lastM4Status, String currentStatus, String accountStatus, String planName, String region, String email,String accountId,String address,String expirationDate,String phoneNumber) throws IOException,TemplateException, URISyntaxException;

    /**
     *
     * @param account {@link Account}
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendMailToAccountUserForFeedback(Account account) throws IOException, TemplateException, URISyntaxException;

    /**
     *
     * @param category {@link BackOfficeNotificationMailCategories}
     * @param account {@link Account}
     * @param accountManager {@link User}
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    public void sendBackOfficeNotificationMailForDeleteAccountRequest(BackOfficeNotificationMailCategories category, Account account, User accountManager) throws IOException, TemplateException, URISyntaxException;

    /**
     * Notifies the back office about a Stripe error. Every value, including the statuses and the
     * expiration date, arrives as a String, so any formatting is done by the caller.
     */
    void sendBackOfficeNotificationMailForStripeError(BackOfficeNotificationMailCategories category, String customerName, String failCustomerEmail, String customerId, String subscriptionStatus, String payableStatus, String newActiveBillingPlan, String potentielExpirationDate, String actionName) throws IOException, TemplateException, URISyntaxException;

    /**
     *
     * @param title {@link String}
     * @param description {@link String}
     * @param accountManager {@link User}
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendServiceRequestMail(String title, String description, User accountManager) throws IOException, TemplateException, URISyntaxException ;}
