/*
 * Implements StripePaymentService by packing each call's arguments into the nested parameter maps
 * the Stripe Java SDK expects and passing them to the SDK's static create and retrieve methods or
 * to update, attach, detach, cancel and delete on fetched objects. The SDK's API base and key are
 * static, so init runs before the other methods and its settings hold for the whole JVM. Amounts
 * arrive as Doubles and are rounded to whole units of the smallest USD denomination.
 */
package com.ralvetro.qacoverage.service.billing;

import com.stripe.Stripe;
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
import com.ralvetro.qacoverage.service.util.SystemPasswordService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class StripePaymentServiceImpl implements StripePaymentService {

	@Value("${stripe.secret.key}")
	private String secretKey;

	/** Stripe API base URL: https://api.stripe.com, or a stand-in's URL. */
	@Value("${stripe.api.base}")
	private String apiBase;

	@Autowired
	private SystemPasswordService systemPasswordService;

	/**
	 * Runs once after injection; Stripe.overrideApiBase and Stripe.apiKey are process-wide, so
	 * this configures every SDK call in the JVM. A blank key is skipped and Stripe.apiKey is left
	 * as it was; otherwise the configured value goes through systemPasswordService.decrypt before
	 * use.
	 */
	@PostConstruct
	public void init() throws Exception {
		Stripe.overrideApiBase(this.apiBase);
		if (!this.secretKey.isBlank()) {
			Stripe.apiKey = systemPasswordService.decrypt(this.secretKey, 2);
		}
	}

	@Override
	public Charge charge(Map<String, Object> chargeParams) throws StripeException, CardException {
		return Charge.create(chargeParams);
	}

	@Override
	public Token createToken(Map<String, Object> params) throws StripeException, CardException {
		return Token.create(params);
	}

	@Override
	public PaymentMethod addPaymentMethod(String ccHolderName, String ccExpiryMonth, String ccExpiryYear,
			String ccNumber, String ccCvc) throws StripeException, CardException {

		// Number, expiry and CVC go in a nested map under the card key, and type card tells Stripe
		// which nested object to read.
		Map<String, Object> card = new HashMap<>();
		card.put("number", ccNumber);
		card.put("exp_month", ccExpiryMonth);
		card.put("exp_year", ccExpiryYear);
		card.put("cvc", ccCvc);
		
		Map<String, Object> params = new HashMap<>();
		params.put("type", "card");
		params.put("card", card);

		return PaymentMethod.create(params);
	}

	@Override
	public Customer addCustomer(String fullName, String email, String accountName, String stripePaymentMethodId)
			throws StripeException, CardException {

		Map<String, Object> params = new HashMap<>();
		params.put("email", email);
		// Stripe has a single display-name field, so the account is folded into it: fullName X and
		// accountName Y give "X (Account : Y)".
		params.put("name", fullName + " (Account : " + accountName + ")");
		params.put("payment_method", stripePaymentMethodId);

		return Customer.create(params);
	}

	@Override
	public Price addPrice(String periodicity, Double amount, String productName) throws StripeException, CardException {

		Map<String, Object> recurring = new HashMap<>();
		recurring.put("interval", periodicity);
		// An interval_count of 1 bills once per periodicity, which must be a Stripe interval such
		// as month or year.
		recurring.put("interval_count", 1);

		Map<String, Object> params = new HashMap<>();
		// Math.round gives a long that is narrowed to int, and Stripe reads unit_amount in the
		// smallest currency unit, so 1999.4 becomes 1999, that is 19.99 USD; a null amount throws
		// NullPointerException on unboxing.
		params.put("unit_amount", (int) Math.round(amount));
		params.put("currency", BillingCurrencies.USD.name());
		params.put("recurring", recurring);
		// Each call creates a new Product, so two prices made for the same productName belong to
		// two separate products.
		params.put("product", this.createProduct(productName).getId());

		return Price.create(params);

	}

	@Override
	public Product createProduct(String name) throws StripeException, CardException {
		Map<String, Object> params = new HashMap<>();
		params.put("name", name + " QaCoverage Package");

		return Product.create(params);
	}

	@Override
	public Subscription addSubscription(Price stripePrice, Customer customer, PaymentMethod paymentMethod,
			int remainingTrialDays) throws StripeException, CardException {

		List<Object> items = new ArrayList<>();
		Map<String, Object> item1 = new HashMap<>();
		item1.put("price", stripePrice.getId());
		items.add(item1);

		Map<String, Object> params = new HashMap<>();
		// Ids are read from the SDK objects, so a null argument throws NullPointerException before
		// any API call; the payment method becomes this subscription's default.
		params.put("customer", customer.getId());
		params.put("default_payment_method", paymentMethod.getId());
		params.put("trial_period_days", remainingTrialDays);
		params.put("items", items);

		return Subscription.create(params);
	}
	
	@Override
	public Subscription updateSubscriptionPaymentMethod(Subscription subscription, String paymentMethodId) throws StripeException {

		Map<String, Object> params = new HashMap<>();
		params.put("default_payment_method", paymentMethodId);
		// Returns the subscription as Stripe sends it back after the change.
		return subscription.update(params);
	}

	@Override
	public void updatePaymentMethod(String paymentMethodId, String ccHolderName, String ccExpiryMonth,
			String ccExpiryYear, String ccNumber, String ccCvc) throws StripeException, CardException {

		// The card update is an instance method on the SDK object, so the method is fetched first,
		// which costs one extra round trip.
		PaymentMethod paymentMethod = PaymentMethod.retrieve(paymentMethodId);

		Map<String, Object> card = new HashMap<>();
		card.put("number", ccNumber);
		card.put("exp_month", ccExpiryMonth);
		card.put("exp_year", ccExpiryYear);
		card.put("cvc", ccCvc);

		Map<String, Object> params = new HashMap<>();
		params.put("card", card);

		paymentMethod.update(params);
	}

	@Override
	public Customer retreiveCustomer(String stripeCustomerId) throws StripeException, CardException {
		return Customer.retrieve(stripeCustomerId);
	}

	@Override
	public PaymentMethod retreivePaymentMethod(String stripePaymentMethodId)
			throws StripeException, CardException {
		return PaymentMethod.retrieve(stripePaymentMethodId);
	}

	@Override
	public void deleteSubscription(String stripeSubscriptionId) throws StripeException, CardException {		
		// Cancelling also needs an instance, so the subscription is fetched and then cancelled; an
		// unknown id fails at the retrieve with a StripeException.
		Subscription subscription = Subscription.retrieve(stripeSubscriptionId);
		subscription.cancel();
	}

	@Override
	public void detachPaymentMethod(String stripePaymentMethodId)
			throws StripeException, CardException {
		// Detaching removes the payment method from the customer it is attached to; like cancel,
		// it works on the retrieved instance.
		PaymentMethod paymentMethod = PaymentMethod.retrieve(stripePaymentMethodId);
		paymentMethod.detach();
	}

	@Override
	public void attachPaymentMethodToCustomer(PaymentMethod paymentMethod, String stripeCustomerId)
			throws StripeException, CardException {
		
		Map<String, Object> params = new HashMap<>();
		params.put("customer", stripeCustomerId);		
		paymentMethod.attach(params);
	}
	
	@Override
	public Charge charge(Double price, String token) throws StripeException, CardException {

		Map<String, Object> chargeParams = new HashMap<String, Object>();
		// Same rounding as addPrice: 500.0 charges 500 of the smallest USD unit, that is 5.00 USD.
		chargeParams.put("amount", (int) Math.round(price));
		chargeParams.put("currency", BillingCurrencies.USD.name());
		chargeParams.put("source", token);
		return Charge.create(chargeParams);
	}

	@Override
	public PaymentIntent createPaymentIntent(Double price, String stripePaymentMethodId, String stripeCustomerId) throws StripeException, CardException {
		List<Object> paymentMethodTypes = new ArrayList<>();
		paymentMethodTypes.add("card");
		
		Map<String, Object> params = new HashMap<>();
		// No confirm flag is passed, so Stripe creates the intent without confirming it.
		params.put("amount", (int) Math.round(price));
		params.put("currency", BillingCurrencies.USD.name());
		params.put("payment_method", stripePaymentMethodId);
		params.put("customer", stripeCustomerId);
		return PaymentIntent.create(params);
	}
	
	@Override
	public PaymentIntent createPaymentIntentForUpgrade(Double price, String stripePaymentMethodId, String stripeCustomerId, int addedUsersNb, Boolean withActiveUsersOnly) throws StripeException, CardException {
		List<Object> paymentMethodTypes = new ArrayList<>();
		paymentMethodTypes.add("card");
		
		Map<String, Object> params = new HashMap<>();
		params.put("amount", (int) Math.round(price));
		params.put("currency", BillingCurrencies.USD.name());
		params.put("payment_method", stripePaymentMethodId);
		params.put("customer", stripeCustomerId);
		
		// The metadata marks the intent as an upgrade and stores the user count and active-only
		// flag with it, so they come back whenever the intent is read; a null withActiveUsersOnly
		// throws NullPointerException at toString before any API call.
		Map<String, Object> metadata = new HashMap<>();
		metadata.put("isUpgrade", "true");
		metadata.put("addedUsersNb", addedUsersNb);
		metadata.put("withActiveUsersOnly", withActiveUsersOnly.toString());
		params.put("metadata", metadata);
		return PaymentIntent.create(params);
	}

	@Override
	public void deleteCustomer(String stripeCustomerId) throws StripeException, CardException {
		// Deleting also works on a retrieved instance, so this makes two API calls for one id.
		Customer customer = Customer.retrieve(stripeCustomerId);
		customer.delete();
	}

	@Override
	public Subscription retreiveSubscription(String stripeSubscriptionId) throws StripeException {
		return Subscription.retrieve(stripeSubscriptionId);
	}
	
	
	
	
}
