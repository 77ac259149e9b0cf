/*
 * Generates and reads encrypted XML license keys. createLicenseKeyFile turns an account's license
 * type, dates, limits, features and topic categories into strings, encrypts each one with the
 * machine id that getOriginalMachineId recovers, renders them through the XML template engine and
 * writes the result to the working directory. parseLicenseKeyFileToXml and
 * getEndDateFromLicenseKeyModel read a file named qaclib back, check that no field is empty and
 * decrypt every field with the same machine id. The decode methods then undo the arithmetic that
 * hides dates and limits. Both sides must use the same machine id, because it is the second
 * argument to every encrypt and decrypt call.
 */
package com.ralvetro.qacoverage.service.license.manager;

import com.google.common.io.Files;
import com.lowagie.text.DocumentException;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.Features;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

import org.apache.commons.io.Charsets;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Bean;
import org.thymeleaf.context.Context;
import org.thymeleaf.spring5.SpringTemplateEngine;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

public class LicenseManagerUtils {

	private static final Logger LOGGER = LogManager.getLogger(LicenseManagerUtils.class);

	/**
	 * Loads templates from the classpath under license-template/ with a .xml suffix, so the name
	 * "template" resolves to license-template/template.xml, read as UTF-8 in XML mode.
	 */
	@Bean
	public static ClassLoaderTemplateResolver licenseTemplateResolver() {

		ClassLoaderTemplateResolver emailTemplateResolver = new ClassLoaderTemplateResolver();
		emailTemplateResolver.setPrefix("license-template/");
		emailTemplateResolver.setSuffix(".xml");
		emailTemplateResolver.setTemplateMode(TemplateMode.XML);
		emailTemplateResolver.setCharacterEncoding("UTF-8");
		emailTemplateResolver.setOrder(1);

		return emailTemplateResolver;
	}

	/**
	 * Calls licenseTemplateResolver() directly, so every call builds a new engine and a new
	 * resolver; createLicenseKeyFile calls this once per license.
	 */
	@Bean
	public static SpringTemplateEngine templateEngine() {
		SpringTemplateEngine templateEngine = new SpringTemplateEngine();
		templateEngine.setTemplateResolver(licenseTemplateResolver());

		return templateEngine;
	}

	/**
	 * Fills the template variables keys, features and categories with maps of encrypted values
	 * keyed "001", "002" and so on, renders the XML, writes it as key_<account name>.xml in the
	 * working directory and returns that absolute path. Any encryption failure propagates before a
	 * file is written.
	 */
	public static String createLicenseKeyFile(User user, Account account, String machineId)
			throws DocumentException, IOException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
		Context ctx = new Context();
		String extension = ".xml";

		// The caller passes the formatted id; only the recovered form is used for encryption, and
		// it is also stored encrypted as key 002.
		String originalMachineId = getOriginalMachineId(machineId);

		ctx.setVariable("keys", prepareLicenseKeys(account, originalMachineId));
		ctx.setVariable("features", prepareLicenseFeatures(account, originalMachineId));
		ctx.setVariable("categories", prepareLicenseCategories(account, originalMachineId));

		String processedXml = templateEngine().process("template", ctx);

		String fileName = "key_" + account.getName();
		String absoluteXmlKeyFilePath = Paths.get("").toAbsolutePath().toString() + System.getProperty("file.separator")
				+ fileName + extension;

		// Rejects a name that normalizes outside the working directory: an account name of
		// a/../../x gives key_a/../../x.xml, which normalizes to a path above the directory and
		// throws before any file is opened.
		Path baseDir = Paths.get("").toAbsolutePath().normalize();
		Path keyFilePath = Paths.get(absoluteXmlKeyFilePath).normalize();
		if (!keyFilePath.startsWith(baseDir) || keyFilePath.equals(baseDir)) {
			throw new IOException("Invalid license key file name: " + fileName);
		}

