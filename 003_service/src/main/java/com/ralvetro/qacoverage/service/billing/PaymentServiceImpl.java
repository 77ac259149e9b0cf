/*
 * Takes Stripe payments for accounts in two phases. The pay methods look up the account's stored
 * Stripe customer and card, create and confirm a PaymentIntent, and return only its status;
 * upgrade payments first save an AccountUpgradeStatus, which stays in progress.
 * processPaymentResponse later receives the webhook event, finds the account through the Stripe
 * customer id, and through recordPayment writes a BillingHistorization with card details and, on
 * success, a numbered PDF invoice uploaded to FTP. It then renews the account or applies the
 * pending upgrade and mails the payer. Intent events tied to an invoice are left to the invoice
 * events, so that one charge is recorded only once.
 */
package com.ralvetro.qacoverage.service.billing;

import com.stripe.exception.StripeException;
import com.stripe.model.Event;
import com.stripe.model.Invoice;
import com.stripe.model.PaymentIntent;
import com.stripe.model.PaymentMethod;
import com.stripe.model.StripeObject;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.account.entity.AccountUpgradeStatus;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingDetail;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingHistorization;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingPaymentMethod;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingStripeApiData;
import com.ralvetro.qacoverage.persistence.billing.repository.BillingHistorizationRepository;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.enums.AccountUpgradeStatuses;
import com.ralvetro.qacoverage.persistence.enums.MediaTypes;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.account.AccountUpgradeService;
import com.ralvetro.qacoverage.service.media.MediaService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.util.MailingService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * Stripe payments of accounts and upgrades. A payment is a PaymentIntent on the account's stored
 * Stripe customer and card, confirmed at once; its outcome arrives through the webhook
 * (processPaymentResponse), which records the billing history, stores a PDF invoice on FTP, renews
 * or upgrades the account and mails the payer. Amounts are USD; Stripe and the history hold cents.
 */
@Service
public class PaymentServiceImpl implements PaymentService {

    private static final Logger LOGGER = LogManager.getLogger(PaymentServiceImpl.class);

    /**
     * Written into BillingHistorization as the transaction status; recordPayment creates an
     * invoice only for rows with this value.
     */
    private static final String TRANSACTION_SUCCEEDED = "succeeded";
    private static final String TRANSACTION_FAILED = "failed";
    private static final String INVOICE_EXTENSION = ".pdf";
    private static final String INVOICE_PREFIX = "INV-";
    /**
     * PaymentIntent statuses right after confirm that mean the charge did not go through. Any
     * other status, such as "processing" or "requires_action", leaves the upgrade in progress
     * until the webhook reports the outcome.
     */
    private static final List<String> FAILED_INTENT_STATUSES = List.of("requires_payment_method", "canceled");

    @Autowired
    private StripePaymentService stripePaymentService;

    @Autowired
    private BillingStripeApiService billingStripeApiService;

    @Autowired
    private BillingPaymentMethodService billingPaymentMethodService;

    @Autowired
    private BillingHistorizationRepository billingHistorizationRepository;

    @Autowired
    private AccountService accountService;

    @Autowired
    private AccountUpgradeService accountUpgradeService;

    @Autowired
    private MediaService mediaService;

    @Autowired
    private MailingService mailingService;

    @Autowired
    private SystemParameterService systemParameterService;

    /**
     * The FTP folder parameter is looked up under this account's name, so every account's invoices
     * share the one root folder set there.
     */
    @Value("${account.default}")
    private String defaultAccountName;

    /**
     * Charges the price of the account's current periodicity to its stored card and returns the
     * PaymentIntent status (e.g. "succeeded", "processing", "requires_action").
     */
    @Override
    public String payForAccount(Account account) throws StripeException {
        // Throws IllegalStateException when no Stripe customer or card is stored; this method does
        // not catch it, so it reaches the caller.
        BillingStripeApiData stripeData = getStripeData(account);
        // The price is converted to cents by multiplying by 100, so a monthly price of 20.0 is
        // sent as 2000.
        PaymentIntent paymentIntent = stripePaymentService.createPaymentIntent(getCurrentPeriodPrice(account) * 100,
                stripeData.getStripePaymentMethodId(), stripeData.getStripeCustomerId());
        // Only the status is returned; renewal and billing history wait for the webhook event,
        // even when the status is already "succeeded".
        return paymentIntent.confirm().getStatus();
    }

