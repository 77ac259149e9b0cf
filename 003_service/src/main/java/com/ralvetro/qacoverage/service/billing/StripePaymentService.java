/*
 * Declares the billing operations the service layer needs from Stripe: saving cards as payment
 * methods, creating customers, products, recurring prices and subscriptions, reading them back,
 * and taking one-off payments through charges or payment intents. StripePaymentServiceImpl fulfils
 * it with static calls on the Stripe SDK model classes, so each method makes one or two API round
 * trips and a Stripe failure reaches the caller as a StripeException. addSubscription takes the
 * Price, Customer and PaymentMethod objects returned by addPrice, retreiveCustomer or addCustomer,
 * and addPaymentMethod or retreivePaymentMethod, so those calls come first.
 */
package com.ralvetro.qacoverage.service.billing;

import com.stripe.exception.CardException;
import com.stripe.exception.StripeException;
import com.stripe.model.Charge;
import com.stripe.model.Customer;
import com.stripe.model.PaymentIntent;
import com.stripe.model.PaymentMethod;
import com.stripe.model.Price;
import com.stripe.model.Product;
import com.stripe.model.Subscription;
import com.stripe.model.Token;

import java.util.Map;

public interface StripePaymentService {

	Charge charge(Map<String, Object> chargeParams) throws StripeException, CardException;

	Token createToken(Map<String, Object> params) throws StripeException, CardException;

	PaymentMethod addPaymentMethod(String ccHolderName, String ccExpiryMonth, String ccExpiryYear, String ccNumber,
			String ccCvc) throws StripeException, CardException;

	Customer addCustomer(String fullName, String email, String accountName, String stripePaymentMethodId)
			throws StripeException, CardException;

	Price addPrice(String periodicity, Double amount, String productName) throws StripeException, CardException;

	Subscription addSubscription(Price stripePrice, Customer customer, PaymentMethod paymentMethod,
			int remainingTrialDays) throws StripeException, CardException;

	void updatePaymentMethod(String paymentMethodId, String ccHolderName, String ccExpiryMonth, String ccExpiryYear,
			String ccNumber, String ccCvc) throws StripeException, CardException;

	Customer retreiveCustomer(String stripeCustomerId) throws StripeException, CardException;

	PaymentMethod retreivePaymentMethod(String stripePaymentMethodId) throws StripeException, CardException;

	void deleteSubscription(String stripeSubscriptionId) throws StripeException, CardException;

	void detachPaymentMethod(String stripePaymentMethodId) throws StripeException, CardException;

	Product createProduct(String name) throws StripeException, CardException;

	void attachPaymentMethodToCustomer(PaymentMethod paymentMethod, String stripeCustomerId)
			throws StripeException, CardException;

	/**
	 * Overload of charge that builds the parameter map itself from a price in the currency's
	 * smallest unit and a token used as the charge source, instead of taking a ready-made map.
	 */
	public Charge charge(Double price, String token) throws StripeException, CardException;

	PaymentIntent createPaymentIntent(Double price, String stripePaymentMethodId, String stripeCustomerId)
			throws StripeException, CardException;

	void deleteCustomer(String stripeCustomerId) throws StripeException, CardException;

	/**
	 * Like createPaymentIntent, but also tags the intent with upgrade metadata carrying
	 * addedUsersNb and withActiveUsersOnly.
	 */
	PaymentIntent createPaymentIntentForUpgrade(Double price, String stripePaymentMethodId, String stripeCustomerId,
			int addedUsersNb, Boolean withActiveUsersOnly) throws StripeException, CardException;

	public Subscription updateSubscriptionPaymentMethod(Subscription subscription, String paymentMethodId) throws StripeException;

	Subscription retreiveSubscription(String stripeSubscriptionId) throws StripeException;
}