		FileOutputStream outputStream = new FileOutputStream(absoluteXmlKeyFilePath);

		try {
			// getBytes() encodes with the platform default charset.
			byte[] strToBytes = processedXml.getBytes();
			outputStream.write(strToBytes);

			outputStream.close();
		} finally {

			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

		// The file stays on disk; removing it is left to the caller.
		return absoluteXmlKeyFilePath;
	}

	/**
	 * Splits the id on hyphens, and the sixth character of the first segment picks the layout; any
	 * other character yields an empty string. Too few segments, or segments that are too short,
	 * throw index exceptions. Example: abcdeI-xyz12-ab345-pqr67-cd890 takes the 'I' branch, giving
	 * xyz + 345 + pqr + 890 = xyz345pqr890.
	 */
	public static String getOriginalMachineId(String machineId) {
		String returnedValue = "";
		String[] machineIdParts = machineId.split("-");

		switch (machineIdParts[0].charAt(5)) {
		case 'I':
			returnedValue = new StringBuilder(machineIdParts[1].substring(0, 3))
					.append(machineIdParts[2].substring(2)).append(machineIdParts[3].substring(0, 3))
					.append(machineIdParts[4].substring(2)).toString();

			break;

		// This layout reads a sixth segment, so the id needs at least six parts.
		case 'M':
			returnedValue = new StringBuilder(machineIdParts[1].substring(3)).append(machineIdParts[2].substring(0, 2))
					.append(machineIdParts[3].substring(3)).append(machineIdParts[4].substring(0, 2))
					.append(machineIdParts[5]).toString();

			break;

		default:
			break;
		}

		LOGGER.debug("Original machine Id (" + machineIdParts[0].charAt(5) + "): " + returnedValue);
		return returnedValue;
	}

	/**
	 * For each of five topic categories, picks one of two fixed strings depending on whether the
	 * account lists that category by its enum name, then encrypts the choice. The account's
	 * category list must not be null, or contains throws.
	 */
	private static Map<String, String> prepareLicenseCategories(Account account, String originalMachineId)
			throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
			NoSuchAlgorithmException, InvalidKeySpecException, IOException, NoSuchProviderException {

		Map<String, String> categories = new HashMap<>();
		List<String> topicCategories = account.getTopicCategoriesStr();

		String C001 = "uNj5kTHhrcAknivn";
		if (topicCategories.contains(TopicCategories.REQUIREMENT.name())) {
			C001 = "FzZYLnQzXRKTs87r";
		}
		LOGGER.debug("REQUIREMENT C001 > " + C001);

		String C002 = "QM9NJcrcuire4dSe";
		if (topicCategories.contains(TopicCategories.TEST_CASE.name())) {
			C002 = "YzPvkZARhwsUhqy3";
		}
		LOGGER.debug("TEST_CASE C002 > " + C002);

		String C003 = "3kbsft3upYagT6Kq";
		if (topicCategories.contains(TopicCategories.BACKLOG.name())) {
			C003 = "YYGoftPVahfPTksr";
		}
		LOGGER.debug("BACKLOG C003 > " + C003);

		String C004 = "9NoPcCXw8vKNDptb";
		if (topicCategories.contains(TopicCategories.TEST_RUN.name())) {
			C004 = "zrA77Jye8FunXuG3";
		}
		LOGGER.debug("TEST_RUN C004 > " + C004);

		String C005 = "NST8fx96tXUVs66q";
		if (topicCategories.contains(TopicCategories.SPRINT.name())) {
			C005 = "DcDpmadUbWSXVaiZ";
		}
		LOGGER.debug("SPRINT C005 > " + C005);

		// The numeric map keys, not the category names, are what the template and any reader see.
		categories.put("001", LicenseValuesCryptor.encrypt(C001, originalMachineId));
		categories.put("002", LicenseValuesCryptor.encrypt(C002, originalMachineId));
		categories.put("003", LicenseValuesCryptor.encrypt(C003, originalMachineId));
		categories.put("004", LicenseValuesCryptor.encrypt(C004, originalMachineId));
		categories.put("005", LicenseValuesCryptor.encrypt(C005, originalMachineId));

		return categories;
	}