    @Override
    public BillingHistorization saveBillingHistorization(BillingHistorization billingHistorization) {
        return billingHistorizationRepository.save(billingHistorization);
    }

    /**
     * Renders the invoice as PDF and stores it on FTP as
     * ftp_folder_path/attachments/&lt;accountId&gt;/billing/&lt;mediaId&gt;.pdf. The Media is named after
     * ticketId (the invoice number); amountToPay is in USD.
     */
    @Override
    public Media createInvoice(String ticketId, Double amountToPay, Account account, User user, Date paymentDate,
                               boolean isCreditCardPayment, int numberMonths, String description) throws Exception {
        byte[] pdf = renderInvoice(ticketId, amountToPay, account, user, paymentDate, isCreditCardPayment, numberMonths, description);

        // The Media row is created before the upload because its id becomes the file name on FTP.
        Media invoice = mediaService.createMedia(ticketId, INVOICE_EXTENSION, MediaTypes.INVOICE, pdf.length);
        String workingDir = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
                + "/attachments/" + account.getId().toString() + "/billing";
        boolean uploaded = false;
        // A null or unconnected client leaves uploaded false, which falls through to the cleanup
        // below.
        FTPClient ftpClient = mediaService.connectFtpClient();
        if (ftpClient != null && ftpClient.isConnected()) {
            try {
                uploaded = mediaService.addFileOnFTP(ftpClient, invoice.getId(), new ByteArrayInputStream(pdf),
                        INVOICE_EXTENSION, workingDir, MediaTypes.INVOICE);
            } finally {
                // In finally, so the connection is closed even when the upload throws.
                mediaService.disconnectFtpClient(ftpClient);
            }
        }
        // On a failed upload the Media row is deleted, so no record ever points to a missing file,
        // and the exception tells recordPayment to save the history row without an invoice.
        if (!uploaded) {
            mediaService.deleteMedia(invoice.getId());
            throw new IOException("Invoice " + ticketId + " could not be stored on FTP");
        }
        return invoice;
    }

    /**
     * Next invoice number of the current year, INV-&lt;year&gt;-&lt;6-digit sequence&gt;, e.g.
     * INV-2025-000042 after INV-2025-000041.
     */
    @Override
    public String generateInvoiceUniqueId() {
        // The year comes from the default time zone's calendar, so numbering restarts at 000001 in
        // each new year.
        String prefix = INVOICE_PREFIX + Calendar.getInstance().get(Calendar.YEAR) + "-";
        int next = 1;
        // The newest id is found by ordering the ids as text, which matches numeric order only
        // while every sequence has the same six digits.
        BillingHistorization last = billingHistorizationRepository.findTopByInvoiceIdContainingOrderByInvoiceIdDesc(prefix);
        if (last != null && last.getInvoiceId() != null) {
            try {
                // The part after the last '-' is the sequence: for "INV-<year>-000041" it is
                // "000041", parsed as 41, giving 42.
                next = Integer.parseInt(last.getInvoiceId().substring(last.getInvoiceId().lastIndexOf('-') + 1)) + 1;
            } catch (NumberFormatException e) {
                // An id that cannot be parsed is only logged, and next stays 1.
                LOGGER.warn("Unexpected invoice id " + last.getInvoiceId());
            }
        }
        // %06d pads with zeros, so 42 becomes "000042".
        return prefix + String.format("%06d", next);
    }

