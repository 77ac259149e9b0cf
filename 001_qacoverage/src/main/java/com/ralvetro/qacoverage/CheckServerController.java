/*
 * Reports server liveness, checks for and launches on-premise updates, and reports the
 * installation's license status. The two update endpoints run the updater jar in the bundled
 * runtime and map its exit code to a response; the check also reads a JSON details file the
 * updater leaves in the tmp folder. The license endpoint asks the injected license configuration
 * for a status code and, for a valid on-premise license, copies the license end date onto a stored
 * account. Every failure becomes a message response rather than a thrown exception.
 */
package com.ralvetro.qacoverage;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.LicenseUtils;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.dto.ServerControllerResponseMessages;
import com.ralvetro.qacoverage.service.dto.UpdateDetailsData;
import com.ralvetro.qacoverage.service.export.ExportService;
import com.ralvetro.qacoverage.service.license.manager.LicenseManagerUtils;
import com.ralvetro.qacoverage.service.license.manager.LicenseParserException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** A controller that provides a method to check if the server is on
 * 
 */
@Api(value = "/server")
@RestController
@RequestMapping(value = "/server")
@CrossOrigin(origins = "*")
public class CheckServerController {

	@Autowired
	private AccountService accountService;

	@Autowired
	private ApplicationLicenseConfiguration licenseConfig;

	/**
	 * Sent back to clients in the license status response so they can show whom to contact.
	 */
	@Value("${support.team.mail}")
	private String supportTeamMail;

	private static final Logger LOGGER = LogManager.getLogger(CheckServerController.class);

	@Autowired
	private ExportService exportService;

	@ApiOperation(value = "Check Server ")
	@GetMapping(value = "/status", produces = "application/json")
	public ResponseEntity checkServerStatus() {
		Map<String, String> returnedData = new HashMap<>();
		returnedData.put("status", "ON");
		return new ResponseEntity(returnedData, HttpStatus.OK);
	}

	@ApiOperation(value = "Check latest versions")
	@GetMapping(value = "/on-premise/availabile-updates", produces = "application/json")
	public ResponseEntity checkAvailableUpdates() {

		boolean isWindows = SystemUtils.IS_OS_WINDOWS;

		try {

			// Parent of the running path; the jre, conf, tmp and logs folders used below are all
			// resolved from it.
			String WorkingDir = QacoverageUtils.getRunningPath(isWindows) + File.separator + "..";

			ObjectMapper mapper = new ObjectMapper();
			// Passing an argument array runs the bundled java binary directly with no shell, so
			// each path stays one argument even if it contains spaces.
			Process proc = Runtime.getRuntime()
					.exec(new String[] { WorkingDir + File.separator + "jre" + File.separator + "bin" + File.separator
							+ "java", "-jar",
							WorkingDir + File.separator + "conf" + File.separator + "updater.jar", "checkUpdate" });

			// Blocks the request thread until the updater exits; any non-zero code is reported as
			// UPDATER_FAILED with 400.
			int exitValue = proc.waitFor();

			if (exitValue != 0) {

				return new ResponseEntity(new MessageResponseData(ServerControllerResponseMessages.UPDATER_FAILED.name()),
						HttpStatus.BAD_REQUEST);

			} else {

				// Read only after a zero exit. If the file is missing or does not map onto
				// UpdateDetailsData, the exception falls through to the catch below.
				UpdateDetailsData updateDetails = mapper.readValue(
						Paths.get(WorkingDir + File.separator + "tmp" + File.separator + "updater_details.json")
								.toFile(),
						UpdateDetailsData.class);

				return new ResponseEntity(updateDetails, HttpStatus.OK);

			}

		} catch (Exception e) {

			e.printStackTrace();

			// Any failure, including a launch error, an interrupted wait or a parse error, ends
			// here as SERVER_INFO_UNAVAILABLE with 400.
			return new ResponseEntity(
					new MessageResponseData(ServerControllerResponseMessages.SERVER_INFO_UNAVAILABLE.name()),
					HttpStatus.BAD_REQUEST);
		}

	}