	/**
	 * Same pattern as prepareLicenseCategories, applied to seven features checked by enum name
	 * against the account's feature list, which must not be null.
	 */
	private static Map<String, String> prepareLicenseFeatures(Account account, String originalMachineId)
			throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
			NoSuchAlgorithmException, InvalidKeySpecException, IOException, NoSuchProviderException {

		Map<String, String> features = new HashMap<>();
		List<String> featuresStr = account.getAccountFeaturesStr();

		String F001 = "LshdnRVTWKmPqofW";
		if (featuresStr.contains(Features.PROJECT.name())) {
			F001 = "8oFqids66V9mHWkJ";
		}
		LOGGER.debug("Proj F001 > " + F001);

		String F002 = "DS5287DTCAFAoUCQ";
		if (featuresStr.contains(Features.USER.name())) {
			F002 = "ntitMRv7K3EamyNE";
		}
		LOGGER.debug("USER F002 > " + F002);

		String F003 = "bvvSCbuVCRgpCpiP";
		if (featuresStr.contains(Features.ROLE.name())) {
			F003 = "ZiekZnMCSQs5gsgd";
		}
		LOGGER.debug("ROLE F003 > " + F003);

		String F004 = "zjxdXH98WFcnRSF3";
		if (featuresStr.contains(Features.INTEGRATION.name())) {
			F004 = "pxyj8cm8BKRLkxmo";
		}
		LOGGER.debug("INTEGRATION F004 > " + F004);

		String F005 = "Vd49PuxgwnVyJ874";
		if (featuresStr.contains(Features.DASHBOARD.name())) {
			F005 = "GQ9G2EF5ezkUzj4P";
		}
		LOGGER.debug("DASHBOARD F005 > " + F005);

		String F006 = "EwGfXhxWQWP7ZfL9";
		if (featuresStr.contains(Features.QACOVERAGE_SETTINGS.name())) {
			F006 = "2xpRMP8zhZLFGhMg";
		}
		LOGGER.debug("QACOVERAGE_SETTINGS F006 > " + F006);

		String F007 = "LjMtWZyKNBfCD6Mt";
		if (featuresStr.contains(Features.ACCOUNT_SETTINGS.name())) {
			F007 = "rqfVtEHXfM8qphEZ";
		}
		LOGGER.debug("ACCOUNT_SETTINGS F007 > " + F007);

		features.put("001", LicenseValuesCryptor.encrypt(F001, originalMachineId));
		features.put("002", LicenseValuesCryptor.encrypt(F002, originalMachineId));
		features.put("003", LicenseValuesCryptor.encrypt(F003, originalMachineId));
		features.put("004", LicenseValuesCryptor.encrypt(F004, originalMachineId));
		features.put("005", LicenseValuesCryptor.encrypt(F005, originalMachineId));
		features.put("006", LicenseValuesCryptor.encrypt(F006, originalMachineId));
		features.put("007", LicenseValuesCryptor.encrypt(F007, originalMachineId));

		return features;
	}