    /**
     * Handles payment_intent.succeeded / payment_intent.payment_failed (direct and upgrade
     * payments) and invoice.payment_succeeded / invoice.payment_failed (subscription renewals).
     * Other event types and unknown Stripe customers are ignored.
     */
    @Override
    public void processPaymentResponse(Event event) throws Exception {
        // The deserializer gives an empty result when it cannot read the object, for instance when
        // the event's API version does not match the library's; such events are rejected rather
        // than skipped.
        StripeObject stripeObject = event.getDataObjectDeserializer().getObject()
                .orElseThrow(() -> new IllegalArgumentException("Stripe event " + event.getId() + " has no readable data object"));
        LOGGER.debug("Processing Stripe event " + event.getId() + " of type " + event.getType());

        // The casts below rely on each event type carrying the matching object: intent events hold
        // a PaymentIntent and invoice events an Invoice.
        switch (event.getType()) {
            case "payment_intent.succeeded":
                processPaymentIntentSucceeded((PaymentIntent) stripeObject);
                break;
            case "payment_intent.payment_failed":
                processPaymentIntentFailed((PaymentIntent) stripeObject);
                break;
            case "invoice.payment_succeeded":
                processInvoicePaid((Invoice) stripeObject);
                break;
            case "invoice.payment_failed":
                processInvoiceFailed((Invoice) stripeObject);
                break;
            default:
                LOGGER.debug("Stripe event type " + event.getType() + " ignored");
        }
    }

    /**
     * Page selectedPage (0-based) of the account's billing history, newest first.
     */
    @Override
    public List<BillingHistorization> getBillingHistorizationsByAccountPerPage(Account account, int selectedPage, int pageSize) {
        // Sorted by createdAt descending, so page 0 holds the newest rows. Spring's PageRequest
        // rejects a negative page or a size below 1.
        return billingHistorizationRepository.findAllByAccountId(account.getId(),
                PageRequest.of(selectedPage, pageSize, Sort.by(Sort.Direction.DESC, "createdAt"))).getContent();
    }

    /**
     * Total number of billing history rows of the account (all pages).
     */
    @Override
    public int countAllBillingHistorizationsByAccount(Account account, int selectedPage, int pageSize) {
        return billingHistorizationRepository.countAllByAccountId(account.getId());
    }

    /**
     * Charges amountToPay (USD) as an upgrade payment: the PaymentIntent carries the metadata
     * isUpgrade, addedUsersNb and withActiveUsersOnly (= upgradeUserLimit) that the webhook reads
     * back. Returns the PaymentIntent status.
     */
    @Override
    public String payForAccountUpgrade(Account account, Double amountToPay, int usersToAdded, Boolean upgradeUserLimit) throws StripeException {
        BillingStripeApiData stripeData = getStripeData(account);
        // Both the amount in cents and the metadata travel on the intent; a null upgradeUserLimit
        // is sent as false.
        PaymentIntent paymentIntent = stripePaymentService.createPaymentIntentForUpgrade(amountToPay * 100,
                stripeData.getStripePaymentMethodId(), stripeData.getStripeCustomerId(), usersToAdded,
                Boolean.TRUE.equals(upgradeUserLimit));
        return paymentIntent.confirm().getStatus();
    }

    /**
     * Records an IN_PROGRESS upgrade to newPackage (upgradeAccountPackage is stored as
     * withEstimationPayment: a prorated charge that keeps the end date) and starts its payment.
     * A Stripe failure gives PAYMENT_FAILURE; on success the webhook finishes the upgrade.
     */
    @Override
    public AccountUpgradeStatus payForUpgradeAccount(Account account, AccountPackage newPackage, Double amountToPay,
                                                     boolean upgradeAccountPackage, Boolean upgradeUserLimit) {
        // Saved before any charge, so the status exists even when the payment throws. The current
        // and target packages are both kept so the webhook can name the target in its description.
        AccountUpgradeStatus upgradeStatus = accountUpgradeService.save(new AccountUpgradeStatus(AccountUpgradeStatuses.IN_PROGRESS,
                account, account.getAccountPackage(), newPackage, upgradeAccountPackage));
        // Passing 0 added users makes the webhook take the package-upgrade branch instead of the
        // seat branch.
        return startUpgradePayment(upgradeStatus, account, amountToPay, 0, upgradeUserLimit);
    }

