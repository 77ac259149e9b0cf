/*
 * Renders mail templates stored in the database with FreeMarker and delivers them through either
 * the SendGrid web API or SMTP via JavaMail. The choice is made on every send from the
 * mail_outbound system parameter of the default account. The public send* methods load users,
 * accounts and template subjects, fill a model map, wrap it in a MailModel and pass it to
 * sendMailWithTemplate, sendMailWithTemplateAndAttachment or sendMailWithHtmlContent. Those three
 * dispatch to a transport-specific private method. Apart from the SendGrid host, every transport
 * setting (SMTP host, port, sender identity, API key, encrypted password) is read from
 * SystemParameterService at call time, so parameter changes apply to the next mail. An SMTP
 * failure for one recipient triggers an alert mail to the administrator, while SendGrid
 * IOExceptions are only logged.
 */
package com.ralvetro.qacoverage.service.util;

import com.google.common.io.Resources;
import com.sendgrid.Attachments;
import com.sendgrid.Content;
import com.sendgrid.Email;
import com.sendgrid.Mail;
import com.sendgrid.Method;
import com.sendgrid.Personalization;
import com.sendgrid.Request;
import com.sendgrid.SendGrid;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.backoffice.notification.entity.BackOfficeNotificationMail;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingPaymentMethod;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.BackOfficeNotificationMailCategories;
import com.ralvetro.qacoverage.persistence.enums.MailTemplateTypes;
import com.ralvetro.qacoverage.persistence.enums.SystemParameterSmtpEncryptions;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldComment;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldCommentUser;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.backOffice.notification.BackOfficeNotificationMailService;
import com.ralvetro.qacoverage.service.system.settings.MailTemplateService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.user.UserService;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.URLDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;

/**
 * Mail service
 */
@Service
public class MailingServiceImpl implements MailingService {

	private static final Logger LOGGER = LogManager.getLogger(MailingServiceImpl.class);

	/**
	 * Used as the single recipient address of every alert built in sendAlertMailToAdministrator.
	 */
	@Value("${admin.username}")
	private String adminUsername;

	@Autowired
	private UserService userService;

	/**
	 * Shared FreeMarker configuration passed to every Template built here from database or caller
	 * content, so its settings govern how all of these mails render.
	 */
	@Autowired
	private Configuration freemarkerConfig;

	@Autowired
	private SystemParameterService systemParameterService;

	/**
	 * Supplies both the template body (getTemplateContentByTypeAndLanguage) and the subject line
	 * (getTemplateByTypeAndLanguage) for a template type and language code.
	 */
	@Autowired
	private MailTemplateService mailTemplateServiceImpl;

	/**
	 * Account name under which the system parameters are looked up, including SMTP, SendGrid,
	 * mail_outbound and the FTP host and folder for avatars.
	 */
	@Value("${account.default}")
	private String defaultAccountName;

	/**
	 * An empty value turns the observer BCC off in every sender; otherwise each sender adds this
	 * address as BCC under its own rule.
	 */
	@Value("${observer.email}")
	private String observerEmail;

	@Autowired
	private AccountService accountService;

	/**
	 * Base URL for SaaS accounts; account links are built as appUrl + "/" + accountName.
	 */
	@Value("${app.base.url}")
	private String appUrl;

	/**
	 * Base URL used instead of appUrl when the account's license type is not SAAS, and for
	 * on-premise activation links.
	 */
	@Value("${app.onpremise.base.url}")
	private String onPremiseAppUrl;

	/**
	 * SendGrid API host: https://api.sendgrid.com, or http://host:port for a stand-in.
	 */
	@Value("${sendgrid.api.host}")
	private String sendGridApiHost;

	/**
	 * Decrypts the stored SMTP password in SYSTEM_MODE each time the SMTP authenticator is asked
	 * for credentials.
	 */
	@Autowired
	private SystemPasswordService systemPasswordService;

	/**
	 * Classpath location of the logo image embedded inline with content ID logoimg, so HTML
	 * templates can reference it as cid:logoimg.
	 */
	private static final String LOGO_PATH = "email-templates/logo/qacoverage.png";

	/**
	 * Gives the active back-office recipient addresses for a notification category; each returned
	 * entry gets its own mail.
	 */
	@Autowired
	private BackOfficeNotificationMailService backOfficeNotificationMailService;

	/**
	 * Creates the SendGrid client for sendgrid.api.host; an http:// host uses the library's
	 * plain-HTTP (test) mode.
	 */
	private SendGrid createSendGridClient(String apiKey) {
		SendGrid sendGrid = new SendGrid(apiKey, sendGridApiHost.startsWith("http://"));
		sendGrid.setHost(sendGridApiHost.replaceFirst("^https?://", ""));
		return sendGrid;
	}