	/**
	 * Builds keys 001 to 007 from the license type, machine id, start and end dates and the user,
	 * project and topic limits. Dates and numbers are hidden with fixed text and simple arithmetic
	 * that the decode methods reverse.
	 */
	private static Map<String, String> prepareLicenseKeys(Account account, String originalMachineId)
			throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
			NoSuchAlgorithmException, InvalidKeySpecException, IOException, NoSuchProviderException {

		// With yy-MM-dd, indexes 0 and 1 hold the year, 3 and 4 the month and 6 and 7 the day;
		// every charAt and substring below depends on this layout.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yy-MM-dd");
		String startDate = dateFormatter.format(account.getStartDate());
		String endDate = dateFormatter.format(account.getEndDate());

		Map<String, String> keys = new HashMap<>();

		String key001 = "pvP2fbglnQqfu0Q6";
		// Every type other than ON_PREMISE keeps the default string; a null license type throws
		// here.
		if (account.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
			key001 = "KKkTZNcMxVfTKznv";
		}
		LOGGER.debug("License Type > " + key001);

		// Example: a start date of 2024-03-09 formats as 24-03-09, giving gJ2Z4bCVEN0k6chte23N27
		// (month digit 3 doubled is 6, and day 9 becomes 9*2+5 = 23).
		String key003 = new StringBuilder("gJ").append(startDate.charAt(0)).append("Z").append(startDate.charAt(1))
				.append("bCVEN").append(startDate.charAt(3)).append("k")
				.append(Integer.parseInt("" + startDate.charAt(4)) * 2).append("chte")
				.append(Integer.parseInt(startDate.substring(6)) * 2 + 5).append("N27").toString();
		LOGGER.debug("Start date > " + key003);

		// Example: an end date of 2025-07-15 gives bCVEN0k21chtD46N2775 (7*3 = 21, 15*3+1 = 46 and
		// 25*3 = 75), which decodeEndDate turns back into 2025-07-15.
		String key004 = new StringBuilder("bCVEN").append(endDate.charAt(3)).append("k")
				.append(Integer.parseInt("" + endDate.charAt(4)) * 3).append("chtD")
				.append(Integer.parseInt(endDate.substring(6)) * 3 + 1).append("N27")
				.append(Integer.parseInt(endDate.substring(0, 2)) * 3).toString();
		LOGGER.debug("End date > " + key004);

		// Example: 10 users gives (10+3)*4 = 52, so the key is YGUygF52843CQvAuf; decodeMaxUsersNb
		// reverses this.
		String key005 = new StringBuilder("YGUygF").append((account.getMaxUsersNumber() + 3) * 4).append("843CQvAuf")
				.toString();
		LOGGER.debug("Users Number > " + key005);

		String key006 = new StringBuilder("p362").append((account.getMaxProjectsNumber() + 7) * 3)
				.append("pmVz6vMapSfU").toString();
		LOGGER.debug("Projects Number > " + key006);

		String key007 = new StringBuilder("YGU").append((account.getMaxTopicsNumber() + 8) * 2).append("gF7843CQvAuf")
				.toString();
		LOGGER.debug("Topics Number > " + key007);

		keys.put("001", LicenseValuesCryptor.encrypt(key001, originalMachineId));
		// The machine id is encrypted with itself, and the parser compares its decrypted value
		// with the caller's id to detect a key made for another machine.
		keys.put("002", LicenseValuesCryptor.encrypt(originalMachineId, originalMachineId));
		keys.put("003", LicenseValuesCryptor.encrypt(key003, originalMachineId));
		keys.put("004", LicenseValuesCryptor.encrypt(key004, originalMachineId));
		keys.put("005", LicenseValuesCryptor.encrypt(key005, originalMachineId));
		keys.put("006", LicenseValuesCryptor.encrypt(key006, originalMachineId));
		keys.put("007", LicenseValuesCryptor.encrypt(key007, originalMachineId));

		return keys;
	}

