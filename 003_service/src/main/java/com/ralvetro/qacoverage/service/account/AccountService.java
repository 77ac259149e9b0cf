/*
 * Declares the account operations the service layer offers: lookups by name, id and license
 * machine id, keyword- and criteria-based paging and counting, saving and deleting, SaaS and
 * on-premise registration with their registration status and activation tokens, and queries for
 * accounts due a mail notification or a feedback request. AccountUpgradeServiceImpl uses save to
 * persist an account after it has been repriced.
 */
package com.ralvetro.qacoverage.service.account;

import com.stripe.exception.StripeException;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.account.entity.AccountActivationToken;
import com.ralvetro.qacoverage.persistence.account.entity.AccountRegistrationStatus;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

public interface AccountService {

	public abstract Account getByName(String name);

	public abstract Account save(Account

	account);

	/**
	 * Unlike countAll, this count also takes a status filter alongside the keyword.
	 */
	public abstract int countAllByKeyword(String keyword, String status);

	public abstract List<Account> getAllPerPageAndKeyword(String sortField, int currentPage, int pageSize,
			String keyword);

	public abstract int countAll(String keyword);

	public abstract List<Account> getAllPerPage(String sortField, int currentPage, int pageSize);

	public abstract Account getById(UUID accountId);

	/**
	 * StripeException is checked, so every caller must catch it or declare it when deleting an
	 * account.
	 */
	public abstract void delete(Account account) throws StripeException;

	public abstract List<Account> getAll(String keyword);

	public abstract List<String> getAccountSettingsManagersEmails(Account account);

	public abstract int getAccountStatus(Account account);

	public abstract long getRemainingDaysBeforeExpiration(Account account);

	public abstract List<Account> getAccountsToBeNotifiedByMail();

	public abstract List<User> getAccountSettingsManagers(Account account);

	public abstract void createAttachmentsFolder(Account account);

	/**
	 * Besides the account, it takes a license key and a machine id, and it declares checked key,
	 * encoding and digest-algorithm exceptions that callers must handle or pass on.
	 */
	public abstract Account saveNew(Account account, String licenseKey, String machineId)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException;

	/**
	 * Declares a bare Exception, so callers cannot tell one kind of failure from another.
	 */
	public abstract void processSaasRegistration(String email, Account createdAccount,
			AccountPackage accountPackage) throws Exception;

	public abstract AccountRegistrationStatus getRegistrationStatusByToken(String token);

	public abstract void deleteRegistrationStatus(AccountRegistrationStatus status);

	/**
	 * Unlike the SaaS path, it also receives a password, and it likewise declares a bare
	 * Exception.
	 */
	public abstract void processOnPremiseRegistration(String email, String password,
			Account createdAccount, AccountPackage accountPackage) throws Exception;

	public abstract String createActivationToken(Account account);

	public abstract void deleteActivationToken(AccountActivationToken accountActivationToken);

	public abstract AccountActivationToken getByToken(String accountActivationToken);

	/**
	 * Callers must deal with template and URI syntax failures as well as IO errors.
	 */
	public abstract void resendOnPremiseAccountActivationMail(User accountSettingsManager)
			throws IOException, TemplateException, URISyntaxException;

	public abstract Account getByLicenseMachineId(String licenseMachineId);

	/**
	 * This delete declares IOException in addition to the StripeException declared by delete.
	 */
	public abstract void deleteUserAccount(Account selectedAccount) throws StripeException, IOException;

	public abstract List<Account> getAccountsToBeNotifiedForFeedback();

	public abstract void sendDeleteUserAccountRequest(Account selectedAccount, User user)
			throws IOException, TemplateException, URISyntaxException;

	/**
	 * Works like getAllPerPage but filters with a list of SearchCriteria instead of a single
	 * keyword.
	 */
	public abstract List<Account> getAllPerPageByCriterias(String sortField, int currentPage, int pageSize,
			List<SearchCriteria> criterias);

	public abstract int countAllByCriterias(String searchField, List<SearchCriteria> criterias);

}