    /**
     * Records an UPGRADE_USERS_IN_PROGRESS status for usersToPaid more seats and starts the
     * prorated payment. When nothing is due (amount under one cent) the seats are added at once.
     */
    @Override
    public AccountUpgradeStatus payForUpgradeAccountUsers(Account account, Integer usersToPaid, double amountToPay, Boolean upgradeUserLimit) {
        // The target package is the current one, because only the seat count changes.
        AccountUpgradeStatus upgradeStatus = accountUpgradeService.save(new AccountUpgradeStatus(AccountUpgradeStatuses.UPGRADE_USERS_IN_PROGRESS,
                account, account.getAccountPackage(), account.getAccountPackage(), true));
        // The amount is rounded to cents first: 0.004 gives 0.4, which rounds to 0, so seats are
        // added for free; 0.005 gives 0.5, which rounds to 1 cent and is charged.
        if (Math.round(amountToPay * 100) <= 0) {
            accountUpgradeService.upgradeAccountUsers(account, usersToPaid, upgradeStatus);
            return upgradeStatus;
        }
        return startUpgradePayment(upgradeStatus, account, amountToPay, usersToPaid, upgradeUserLimit);
    }

    /**
     * Starts the upgrade charge and turns any failure into PAYMENT_FAILURE on the saved status.
     * The caller gets back either the updated saved status or the unchanged in-progress one.
     */
    private AccountUpgradeStatus startUpgradePayment(AccountUpgradeStatus upgradeStatus, Account account, Double amountToPay,
                                                     int usersToAdd, Boolean upgradeUserLimit) {
        try {
            String paymentStatus = payForAccountUpgrade(account, amountToPay, usersToAdd, upgradeUserLimit);
            if (FAILED_INTENT_STATUSES.contains(paymentStatus)) {
                upgradeStatus.setStatus(AccountUpgradeStatuses.PAYMENT_FAILURE);
                return accountUpgradeService.save(upgradeStatus);
            }
        } catch (StripeException | IllegalStateException e) {
            LOGGER.error("Upgrade payment failed for account " + account.getName() + ": " + e.getMessage());
            upgradeStatus.setStatus(AccountUpgradeStatuses.PAYMENT_FAILURE);
            return accountUpgradeService.save(upgradeStatus);
        }
        // Still in progress here, even when the intent already succeeded;
        // processPaymentIntentSucceeded later marks it PAYMENT_SUCCESS and applies the upgrade.
        return upgradeStatus;
    }

    private void processPaymentIntentSucceeded(PaymentIntent paymentIntent) throws Exception {
        // Subscription renewals also create payment intents; they are handled as invoice events.
        if (paymentIntent.getInvoice() != null) {
            // processInvoicePaid records these payments, using the intent id, so skipping them
            // here keeps each charge to one history row.
            return;
        }
        BillingStripeApiData stripeData = getStripeDataByCustomer(paymentIntent.getCustomer());
        if (stripeData == null) {
            return;
        }
        BillingPaymentMethod paymentMethod = stripeData.getBillingPaymentMethod();
        Account account = paymentMethod.getAccount();
        User payer = paymentMethod.getCreatedBy();
        Map<String, String> metadata = paymentIntent.getMetadata();
        // amountReceived is preferred; when it is missing or 0, the requested amount is used
        // instead. Both are in cents.
        long amount = paymentIntent.getAmountReceived() != null && paymentIntent.getAmountReceived() > 0
                ? paymentIntent.getAmountReceived() : paymentIntent.getAmount();
        Date paymentDate = toDate(paymentIntent.getCreated());
        // Falls back to the stored card when the intent carries no payment method, so card details
        // can still be read.
        String cardId = paymentIntent.getPaymentMethod() != null ? paymentIntent.getPaymentMethod() : stripeData.getStripePaymentMethodId();

        if (isUpgrade(metadata)) {
            // Only the account's latest status counts; if that one is no longer in progress, the
            // payment is logged and nothing is recorded.
            AccountUpgradeStatus upgradeStatus = getUpgradeInProgress(account);
            if (upgradeStatus == null) {
                LOGGER.warn("No upgrade in progress for account " + account.getName() + ", payment " + paymentIntent.getId() + " ignored");
                return;
            }
            // The seat count written by payForAccountUpgrade; it is 0 for a package upgrade or
            // when the metadata is missing.
            int addedUsers = parseInt(metadata.get("addedUsersNb"));
            String description = addedUsers > 0
                    ? addedUsers + " additional user(s), " + account.getPackageName() + " package"
                    : "Upgrade to " + upgradeStatus.getAccountTargetPackage().getName() + " package";
            // Upgrade rows pass 0 months, so the invoice shows "-" as the period.
            BillingHistorization history = recordPayment(paymentIntent.getId(), amount, TRANSACTION_SUCCEEDED, account, payer,
                    cardId, paymentDate, description, 0);

            // The status is saved as PAYMENT_SUCCESS, with its history row linked, before the
            // upgrade is applied.
            upgradeStatus.setBillingHistorization(history);
            upgradeStatus.setStatus(AccountUpgradeStatuses.PAYMENT_SUCCESS);
            accountUpgradeService.save(upgradeStatus);
            if (addedUsers > 0) {
                accountUpgradeService.upgradeAccountUsers(account, addedUsers, upgradeStatus);
            } else {
                // withActiveUsersOnly carries the upgradeUserLimit flag given to
                // payForAccountUpgrade.
                accountUpgradeService.upgradeAccount(account, "true".equalsIgnoreCase(metadata.get("withActiveUsersOnly")));
            }
            sendSuccessMail(payer, account, history);
        } else {
            // For a monthly account the invoice period is 1 month, for yearly 12, and for any
            // other periodicity "-".
            BillingHistorization history = recordPayment(paymentIntent.getId(), amount, TRANSACTION_SUCCEEDED, account, payer,
                    cardId, paymentDate, periodDescription(account, "payment"), getPeriodMonths(account));
            renewAccount(account);
            sendSuccessMail(payer, account, history);
        }
    }