	/**
	 * Reads <folder>/qaclib, decrypts it, and accepts it only if key 002 matches the given machine
	 * id and the decoded end date has not passed. It returns the decrypted model, and throws codes
	 * "000" (missing, unreadable, incomplete or undecryptable file), "100" (machine mismatch) or
	 * "110" (expired).
	 */
	public static LicenseKeyModel parseLicenseKeyFileToXml(String licenseFolderPath, String originalMachineId)
			throws LicenseParserException, ParseException {
		String fileSeparator = System.getProperty("file.separator");
		LicenseKeyModel licenseKeyModel = null;

		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(LicenseKeyModel.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

			// DTDs and external entities are disabled for the license file
			XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

			// The whole file is read as UTF-8 into memory and parsed through the restricted stream
			// reader.
			licenseKeyModel = (LicenseKeyModel) jaxbUnmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(new StringReader(
					Files.toString(new File(licenseFolderPath + fileSeparator + "qaclib"), Charsets.UTF_8))));

			// Every declared field must be non-null and non-empty; checking before decryption
			// means uncryptValues never calls toString on a null field.
			for (Field licenseTag : licenseKeyModel.getClass().getDeclaredFields()) {
				if (licenseTag.get(licenseKeyModel) == null || licenseTag.get(licenseKeyModel).toString().isEmpty()) {
					throw new LicenseParserException("000");
				}
			}

			licenseKeyModel = uncryptValues(licenseKeyModel, originalMachineId);

		} catch (Exception e) {
			e.printStackTrace();
			throw new LicenseParserException("000");
		}

		if (!licenseKeyModel.getQacoverageKey002().equals(originalMachineId)) {
			throw new LicenseParserException("100");
		} else {
			// Key 004 is decrypted at this point, so it holds the plain encoded form that
			// decodeEndDate expects.
			String decodedEndDate = decodeEndDate(licenseKeyModel.getQacoverageKey004());
			LOGGER.debug("Decoded End Date > " + decodedEndDate);

			if (checkEndDate(decodedEndDate)) {
			} else {
				throw new LicenseParserException("110");
			}

		}

