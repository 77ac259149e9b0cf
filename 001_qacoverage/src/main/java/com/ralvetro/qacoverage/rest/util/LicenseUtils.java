/*
 * Static helpers behind the license check: generateMachineId builds a host-specific id from the
 * date, a tag and the MAC address or host IP address, with random hex characters between the
 * pieces; isValidLicenseMachineId checks that shape; checkLicenseValidity tells whether a license
 * folder parses; decryptLicenseKeyFile turns the key file into qaclib. getMacAddress supplies the
 * network part and generateRandomChars the filler.
 */
package com.ralvetro.qacoverage.rest.util;

import com.ralvetro.qacoverage.service.license.manager.LicenseFileEncryption;
import com.ralvetro.qacoverage.service.license.manager.LicenseKeyModel;
import com.ralvetro.qacoverage.service.license.manager.LicenseManagerUtils;
import com.ralvetro.qacoverage.service.license.manager.LicenseParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class LicenseUtils {



	private static final Logger LOGGER = LogManager.getLogger(LicenseUtils.class);

	/**
	 * check if the passed value matches the machine ID pattern
	 */
	public static boolean isValidLicenseMachineId(String value) {
		// Six characters of digits, M or I, then hyphen-separated hex groups of 5, 5, 5, 5 and 4;
		// matches() requires the whole string to fit. Both layouts from generateMachineId fit it
		// for a six-byte MAC or a four-part IP address.
		String regex = "[0-9MI]{6}-[0-9a-fA-F]{5}-[0-9a-fA-F]{5}-[0-9a-fA-F]{5}-[0-9a-fA-F]{5}-[0-9a-fA-F]{4}";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(value);
		return matcher.matches();
	}

	/**
	 * generate license machine id from the current date and the mac or ip address,
	 * mixed with random hex characters
	 */
	public static String generateMachineId() {
		Map<String, String> networkAddress = getMacAddress();

		// A null map, from an unresolvable local host, makes the whole method return null.
		if (networkAddress != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			String year = "" + cal.get(Calendar.YEAR);
			String dayOfYear = "" + cal.get(Calendar.DAY_OF_YEAR);
			// Two-digit year plus day of year padded to three digits gives five characters; the
			// map's key, M or I, makes the sixth.
			String baseString = year.substring(2) + StringUtils.leftPad(dayOfYear, 3, "0");
			String firstPart = baseString + networkAddress.keySet().iterator().next();
			if(networkAddress.keySet().iterator().next().equals("M")) {
				// mac address
				
				String macAddress = networkAddress.get("M");
				// Removes separators so only hex digits remain; getMacAddress output uses hyphens.
				macAddress = macAddress.replace("-", "");
				macAddress = macAddress.replace(":", "");
				macAddress = macAddress.replace(".", "");
				// For a twelve-digit MAC m0..m11 and random digits R the groups are RRRm0m1,
				// m2m3RRR, RRRm4m5, m6m7RRR and m8m9m10m11, so the address is interleaved with
				// filler.
				return new StringBuilder(firstPart)
						.append("-")
						.append(LicenseUtils.generateRandomChars(3))
						.append(macAddress.substring(0, 2))
						.append("-")
						.append(macAddress.substring(2, 4))
						.append(LicenseUtils.generateRandomChars(3))
						.append("-").append(LicenseUtils.generateRandomChars(3))
						.append(macAddress.substring(4, 6))
						.append("-").append(macAddress.substring(6, 8)).append(LicenseUtils.generateRandomChars(3))
						.append("-").append(macAddress.substring(8)).toString();
				
			}else {
				
				String ipAddress = networkAddress.get("I");
				List<String> newIpAddressParts = new ArrayList<String>();
				// Each dotted part is left-padded to three digits, so 7 becomes 007 and each group
				// with two random characters is five long; the last group is four random
				// characters only.
				for( String ipPart : ipAddress.split("\\.") ) {
					newIpAddressParts.add(StringUtils.leftPad(ipPart, 3, "0"));
				}
				return new StringBuilder(firstPart)
						.append("-").append(newIpAddressParts.get(0))
						.append(LicenseUtils.generateRandomChars(2))
						.append("-")
						.append(LicenseUtils.generateRandomChars(2))
						.append(newIpAddressParts.get(1))
						.append("-").append(newIpAddressParts.get(2))
						.append(LicenseUtils.generateRandomChars(2))
						.append("-")
						.append(LicenseUtils.generateRandomChars(2))
						.append(newIpAddressParts.get(3))
						.append("-").append(LicenseUtils.generateRandomChars(4)).toString();		
				
			}
			
		} else {
			return null;
		}

	}

	/**
	 * generate random hex characters
	 */
	private static String generateRandomChars(int length) {
		// Appends hex forms of random ints until at least length characters exist, then truncates
		// and uppercases; toHexString drops leading zeros, so each chunk adds one to eight
		// characters. Length 0 yields an empty string.
		Random r = new Random();
		StringBuffer sb = new StringBuffer();
		while (sb.length() < length) {
			sb.append(Integer.toHexString(r.nextInt()));
		}
		return sb.toString().substring(0, length).toUpperCase();
	}

	/**
	 * get the basic mac address of the system or 
	 * the default ip address setted on local system
	 * @return Map<String, String> "M":MACADDRESS or "I":IPADDRESS
	 */
	private static  Map<String, String> getMacAddress()  {
		Map<String, String> returnedMachineId = new HashMap<String, String>();
		InetAddress ip =null;
		try {
		ip = InetAddress.getLocalHost();
		LOGGER.debug("Current IP address : " + ip.getHostAddress());
		LOGGER.debug("Current IP address (getLoopbackAddress) : " + InetAddress.getLoopbackAddress());
		NetworkInterface network = NetworkInterface.getByInetAddress(ip);
			if(network != null) {
				byte[] mac = network.getHardwareAddress();

		
		System.out.print("Current MAC address : ");

		if(mac!= null && mac.length>0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length; i++) {
				// %02X prints each byte as two uppercase hex digits, treating it as unsigned, so
				// -1 prints FF; six bytes give a 17-character string.
				sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));		
			}
			LOGGER.debug(sb.toString());
			returnedMachineId.put("M", sb.toString());
		}else {
			if(ip != null) {
				returnedMachineId.put("I", ip.getHostAddress());
			}
		}
			}else {
				if(ip != null) {
					returnedMachineId.put("I", ip.getHostAddress());
				}
			}

		return returnedMachineId;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return null;
		} catch (SocketException e) {
			e.printStackTrace();
			if(ip != null) {
				returnedMachineId.put("I", ip.getHostAddress());
			}	
			return returnedMachineId;

		}
	}

	
	/**
	 * True when the parser returns a model for the original id derived from machineId; parser
	 * exceptions propagate instead of becoming flags.
	 */
	public static boolean checkLicenseValidity(String licenseFolderPath, String machineId ) throws LicenseParserException, ParseException {
		LicenseKeyModel returnedKeyModel = LicenseManagerUtils.parseLicenseKeyFileToXml(licenseFolderPath,
				LicenseManagerUtils.getOriginalMachineId(machineId));
		if(returnedKeyModel != null) {
			return true;
		}else {
			return false;
		}
	}

    /**
     * Reads license/key and writes the decrypted bytes to qaclib in the same folder, replacing any
     * earlier qaclib; a missing key file throws FileNotFoundException before qaclib is created.
     */
    public static void decryptLicenseKeyFile(String licenseFolderPath) throws Throwable {
		String fileSeparator = System.getProperty("file.separator");
		FileInputStream fis = new FileInputStream(licenseFolderPath + fileSeparator + "key");
		File decryptedFile = new File(licenseFolderPath + fileSeparator + "qaclib");
		FileOutputStream fos = new FileOutputStream(decryptedFile);
		LicenseFileEncryption.decrypt("LICENSE_FILE_KEY_PLACEHOLDER", fis, fos);
		
	}

}
