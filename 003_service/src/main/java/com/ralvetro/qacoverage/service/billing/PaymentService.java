package com.ralvetro.qacoverage.service.billing;

import com.stripe.exception.StripeException;
import com.stripe.model.Event;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.account.entity.AccountUpgradeStatus;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingHistorization;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.Date;
import java.util.List;

/**
 * Account payments, invoices and billing history. Methods declaring StripeException report Stripe
 * failures to the caller.
 */
public interface PaymentService {

    String payForAccount(Account account) throws StripeException;

    BillingHistorization saveBillingHistorization(BillingHistorization billingHistorization);

    /**
     * The invoice is returned as a Media. Any failure is thrown as a plain Exception.
     */
    Media createInvoice(String ticketId, Double amountToPay, Account account, User user, Date paymentDate, boolean isCreditCardPayment, int numberMonths, String description) throws Exception;

    String generateInvoiceUniqueId();


    /**
     * Process payment response
     */
    void processPaymentResponse(Event event) throws Exception;

    /**
     * Return all billing historizations by account page
     *
     * @param account        the account
     * @param selectedPage   the selected page
     * @param pageSize       the page size
     */
    List<BillingHistorization> getBillingHistorizationsByAccountPerPage(Account account, int selectedPage, int pageSize);

    /**
     * Count all billing historizations by account page
     *
     * @param account        the account
     * @param selectedPage   the selected page
     * @param pageSize       the page size
     */
    int countAllBillingHistorizationsByAccount(Account account, int selectedPage, int pageSize);

    /**
     * Returns a String for paying an upgrade of usersToAdded users at amountToPay.
     */
    String payForAccountUpgrade(Account account, Double amountToPay, int usersToAdded, Boolean upgradeUserLimit) throws StripeException;

    /**
     * Returns an AccountUpgradeStatus and declares no StripeException, unlike
     * payForAccountUpgrade.
     */
    AccountUpgradeStatus payForUpgradeAccount(Account account, AccountPackage newPackage, Double amountToPay, boolean upgradeAccountPackage, Boolean upgradeUserLimit);
    /**
     * Same result type for upgrades that only add paid users.
     */
    AccountUpgradeStatus payForUpgradeAccountUsers(Account account, Integer usersToPaid, double amountToPay, Boolean upgradeUserLimit);
}
