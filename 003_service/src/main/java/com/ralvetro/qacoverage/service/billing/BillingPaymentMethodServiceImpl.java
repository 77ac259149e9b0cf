/*
 * Keeps one credit-card payment method per account in step with Stripe and the local billing
 * tables. savePaymentMethod looks up the account's row. With none, addPaymentMethod creates the
 * Stripe card and customer, saves the local rows, and subscribes recurrent non-free accounts. With
 * one, replacePaymentMethod swaps the card, then checkRecurrentModeChangement adds or drops the
 * subscription or repoints it at the new card. updateBillingPeriodicity reprices the subscription,
 * and deletePaymentMethod removes the Stripe customer before the row. The Stripe ids in
 * BillingStripeApiData are the shared state each step reads and rewrites.
 */
package com.ralvetro.qacoverage.service.billing;

import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.PaymentMethod;
import com.stripe.model.Price;
import com.stripe.model.Subscription;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingDetail;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingPaymentMethod;
import com.ralvetro.qacoverage.persistence.billing.entity.BillingStripeApiData;
import com.ralvetro.qacoverage.persistence.billing.repository.BillingDetailsRepository;
import com.ralvetro.qacoverage.persistence.billing.repository.BillingPaymentMethodRepository;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.service.account.AccountService;

