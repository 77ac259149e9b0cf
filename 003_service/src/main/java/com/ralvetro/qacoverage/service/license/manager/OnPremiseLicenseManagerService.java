/*
 * Declares the on-premise licensing operations: creating or upgrading an account from a license
 * model and the recovered machine id, and producing a license for a user and account from a
 * formatted machine id. The model and recovered id match what
 * LicenseManagerUtils.parseLicenseKeyFileToXml takes and returns.
 */
package com.ralvetro.qacoverage.service.license.manager;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface OnPremiseLicenseManagerService {

	/**
	 * Takes the same pair of values that parseLicenseKeyFileToXml works with: a model and the
	 * recovered machine id.
	 */
	void createFirstAccount(LicenseKeyModel licenseKeyModel, String originalMachineId)
			throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
			NoSuchAlgorithmException, InvalidKeySpecException, IOException, ParseException;

	void createOnPremiseExampleMenu(Account account, User user, String machineId)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException;

	void upgradeAccount(LicenseKeyModel licenseKeyModel, String originalMachineId, Account account)
			throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
			NoSuchAlgorithmException, InvalidKeySpecException, IOException, ParseException;

    /**
     * Declares no checked exceptions, so failures can surface only through the returned value or
     * unchecked exceptions.
     */
    File generateLicense(User user, Account account, String machineId);

	/**
	 * Unlike generateLicense, this declares IOException and returns a String rather than a File.
	 */
	String generateAndSendLicense(User user, Account account, String machineId) throws IOException;
}