    private void processPaymentIntentFailed(PaymentIntent paymentIntent) throws Exception {
        if (paymentIntent.getInvoice() != null) {
            return;
        }
        BillingStripeApiData stripeData = getStripeDataByCustomer(paymentIntent.getCustomer());
        if (stripeData == null) {
            return;
        }
        BillingPaymentMethod paymentMethod = stripeData.getBillingPaymentMethod();
        Account account = paymentMethod.getAccount();
        User payer = paymentMethod.getCreatedBy();
        String cardId = paymentIntent.getPaymentMethod() != null ? paymentIntent.getPaymentMethod() : stripeData.getStripePaymentMethodId();
        // A failed row uses the requested amount and gets no invoice, because recordPayment
        // numbers and renders invoices only for successes.
        BillingHistorization history = recordPayment(paymentIntent.getId(), paymentIntent.getAmount(), TRANSACTION_FAILED,
                account, payer, cardId, toDate(paymentIntent.getCreated()), null, 0);

        // A failed upgrade charge marks the latest in-progress status PAYMENT_FAILURE; failed
        // plain payments change no status.
        if (isUpgrade(paymentIntent.getMetadata())) {
            AccountUpgradeStatus upgradeStatus = getUpgradeInProgress(account);
            if (upgradeStatus != null) {
                upgradeStatus.setBillingHistorization(history);
                upgradeStatus.setStatus(AccountUpgradeStatuses.PAYMENT_FAILURE);
                accountUpgradeService.save(upgradeStatus);
            }
        }
        sendFailureMail(payer);
    }

    private void processInvoicePaid(Invoice invoice) throws Exception {
        // Trial and zero-amount invoices (e.g. at subscription creation) are not payments.
        if (invoice.getAmountPaid() == null || invoice.getAmountPaid() <= 0) {
            return;
        }
        BillingStripeApiData stripeData = getStripeDataByCustomer(invoice.getCustomer());
        if (stripeData == null) {
            return;
        }
        BillingPaymentMethod paymentMethod = stripeData.getBillingPaymentMethod();
        Account account = paymentMethod.getAccount();
        User payer = paymentMethod.getCreatedBy();
        // The intent id is preferred so the row carries the same id as the intent that was skipped
        // in processPaymentIntentSucceeded; an invoice with no intent is keyed by its own id.
        BillingHistorization history = recordPayment(invoice.getPaymentIntent() != null ? invoice.getPaymentIntent() : invoice.getId(),
                invoice.getAmountPaid(), TRANSACTION_SUCCEEDED, account, payer, stripeData.getStripePaymentMethodId(),
                toDate(invoice.getCreated()), periodDescription(account, "subscription"), getPeriodMonths(account));
        renewAccount(account);
        sendSuccessMail(payer, account, history);
    }

