/*
 * Decides at startup whether a usable license key exists. The constructor derives a machine id,
 * then, if a non-empty license/key file sits under the running path, decrypts it to qaclib, parses
 * it against the original id and deletes qaclib. Results live in the isAvailable, isValid and
 * isExpired flags and licenseType, read through the getters; checkLicense reruns the check later
 * using the stored originalMachineId.
 */
package com.ralvetro.qacoverage.rest.util;

import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.service.license.manager.LicenseKeyModel;
import com.ralvetro.qacoverage.service.license.manager.LicenseManagerUtils;
import com.ralvetro.qacoverage.service.license.manager.LicenseParserException;

import java.io.File;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ApplicationLicenseConfiguration {
	
	/**
	 * Built from the date, a network address and random hex characters, so it generally differs
	 * between instances on one host.
	 */
	String machineId;
	/**
	 * checkLicense passes this stored value to the parser, so setOriginalMachineId changes what a
	 * recheck validates against.
	 */
	String originalMachineId;
	boolean isAvailable = false;
	boolean isValid = false;
	boolean isExpired = false;
	/**
	 * Only its setter changes it; neither license check does.
	 */
	boolean isConfigured = false;
	/**
	 * SAAS or ON_PREMISE as an AccountLicenseTypes name, set only when a key parses to a non-null
	 * model; null until then.
	 */
	String licenseType;
	private static final Logger LOGGER = LogManager.getLogger(ApplicationLicenseConfiguration.class);

	public String getMachineId() {
		return machineId;
	}
	

	public String getOriginalMachineId() {
		return originalMachineId;
	}

	public void setOriginalMachineId(String originalMachineId) {
		this.originalMachineId = originalMachineId;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	public boolean isAvailable() {
		return isAvailable;
	}

	public void setAvailable(boolean isAvailable) {
		this.isAvailable = isAvailable;
	}

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	public boolean isExpired() {
		return isExpired;
	}

	public void setExpired(boolean isExpired) {
		this.isExpired = isExpired;
	}

	public boolean isConfigured() {
		return isConfigured;
	}

	public void setConfigured(boolean isConfigured) {
		this.isConfigured = isConfigured;
	}
	
	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	/**
	 * Reruns the constructor's check in place. A missing or empty key, or a null parse result,
	 * changes only isAvailable, so isValid, isExpired and licenseType keep their earlier values.
	 */
	public void checkLicense() {
		machineId = getMachineId();
		boolean isWindows = SystemUtils.IS_OS_WINDOWS;
		String licenseFolderPath = QacoverageUtils.getRunningPath(isWindows) + File.separator + "license";
		
		// checking license existence
		if (new File(licenseFolderPath + System.getProperty("file.separator") + "key").exists() && new File(licenseFolderPath + System.getProperty("file.separator") + "key").length() != 0) {
			isAvailable = true;
			try {
				// Writes qaclib before parsing; any exception from it reaches the Throwable catch
				// and sets isValid false. qaclib is deleted after the try whatever the outcome.
				LicenseUtils.decryptLicenseKeyFile(licenseFolderPath);
				LicenseKeyModel returnedKeyModel = LicenseManagerUtils.parseLicenseKeyFileToXml(licenseFolderPath,
						originalMachineId);
				// checking license validity
				if (returnedKeyModel != null) {

					isValid = true;
					isExpired = false;
					
					// An exact match with the fixed string gives SAAS, anything else ON_PREMISE. A
					// null field makes equals throw after isValid was set true, and the Throwable
					// catch then sets it false.
					String encodedLicenseType = returnedKeyModel.getQacoverageKey001();
					if(encodedLicenseType.equals("pvZ6ynrwtLynd7J3")) {
						licenseType = AccountLicenseTypes.SAAS.name();
					}else {
						licenseType = AccountLicenseTypes.ON_PREMISE.name();
					}

				}
				
			} catch (LicenseParserException parseExp) {
				parseExp.printStackTrace();
				// Message 110 ends with isValid and isExpired true; 100 and every other message
				// end with isValid false through the else of the second test. A null message
				// throws from equals out of this handler.
				if (parseExp.getMessage().equals("100")) {
					// license not valid
					isValid = false;
				}
				if (parseExp.getMessage().equals("110")) {
					// EXPIRED
					isValid = true;
					isExpired = true;
				} else {
					isValid = false;
				}
			} catch (Throwable e) {
				// unknown exception
				e.printStackTrace();
				isValid = false;
			}
			// delete decrypted key file
			new File(licenseFolderPath+ System.getProperty("file.separator") + "qaclib").delete();
		} else { // file not exist

			// license not found
			isAvailable = false;

		}
	}
	


	/**
	 * Generates machineId and its original id, then runs the same check as checkLicense once, so
	 * the flags hold a result before any getter is read.
	 */
	public ApplicationLicenseConfiguration() {
		machineId = LicenseUtils.generateMachineId();
		originalMachineId = LicenseManagerUtils.getOriginalMachineId(machineId);
		boolean isWindows = SystemUtils.IS_OS_WINDOWS;
		String licenseFolderPath = QacoverageUtils.getRunningPath(isWindows) + File.separator + "license";
		
		// checking license existence
		if (new File(licenseFolderPath + System.getProperty("file.separator") + "key").exists() && new File(licenseFolderPath + System.getProperty("file.separator") + "key").length() != 0) {
			isAvailable = true;
			try {
				LicenseUtils.decryptLicenseKeyFile(licenseFolderPath);
				LicenseKeyModel returnedKeyModel = LicenseManagerUtils.parseLicenseKeyFileToXml(licenseFolderPath,
						LicenseManagerUtils.getOriginalMachineId(machineId));
				// checking license validity
				if (returnedKeyModel != null) {

					isValid = true;
					isExpired = false;
					
					String encodedLicenseType = returnedKeyModel.getQacoverageKey001();
					if(encodedLicenseType.equals("pvZ6ynrwtLynd7J3")) {
						licenseType = AccountLicenseTypes.SAAS.name();
					}else {
						licenseType = AccountLicenseTypes.ON_PREMISE.name();
					}

				}
				
			} catch (LicenseParserException parseExp) {
				parseExp.printStackTrace();
				if (parseExp.getMessage().equals("100")) {
					// license not valid
					isValid = false;
				}
				if (parseExp.getMessage().equals("110")) {
					// EXPIRED
					isValid = true;
					isExpired = true;
				} else {
					isValid = false;
				}
			} catch (Throwable e) {
				// unknown exception
				e.printStackTrace();
				isValid = false;
			}
			// delete decrypted key file
			new File(licenseFolderPath+ System.getProperty("file.separator") + "qaclib").delete();
		} else { // file not exist

			// license not found
			isAvailable = false;

		}
		LOGGER.debug(this.toString());
	}

	/**
	 * Lists the flags and license type but neither machine id; the constructor logs it at debug
	 * level.
	 */
	@Override
	public String toString() {
		return "ApplicationLicenseConfiguration [ isAvailable=" + isAvailable
				+ ", isValid=" + isValid + ", isExpired=" + isExpired + ", isConfigured="
				+ isConfigured + ", licenseType="+licenseType+"]";
	}

}