import java.util.HashMap;
import java.util.Map;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BillingPaymentMethodServiceImpl implements BillingPaymentMethodService {

    @Autowired
    private BillingPaymentMethodRepository billingPaymentMethodRepository;

    @Autowired
    private BillingDetailsRepository billingDetailsRepository;

    @Autowired
    private StripePaymentService stripePaymentService;

    @Autowired
    private BillingStripeApiService billingStripeApiService;

    @Autowired
    private AccountService accountService;

    @Override
    public BillingPaymentMethod getPaymentMethodByAccountId(Account account) {
        // Account must be non-null; the lookup uses its id, and null means the account has no
        // payment method yet.
        return billingPaymentMethodRepository.findByAccountId(account.getId());
    }

    @Override
    @Transactional
    public BillingPaymentMethod savePaymentMethod(String ccHolderName, String ccExpiryDate, String ccNumber, String ccCvc, Boolean isRecurrent, Account account, User connectedUser) throws StripeException, CardException {

        // check if payment method already exist
        BillingPaymentMethod billingPaymentMethod = this.getPaymentMethodByAccountId(account);

        // Nullness of the existing row chooses the path. isRecurrent is unboxed on both paths, so
        // it must be non-null.
        if (billingPaymentMethod == null) {
            // add data to stripe
            return this.addPaymentMethod(ccHolderName, ccExpiryDate, ccNumber, ccCvc, isRecurrent, account, connectedUser);

        } else {
            // if yes : replace Payment method on stripe
            BillingStripeApiData billingStripeApiData = billingPaymentMethod.getBillingStripeApiData();
            // Replacing first stores the new card id in billingStripeApiData, which the next step
            // reads when it repoints an unchanged subscription.
            this.replacePaymentMethod(billingStripeApiData, ccHolderName, ccExpiryDate, ccNumber, ccCvc, connectedUser);

            // check if recurrent mode changed
            this.checkRecurrentModeChangement(billingPaymentMethod, billingStripeApiData, isRecurrent, account);

            // The existing row is returned; its recurrent flag may have been changed and saved by
            // the step above.
            return billingPaymentMethod;
        }
    }

    // replace Payment method on stripe
    private void replacePaymentMethod(BillingStripeApiData billingStripeApiData, String ccHolderName, String ccExpiryDate, String ccNumber, String ccCvc, User connectedUser) throws StripeException, CardException {

        // An InvalidRequestException from the detach is swallowed, so replacement goes on even
        // when Stripe no longer holds the old card.
        try {
            // first : detach existing method in stripe
            stripePaymentService.detachPaymentMethod(billingStripeApiData.getStripePaymentMethodId());

        } catch (InvalidRequestException e) { }

        // create and attach new payment method in stripe
        PaymentMethod paymentMethod = stripePaymentService.addPaymentMethod(ccHolderName,
                ccExpiryDate.split("/")[0],
                ccExpiryDate.split("/")[1], ccNumber, ccCvc);
        // The new card is attached to the customer already stored, so the customer id never
        // changes here.
        stripePaymentService.attachPaymentMethodToCustomer(paymentMethod, billingStripeApiData.getStripeCustomerId());

        // replace payment method id in db
        billingStripeApiData.setStripePaymentMethodId(paymentMethod.getId());
        // The new card id is saved before the customer update, so a failure in that update leaves
        // the stored id matching the attached card.
        billingStripeApiService.save(billingStripeApiData);

        // update stripe customer data
        Customer customer = stripePaymentService.retreiveCustomer(billingStripeApiData.getStripeCustomerId());
        Map<String, Object> params = new HashMap<>();
        params.put("email", connectedUser.getEmail());
        // The display name combines user and account, for example "Full Name (Account : Team)".
        params.put("name", connectedUser.getFullName() + " (Account : " + connectedUser.getAccount().getName() + ")");
        // Stripe calls are remote and are not undone if the surrounding database transaction rolls
        // back.
        customer.update(params);
    }

    @Transactional
    public BillingPaymentMethod addPaymentMethod(String ccHolderName, String ccExpiryDate, String ccNumber,
                                                 String ccCvc, boolean isRecurrent,
                                                 Account account, User connectedUser) throws StripeException, CardException {

        // The expiry must contain a "/" or indexing [1] throws; "08/27" passes month "08" and year
        // "27".
        PaymentMethod paymentMethod = stripePaymentService.addPaymentMethod(ccHolderName,
                ccExpiryDate.split("/")[0],
                ccExpiryDate.split("/")[1], ccNumber, ccCvc);
        // A new Stripe customer is created per account on this path, carrying the new card id.
        Customer customer = stripePaymentService.addCustomer(connectedUser.getFullName(),
                connectedUser.getEmail(), account.getName(), paymentMethod.getId());
        stripePaymentService.attachPaymentMethodToCustomer(paymentMethod, customer.getId());

        BillingPaymentMethod billingPaymentMethod = new BillingPaymentMethod(BillingPaymentMethods.CREDIT_CARD.name(),
                isRecurrent, account, connectedUser);
        // The saved entity is kept so that BillingStripeApiData below references the persisted
        // row.
        billingPaymentMethod = billingPaymentMethodRepository.save(billingPaymentMethod);

        // only a recurrent, non-free package gets a stripe subscription; the created customer is always saved
        if (isRecurrent && account.getMonthlyPrice() != 0) {

            // create price in stripe
            Double amountToPay = account.getBillingPeriodicity().equalsIgnoreCase("monthly") ? account.getMonthlyPrice() : account.getAnnualPrice();
            // The interval drops "ly" from the lowercased periodicity, so "MONTHLY" becomes
            // "month" and "Yearly" becomes "year". The amount is sent in cents, so a price of 29.5
            // gives 2950.0.
            Price stripePrice = stripePaymentService.addPrice(account.getBillingPeriodicity().toLowerCase().replace("ly", ""), (amountToPay * 100), account.getPackageName());

            // subscribe customer to price in stripe
            Subscription stripeSubscription = stripePaymentService.addSubscription(stripePrice, customer, paymentMethod, computeRemainingTrialDays(account));

            // save data on db
            billingStripeApiService.save(new BillingStripeApiData(paymentMethod.getId(), customer.getId(),
                    stripePrice.getId(), stripeSubscription.getId(), account, billingPaymentMethod));


        } else {
            // Without a subscription, the card and customer ids are still stored, so later calls
            // can find and remove the customer.
            billingStripeApiService.save(new BillingStripeApiData(paymentMethod.getId(), customer.getId(),
                    null, null, account, billingPaymentMethod));
        }

        // The returned entity is the saved one, carrying any id the repository assigned.
        return billingPaymentMethod;
    }

    /**
     * Days left before account expiry become the trial length of a new subscription.
     */
    private int computeRemainingTrialDays(Account account) {
        Long remainingDays = accountService.getRemainingDaysBeforeExpiration(account);
        // Negative values clamp to zero, so -3 gives 0 while 12 stays 12; a null from the account
        // service would fail on unboxing.
        return remainingDays.intValue() > 0 ? remainingDays.intValue() : 0;
    }

    /**
     * Runs only after replacePaymentMethod, so the stored payment method id is already the new
     * card.
     */
    private void checkRecurrentModeChangement(BillingPaymentMethod billingPaymentMethod, BillingStripeApiData billingStripeApiData, boolean isRecurrent, Account account) throws StripeException, CardException {

        // On a mode change the branch is picked by the stored Stripe ids, not by the new flag. A
        // price id and a subscription id both present mean cancel; otherwise a subscription is
        // created.
        if (isRecurrent != billingPaymentMethod.isRecurrent()) {
            // if yes : set new mode in db
            billingPaymentMethod.setRecurrent(isRecurrent);

            // if db has a price and a subscription
            if (billingStripeApiData.getStripePriceId() != null && (billingStripeApiData.getStripeSubscriptionId() != null)) {
                // if mode changed from recurrent to non recurrent : delete subscription from stripe
                stripePaymentService.deleteSubscription(billingStripeApiData.getStripeSubscriptionId());
                // and remove from db
                billingStripeApiData.setStripePriceId(null);
                // Clearing both ids marks the account as having no subscription, so a later switch
                // back takes the creation branch.
                billingStripeApiData.setStripeSubscriptionId(null);

            } else {
                // create price in stripe
                if(account.getMonthlyPrice() != 0) {
                    // A zero monthly price skips subscription creation, so free packages only flip
                    // the flag.
                    Double amountToPay = account.getBillingPeriodicity().equalsIgnoreCase("monthly") ? account.getMonthlyPrice() : account.getAnnualPrice();
                    // This interval and cents conversion follow the same rule as in
                    // addPaymentMethod.
                    Price stripePrice = stripePaymentService.addPrice(account.getBillingPeriodicity().toLowerCase().replace("ly", ""), (amountToPay * 100), account.getPackageName());

                    // subscribe customer to price in stripe
                    Subscription stripeSubscription = stripePaymentService.addSubscription(stripePrice, stripePaymentService.retreiveCustomer(billingStripeApiData.getStripeCustomerId()), stripePaymentService.retreivePaymentMethod(billingStripeApiData.getStripePaymentMethodId()), computeRemainingTrialDays(account));
                    // if mode changed from non recurrent to recurrent : add subscription and price to stripe
                    billingStripeApiData.setStripePriceId(stripePrice.getId());
                    // Storing the new ids lets a later cancel find and delete this subscription.
                    billingStripeApiData.setStripeSubscriptionId(stripeSubscription.getId());
                }

                // else : do nothing

            }

            // update data on db
            billingStripeApiService.save(billingStripeApiData);
            // Both rows are saved even when nothing was sent to Stripe, so the flag change
            // persists.
            billingPaymentMethodRepository.save(billingPaymentMethod);

        } else {
            // if no : update the subscription payment method on stripe
            if(billingPaymentMethod.isRecurrent()) {
                // With the mode unchanged, only recurrent accounts have a subscription to update;
                // non-recurrent ones need no Stripe change.
                Subscription stripeSubscription = stripePaymentService.retreiveSubscription(billingStripeApiData.getStripeSubscriptionId());
                // The stored id is the card just attached, so future charges use it.
                stripePaymentService.updateSubscriptionPaymentMethod(stripeSubscription, billingStripeApiData.getStripePaymentMethodId());
            }
        }

    }

    /**
     * Periodicity strings are compared case-insensitively with the BillingPeriodicity names and
     * the literal "monthly".
     */
    @Override
    public void updateBillingPeriodicity(String paymentPeriodicity, Account account) throws StripeException, CardException {
        /*
         * If Yearly => Perpetual AND recurrent mode enabled : then
         *      1 / Remove stripe subscription
         *      2 / Recurrent mode to false
         */
        BillingPaymentMethod billingPaymentMethod = this.getPaymentMethodByAccountId(account);
        // Only the YEARLY to PERPETUAL switch on a recurrent account cancels the subscription
        // here.
        if (billingPaymentMethod != null && (account.getBillingPeriodicity().equalsIgnoreCase(BillingPeriodicity.YEARLY.name()) && paymentPeriodicity.equalsIgnoreCase(BillingPeriodicity.PERPETUAL.name()) && billingPaymentMethod.isRecurrent())) {

            // The flag is cleared first, so the repricing block below is skipped on this path.
            billingPaymentMethod.setRecurrent(false);

            // Price and subscription are deleted only when both ids exist.
            BillingStripeApiData billingStripeApiData = billingPaymentMethod.getBillingStripeApiData();

            if (billingStripeApiData != null && (billingStripeApiData.getStripePriceId() != null) && (billingStripeApiData.getStripeSubscriptionId() != null)) {
                // delete subscription from stripe
                stripePaymentService.deleteSubscription(billingStripeApiData.getStripeSubscriptionId());
                // and remove from stripe api data
                billingStripeApiData.setStripePriceId(null);
                // Both ids are nulled so the stored data no longer points at the deleted
                // subscription.
                billingStripeApiData.setStripeSubscriptionId(null);
            }

            // Both rows are saved after the cancel, so the database matches Stripe.
            billingStripeApiService.save(billingStripeApiData);
            // The recurrent flag set to false above is persisted here.
            billingPaymentMethodRepository.save(billingPaymentMethod);
        }

        // If recurrent mode enabled : replace the subscription with one for the new periodicity
        if (billingPaymentMethod != null && billingPaymentMethod.isRecurrent()) {

            // Any other change on a recurrent account swaps the subscription for one priced on the
            // new periodicity.
            BillingStripeApiData billingStripeApiData = billingPaymentMethod.getBillingStripeApiData();
            // create a new price in stripe
            Double amountToPay = paymentPeriodicity.equalsIgnoreCase("monthly") ? account.getMonthlyPrice() : account.getAnnualPrice();
            // Price and interval come from the new periodicity, as the account still holds the old
            // one. Moving to "yearly" picks the annual price with interval "year".
            Price stripePrice = stripePaymentService.addPrice(paymentPeriodicity.toLowerCase().replace("ly", ""), (amountToPay * 100), account.getPackageName());

            // remove old subscription
            stripePaymentService.deleteSubscription(billingStripeApiData.getStripeSubscriptionId());
            // re-add new subscription
            Subscription stripeSubscription = stripePaymentService.addSubscription(stripePrice, stripePaymentService.retreiveCustomer(billingStripeApiData.getStripeCustomerId()), stripePaymentService.retreivePaymentMethod(billingStripeApiData.getStripePaymentMethodId()), computeRemainingTrialDays(account));

            // update db
            billingStripeApiData.setStripePriceId(stripePrice.getId());
            // The old subscription is deleted before the new one is created, and the new ids
            // replace the old ones.
            billingStripeApiData.setStripeSubscriptionId(stripeSubscription.getId());
            // Saving here keeps the stored ids on the subscription that now exists in Stripe.
            billingStripeApiService.save(billingStripeApiData);
        }

        // update periodicity
        account.setBillingPeriodicity(paymentPeriodicity);
        // The periodicity is saved in every case, even for an account with no payment method.
        accountService.save(account);
    }

    @Override
    public BillingStripeApiData getBillingStripeApiDataByStripeCustomer(String id) {
        // The lookup is by Stripe customer id, delegated to BillingStripeApiService.
        return billingStripeApiService.getByStripeCustomerId(id);
    }

    @Override
    public BillingDetail saveBillingDetails(BillingDetail billingDetail) {
        // Billing details go straight to their repository with no Stripe call.
        return billingDetailsRepository.save(billingDetail);
    }

    @Override
    public void removeStripeCustomer(String id) throws StripeException, CardException {
        // The customer is deleted in Stripe only; no local row is touched.
        stripePaymentService.deleteCustomer(id);
    }

    @Override
    public void deletePaymentMethod(BillingPaymentMethod paymentMethod) throws StripeException, CardException {

        // Stripe data may be absent, so it is null-checked before use.
        BillingStripeApiData billingStripeApiData = paymentMethod.getBillingStripeApiData();

        // The Stripe customer is removed only when an id is stored; either way the local row is
        // deleted after.
        if (billingStripeApiData != null && (billingStripeApiData.getStripeCustomerId() != null)) {
            this.removeStripeCustomer(billingStripeApiData.getStripeCustomerId());
        }
        // Deletion runs after the Stripe call, so a StripeException from that call leaves the row
        // in place.
        billingPaymentMethodRepository.delete(paymentMethod);
    }
}