    private void processInvoiceFailed(Invoice invoice) throws Exception {
        BillingStripeApiData stripeData = getStripeDataByCustomer(invoice.getCustomer());
        if (stripeData == null) {
            return;
        }
        BillingPaymentMethod paymentMethod = stripeData.getBillingPaymentMethod();
        // The amount due is recorded, since nothing was paid; unlike the paid case, a zero amount
        // is not skipped here.
        recordPayment(invoice.getPaymentIntent() != null ? invoice.getPaymentIntent() : invoice.getId(), invoice.getAmountDue(),
                TRANSACTION_FAILED, paymentMethod.getAccount(), paymentMethod.getCreatedBy(), stripeData.getStripePaymentMethodId(),
                toDate(invoice.getCreated()), null, 0);
        sendFailureMail(paymentMethod.getCreatedBy());
    }

    /**
     * Saves the history row of a payment; a successful one also gets an invoice number and, when
     * it can be stored, an invoice PDF. amountCents is kept as a string of cents.
     */
    private BillingHistorization recordPayment(String stripeId, Long amountCents, String transactionStatus, Account account,
                                               User payer, String stripePaymentMethodId, Date paymentDate, String description,
                                               int numberMonths) {
        // A null amount is recorded as 0 cents.
        long amount = amountCents != null ? amountCents : 0L;
        String ccType = null;
        String ccExpiry = null;
        String ccLast4 = null;
        // A failed card lookup is only logged: the row is saved with empty card fields rather than
        // lost.
        try {
            PaymentMethod card = stripePaymentMethodId != null ? stripePaymentService.retreivePaymentMethod(stripePaymentMethodId) : null;
            if (card != null && card.getCard() != null) {
                ccType = card.getCard().getBrand();
                ccLast4 = card.getCard().getLast4();
                // %02d pads the month, so March gives "03/" followed by the four-digit expiry
                // year.
                ccExpiry = String.format("%02d/%d", card.getCard().getExpMonth(), card.getCard().getExpYear());
            }
        } catch (StripeException e) {
            LOGGER.warn("Card details of payment " + stripeId + " unavailable: " + e.getMessage());
        }

        String invoiceId = null;
        Media invoice = null;
        if (TRANSACTION_SUCCEEDED.equals(transactionStatus)) {
            invoiceId = generateInvoiceUniqueId();
            // An invoice failure is logged and does not stop the row from being saved. The row
            // keeps its invoice number with no Media, and sendSuccessMail then alerts the
            // administrator.
            try {
                // Cents become dollars here: 1999 gives 19.99.
                invoice = createInvoice(invoiceId, amount / 100.0, account, payer, paymentDate, true, numberMonths, description);
            } catch (Exception e) {
                LOGGER.error("Invoice " + invoiceId + " not created: " + e.getMessage());
            }
        }
        return saveBillingHistorization(new BillingHistorization(stripeId, invoiceId, ccType, ccExpiry, ccLast4,
                String.valueOf(amount), transactionStatus, account, payer, invoice));
    }

    private void sendSuccessMail(User payer, Account account, BillingHistorization history) {
        try {
            // A row without an invoice means the PDF could not be stored, so the administrator is
            // alerted and the payer gets no mail.
            if (history.getInvoice() != null) {
                // MailingServiceImpl reads these as (payer id, account id, invoice number, invoice, attachment path).
                mailingService.sendMailForSuccessfulPayment(payer.getId(), account.getId(), history.getInvoiceId(), history.getInvoice(), null);
            } else {
                mailingService.sendAlertMailToAdministrator("Payment " + history.getStripeChargeId() + " of account "
                        + account.getName() + " succeeded but its invoice could not be created");
            }
        } catch (Exception e) {
            LOGGER.error("Payment mail not sent for account " + account.getName() + ": " + e.getMessage());
        }
    }

    private void sendFailureMail(User payer) {
        try {
            // MailingServiceImpl reads the id as the payer's user id.
            mailingService.sendMailForFailedPayment(payer.getId());
        } catch (Exception e) {
            LOGGER.error("Failed-payment mail not sent: " + e.getMessage());
        }
    }