	@ApiOperation(value = "Apply latest version update")
	@GetMapping(value = "/on-premise/apply-updates", produces = "application/json")
	public ResponseEntity applyUpdates() {

		boolean isWindows = SystemUtils.IS_OS_WINDOWS;

		try {

			String WorkingDir = QacoverageUtils.getRunningPath(isWindows) + File.separator + "..";

			Process proc;

			if (isWindows) {
				
				// START with /B returns as soon as the updater is launched in the background, so
				// the exit code only reflects cmd itself. The updater's output is appended to
				// logs/updater_service.log.
				proc = Runtime.getRuntime()
						.exec("cmd /c START \"QACoverageUpdate\" /B \"" + WorkingDir + File.separator + "jre"
								+ File.separator + "bin" + File.separator + "java\" -jar " + WorkingDir + File.separator
								+ "conf" + File.separator + "updater.jar startUpdate "
								+ " >> " + WorkingDir + File.separator + "logs" + File.separator + "updater_service.log");
				
			}else {
				
				// Off Windows the update runs as a systemd service, and the exit code is the one
				// systemctl returns.
				proc = Runtime.getRuntime().exec(new String[] {"sh", "-c", "systemctl start qacoverage_updater.service"});
				
			}
		

			BufferedReader error = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			BufferedReader op = new BufferedReader(new InputStreamReader(proc.getInputStream()));

			int exitValue = proc.waitFor();

			// The process has already exited, so both streams are read to the end here. Each line
			// is prefixed with a newline, and read or close errors are ignored so the log line is
			// still written.
			if (exitValue != 0) {

				String errorMsg = "";
				try {
					String line;
					while ((line = error.readLine()) != null) {
						errorMsg += "\n" + line;
					}
				} catch (IOException e) {
				}

				String output = "";
				try {
					String line;
					while ((line = op.readLine()) != null) {
						output += "\n" + line;
					}
				} catch (IOException e) {
				}

				try {
					error.close();
					op.close();
				} catch (IOException e) {
				}

				LOGGER.debug("exitVal: " + exitValue + ", error: " + errorMsg + ", output: " + output);

				return new ResponseEntity(new MessageResponseData(ServerControllerResponseMessages.UPDATER_FAILED.name()),
						HttpStatus.BAD_REQUEST);

			} else {

				// A zero exit only means the update was launched, not that it finished, so the
				// response says UPDATE_STARTED.
				return new ResponseEntity(new MessageResponseData(ServerControllerResponseMessages.UPDATE_STARTED.name()), HttpStatus.OK);

			}

		} catch (Exception e) {

			e.printStackTrace();

			return new ResponseEntity(
					new MessageResponseData(ServerControllerResponseMessages.SERVER_INFO_UNAVAILABLE.name()),
					HttpStatus.BAD_REQUEST);
		}

	}

	@ApiOperation(value = "Check Server License ")
	@GetMapping(value = "/license/status", produces = "application/json")
	public ResponseEntity checkLicenseStatus() {
		Map<String, Object> returnedData = new HashMap<>();

		String machineId;
		try {
			machineId = licenseConfig.getMachineId();

			// Runs before any flag is read so the availability, validity and expiry checks below
			// see current state.
			licenseConfig.checkLicense();

			// Codes: missing license gives "000", invalid gives "100", valid but expired gives
			// "110", and valid and unexpired gives "111".
			if (!licenseConfig.isAvailable()) {
				returnedData.put("licenseStatus", "000");
			} else {

				if (!licenseConfig.isValid()) {
					returnedData.put("licenseStatus", "100");
				} else {
					if (licenseConfig.isValid() && licenseConfig.isExpired()) {
						returnedData.put("licenseStatus", "110");
					} else {
						if (!licenseConfig.isExpired()) {
							returnedData.put("licenseStatus", "111");
						}
					}
				}
				
				// onPremise, update the end date of the account
				if(licenseConfig.isValid() && licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())){
					
					// Any throwable from here is caught below, which replaces the status already
					// set with "100" and skips the machine id and support contact.
					checkAndUpdateEndDate();
					
				}

			}
			// Only added on the normal path; both catch branches return a body holding just
			// licenseStatus.
			returnedData.put("licenseMachineId", machineId);
			returnedData.put("supportTeamContact", supportTeamMail);

		} catch (LicenseParserException parseExp) {
			parseExp.printStackTrace();

			// Net effect: the message "110" yields "110", and every other message, "100" included,
			// yields "100".
			if (parseExp.getMessage().equals("100")) {

				returnedData.put("licenseStatus", "100");

			}

			if (parseExp.getMessage().equals("110")) {

				returnedData.put("licenseStatus", "110");

			} else {

				returnedData.put("licenseStatus", "100");
			}

		} catch (Throwable e) {

			// all other exceptions
			e.printStackTrace();
			returnedData.put("licenseStatus", "100");
		}

		// Always 200, whatever happened; clients must read licenseStatus to tell the cases apart.
		return new ResponseEntity(returnedData, HttpStatus.OK);

	}
	
	private void checkAndUpdateEndDate() throws Throwable {
		// Looks the account up by a fixed name; if it is not found, nothing is decrypted or saved.
		Account account = accountService.getByName("qacoverage");
		
		if (account != null) {
			
			boolean isWindows = SystemUtils.IS_OS_WINDOWS;
			
			String licenseFolderPath = QacoverageUtils.getRunningPath(isWindows)+File.separator+"license";
			
			// decrypt license key file to read from it
			LicenseUtils.decryptLicenseKeyFile(licenseFolderPath);
			
			// Uses the original machine id instead of the one reported in the response. The
			// account is saved only when an end date could be read.
			Date endDate = LicenseManagerUtils.getEndDateFromLicenseKeyModel(licenseFolderPath, licenseConfig.getOriginalMachineId());
			if (endDate != null) {
				account.setEndDate(endDate);
				accountService.save(account);
			}
		}		
		
	}

}
