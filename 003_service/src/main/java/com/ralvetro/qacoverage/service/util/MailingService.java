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
     * @param hasLogo boolean true to attach the logo image
     * @throws MessagingException
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendMailWithTemplate(MailModel mailModel, boolean hasLogo) throws MessagingException, IOException, TemplateException, URISyntaxException;

    /**
     * @param userId {@link UUID}
     * @param createPasswordLink {@link String}
     * @param accountId {@link UUID}
     * @throws MessagingException
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendMailToCreatePassword(UUID userId, String createPasswordLink, UUID accountId) throws MessagingException, IOException, TemplateException, URISyntaxException;

    /**
     * @param message {@link String}
     * @throws IOException
     * @throws TemplateException
     */
    void sendAlertMailToAdministrator(String message) throws IOException, TemplateException;

    /**
     * @param userId {@link UUID}
     * @param createPasswordLink {@link String}
     * @param accountId {@link UUID}
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendMailToResetPassword(UUID userId, String createPasswordLink, UUID accountId) throws IOException, TemplateException, URISyntaxException;

    /**
     * @param createdById {@link UUID}
     * @param accountId {@link UUID}
     * @param invoiceId {@link String}
     * @param invoiceData {@link Media}
     * @param attachmentContent {@link String}
     * @throws IOException
     * @throws TemplateException
     * @throws MessagingException
     * @throws URISyntaxException
     */
    void sendMailForSuccessfulPayment(UUID createdById, UUID accountId, String invoiceId, Media invoiceData, String attachmentContent) throws IOException, TemplateException, MessagingException, URISyntaxException;

    /**
     * @param createdById {@link UUID}
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendMailForFailedPayment(UUID createdById) throws IOException, TemplateException, URISyntaxException;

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
     * @param mailingPeriod {@link String}
     * @param accountUrl {@link String}
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendAlertMailToAccountManagers(Account account, BillingPaymentMethod paymentMethod, String mailingPeriod, String accountUrl, String billingUrl) throws IOException, TemplateException, URISyntaxException;

    /**
     * @param category {@link BackOfficeNotificationMailCategories}
     * @param hostMode {@link String}
     * @param accountName {@link String}
     * @param packageName {@link String}
     * @param fullName {@link String}
     * @param email {@link String}
     * @param amount {@link String}
     * @param paymentMethod {@link String}
     * @param isRecurrent {@link String}
     * @param periodicity {@link String}
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendBackOfficeNotificationMailForNewPurchase(BackOfficeNotificationMailCategories category, String hostMode, String accountName, String packageName, String fullName, String email, String amount, String paymentMethod, String isRecurrent, String periodicity) throws IOException, TemplateException, URISyntaxException;
    /**
     * @param category {@link BackOfficeNotificationMailCategories}
     * @param hostMode {@link String}
     * @param packageName {@link String}
     * @param accountName {@link String}
     * @param fullName {@link String}
     * @param email {@link String}
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendBackOfficeNotificationMailForNewProspect(BackOfficeNotificationMailCategories category, String hostMode, String packageName, String accountName, String fullName, String email) throws IOException, TemplateException, URISyntaxException;

    /**
     * Sends HTML that is already built, rather than rendering a template. Attachments come in two
     * forms: javax.mail MIME body parts and SendGrid Attachments objects. The throws clause has no
     * MessagingException, so an implementation cannot throw that checked exception from here.
     */
    void sendMailWithHtmlContent(List<String> toEmails, String subject, String htmlContent, List<MimeBodyPart> smtpGraphs, List<Attachments> attachments) throws IOException, TemplateException, URISyntaxException;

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
     * @param createdAccountId {@link UUID}
     * @param newUserId
     * @param activationToken
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendMailToActivateOnPremiseAccount(UUID createdAccountId, UUID newUserId, String activationToken) throws IOException, TemplateException, URISyntaxException;

    /**
     *
     * @param userId
     * @param file {@link File}
     * @param licensePath
     * @throws MessagingException
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendLicenseMailToOnPremiseUser(UUID userId, File file, String licensePath) throws MessagingException, IOException, TemplateException, URISyntaxException;


    /**
     *
     * @param comment {@link TopicFieldComment}
     * @param topicTitle
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendNotificationMailForComment(TopicFieldComment comment, String topicTitle, String topicCategoryName) throws IOException, TemplateException, URISyntaxException;

    /**
     *
     * @param category {@link BackOfficeNotificationMailCategories}
     * @param name {@link String}
     * @param accountName {@link String}
     * @param packageName {@link String}
     * @param fullName {@link String}
     * @param email {@link String}
     * @param amount {@link String}
     * @param paymentMethod {@link String}
     * @param isRecurrent {@link String}
     * @param billingPeriodicity {@link String}
     * @param errorType {@link  String}
     * @param errorCode {@link String}
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendBackOfficeNotificationMailForFailedPayment(BackOfficeNotificationMailCategories category, String name, String accountName, String packageName, String fullName, String email, String amount, String paymentMethod,String isRecurrent,String billingPeriodicity,String errorType,String errorCode) throws IOException,TemplateException, URISyntaxException;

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
     * Notifies the back office about a Stripe error. Every value arrives as a String, so any
     * formatting is done by the caller.
     */
    void sendBackOfficeNotificationMailForStripeError(BackOfficeNotificationMailCategories category, String accountName, String packageName, String fullName, String email, String errorType, String errorCode, String isRecurrent, String billingPeriodicity) throws IOException, TemplateException, URISyntaxException;

    /**
     *
     * @param service {@link String}
     * @param description {@link String}
     * @param connectedUser {@link User}
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    void sendServiceRequestMail(String service, String description, User connectedUser) throws IOException, TemplateException, URISyntaxException ;}