    /**
     * Moves the end date one period on (a lapsed monthly account to the first month boundary after
     * now, a perpetual one to 2100) and clears the expiration mail period.
     */
    private void renewAccount(Account account) {
        // Both calendars start at now, so an account with no end date is renewed from the current
        // time.
        Calendar now = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        if (account.getEndDate() != null) {
            endDate.setTime(account.getEndDate());
        }
        String periodicity = account.getBillingPeriodicity();
        if (BillingPeriodicity.MONTHLY.name().equalsIgnoreCase(periodicity)) {
            // A lapsed monthly end date steps forward one month at a time until it is no longer
            // before now: an end date 45 days past moves two months on. An end date not yet
            // reached moves exactly one month.
            if (now.after(endDate)) {
                while (now.after(endDate)) {
                    endDate.add(Calendar.MONTH, 1);
                }
            } else {
                endDate.add(Calendar.MONTH, 1);
            }
        } else if (BillingPeriodicity.PERPETUAL.name().equalsIgnoreCase(periodicity)) {
            // endDate now shares the same object as now, which is not read again; only the year is
            // changed, so the new end is this moment's month, day and time in 2100.
            endDate = now;
            endDate.set(Calendar.YEAR, 2100);
        } else {
            // Yearly, or any other or null periodicity, adds one year to the old end date, even if
            // that date has already passed.
            endDate.add(Calendar.YEAR, 1);
        }
        account.setEndDate(endDate.getTime());
        // Cleared so that expiration mails are counted again from the new end date.
        account.setExpirationEmailPeriod("");
        accountService.save(account);
    }

    private byte[] renderInvoice(String ticketId, Double amountToPay, Account account, User user, Date paymentDate,
                                 boolean isCreditCardPayment, int numberMonths, String description) throws Exception {
        // Dates are printed in the account's time zone when one is set, otherwise in the server's
        // default time zone.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        if (account.getTimezone() != null) {
            dateFormatter.setTimeZone(TimeZone.getTimeZone(account.getTimezone()));
        }
        // Rounded half up to two decimals, so 19.999 prints as "20.00" and a null amount as
        // "0.00".
        String amount = BigDecimal.valueOf(amountToPay != null ? amountToPay : 0.0).setScale(2, RoundingMode.HALF_UP).toPlainString();

        // Every piece of account or user text is escaped, because the renderer parses the string
        // as XML and a raw & or < in a name would break parsing.
        StringBuilder billedTo = new StringBuilder(escape(account.getName()));
        if (user != null) {
            billedTo.append("<br/>").append(escape(user.getFullName())).append(" (").append(escape(user.getEmail())).append(')');
        }
        BillingDetail billingDetail = account.getBillingDetail();
        if (billingDetail != null) {
            // A missing address or VAT number prints as empty text, not "null".
            billedTo.append("<br/>").append(escape(Objects.toString(billingDetail.getAddress(), "")))
                    .append("<br/>VAT: ").append(escape(Objects.toString(billingDetail.getVat(), "")));
        }

        String html = "<html><head><style>"
                + "body{font-family:Helvetica,sans-serif;font-size:11pt;}"
                + "table{width:100%;border-collapse:collapse;margin-top:16px;}"
                + "th,td{border:1px solid #999999;padding:6px;text-align:left;}"
                + "</style></head><body>"
                + "<h1>QaCoverage invoice</h1>"
                + "<p>Invoice number: " + escape(ticketId) + "<br/>Date: " + dateFormatter.format(paymentDate != null ? paymentDate : new Date()) + "</p>"
                + "<h3>Billed to</h3><p>" + billedTo + "</p>"
                + "<table><tr><th>Description</th><th>Period</th><th>Amount (" + BillingCurrencies.USD.name() + ")</th></tr>"
                + "<tr><td>" + escape(description) + "</td><td>" + (numberMonths > 0 ? numberMonths + " month(s)" : "-") + "</td><td>" + amount + "</td></tr>"
                + "<tr><th colspan=\"2\">Total paid</th><th>" + amount + "</th></tr></table>"
                + "<p>Payment method: " + (isCreditCardPayment ? "credit card" : "other") + "</p>"
                + "</body></html>";

