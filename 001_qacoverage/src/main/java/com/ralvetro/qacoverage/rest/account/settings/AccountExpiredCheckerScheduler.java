/*
 * Runs a daily job that sends two kinds of account mail: a feedback mail to each account the
 * account service picks for feedback, then an expiration reminder to accounts whose end date is
 * seven, two or one whole days away. Which accounts get reminders depends on the license type:
 * on-premise installations consider every account returned, SaaS installations only SaaS accounts,
 * and accounts with a recurrent payment method are skipped. After a reminder is sent, its period
 * name is written to the account and saved.
 */
package com.ralvetro.qacoverage.rest.account.settings;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingPaymentMethod;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.billing.BillingPaymentMethodService;
import com.ralvetro.qacoverage.service.util.MailingService;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AccountExpiredCheckerScheduler {

    @Value("${account.default}")
    private String defaultAccountName;

    @Autowired
    private AccountService accountService;

    @Autowired
    private BillingPaymentMethodService billingPaymentMethodService;

    @Autowired
    private MailingService mailingService;

    @Value("${app.base.url}")
    private String appUrl;

    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;

    private static final Logger LOGGER = LogManager.getLogger(AccountExpiredCheckerScheduler.class);

    @Async
    @Scheduled(cron = "0 0 9 * * *")
    public void checkAccountsToBeNotified() throws URISyntaxException {
        LOGGER.debug(">> SCHEDULER EXECUTED");
        List<Account> accountsToNotifyForFeedback = accountService.getAccountsToBeNotifiedForFeedback();
        // A failed feedback mail is only logged, so the loop goes on to the next account and the
        // reminder pass still runs.
        for (Account newAccountsCreated : accountsToNotifyForFeedback) {
            System.out.println(">>> " + newAccountsCreated.getName());
            try {
                mailingService.sendMailToAccountUserForFeedback(newAccountsCreated);
            } catch (IOException | TemplateException | URISyntaxException e) {
                LOGGER.error(">> ERROR WHEN SENDING MAIL TO ACCOUNT FOR FEEDBACK" + newAccountsCreated.getName());
                e.printStackTrace();
            }
        }
        List<Account> accountsToNotify = accountService.getAccountsToBeNotifiedByMail();
        for (Account account : accountsToNotify) {
            // A null license type skips every reminder; ON_PREMISE accepts each account, while
            // SAAS accepts only accounts whose own license type is SAAS.
            if (licenseConfig.getLicenseType() != null && (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())
                    || (licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) && account.getLicenseType()
                            .equals(AccountLicenseTypes.SAAS.name())))) {
                // The payment method may be null; then no skip happens and null is passed on to
                // the alert mail.
                BillingPaymentMethod paymentMethod = billingPaymentMethodService.getPaymentMethodByAccountId(account);
                if (paymentMethod != null) {
                    if (paymentMethod.isRecurrent())
                        continue;
                }
                String mailingPeriod = getMailingPeriod(account);
                // An empty period means no reminder is due today, so nothing is sent or saved.
                if (!mailingPeriod.isBlank())
                    try {
                        LOGGER.debug(">> SEND MAIL TO ACCOUNT "+ account.getName());
                        // With app base URL B and account name demo, accountUrl is B/demo and
                        // billingUrl is B/demo/account-settings/billing.
                        String accountUrl = appUrl + "/" + account.getName();
                        String billingUrl = accountUrl + "/account-settings/billing";
                        mailingService.sendAlertMailToAccountManagers(account, paymentMethod, mailingPeriod, accountUrl, billingUrl);
                        // Runs only when the send did not throw, so a failed mail leaves the
                        // stored period unchanged.
                        account.setExpirationEmailPeriod(mailingPeriod);
                        accountService.save(account);
                    } catch (IOException | TemplateException e) {
                        LOGGER.error(">> ERROR WHEN SENDING MAIL TO ACCOUNT " + account.getName());
                        e.printStackTrace();
                    }
            }
        }
        LOGGER.debug(">> SCHEDULER FINISHED");
    }

    /**
     * Maps the number of whole days left before the account end date to an
     * expiration e-mail period name, or an empty string when no mail is due.
     */
    private String getMailingPeriod(Account account) {
        String period = "";
        Calendar calendar = Calendar.getInstance();
        Date accountEndDate = account.getEndDate();
        Date today = calendar.getTime();
        // TimeUnit conversion truncates toward zero: an end date 7 days 20 hours ahead yields 7,
        // while one 20 hours ahead or 20 hours past yields 0.
        long diff = TimeUnit.DAYS.convert(accountEndDate.getTime() - today.getTime(), TimeUnit.MILLISECONDS);
        // With diff 7 the later if/else chain matches neither 2 nor 1, so ONE_WEEK survives; any
        // value other than 7, 2 or 1 returns the empty string.
        if (diff == 7) period = AccountExpirationEmailPeriods.ONE_WEEK.name();
        if (diff == 2) period = AccountExpirationEmailPeriods.TWO_DAYS.name();
        else
            if (diff == 1) period = AccountExpirationEmailPeriods.LAST_DAY.name();
        return period;
    }

}