		return licenseKeyModel;
	}

	/**
	 * Runs the same read, completeness check and decryption as parseLicenseKeyFileToXml, but does
	 * not compare the machine id or check expiry. It returns the decoded end date, or null on any
	 * failure.
	 */
	public static Date getEndDateFromLicenseKeyModel(String licenseFolderPath, String originalMachineId) {
		String fileSeparator = System.getProperty("file.separator");
		LicenseKeyModel licenseKeyModel = null;

		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(LicenseKeyModel.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

			// DTDs and external entities are disabled for the license file
			XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

			licenseKeyModel = (LicenseKeyModel) jaxbUnmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(new StringReader(
					Files.toString(new File(licenseFolderPath + fileSeparator + "qaclib"), Charsets.UTF_8))));

			for (Field licenseTag : licenseKeyModel.getClass().getDeclaredFields()) {
				if (licenseTag.get(licenseKeyModel) == null || licenseTag.get(licenseKeyModel).toString().isEmpty()) {
					throw new LicenseParserException("000");
				}
			}

			licenseKeyModel = uncryptValues(licenseKeyModel, originalMachineId);
			String decodedEndDate = decodeEndDate(licenseKeyModel.getQacoverageKey004());
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

			File licenseFile = new File(licenseFolderPath + System.getProperty("file.separator") + "qaclib");
			// The file is deleted only after decryption has worked, and before the date is parsed;
			// on any earlier failure it stays in place.
			licenseFile.delete();

			return dateFormatter.parse(decodedEndDate);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Adds one day so the license holds through the whole end date. Example: an end date of
	 * 2025-07-15 returns true until 2025-07-16 00:00 local time and false after that.
	 */
	private static boolean checkEndDate(String decodedEndDate) throws ParseException {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateFormatter.parse(decodedEndDate));
		calendar.add(Calendar.DATE, 1);

		if (new Date().after(calendar.getTime())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Reverses the end-date encoding in prepareLicenseKeys. Month is the kept first digit plus the
	 * value between k and chtD divided by 3. Day is the value between chtD and N27, minus 1,
	 * divided by 3. Year is the value after N27 divided by 3. Example: bCVEN0k21chtD46N2775 gives
	 * 2025-07-15. The day is not zero-padded.
	 */
	public static String decodeEndDate(String encodedEndDate) {
		encodedEndDate = encodedEndDate.replace("bCVEN", "");
		String mm = encodedEndDate.charAt(0) + "";
		mm += Integer.parseInt(encodedEndDate.substring(encodedEndDate.indexOf("k") + 1, encodedEndDate.indexOf("chtD")))
				/ 3;

		String dd = (Integer.parseInt(
				encodedEndDate.substring(encodedEndDate.indexOf("chtD") + 4, encodedEndDate.indexOf("N27"))) - 1) / 3
				+ "";

		String yy = Integer.parseInt(encodedEndDate.substring(encodedEndDate.indexOf("N27") + 3)) / 3 + "";

		// A year of 00 encodes as 0 and is read as 2100 instead of 2000.
		if (yy.equals("0")) {
			yy = "2100";
		} else {
			yy = "20" + yy;
		}

		return yy + "-" + mm + "-" + dd;
	}

	/**
	 * Replaces each declared field with its decrypted value in place, so the returned object is
	 * the same instance that was passed in. Fields must already be non-null.
	 */
	private static LicenseKeyModel uncryptValues(LicenseKeyModel licenseKeyModel, String originalMachineId)
			throws IllegalArgumentException, IllegalAccessException, Exception {
		for (Field licenseTag : licenseKeyModel.getClass().getDeclaredFields()) {
			licenseTag.set(licenseKeyModel,
					LicenseValuesCryptor.decrypt(licenseTag.get(licenseKeyModel).toString(), originalMachineId));
			LOGGER.debug("DECRYPTED " + licenseTag.get(licenseKeyModel).toString());
		}

		return licenseKeyModel;
	}

	/**
	 * Expects a decrypted model. Key 001 holds the default string for every type except
	 * ON_PREMISE, so all such accounts decode as SAAS, and any other value decodes as ON_PREMISE.
	 */
	public static String decodeLicenseType(LicenseKeyModel licenseKeyModel) {
		if (licenseKeyModel.getQacoverageKey001().equals("pvP2fbglnQqfu0Q6")) {
			return AccountLicenseTypes.SAAS.name();
		} else {
			return AccountLicenseTypes.ON_PREMISE.name();
		}
	}

	/**
	 * Example: 5 projects encoded as (5+7)*3 = 36 gives p36236pmVz6vMapSfU; stripping the fixed
	 * text leaves 36, and 36/3-7 = 5.
	 */
	public static int decodeMaxProjectsNb(LicenseKeyModel licenseKeyModel) {
		String projectsNb = licenseKeyModel.getQacoverageKey006();
		projectsNb = projectsNb.replace("p362", "");
		projectsNb = projectsNb.replace("pmVz6vMapSfU", "");

		return (Integer.parseInt(projectsNb) / 3 - 7);
	}

	/**
	 * Example: 4 topics encoded as (4+8)*2 = 24 gives YGU24gF7843CQvAuf; stripping the fixed text
	 * leaves 24, and 24/2-8 = 4.
	 */
	public static int decodeMaxTopicsNb(LicenseKeyModel licenseKeyModel) {
		String topicsNb = licenseKeyModel.getQacoverageKey007();
		topicsNb = topicsNb.replace("YGU", "");
		topicsNb = topicsNb.replace("gF7843CQvAuf", "");

		return (Integer.parseInt(topicsNb) / 2 - 8);
	}

	/**
	 * Undoes (users+3)*4: stripping the fixed text from YGUygF52843CQvAuf leaves 52, and 52/4-3 =
	 * 10.
	 */
	public static int decodeMaxUsersNb(LicenseKeyModel licenseKeyModel) {
		String usersNb = licenseKeyModel.getQacoverageKey005();
		usersNb = usersNb.replace("YGUygF", "");
		usersNb = usersNb.replace("843CQvAuf", "");

		return (Integer.parseInt(usersNb) / 4 - 3);
	}
}