        ITextRenderer renderer = new ITextRenderer();
        // The renderer needs the layout step before createPDF writes the bytes.
        renderer.setDocumentFromString(html);
        renderer.layout();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        renderer.createPDF(out);
        return out.toByteArray();
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        // & is replaced first so the entities added by the later replacements are not escaped a
        // second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Resolves the account's stored card and Stripe customer for an outgoing charge. Unlike the
     * webhook lookup, it throws instead of returning null, because a charge cannot be made without
     * both ids.
     */
    private BillingStripeApiData getStripeData(Account account) {
        BillingPaymentMethod paymentMethod = billingPaymentMethodService.getPaymentMethodByAccountId(account);
        BillingStripeApiData stripeData = paymentMethod != null ? billingStripeApiService.getByPaymentMethod(paymentMethod) : null;
        if (stripeData == null || stripeData.getStripeCustomerId() == null || stripeData.getStripePaymentMethodId() == null) {
            throw new IllegalStateException("Account " + account.getName() + " has no Stripe payment method");
        }
        return stripeData;
    }

    private BillingStripeApiData getStripeDataByCustomer(String stripeCustomerId) {
        // A null customer id skips the lookup; a missing row or payment method makes the caller
        // ignore the event after the warning.
        BillingStripeApiData stripeData = stripeCustomerId != null ? billingStripeApiService.getByStripeCustomerId(stripeCustomerId) : null;
        if (stripeData == null || stripeData.getBillingPaymentMethod() == null) {
            LOGGER.warn("No account for Stripe customer " + stripeCustomerId + ", event ignored");
            return null;
        }
        return stripeData;
    }

    private AccountUpgradeStatus getUpgradeInProgress(Account account) {
        AccountUpgradeStatus upgradeStatus = accountUpgradeService.getLastByAccount(account);
        // Both the package upgrade and the seat upgrade in-progress states count, because one
        // webhook branch serves both.
        if (upgradeStatus != null && (upgradeStatus.getStatus() == AccountUpgradeStatuses.IN_PROGRESS
                || upgradeStatus.getStatus() == AccountUpgradeStatuses.UPGRADE_USERS_IN_PROGRESS)) {
            return upgradeStatus;
        }
        return null;
    }

    private double getCurrentPeriodPrice(Account account) {
        double price;
        // Any periodicity other than monthly or perpetual, null included, is charged the annual
        // price.
        if (BillingPeriodicity.MONTHLY.name().equalsIgnoreCase(account.getBillingPeriodicity())) {
            price = account.getMonthlyPrice();
        } else if (BillingPeriodicity.PERPETUAL.name().equalsIgnoreCase(account.getBillingPeriodicity())) {
            price = account.getPerpetualPrice();
        } else {
            price = account.getAnnualPrice();
        }
        return price;
    }

    private int getPeriodMonths(Account account) {
        if (BillingPeriodicity.MONTHLY.name().equalsIgnoreCase(account.getBillingPeriodicity())) {
            return 1;
        }
        // Perpetual or unknown periodicity gives 0, which the invoice prints as "-".
        return BillingPeriodicity.YEARLY.name().equalsIgnoreCase(account.getBillingPeriodicity()) ? 12 : 0;
    }

    private String periodDescription(Account account, String kind) {
        // For package "Pro" with periodicity "MONTHLY" and kind "payment", this gives "Pro
        // package, monthly payment".
        return account.getPackageName() + " package, " + Objects.toString(account.getBillingPeriodicity(), "").toLowerCase() + " " + kind;
    }

    private static boolean isUpgrade(Map<String, String> metadata) {
        return metadata != null && "true".equalsIgnoreCase(metadata.get("isUpgrade"));
    }

    private static int parseInt(String value) {
        try {
            // Blank, non-numeric or null text gives 0, and surrounding spaces are trimmed, so " 3
            // " gives 3.
            return value != null ? Integer.parseInt(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Date toDate(Long epochSeconds) {
        // Stripe times are in seconds and Date takes milliseconds, hence the factor of 1000; a
        // missing time falls back to now.
        return epochSeconds != null ? new Date(epochSeconds * 1000L) : new Date();
    }
}