	/**
	 * this method, do configuration for sending email using smtp
	 *
	 * @return
	 */
	private Session configureMailSender() {
		// Writes into the JVM-wide System properties object rather than a private copy, so these
		// mail.* keys stay set for the whole process after the first call.
		Properties javaMailProperties = System.getProperties();
		// The port parameter is parsed with Integer.parseInt, so a non-numeric value throws
		// NumberFormatException before any message is built.
		javaMailProperties.put("mail.smtp.port", Integer
				.parseInt(systemParameterService.getByNameAndAccountName("smtp_mail_port", defaultAccountName).getValue()));
		javaMailProperties.put("mail.smtp.host", systemParameterService.getByNameAndAccountName("smtp_mail_host", defaultAccountName).getValue());
		javaMailProperties.put("mail.smtp.auth", "true");
		javaMailProperties.put("mail.smtp.ssl.protocols",
				systemParameterService.getByNameAndAccountName("smtp_mail_ssl_protocol", defaultAccountName).getValue());
		// The SSL socket factory installed in the branch below connects on the same port as plain
		// SMTP.
		javaMailProperties.put("mail.smtp.socketFactory.port",
				Integer.parseInt(systemParameterService.getByNameAndAccountName("smtp_mail_port", defaultAccountName).getValue()));
		// Only an smtp_mail_encryption value equal to SSL (any letter case) switches to an SSL
		// socket with the host trusted. Any other value leaves a plain socket upgraded with
		// STARTTLS.
		if (systemParameterService.getByNameAndAccountName("smtp_mail_encryption", defaultAccountName).getValue()
				.equalsIgnoreCase(SystemParameterSmtpEncryptions.SSL.name())) {
			javaMailProperties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			javaMailProperties.put("mail.smtp.ssl.trust", systemParameterService.getByNameAndAccountName("smtp_mail_host", defaultAccountName).getValue());
			javaMailProperties.put("mail.smtps.ssl.enable", "true");
		}
		// STARTTLS is enabled whatever the encryption parameter says.
		javaMailProperties.put("mail.smtp.starttls.enable", "true");
		javaMailProperties.put("mail.mime.charset", "utf-8");

		// JavaMail calls the authenticator when the transport connects, so the username and
		// decrypted password are read fresh on each connection. If a lookup or the decryption
		// throws, the error is logged and null is returned, so no credentials are supplied.
		Session session = Session.getDefaultInstance(javaMailProperties, new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				try {
					return new PasswordAuthentication(
							systemParameterService.getByNameAndAccountName("smtp_mail_username", defaultAccountName).getValue(),
							systemPasswordService.decrypt(
									systemParameterService.getByNameAndAccountName("smtp_mail_password", defaultAccountName).getValue(), SystemPasswordServiceImpl.SYSTEM_MODE));
				} catch (Exception e) {
					LOGGER.error("SMTP connection ERROR !");
					return null;
				}
			}
		});
		session.setDebug(false);

		return session;
	}

	/**
	 * {@inheritDoc}
	 */
	@Async
	@Override
	public void sendMailWithTemplate(MailModel mail, boolean hasLogo)
			throws IOException, TemplateException, URISyntaxException {
		// Any mail_outbound value other than SENDGRID_WEB_API (compared ignoring case) goes to
		// SMTP.
		if (systemParameterService.getByNameAndAccountName("mail_outbound", defaultAccountName).getValue()
				.equalsIgnoreCase("SENDGRID_WEB_API")) {
			sendMailUsingSendGridWebApi(mail, hasLogo);
		} else {
			sendMailUsingSmtp(mail, hasLogo);
		}
	}

	/**
	 * this method, do sending mail to number of user using SendGrid Web Api
	 *
	 * @param mail
	 * @param hasLogo
	 * @throws IOException
	 * @throws TemplateException
	 * @throws URISyntaxException
	 */
	private void sendMailUsingSendGridWebApi(MailModel mail, boolean hasLogo)
			throws IOException, TemplateException, URISyntaxException {

		String smtpMailFrom = systemParameterService.getByNameAndAccountName("api_sendGrid_from", defaultAccountName).getValue();
		String smtpMailFromEmail = systemParameterService.getByNameAndAccountName("api_sendGrid_from_mail", defaultAccountName).getValue();

		// The template body is fetched by type and by the mail's language, which
		// getTemplateFromDatabase upper-cases.
		String templateContent = getTemplateFromDatabase(mail.getTemplateType(), mail.getLanguage());

		/// configure sendGrid
		SendGrid sendGridClient = createSendGridClient(
				systemParameterService.getByNameAndAccountName("api_sendGrid_api_key", defaultAccountName).getValue());

		// The template type doubles as the FreeMarker template name, which appears in rendering
		// errors.
		Template template = new Template(mail.getTemplateType(), templateContent, freemarkerConfig);
		// Rendered once for the whole recipient list, so every recipient gets the same HTML built
		// from the mail's model map.
		String html = FreeMarkerTemplateUtils.processTemplateIntoString(template, mail.getEmailBodyValue());

		// Set.of throws IllegalArgumentException if the recipient array has a duplicate address
		// and NullPointerException for a null entry. Its iteration order is unspecified.
		Set<String> recipients = Set.of(mail.getMailTo());
		
		// A single logo attachment is built once and shared by every per-recipient Mail. When
		// hasLogo is false it stays empty and is never attached.
		Attachments logoImage = new Attachments();
		if(hasLogo) {
			// The classpath image is read fully and Base64-encoded, as SendGrid expects attachment
			// content in Base64.
			logoImage.setContent(encodeToBase64(this.getClass().getClassLoader().getResourceAsStream(LOGO_PATH)));
			logoImage.setType("image/png");
			logoImage.setFilename("qacoverage-logo");
			logoImage.setDisposition("inline");
			logoImage.setContentId("logoimg");
		}
		
		// Limits the observer BCC to the first recipient whose address differs from the
		// observer's, so the observer gets one copy per batch rather than one per recipient.
		boolean isSentToObserver = false;
		for (String recipient : recipients) {
			// to
			Mail sendGridMail = new Mail(new Email(smtpMailFromEmail, smtpMailFrom), mail.getSubject(), new Email(recipient),
					new Content("text/html", html));
			// The logo is attached only when hasLogo is true.
			if(hasLogo) {
				sendGridMail.addAttachments(logoImage);
			}

			// bcc
			if (!observerEmail.isEmpty()) {
				// The Mail constructor that takes a "to" address creates one personalization, so
				// index 0 is the one holding this recipient.
				Personalization personalization = sendGridMail.getPersonalization().get(0);
				if (!recipient.equals(observerEmail) && !isSentToObserver) {
					System.out.println("OBSER " + observerEmail + " For recipient " + recipient);
					personalization.addBcc(new Email(observerEmail));
					isSentToObserver = true;
				}
			}

			// Each recipient gets its own POST to mail/send. An IOException is logged and the loop
			// goes on with the next recipient, so one failure does not stop the rest.
			Request request = new Request();
			try {
				request.setMethod(Method.POST);
				request.setEndpoint("mail/send");
				request.setBody(sendGridMail.build());
				sendGridClient.api(request);
			} catch (IOException ex) {
				LOGGER.error(ex.getMessage());
			}
		}
	}

	/**
	 * this method, do convert input stream to string encoded base 64
	 * 
	 * @param content
	 * @return
	 */
	@Override
	public String encodeToBase64(InputStream content) {
		// Copies the stream into memory in 4096-byte chunks, then Base64-encodes the whole byte
		// array at once. The input stream is not closed here; only the in-memory buffer is. An
		// IOException is rethrown as an unchecked RuntimeException, so callers need no checked
		// handling.
		int read = 0;
		final byte[] bytes = new byte[4096];
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			while ((read = content.read(bytes)) != -1) {
				baos.write(bytes, 0, read);
			}
			return Base64.encodeBase64String(baos.toByteArray());
		} catch (IOException e) {
			throw new RuntimeException("Unable to convert content stream to base 64 encoded string", e);
		}
	}

	/**
	 *
	 * @param mail
	 * @param hasLogo
	 * @throws IOException
	 * @throws TemplateException
	 */
	private void sendMailUsingSmtp(MailModel mail, boolean hasLogo) throws IOException, TemplateException {
		// One MimeMessage is created before the loop and reused. Each iteration overwrites its TO,
		// subject, content and sender before sending.
		MimeMessage message = new MimeMessage(configureMailSender());
		String smtpMailFrom = systemParameterService.getByNameAndAccountName("smtp_mail_from", defaultAccountName).getValue();
		String smtpMailFromEmail = systemParameterService.getByNameAndAccountName("smtp_mail_from_mail", defaultAccountName).getValue();

		// Template errors surface here as IOException or TemplateException and propagate to the
		// caller before any recipient is tried.
		String templateContent = getTemplateFromDatabase(mail.getTemplateType(), mail.getLanguage());
		Template template = new Template(mail.getTemplateType(), templateContent, freemarkerConfig);
		String html = FreeMarkerTemplateUtils.processTemplateIntoString(template, mail.getEmailBodyValue());

		String[] recipients = mail.getMailTo();

		for (String recipient : recipients) {
			try {

				// setRecipient replaces any earlier BCC rather than appending, so the reused
				// message carries exactly one observer BCC on each send.
				if (!observerEmail.isEmpty()) {
					message.setRecipient(Message.RecipientType.BCC, new InternetAddress(observerEmail));
				}

				message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient));

				// The subject is encoded as UTF-8 so that non-ASCII subjects from localized
				// templates survive.
				message.setSubject(mail.getSubject(), StandardCharsets.UTF_8.name());

				// A "related" multipart ties the HTML to the inline image parts, so cid references
				// in the HTML resolve to them.
				Multipart multipart = new MimeMultipart("related");

				// Text body part
				MimeBodyPart textBodyPart = new MimeBodyPart();
				textBodyPart.setText(html, StandardCharsets.UTF_8.name(), "html");
				multipart.addBodyPart(textBodyPart);
				
				if(hasLogo) {
					// Image body part
					MimeBodyPart imagePart = new MimeBodyPart();
					// Guava's getResource throws IllegalArgumentException if the logo resource is
					// not on the classpath.
					URL templatePath = Resources.getResource(LOGO_PATH);
					DataSource ds = new URLDataSource(templatePath);

					imagePart.setDataHandler(new DataHandler(ds));
					// MIME wraps a Content-ID in angle brackets; the HTML refers to the same part
					// without them, as cid:logoimg.
					imagePart.setContentID("<logoimg>");
					imagePart.setFileName("qacoverage-logo.png");
					imagePart.setDisposition("inline");

					multipart.addBodyPart(imagePart);
				}			

				message.setFrom(new InternetAddress(smtpMailFromEmail, smtpMailFrom));

				message.setContent(multipart);

				// send smtp
				Transport.send(message);
				
			} catch (MessagingException e) {
				// A failed recipient is logged and reported to the administrator through the alert
				// mail, then the loop continues with the next recipient.
				LOGGER.debug("EXCEPTION WHEN SENDING MAIL ");
				e.printStackTrace();
				System.out.println(e.getMessage());
				sendAlertMailToAdministrator(e.getMessage());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Async
	@Override
	public void sendAlertMailToAdministrator(String exception) throws IOException, TemplateException {

		LOGGER.debug("SEND MAIL ALERT");
		// Alerts always go over SMTP, whatever mail_outbound selects.
		Session session = configureMailSender();

		MimeMessage message = new MimeMessage(session);

		String smtpMailFrom = systemParameterService.getByNameAndAccountName("smtp_mail_from", defaultAccountName).getValue();
		String smtpMailFromEmail = systemParameterService.getByNameAndAccountName("smtp_mail_from_mail", defaultAccountName).getValue();

		// The alert template's model holds only the exception text and a fixed greeting name.
		Map<String, Object> emailBodyValue = new LinkedHashMap<String, Object>();
		emailBodyValue.put("exception", exception);
		emailBodyValue.put("firstName", "Admin");

		// The alert template is always taken in English.
		String templateContent = getTemplateFromDatabase(MailTemplateTypes.ALERT_ADMINISTRATION.name(), "EN");
		Template template = new Template("report-mail-problem-body_en", templateContent, freemarkerConfig);
		String html = FreeMarkerTemplateUtils.processTemplateIntoString(template, emailBodyValue);

		// The administrator username property is used directly as the recipient address.
		String[] recipients = new String[] { adminUsername };
		for (String recipient : recipients) {

			try {
				Multipart multipart = new MimeMultipart("related");
				message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
				message.setSubject("Problem occured when sending mail", StandardCharsets.UTF_8.name());
				MimeBodyPart textBodyPart = new MimeBodyPart();
				textBodyPart.setText(html, StandardCharsets.UTF_8.name(), "html");
				multipart.addBodyPart(textBodyPart);
				
				// Image body part
				MimeBodyPart imagePart = new MimeBodyPart();
				URL templatePath = Resources.getResource(LOGO_PATH);
				DataSource ds = new URLDataSource(templatePath);

				imagePart.setDataHandler(new DataHandler(ds));
				imagePart.setContentID("<logoimg>");
				imagePart.setFileName("qacoverage-logo.png");
				imagePart.setDisposition("inline");

				multipart.addBodyPart(imagePart);

				message.setContent(multipart);
				message.setFrom(new InternetAddress(smtpMailFromEmail, smtpMailFrom));

				Transport.send(message);
			} catch (MessagingException e) {
				// Failures here are only printed and start no further alert, so a broken SMTP
				// setup does not cause alerts to call themselves again.
				e.printStackTrace();
			}
		}
	}

	/**
	 * this method to get template content from database
	 *
	 * @param templateType
	 * @param lang
	 * @return
	 */
	private String getTemplateFromDatabase(String templateType, String lang) {
		// The language code is upper-cased before the lookup, so "en" and "EN" find the same
		// template. A null language throws NullPointerException.
		return mailTemplateServiceImpl.getTemplateContentByTypeAndLanguage(templateType, lang.toUpperCase());
	}

	/**
	 *
	 * {@inheritDoc}
	 *
	 * @param newUserId
	 * @param createPasswordLink
	 * @param accountId
	 * @throws MessagingException
	 * @throws IOException
	 * @throws TemplateException
	 * @throws URISyntaxException
	 */
	@Async
	@Override
	public void sendMailToCreatePassword(UUID newUserId, String createPasswordLink, UUID accountId)
			throws MessagingException, IOException, TemplateException, URISyntaxException {
		// Loads the new user and the target account; the account only supplies the name for the
		// login URL.
		User newUser = userService.get(newUserId);
		Account account = accountService.getById(accountId);
		Map<String, Object> emailBodyValue = new LinkedHashMap<>();

		emailBodyValue.put("firstName", newUser.getFullName());
		emailBodyValue.put("username", newUser.getEmail());
		// Always built on the SaaS base URL, whatever the account's license type.
		emailBodyValue.put("url", appUrl + "/" + account.getName());
		emailBodyValue.put("createPasswordLink", createPasswordLink);

		// The subject comes from the template row in the user's language, while the body is
		// fetched later through the same type and language.
		String subject = mailTemplateServiceImpl.getTemplateByTypeAndLanguage(MailTemplateTypes.CREATE_PASSWORD.name(), newUser.getLanguage().getCode())
				.getSubject();
		MailModel mail = new MailModel(new String[] { newUser.getEmail() }, newUser.getLanguage().getCode(), subject,
				MailTemplateTypes.CREATE_PASSWORD.name(), emailBodyValue);

		// Sent with the inline logo. Rendering and transport selection happen in
		// sendMailWithTemplate.
		this.sendMailWithTemplate(mail, true);
	}

	/**
	 *
	 * {@inheritDoc}
	 *
	 * @param userId
	 * @param createPasswordLink
	 * @param accountId
	 * @throws IOException
	 * @throws TemplateException
	 * @throws URISyntaxException
	 */
	@Async
	@Override
	public void sendMailToResetPassword(UUID userId, String createPasswordLink, UUID accountId)
			throws IOException, TemplateException, URISyntaxException {
		// The link account comes from accountId, while the SaaS or on-premise choice below uses
		// the user's own account.
		User user = userService.get(userId);
		Account account = accountService.getById(accountId);
		LOGGER.debug("Send Mail To Reset Password to " + user.getEmail());
		Map<String, Object> emailBodyValue = new LinkedHashMap<>();

		emailBodyValue.put("firstName", user.getFullName());
		emailBodyValue.put("createPasswordLink", createPasswordLink);
		emailBodyValue.put("username", user.getEmail());
		// A SAAS license type (any letter case) gives appUrl/accountName; every other license type
		// gives onPremiseAppUrl/accountName.
		if (user.getAccount().getLicenseType().equalsIgnoreCase(AccountLicenseTypes.SAAS.name())) {
			emailBodyValue.put("url", appUrl + "/" + account.getName());
		} else {
			emailBodyValue.put("url", onPremiseAppUrl + "/" + account.getName());
		}

		LOGGER.debug(user.getLanguage().getCode());

		String subject = mailTemplateServiceImpl.getTemplateByTypeAndLanguage(MailTemplateTypes.RESET_PASSWORD.name(), user.getLanguage().getCode())
				.getSubject();
		MailModel mail = new MailModel(new String[] { user.getEmail() }, user.getLanguage().getCode(), subject,
				MailTemplateTypes.RESET_PASSWORD.name(), emailBodyValue);

		this.sendMailWithTemplate(mail, true);
	}

	/**
	 *
	 * {@inheritDoc}
	 *
	 * @param userId
	 * @param accounts
	 * @throws IOException
	 * @throws TemplateException
	 * @throws URISyntaxException
	 */
	@Async
	@Override
	public void sendMailForgetAccounts(UUID userId, List<String> accounts) throws IOException, TemplateException, URISyntaxException {
		User user = userService.get(userId);
		LOGGER.debug("Send Mail : Forget Accounts to  " + user.getEmail());

		List<String> links = new ArrayList<>();

		// Each account name becomes one login link; for example, accounts [a, b] give appUrl/a and
		// appUrl/b.
		accounts.forEach(acc -> {
			links.add(appUrl + "/" + acc);
		});

		Map<String, Object> emailBodyValue = new LinkedHashMap<>();

		// The model holds only the links list and no greeting name.
		emailBodyValue.put("links", links);

		LOGGER.debug(user.getLanguage().getCode());

		String subject = mailTemplateServiceImpl.getTemplateByTypeAndLanguage(MailTemplateTypes.FORGET_ACCOUNT.name(), user.getLanguage().getCode())
				.getSubject();
		MailModel mail = new MailModel(new String[] { user.getEmail() }, user.getLanguage().getCode(), subject,
				MailTemplateTypes.FORGET_ACCOUNT.name(), emailBodyValue);

		this.sendMailWithTemplate(mail, true);
	}

	@Async
	@Override
	public void sendMailForSuccessfulPayment(UUID createdById, UUID accountId, String invoiceId, Media invoice, String attachmentContent)
			throws IOException, TemplateException, MessagingException, URISyntaxException {

		// Builds the payment-success mail for the user who made the purchase, with an invoice link
		// on the FTP host.
		Map<String, Object> emailBodyValue = new LinkedHashMap<>();
		User createdBy = userService.get(createdById);
		Account account = accountService.getById(accountId);

		emailBodyValue.put("firstName", createdBy.getFullName());
		// Same SaaS versus on-premise URL choice as in the reset mail, based on the creator's
		// account license type.
		if (createdBy.getAccount().getLicenseType().equalsIgnoreCase(AccountLicenseTypes.SAAS.name())) {
			emailBodyValue.put("accountUrl", appUrl + "/" + account.getName());
		} else {
			emailBodyValue.put("accountUrl", onPremiseAppUrl + "/" + account.getName());
		}

		String subject = mailTemplateServiceImpl
				.getTemplateByTypeAndLanguage(MailTemplateTypes.PAYMENT_SUCCESS.name(), createdBy.getLanguage().getCode()).getSubject();

		// The FTP host comes from the default account's parameters.
		String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
		// The folder is looked up under a fixed account name, not defaultAccountName. The result
		// has the form host/folder/attachments/<accountId>/billing/<mediaId><extension>.
		String invoiceUrl = host + "/" + systemParameterService.getByNameAndAccountName("ftp_folder_path", "qacoverage").getValue() + "/attachments/"
				+ account.getId().toString() + "/billing/" + invoice.getId() + invoice.getExtension();

		emailBodyValue.put("invoiceUrl", invoiceUrl);

		// The seven-argument MailModel also carries the attachment content and a file name of the
		// form invoice_<invoiceId>.pdf.
		MailModel mail = new MailModel(new String[] { createdBy.getEmail() }, createdBy.getLanguage().getCode(), subject,
				MailTemplateTypes.PAYMENT_SUCCESS.name(), emailBodyValue, attachmentContent, "invoice_" + invoiceId + ".pdf");

		this.sendMailWithTemplate(mail, true);
	}

	@Async
	@Override
	public void sendMailForFailedPayment(UUID createdById) throws IOException, TemplateException, URISyntaxException {
		// Unlike the success mail, the account URL here uses the creator's own account, since no
		// account id is passed in.
		Map<String, Object> emailBodyValue = new LinkedHashMap<>();
		User createdBy = userService.get(createdById);
		emailBodyValue.put("firstName", createdBy.getFullName());
		if (createdBy.getAccount().getLicenseType().equalsIgnoreCase(AccountLicenseTypes.SAAS.name())) {
			emailBodyValue.put("accountUrl", appUrl + "/" + createdBy.getAccount().getName());
		} else {
			emailBodyValue.put("accountUrl", onPremiseAppUrl + "/" + createdBy.getAccount().getName());
		}

		String subject = mailTemplateServiceImpl
				.getTemplateByTypeAndLanguage(MailTemplateTypes.PAYMENT_FAILURE.name(), createdBy.getLanguage().getCode()).getSubject();
		MailModel mail = new MailModel(new String[] { createdBy.getEmail() }, createdBy.getLanguage().getCode(), subject,
				MailTemplateTypes.PAYMENT_FAILURE.name(), emailBodyValue);

		this.sendMailWithTemplate(mail, true);
	}

	@Async
	@Override
	public void sendMailWithTemplateAndAttachment(MailModel mail) throws MessagingException, IOException, TemplateException {
		// Same transport dispatch as sendMailWithTemplate, but for mails whose MailModel names an
		// attachment file on disk.
		if (systemParameterService.getByNameAndAccountName("mail_outbound", defaultAccountName).getValue()
				.equalsIgnoreCase("SENDGRID_WEB_API")) {
			sendMailWithAttachmentUsingSendGridWebApi(mail);
		} else {
			sendMailWithAttachmentUsingSmtp(mail);
		}
	}

	/**
	 *
	 * @param mail
	 * @throws IOException
	 * @throws TemplateException
	 */
	private void sendMailWithAttachmentUsingSendGridWebApi(MailModel mail) throws IOException, TemplateException {

		String smtpMailFrom = systemParameterService.getByNameAndAccountName("api_sendGrid_from", defaultAccountName).getValue();
		String smtpMailFromEmail = systemParameterService.getByNameAndAccountName("api_sendGrid_from_mail", defaultAccountName).getValue();

		/// configure sendGrid
		SendGrid sendGridClient = createSendGridClient(
				systemParameterService.getByNameAndAccountName("api_sendGrid_api_key", defaultAccountName).getValue());

		// Template lookup and rendering happen after the API key is read, once for all recipients.
		String templateContent = getTemplateFromDatabase(mail.getTemplateType(), mail.getLanguage());
		Template template = new Template(mail.getTemplateType(), templateContent, freemarkerConfig);
		String html = FreeMarkerTemplateUtils.processTemplateIntoString(template, mail.getEmailBodyValue());

		String[] recipients = mail.getMailTo();

		for (String recipient : recipients) {
			// to
			Mail sendGridMail = new Mail(new Email(smtpMailFromEmail, smtpMailFrom), mail.getSubject(), new Email(recipient),
					new Content("text/html", html));
			
			// The logo is rebuilt and re-encoded for each recipient and is always attached on this
			// path.
			Attachments logoImage = new Attachments();
			logoImage.setContent(encodeToBase64(this.getClass().getClassLoader().getResourceAsStream(LOGO_PATH)));
			logoImage.setType("image/png");
			logoImage.setFilename("qacoverage-logo");
			logoImage.setDisposition("inline");
			logoImage.setContentId("logoimg");
			sendGridMail.addAttachments(logoImage);

			// The attachment file is read in full once per recipient, so it must exist until the
			// loop ends.
			File file = new File(mail.getAttachmentPath());
			byte[] fileData = null;
			try {
				fileData = Files.readAllBytes(file.toPath());
			} catch (IOException e) {
			}
			// The attachment is typed application/pdf whatever the file actually holds, under the
			// file name taken from the MailModel.
			Attachments attachment = new Attachments();
			attachment.setContent(Base64.encodeBase64String(fileData));
			attachment.setType("application/pdf");
			attachment.setFilename(mail.getAttachmentFileName());
			attachment.setDisposition("attachment");
			attachment.setContentId("Banner");
			// bcc
			if (!observerEmail.isEmpty()) {
				Personalization personalization = sendGridMail.getPersonalization().get(0);
				if (!recipient.equals(observerEmail)) {
					personalization.addBcc(new Email(observerEmail));
				}
			}
			sendGridMail.addAttachments(attachment);

			// Each recipient gets its own request. IOExceptions are logged and the loop continues,
			// and the file is deleted after the loop.
			Request request = new Request();
			try {
				request.setMethod(Method.POST);
				request.setEndpoint("mail/send");
				request.setBody(sendGridMail.build());
				sendGridClient.api(request);
			} catch (IOException ex) {
				LOGGER.error(ex.getMessage());
			}
		}
		// The attachment file is removed after the last request, whether the requests succeeded
		// or threw IOException.
		new File(mail.getAttachmentPath()).delete();
	}

	/**
	 *
	 * @param mail
	 * @throws IOException
	 * @throws TemplateException
	 */
	private void sendMailWithAttachmentUsingSmtp(MailModel mail) throws IOException, TemplateException {

		// As in the template-only SMTP path, one message is reused and its headers and content are
		// overwritten for each recipient.
		MimeMessage message = new MimeMessage(configureMailSender());
		String smtpMailFrom = systemParameterService.getByNameAndAccountName("smtp_mail_from", defaultAccountName).getValue();
		String smtpMailFromEmail = systemParameterService.getByNameAndAccountName("smtp_mail_from_mail", defaultAccountName).getValue();
		String templateContent = getTemplateFromDatabase(mail.getTemplateType(), mail.getLanguage());
		Template template = new Template(mail.getTemplateType(), templateContent, freemarkerConfig);
		String html = FreeMarkerTemplateUtils.processTemplateIntoString(template, mail.getEmailBodyValue());

		String[] recipients = mail.getMailTo();
		for (String recipient : recipients) {
			try {

				if (!observerEmail.isEmpty()) {
					message.setRecipient(Message.RecipientType.BCC, new InternetAddress(observerEmail));
				}

				message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient));

				message.setSubject(mail.getSubject(), StandardCharsets.UTF_8.name());

				// The no-argument MimeMultipart uses the "mixed" subtype, the usual subtype for a
				// body with file attachments.
				Multipart multipart = new MimeMultipart();

				// Text body part
				MimeBodyPart textBodyPart = new MimeBodyPart();
				textBodyPart.setText(html, StandardCharsets.UTF_8.name(), "html");
				multipart.addBodyPart(textBodyPart);

				// Image body part
				MimeBodyPart imagePart = new MimeBodyPart();
				URL templatePath = Resources.getResource(LOGO_PATH);
				DataSource ds = new URLDataSource(templatePath);

				imagePart.setDataHandler(new DataHandler(ds));
				imagePart.setContentID("<logoimg>");
				imagePart.setFileName("qacoverage-logo.png");
				imagePart.setDisposition("inline");

				multipart.addBodyPart(imagePart);

				// Adds the attachment file as a part read from disk when the message is sent.
				addAttachment(multipart, mail.getAttachmentPath(), mail.getAttachmentFileName());

				message.setContent(multipart);
				message.setFrom(new InternetAddress(smtpMailFromEmail, smtpMailFrom));

				Transport.send(message);
			} catch (MessagingException e) {
				e.printStackTrace();
				// As in the other SMTP senders, a failed recipient triggers an administrator alert
				// and the loop continues.
				sendAlertMailToAdministrator(e.getMessage());
			}
		}
		// The file is removed after the last recipient's send, whether the sends succeeded or not.
		new File(mail.getAttachmentPath()).delete();
	}

	/**
	 * Attache it to send
	 *
	 * @param multipart
	 * @param filePath
	 * @param filename
	 * @throws MessagingException
	 * @throws IOException
	 */
	private void addAttachment(Multipart multipart, String filePath, String filename) throws MessagingException, IOException {
		// FileDataSource reads the file only when the message is written out. The file must
		// therefore still exist when Transport.send runs, which is why the callers delete it only
		// after their send loops. The part's content type is guessed from the file name.
		MimeBodyPart attachmentBodyPart = new MimeBodyPart();
		DataSource source = new FileDataSource(filePath);
		attachmentBodyPart.setDataHandler(new DataHandler(source));
		attachmentBodyPart.setFileName(filename);
		multipart.addBodyPart(attachmentBodyPart);
	}

	@Override
	public void sendAlertMailToAccountManagers(Account account, BillingPaymentMethod paymentMethod, String mailingPeriod, String accountUrl,
			String billingUrl) throws IOException, TemplateException, URISyntaxException {
		// Sends one mail per account-settings manager, each in that manager's language.
		for (User user : accountService.getAccountSettingsManagers(account)) {
			// get template type
			String mailTemplateType = "";
			String mailSubject = "";
			// A null payment method selects NO_PAYMENT_METHOD and a non-recurrent one selects
			// PAYMENT_NOT_RECURRENT. A recurrent method matches neither, so type and subject stay
			// empty strings.
			if (paymentMethod == null) {
				mailTemplateType = MailTemplateTypes.NO_PAYMENT_METHOD.name();
				mailSubject = mailTemplateServiceImpl.getTemplateByTypeAndLanguage(MailTemplateTypes.NO_PAYMENT_METHOD.name(),
						user.getLanguage().getCode()).getSubject();
			} else if (!paymentMethod.isRecurrent()) {
				mailTemplateType = MailTemplateTypes.PAYMENT_NOT_RECURRENT.name();
				mailSubject = mailTemplateServiceImpl
						.getTemplateByTypeAndLanguage(MailTemplateTypes.PAYMENT_NOT_RECURRENT.name(), user.getLanguage().getCode()).getSubject();
			}

			// get date format
			SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
			// Any language code other than EN formats the date with French month names.
			if (!user.getLanguage().getCode().equalsIgnoreCase("EN")) {
				formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE);
			}

			Map<String, Object> emailBodyValue = new LinkedHashMap<String, Object>();
			emailBodyValue.put("firstName", user.getFullName());
			emailBodyValue.put("accountName", user.getAccount().getName());
			emailBodyValue.put("billingUrl", billingUrl);
			emailBodyValue.put("accountUrl", accountUrl);
			// The date is today's date on the server clock, written as day number, full month name
			// and year.
			emailBodyValue.put("today", formatter.format(new Date()));

			// remaining days
			switch (mailingPeriod) {
			// mailingPeriod maps to the remainingDays value: TWO_WEEKS gives 14, ONE_WEEK 7,
			// THREE_DAYS 3, TWO_DAYS 2, LAST_DAY 1. Any other value adds no remainingDays key, and
			// a null period throws NullPointerException from the string switch.
			case "TWO_WEEKS":
				emailBodyValue.put("remainingDays", "14");
				break;
			case "ONE_WEEK":
				emailBodyValue.put("remainingDays", "7");
				break;
			case "THREE_DAYS":
				emailBodyValue.put("remainingDays", "3");
				break;
			case "TWO_DAYS":
				emailBodyValue.put("remainingDays", "2");
				break;
			case "LAST_DAY":
				emailBodyValue.put("remainingDays", "1");
				break;
			}

			// Sent with the logo, in the manager's language.
			MailModel mail = new MailModel(new String[] { user.getEmail() }, user.getLanguage().getCode(), mailSubject, mailTemplateType,
					emailBodyValue);
			this.sendMailWithTemplate(mail, true);
		}
	}

	@Override
	public void sendBackOfficeNotificationMailForNewPurchase(BackOfficeNotificationMailCategories backOfficeNotificationMailCategory, String hostMode,
			String accountName, String packageName, String fullName, String email, String amount, String paymentMethod, String isRecurrent,
			String periodicity) throws IOException, TemplateException, URISyntaxException {
		
		System.out.println("send to bo");
		// Back-office notifications always use the English template and subject, whatever the
		// buyer's language.
		String mailTemplateType = MailTemplateTypes.BO_NOTIFICATION_PURCHASE.name();

		String mailSubject = mailTemplateServiceImpl
				.getTemplateByTypeAndLanguage(MailTemplateTypes.BO_NOTIFICATION_PURCHASE.name(), "EN")
				.getSubject();

		Map<String, Object> emailBodyValue = new LinkedHashMap<String, Object>();
		emailBodyValue.put("hostMode", hostMode);

		emailBodyValue.put("accountName", accountName);
		emailBodyValue.put("packageName", packageName);
		emailBodyValue.put("fullName", fullName);
		emailBodyValue.put("email", email);
		emailBodyValue.put("isRecurrent", isRecurrent);
		emailBodyValue.put("periodicity", periodicity);
		emailBodyValue.put("accountUrl", appUrl + "/" + accountName);
		
		
		// The amount string is in cents, so "12345" becomes 123.45. A non-numeric amount throws
		// NumberFormatException before any mail is sent.
		double amountD = Double.parseDouble(amount)/100;
		
		// %.2f follows the default locale, so a comma-decimal locale yields "123,45". The replace
		// turns it back into "123.45".
		emailBodyValue.put("amount", String.format("%.2f", amountD).replace(",", "."));
		// The model always carries this fixed label; the paymentMethod argument is not read.
		emailBodyValue.put("paymentMethod", "Credit Card");

		// Each active address in the given category gets its own mail. An empty list means nothing
		// is sent.
		List<BackOfficeNotificationMail> mails = backOfficeNotificationMailService.getAllActiveMails( backOfficeNotificationMailCategory.name());
		for (BackOfficeNotificationMail backOfficeNotificationMail : mails) {

			System.out.println(backOfficeNotificationMail.getEmail());
			// The same model map is shared by all these mails, which is harmless because it is not
			// changed inside the loop.
			MailModel mail = new MailModel(new String[] { backOfficeNotificationMail.getEmail() }, "EN", mailSubject, mailTemplateType,
					emailBodyValue);
			this.sendMailWithTemplate(mail, true);
		}
	}

	@Override
	public void sendBackOfficeNotificationMailForNewProspect(BackOfficeNotificationMailCategories backOfficeNotificationMailCategory, String hostMode,
			String packageName, String accountName, String fullName, String email) throws IOException, TemplateException, URISyntaxException {
		// Same pattern as the purchase notification, with English template and subject and one
		// mail per active address, but with no amount or payment data.
		String mailTemplateType = MailTemplateTypes.BO_NOTIFICATION_PROSPECT.name();

		String mailSubject = mailTemplateServiceImpl
				.getTemplateByTypeAndLanguage(MailTemplateTypes.BO_NOTIFICATION_PROSPECT.name(), "EN")
				.getSubject();

		Map<String, Object> emailBodyValue = new LinkedHashMap<String, Object>();
		emailBodyValue.put("hostMode", hostMode);

		emailBodyValue.put("accountName", accountName);
		emailBodyValue.put("packageName", packageName);
		emailBodyValue.put("fullName", fullName);
		emailBodyValue.put("email", email);
		emailBodyValue.put("accountUrl", appUrl + "/" + accountName);

		List<BackOfficeNotificationMail> mails = backOfficeNotificationMailService.getAllActiveMails(backOfficeNotificationMailCategory.name());
		for (BackOfficeNotificationMail backOfficeNotificationMail : mails) {
			MailModel mail = new MailModel(new String[] { backOfficeNotificationMail.getEmail() }, "EN", mailSubject, mailTemplateType,
					emailBodyValue);
			this.sendMailWithTemplate(mail, true);
		}
	}

	@Async
	@Override
	public void sendMailWithHtmlContent(List<String> recipientsMails, String subject, String htmlContent, List<MimeBodyPart> smtpGraphs,
			List<Attachments> sendGridGraphs) throws IOException, TemplateException, URISyntaxException {
		// The caller supplies inline graphs for both transports; only the list that matches the
		// selected transport is used.
		if (systemParameterService.getByNameAndAccountName("mail_outbound", defaultAccountName).getValue()
				.equalsIgnoreCase("SENDGRID_WEB_API")) {
			sendMailUsingSendGridWebApiAndHtmlContent(recipientsMails, subject, htmlContent, sendGridGraphs);
		} else {
			sendMailUsingSmtpAndHtmlContent(recipientsMails, subject, htmlContent, smtpGraphs);
		}
	}

	/**
	 * this method, do sending email to number of recipients using smtp
	 *
	 * @param recipientsMails
	 * @param subject
	 * @param htmlContent
	 * @param graphs
	 * @throws IOException
	 * @throws TemplateException
	 */
	private void sendMailUsingSmtpAndHtmlContent(List<String> recipientsMails, String subject, String htmlContent, List<MimeBodyPart> graphs)
			throws IOException, TemplateException {

		MimeMessage message = new MimeMessage(configureMailSender());
		String smtpMailFrom = systemParameterService.getByNameAndAccountName("smtp_mail_from", defaultAccountName).getValue();
		String smtpMailFromEmail = systemParameterService.getByNameAndAccountName("smtp_mail_from_mail", defaultAccountName).getValue();
		// The caller's HTML is itself processed as a FreeMarker template with a null data model,
		// so it is rendered from its own text and directives alone.
		Template template = new Template("htmlContent", htmlContent, freemarkerConfig);
		String html = FreeMarkerTemplateUtils.processTemplateIntoString(template, null);
		// Each recipient is sent separately through the reused message, with the same failure
		// handling as the other SMTP senders.
		for (String recipient : recipientsMails) {
			try {

				if (!observerEmail.isEmpty()) {
					message.setRecipient(Message.RecipientType.BCC, new InternetAddress(observerEmail));
				}

				message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient));

				message.setSubject(subject, StandardCharsets.UTF_8.name());

				// "related" keeps the caller's inline graph parts tied to the HTML so their
				// content IDs resolve.
				Multipart multipart = new MimeMultipart("related");

				// Text body part
				MimeBodyPart textBodyPart = new MimeBodyPart();
				textBodyPart.setText(html, StandardCharsets.UTF_8.name(), "html");
				multipart.addBodyPart(textBodyPart);

				// A null or empty graph list sends the HTML alone.
				if (graphs != null && !graphs.isEmpty()) {
					for (MimeBodyPart graph : graphs) {
						multipart.addBodyPart(graph);
					}
				}
				message.setFrom(new InternetAddress(smtpMailFromEmail, smtpMailFrom));

				message.setContent(multipart);

				// send smtp
				Transport.send(message);
				LOGGER.debug("MAIL SENT");
			} catch (MessagingException e) {
				LOGGER.debug("EXCEPTION WHEN SENDING MAIL ");
				e.printStackTrace();
				sendAlertMailToAdministrator(e.getMessage());
			}
		}
	}

	/**
	 * this method, do sending email to number of recipients
	 *
	 * @param recipientsMails
	 * @param subject
	 * @param htmlContent
	 * @param graphs
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws TemplateException
	 */
	private void sendMailUsingSendGridWebApiAndHtmlContent(List<String> recipientsMails, String subject, String htmlContent, List<Attachments> graphs)
			throws IOException, URISyntaxException, TemplateException {
		String smtpMailFrom = systemParameterService.getByNameAndAccountName("api_sendGrid_from", defaultAccountName).getValue();
		String smtpMailFromEmail = systemParameterService.getByNameAndAccountName("api_sendGrid_from_mail", defaultAccountName).getValue();
		/// configure sendGrid
		SendGrid sendGridClient = createSendGridClient(
				systemParameterService.getByNameAndAccountName("api_sendGrid_api_key", defaultAccountName).getValue());

		// Same FreeMarker pass with a null model as on the SMTP side, rendered once for all
		// recipients.
		Template template = new Template("htmlContent", htmlContent, freemarkerConfig);
		String html = FreeMarkerTemplateUtils.processTemplateIntoString(template, null);

		for (String recipient : recipientsMails) {

			Mail sendGridMail = new Mail(new Email(smtpMailFromEmail, smtpMailFrom), subject, new Email(recipient), new Content("text/html", html));
			// The same graph attachment objects are added to every recipient's Mail.
			if (graphs != null && !graphs.isEmpty()) {
				for (Attachments graph : graphs) {
					sendGridMail.addAttachments(graph);
				}
			}

			// bcc
			if (!observerEmail.isEmpty()) {
				// Every recipient other than the observer gets the observer BCC.
				Personalization personalization = sendGridMail.getPersonalization().get(0);
				if (!recipient.equals(observerEmail)) {
					personalization.addBcc(new Email(observerEmail));
				}
			}

			Request request = new Request();
			try {
				request.setMethod(Method.POST);
				request.setEndpoint("mail/send");
				request.setBody(sendGridMail.build());
				sendGridClient.api(request);
			} catch (IOException ex) {
				LOGGER.error(ex.getMessage());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param createdAccountId
	 * @param newUserId
	 * @param activationToken
	 * @throws IOException
	 * @throws TemplateException
	 * @throws URISyntaxException
	 */
	@Override
	@Async
	public void sendMailToActivateOnPremiseAccount(UUID createdAccountId, UUID newUserId, String activationToken)
			throws IOException, TemplateException, URISyntaxException {
		// Builds the on-premise activation mail for the new user, in that user's language.
		Map<String, Object> emailBodyValue = new LinkedHashMap<>();
		User newUser = userService.get(newUserId);

		emailBodyValue.put("firstName", newUser.getFullName());
		// The link has the form onPremiseAppUrl/auth/activate-account/<token>.
		emailBodyValue.put("activationLink", onPremiseAppUrl + "/auth/activate-account/" + activationToken);

		LOGGER.debug("Send mail to activate account , " + newUser.getLanguage().getCode());
		String subject = mailTemplateServiceImpl.getTemplateByTypeAndLanguage(MailTemplateTypes.ACTIVATE_ACCOUNT.name(), newUser.getLanguage().getCode())
				.getSubject();
		MailModel mail = new MailModel(new String[] { newUser.getEmail() }, newUser.getLanguage().getCode(), subject,
				MailTemplateTypes.ACTIVATE_ACCOUNT.name(), emailBodyValue);

		this.sendMailWithTemplate(mail, true);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param userId
	 * @param generatedLicenseKeyFile
	 * @param licensePath
	 * @throws MessagingException
	 * @throws IOException
	 * @throws TemplateException
	 * @throws URISyntaxException
	 */
	@Override
	public void sendLicenseMailToOnPremiseUser(UUID userId, File generatedLicenseKeyFile, String licensePath)
			throws MessagingException, IOException, TemplateException, URISyntaxException {
		// Builds the license-key mail for an on-premise user, with a link to the license and its
		// file details.
		User user = userService.get(userId);
		Map<String, Object> emailBodyValue = new LinkedHashMap<>();

		emailBodyValue.put("firstName", user.getFullName());
		emailBodyValue.put("licenseUrl", licensePath);

		LOGGER.debug("Send mail with license key , " + user.getLanguage().getCode());
		String subject = mailTemplateServiceImpl
				.getTemplateByTypeAndLanguage(MailTemplateTypes.LICENSE_KEY.name(), user.getLanguage().getCode()).getSubject();

		// licensePath is used twice, as the licenseUrl shown in the body and as the MailModel
		// attachment argument, and the generated file supplies only the attachment name.
		MailModel mail = new MailModel(new String[] { user.getEmail() }, user.getLanguage().getCode(), subject, MailTemplateTypes.LICENSE_KEY.name(),
				emailBodyValue, licensePath, generatedLicenseKeyFile.getName());

		this.sendMailWithTemplate(mail, true);
	}

	@Override
	public void sendNotificationMailForComment(TopicFieldComment topicFieldComment, String topicTitle, String topicCategoryName)
			throws IOException, TemplateException, URISyntaxException {

		/*
		 * Get required data
		 */
		Topic topic = topicFieldComment.getTopic();
		// The topic's category name drives the URL segment built below.
		String topicCat = topic.getTopicType().getTopicCategory().getName();
		// The URL segment is lower-cased with underscores turned into hyphens, and a trailing s is
		// added except for backlog and test-case. For example, BACKLOG gives backlog, TEST_CASE
		// gives test-case, and ABC_DEF gives abc-defs.
		String topicCatUrl = topicCat.toLowerCase().replace("_", "-");
		if (!topicCatUrl.equals("backlog") && !topicCatUrl.equals("test-case")) {
			topicCatUrl += "s";
		}

		String topicUrl;
		// Topic types whose category name contains SUB are addressed under their parent, as
		// .../<version>/<parentKey>/sub-category/<key>. Other topics use .../<version>/<key>.
		if (topic.getTopicType().getTopicTypeCategory().getName().contains("SUB")) {
			topicUrl = appUrl + "/" + topic.getAccount().getName() + "/project/" + topic.getProject().getProjectKey() + "/" + topicCatUrl + "/"
					+ topic.getVersion() + "/" + topic.getParentTopic().getKey() + "/sub-category/" + topic.getKey();
		} else {
			topicUrl = appUrl + "/" + topic.getAccount().getName() + "/project/" + topic.getProject().getProjectKey() + "/" + topicCatUrl + "/"
					+ topic.getVersion() + "/" + topic.getKey();
		}
		// The query parameter points the page at this comment's link id.
		topicUrl = topicUrl + "?focusedCommentId=" + topicFieldComment.getLinkId();
		String topicTypeName = topic.getTopicType().getName();
		String createdByName = topicFieldComment.getCreatedBy().getFullName();
		// The commenter's picture URL comes from buildUserAvatarPath, using the FTP parameters of
		// the default account.
		String createdByAvatarPath = this.buildUserAvatarPath(topicFieldComment.getCreatedBy());
		String topicKey = topic.getKey();

		LOGGER.debug("Send Mail To Comment users ");

		/*
		 * Build mail data
		 */
		Map<String, Object> emailBodyValue = new LinkedHashMap<>();
		emailBodyValue.put("createdByName", createdByName);
		emailBodyValue.put("createdByAvatarPath", createdByAvatarPath);
		emailBodyValue.put("topicKey", topicKey);
		emailBodyValue.put("topicUrl", topicUrl);
		emailBodyValue.put("topicCat", topicCat);
		emailBodyValue.put("topicTypeName", topicTypeName);
		// Lists the full names of all notified users, so each recipient sees who else was
		// notified.
		emailBodyValue.put("users", topicFieldComment.getNotifiedUsers().stream().map(TopicFieldCommentUser::getUserNotified).map(User::getFullName)
				.collect(Collectors.toList()));
		emailBodyValue.put("topicTitle", topic.getKey() + " - " + topicTitle);
		emailBodyValue.put("comment", topicFieldComment.getComment());

		/*
		 * Iterate over users to send mail
		 */
		List<String> mails = new ArrayList<>();

		// One map is reused across users, and commentDate and topicFolderPath are overwritten
		// before each user's send to match that user's language and time zone.
		for (TopicFieldCommentUser notifiedUser : topicFieldComment.getNotifiedUsers()) {
			User user = notifiedUser.getUserNotified();

			// EN users get the English date pattern and English menu titles; every other language
			// gets the French ones.
			if (user.getLanguage().getCode().equalsIgnoreCase("EN")) {
				// hh with a is the 12-hour clock plus an AM/PM marker. A missing createdAt falls
				// back to the current time.
				SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy hh:mm a", Locale.ENGLISH);
				// The date is shown in the time zone of the user's account. TimeZone.getTimeZone
				// returns GMT for an unknown zone id.
				formatter.setTimeZone(TimeZone.getTimeZone(user.getAccount().getTimezone()));
				emailBodyValue.put("commentDate",
						formatter.format(topicFieldComment.getCreatedAt() != null ? topicFieldComment.getCreatedAt() : new Date()));
				// The folder path has the form project name / localized menu title of the topic
				// category / folder path.
				String topicFolderPath = topic.getProject().getName() + " / "
						+ topic.getProject().getProjectMenuSchema().getProjectMenuTopicCategory(topicCategoryName)
								.getProjectMenuTopicCategoryTitle("EN").getTitle()
						+ " / " + topic.getFolder().getPath();
				emailBodyValue.put("topicFolderPath", topicFolderPath);
			} else {
				SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy hh:mm a", Locale.FRENCH);
				formatter.setTimeZone(TimeZone.getTimeZone(user.getAccount().getTimezone()));
				emailBodyValue.put("commentDate",
						formatter.format(topicFieldComment.getCreatedAt() != null ? topicFieldComment.getCreatedAt() : new Date()));
				String topicFolderPath = topic.getProject().getName() + " / "
						+ topic.getProject().getProjectMenuSchema().getProjectMenuTopicCategory(topicCategoryName)
								.getProjectMenuTopicCategoryTitle("FR").getTitle()
						+ " / " + topic.getFolder().getPath();
				emailBodyValue.put("topicFolderPath", topicFolderPath);
			}
			// email subject
			String subject = createdByName + mailTemplateServiceImpl
					.getTemplateByTypeAndLanguage(MailTemplateTypes.TOPIC_COMMENT_NOTIFICATION.name(), user.getLanguage().getCode()).getSubject()
					+ topicKey;

			// Addresses already mailed are skipped, so a user listed twice among the notified
			// users gets one mail.
			if (!mails.contains(user.getEmail())) {
				MailModel mail = new MailModel(new String[] { user.getEmail() }, user.getLanguage().getCode(), subject,
						MailTemplateTypes.TOPIC_COMMENT_NOTIFICATION.name(), emailBodyValue);

				// Comment notifications are sent without the inline logo.
				this.sendMailWithTemplate(mail, false);
				mails.add(user.getEmail());
			}
		}
	}

	/**
	 * This function return avatar by user
	 * 
	 * @param user
	 * @return
	 */
	public String buildUserAvatarPath(User user) {

		// Builds the URL from the FTP host and base folder. A user with an avatar gets
		// host/folder/universal-avatars/USER/<fileName>; otherwise the user's uploaded photo gives
		// host/folder/attachments/<accountId>/user/<userId>/<photoId><extension>. A user with
		// neither avatar nor photo throws NullPointerException.
		String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
		String baseFolder = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
		String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
		return user.getAvatar() != null ? workingDirUser + user.getAvatar().getFileName()
				: host + "/" + baseFolder + "/attachments/" + user.getAccount().getId().toString() + "/user/" + user.getId().toString() + "/"
						+ user.getPhoto().getId() + user.getPhoto().getExtension();
	}

	@Override
	public void sendBackOfficeNotificationMailForFailedPayment(BackOfficeNotificationMailCategories backOfficeNotificationMailCategory, String licenseType,
			String accountName, String packageName, String fullName, String email, String amount, String paymentMethod, String isRecurrent,
			String billingPeriodicity, String errorType, String errorCode) throws IOException, TemplateException, URISyntaxException {

		// Same structure as the purchase notification, plus error type and error code in the
		// model.
		String mailTemplateType = MailTemplateTypes.BO_NOTIFICATION_PAYMENT_DECLINED.name();

		String mailSubject = mailTemplateServiceImpl
				.getTemplateByTypeAndLanguage(MailTemplateTypes.BO_NOTIFICATION_PAYMENT_DECLINED.name(), "EN")
				.getSubject();

		Map<String, Object> emailBodyValue = new LinkedHashMap<String, Object>();
		// The license type is stored under the hostMode key so that the template shares the
		// purchase template's variable name.
		emailBodyValue.put("hostMode", licenseType);

		emailBodyValue.put("accountName", accountName);
		emailBodyValue.put("packageName", packageName);
		emailBodyValue.put("fullName", fullName);
		emailBodyValue.put("email", email);
		emailBodyValue.put("isRecurrent", isRecurrent);
		emailBodyValue.put("periodicity", billingPeriodicity);
		emailBodyValue.put("accountUrl", appUrl + "/" + accountName);
		
		// The amount is converted from cents with the same decimal-separator handling as the
		// purchase notification.
		double amountD = Double.parseDouble(amount)/100;
		emailBodyValue.put("amount", String.format("%.2f", amountD).replace(",", "."));
		emailBodyValue.put("paymentMethod", "Credit Card");
		emailBodyValue.put("errorType", errorType);
		emailBodyValue.put("errorCode", errorCode);

		List<BackOfficeNotificationMail> mails = backOfficeNotificationMailService.getAllActiveMails(backOfficeNotificationMailCategory.name());
		for (BackOfficeNotificationMail backOfficeNotificationMail : mails) {

			MailModel mail = new MailModel(new String[] { backOfficeNotificationMail.getEmail() }, "EN", mailSubject, mailTemplateType,
					emailBodyValue);
			this.sendMailWithTemplate(mail, true);
		}
	}

	@Override
	public void sendBackOfficeNotificationMailForStripeError(BackOfficeNotificationMailCategories backOfficeNotificationMailCategory, String accountName,
			String packageName, String fullName, String email, String errorType, String errorCode, String isRecurrent, String billingPeriodicity)
			throws IOException, TemplateException, URISyntaxException {
		
		// Like the payment-declined notification, but with no amount and no host mode in the
		// model.
		String mailTemplateType = MailTemplateTypes.BO_NOTIFICATION_STRIPE_ERROR.name();

		String mailSubject = mailTemplateServiceImpl
				.getTemplateByTypeAndLanguage(MailTemplateTypes.BO_NOTIFICATION_STRIPE_ERROR.name(), "EN")
				.getSubject();

		Map<String, Object> emailBodyValue = new LinkedHashMap<String, Object>();

		emailBodyValue.put("accountName", accountName);
		emailBodyValue.put("packageName", packageName);
		emailBodyValue.put("fullName", fullName);
		emailBodyValue.put("email", email);
		emailBodyValue.put("isRecurrent", isRecurrent);
		emailBodyValue.put("periodicity", billingPeriodicity);
		emailBodyValue.put("accountUrl", appUrl + "/" + accountName);
		emailBodyValue.put("paymentMethod", "Credit Card");
		emailBodyValue.put("errorType", errorType);
		emailBodyValue.put("errorCode", errorCode);

		List<BackOfficeNotificationMail> mails = backOfficeNotificationMailService.getAllActiveMails(backOfficeNotificationMailCategory.name());
		for (BackOfficeNotificationMail backOfficeNotificationMail : mails) {

			MailModel mail = new MailModel(new String[] { backOfficeNotificationMail.getEmail() }, "EN", mailSubject, mailTemplateType,
					emailBodyValue);
			this.sendMailWithTemplate(mail, true);
		}
	}

	/**
	 * Sends a feedback request to each account-settings manager, in each manager's language and
	 * with the logo.
	 */
	@Override
	public void sendMailToAccountUserForFeedback(Account account) throws IOException, TemplateException, URISyntaxException {
		for (User user : accountService.getAccountSettingsManagers(account)) {
			// get template type
			String mailTemplateType = MailTemplateTypes.ACCOUNT_FEEDBACK.name();
			String mailSubject = mailTemplateServiceImpl
					.getTemplateByTypeAndLanguage(MailTemplateTypes.ACCOUNT_FEEDBACK.name(), user.getLanguage().getCode()).getSubject();

			Map<String, Object> emailBodyValue = new LinkedHashMap<String, Object>();
			emailBodyValue.put("firstName", user.getFullName());

			MailModel mail = new MailModel(new String[] { user.getEmail() }, user.getLanguage().getCode(), mailSubject, mailTemplateType,
					emailBodyValue);
			this.sendMailWithTemplate(mail, true);
		}
	}

	@Override
	public void sendBackOfficeNotificationMailForDeleteAccountRequest(BackOfficeNotificationMailCategories backOfficeNotificationMailCategory,
			Account account, User user) throws IOException, TemplateException, URISyntaxException {
		// Notifies back-office addresses of an account deletion request, in English.
		String mailTemplateType = MailTemplateTypes.BO_NOTIFICATION_DELETE_ACCOUNT_REQUEST.name();

		String mailSubject = mailTemplateServiceImpl
				.getTemplateByTypeAndLanguage(MailTemplateTypes.BO_NOTIFICATION_DELETE_ACCOUNT_REQUEST.name(), "EN")
				.getSubject();

		Map<String, Object> emailBodyValue = new LinkedHashMap<String, Object>();

		emailBodyValue.put("userFullname", user.getFullName());
		emailBodyValue.put("userMail", user.getEmail());
		emailBodyValue.put("accountName", account.getName());
		// The request date is formatted in the JVM default time zone, and hh is the 12-hour field.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		emailBodyValue.put("requestDate", formatter.format(new Date()));
		emailBodyValue.put("accountUrl", appUrl + "/" + account.getName());

		List<BackOfficeNotificationMail> mails = backOfficeNotificationMailService.getAllActiveMails(backOfficeNotificationMailCategory.name());
		for (BackOfficeNotificationMail backOfficeNotificationMail : mails) {

			MailModel mail = new MailModel(new String[] { backOfficeNotificationMail.getEmail() }, "EN", mailSubject, mailTemplateType,
					emailBodyValue);
			this.sendMailWithTemplate(mail, true);
		}
	
	}

	/**
	 * Sends the service request of the connected user to back-office addresses, in English.
	 */
	@Override
	public void sendServiceRequestMail(String service, String description, User connectedUser) throws IOException, TemplateException, URISyntaxException {
		
		String mailTemplateType = MailTemplateTypes.BO_NOTIFICATION_SERVICE_REQUEST.name();

		String mailSubject = mailTemplateServiceImpl
				.getTemplateByTypeAndLanguage(MailTemplateTypes.BO_NOTIFICATION_SERVICE_REQUEST.name(), "EN")
				.getSubject();

		Map<String, Object> emailBodyValue = new LinkedHashMap<String, Object>();

		emailBodyValue.put("accountName", connectedUser.getAccount().getName());
		emailBodyValue.put("userFullname", connectedUser.getFullName());
		emailBodyValue.put("userEmail", connectedUser.getEmail());
		emailBodyValue.put("accountUrl", appUrl + "/" + connectedUser.getAccount().getName());
		// A null or empty service or description is shown as "-" so that the template always
		// receives a value.
		emailBodyValue.put("service", (service !=null && !service.isEmpty()) ? service : "-");
		emailBodyValue.put("description", (description !=null && !description.isEmpty()) ? description : "-");


		// Recipients come from the NEW_PROSPECT category; this method takes no category argument.
		List<BackOfficeNotificationMail> mails = backOfficeNotificationMailService.getAllActiveMails(BackOfficeNotificationMailCategories.NEW_PROSPECT.name());

		System.out.println(mails.size());
		for (BackOfficeNotificationMail backOfficeNotificationMail : mails) {
			System.out.println("sending mail to bo for service request");
			MailModel mail = new MailModel(new String[] { backOfficeNotificationMail.getEmail() }, "EN", mailSubject, mailTemplateType,
					emailBodyValue);
			this.sendMailWithTemplate(mail, true);
		}
	
		
	}

}
