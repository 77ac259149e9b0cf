/*
 * Upgrades an on-premise installation's account from a license key archive that arrives either
 * from a remote license service or as an uploaded file. Both endpoints extract the archive's "key"
 * entry into a "license" folder under the running path, then hand that folder to analyseKeyFile,
 * which decrypts and parses the key and upgrades the connected user's account. The folder is state
 * shared between the steps, so extraction must finish before analysis runs, and analysis removes
 * the key files again when it fails. Handled outcomes come back as status 200 or 400.
 */
package com.ralvetro.qacoverage.rest.account.upgrade;

import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.account.upgrade.dto.OnPremiseAccountUpgradeOnLineData;
import com.ralvetro.qacoverage.rest.license.manager.RestTemplateResponseErrorHandler;
import com.ralvetro.qacoverage.rest.license.manager.dto.OnPremiseLicenseManagerControllerResponseMessages;
import com.ralvetro.qacoverage.rest.media.dto.MediaControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.LicenseUtils;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.license.manager.LicenseKeyModel;
import com.ralvetro.qacoverage.service.license.manager.LicenseManagerUtils;
import com.ralvetro.qacoverage.service.license.manager.LicenseParserException;
import com.ralvetro.qacoverage.service.license.manager.OnPremiseLicenseManagerService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = "/on-premise-upgrade")
@CrossOrigin(value = "*")
@Api(value = "/on-premise-upgrade")
public class OnPremiseAccountUpgradeController {
    
    @Autowired
    private UserService userService;
    
    /**
     * Echoed as "supportTeamContact" in every map that analyseKeyFile returns, success or failure.
     */
    @Value("${support.team.mail}")
    private String supportTeamMail;
    
    @Autowired
    private OnPremiseLicenseManagerService licenseManagerService;
    
    /**
     * Base URL of the remote license service; the online endpoint appends its generation path to
     * it.
     */
    @Value("${app.onpremise.api.url}")
    private String onPremiseApiUrl;
    
    /**
     * Supplies the machine id sent to the remote service in the online request body.
     */
    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;
    
    /**
     * Used here only by newFile to log the destination folder at debug level.
     */
    private static final Logger    LOGGER = LogManager.getLogger(OnPremiseAccountUpgradeController.class);
    
    /**
     * Upgrade license online
     *
     * @param onPremiseAccountUpgradeOnLineData
     * @return ResponseEntity
     * @throws IOException
     */
    @ApiOperation( value = "ON LINE : Upgrade License on line")
    @PostMapping(value = "/on-line", produces = "application/json")
    public ResponseEntity activateLicenseOnLine(@RequestBody OnPremiseAccountUpgradeOnLineData onPremiseAccountUpgradeOnLineData) throws IOException {
        // The user is looked up before any validation; only its account is used, when
        // analyseKeyFile applies the upgrade.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // A missing or empty access token stops the request before any remote call is made.
        if (QacoverageUtils.isNullOrEmpty(onPremiseAccountUpgradeOnLineData.getOnlineUserAccessToken()))
            return new ResponseEntity(new MessageResponseData(OnPremiseLicenseManagerControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        String accessToken = onPremiseAccountUpgradeOnLineData.getOnlineUserAccessToken();
        try {
            RestTemplate restTemplate = new RestTemplate();
            restTemplate.setErrorHandler(new RestTemplateResponseErrorHandler());
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // The caller's token is passed through as a bearer token, so the remote service acts
            // on that online user's behalf.
            headers.set("Authorization", "Bearer " + accessToken);
            JSONObject activationObject = new JSONObject();
            activationObject.put("machineId", licenseConfig.getMachineId());
            HttpEntity<?> licenseFileRequest = new HttpEntity<>(activationObject.toString(), headers);
            // The response body is read as raw bytes because it is expected to be the zipped key
            // file, not JSON.
            ResponseEntity<byte[]> keyFileBytes = restTemplate.postForEntity(onPremiseApiUrl + "/on-premise/license/generate/on-line", licenseFileRequest, byte[].class);
            // A null response or a zero-length body counts as a failed generation and is reported
            // as LICENSE_GENERATION_ERROR.
            if (keyFileBytes == null || keyFileBytes.getBody().length == 0) {
                return new ResponseEntity(new MessageResponseData(OnPremiseLicenseManagerControllerResponseMessages.LICENSE_GENERATION_ERROR.name()), HttpStatus.BAD_REQUEST);
            }
            boolean  isWindows          = SystemUtils.IS_OS_WINDOWS;
            // The same license folder path is built by both endpoints, so the online and offline
            // flows write to and clean up the same place.
            String   licenseFolderPath  = QacoverageUtils.getRunningPath(isWindows) + File.separator + "license";
          
            // The downloaded bytes go to disk first as key.zip inside the license folder, since
            // extraction reads from a stream over this file.
            File generatedLicenseFile = new File(licenseFolderPath + "/key.zip");
            FileUtils.writeByteArrayToFile(generatedLicenseFile, keyFileBytes.getBody());           
            // Extraction writes the "key" entry next to key.zip; a false result means the archive
            // was empty, held another entry or could not be read.
            boolean zipLicenseFileCheck = checkAndUploadZipLicenseFile(new FileInputStream(generatedLicenseFile), licenseFolderPath);
            if(!zipLicenseFileCheck) {
                return new ResponseEntity(new MessageResponseData(MediaControllerResponseMessages.WRONG_KEY_FILE.name()), HttpStatus.BAD_REQUEST);
            }
            // Analysis reads the extracted key from the folder, so it must run after extraction
            // succeeds.
            ResponseEntity returnedResponseEntity = analyseKeyFile(licenseFolderPath, connectedUser);
            // The zip is removed after analysis, whatever status the analysis returned.
            generatedLicenseFile.delete();
            // The analysis body and status are copied into a new response, so the caller sees the
            // license status map with 200 or 400.
            return new ResponseEntity(returnedResponseEntity.getBody(), returnedResponseEntity.getStatusCode());

        } catch (HttpStatusCodeException exception) {
            // Every failure on this path is reported as 400, with the message of the exception's
            // cause, or of the exception itself when it has no cause.
            return new ResponseEntity(new MessageResponseData(exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage()), HttpStatus.BAD_REQUEST);
        } catch (IOException exception) {
            // Failures while writing key.zip or opening it for reading arrive here.
            return new ResponseEntity(new MessageResponseData(exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage()), HttpStatus.BAD_REQUEST);
        } catch (Exception exception) {
			return new ResponseEntity(new MessageResponseData(exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage()), HttpStatus.BAD_REQUEST);
        }  
    }
    
    /**
     * Upload a zipped license key file and upgrade the account with it
     *
     * @param file
     * @return ResponseEntity
     * @throws IOException
     */
    @ApiOperation( value = "OFF LINE MODE :Upload and activate License key on server")
    @PostMapping("/off-line")
    public ResponseEntity uploadAndUpgradeLicense(@RequestParam("file") MultipartFile file) throws IOException {
        // As in the online flow, the connected user is resolved up front for the account upgrade
        // at the end.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        if (file.isEmpty()) {
           return new ResponseEntity(new MessageResponseData(MediaControllerResponseMessages.EMPTY_FILE.name()), HttpStatus.BAD_REQUEST);
        }
        // The extension is the text from the last dot, lowercased: "License.ZIP" gives ".zip" and
        // passes, while "key.zip.txt" gives ".txt" and falls through to WRONG_FILE_EXTENSION.
        if (file.getOriginalFilename().indexOf(".") != -1 && file.getOriginalFilename().substring(file.getOriginalFilename().lastIndexOf('.')).toLowerCase().equals(".zip")) {
            boolean  isWindows          = SystemUtils.IS_OS_WINDOWS;
            String   licenseFolderPath  = QacoverageUtils.getRunningPath(isWindows) + File.separator + "license";
            // Unlike the online flow, the upload stream is extracted directly, with no
            // intermediate zip written to disk.
            boolean zipLicenseFileCheck = checkAndUploadZipLicenseFile(file.getInputStream(), licenseFolderPath);    
            if(!zipLicenseFileCheck) {
                return new ResponseEntity(new MessageResponseData(MediaControllerResponseMessages.WRONG_KEY_FILE.name()), HttpStatus.BAD_REQUEST);
            }
            ResponseEntity returnedResponseEntity = analyseKeyFile(licenseFolderPath, connectedUser);       
            return new ResponseEntity(returnedResponseEntity.getBody(), returnedResponseEntity.getStatusCode());
        }
        return new ResponseEntity(new MessageResponseData(MediaControllerResponseMessages.WRONG_FILE_EXTENSION.name()), HttpStatus.BAD_REQUEST);
        
    }
    
    /**
     * Extract the "key" entry of a zipped license file into the license folder
     *
     * @param fileInputStream
     * @param licenseFolderPath
     * @return true if the zip only holds a "key" entry and was extracted
     */
    private boolean checkAndUploadZipLicenseFile(InputStream fileInputStream, String licenseFolderPath) {      
        // Only the last folder level is created below, with mkdir, so the running path itself must
        // already exist.
        File licenseFolder = new File(licenseFolderPath);
        byte[] buffer = new byte[1024];
        try {
            ZipInputStream zis = new ZipInputStream(fileInputStream);
            ZipEntry zipEntry = zis.getNextEntry();
            // An archive with no entries at all is rejected.
            if(zipEntry == null) {
                return false;
            }
            // Every entry must be named exactly "key"; the first entry with any other name makes
            // the method return false, though earlier "key" entries have already been written.
            while (zipEntry != null) {
                if(!zipEntry.getName().equals("key")) {
                    return false;
                } else {
                    if(!licenseFolder.exists()) {
                        licenseFolder.mkdir();
                    }            
                    // newFile resolves the entry inside the license folder and throws when it
                    // points outside, which lands in the IOException handler and yields false.
                    File newFile = newFile(licenseFolder, zipEntry);
                    FileOutputStream fos = new FileOutputStream(newFile);                 
                    int len;
                    // The entry is copied in 1024-byte chunks until read returns no more data for
                    // the current entry.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                }
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
            zis.close();
            return true;
        } catch (IOException e) {
            // Any read or write failure, including a rejected entry path, is reported to the
            // caller only as false.
            e.printStackTrace();
            return false;
        }
     
    }
    /**
     * Resolve the zip entry inside the destination folder, rejecting entries outside of it
     *
     * @param destinationDir
     * @param zipEntry
     * @return File
     */
    public static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        // The check compares canonical paths, so "." and ".." segments are resolved before
        // comparing.
        File destFile = new File(destinationDir, zipEntry.getName());     
        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();       
        // The separator is appended so a sibling with a common prefix fails: for folder
        // "/app/license", entry "../license2/key" resolves to "/app/license2/key", which does not
        // start with "/app/license/" and throws.
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }      
        LOGGER.debug(destinationDir);
        return destFile;
        
    }
    
    /**
     * analyze upgraded license key file
     *
     * @param licenseFolderPath
     * @param connectedUser
     * @return ResponseEntity
     */
    private ResponseEntity analyseKeyFile(String licenseFolderPath, User connectedUser) {
        // One map carries the response for both outcomes: the support contact plus a
        // "licenseStatus" code added on each path.
        Map<String, Object> userSearchServiceDto = new HashMap<String, Object>();
        userSearchServiceDto.put("supportTeamContact", supportTeamMail);
        String separator = System.getProperty("file.separator");
        String machineId = LicenseUtils.generateMachineId();
        // The machine id is generated locally, then mapped through getOriginalMachineId before
        // parsing and upgrading.
        String originalMachineId = LicenseManagerUtils.getOriginalMachineId(machineId);
        try {
            // Decryption works on the files already extracted into the folder and must precede
            // parsing, which reads the same folder.
            LicenseUtils.decryptLicenseKeyFile(licenseFolderPath);
            LicenseKeyModel licenseKeyModel = LicenseManagerUtils.parseLicenseKeyFileToXml(licenseFolderPath, originalMachineId);
            // The parsed model is applied to the connected user's account; any failure from here
            // on falls into the catch blocks.
            licenseManagerService.upgradeAccount(licenseKeyModel, originalMachineId, connectedUser.getAccount());
            userSearchServiceDto.put("licenseStatus", "1111");
            // On success the "qaclib" file is removed but the extracted "key" file is left in
            // place.
            new File(licenseFolderPath + separator + "qaclib").delete();
            return new ResponseEntity(userSearchServiceDto, HttpStatus.OK);
        } catch (LicenseParserException parseExp) {
            parseExp.printStackTrace();
            // On failure the key and "qaclib" files are removed first, so the folder delete that
            // follows can succeed, since a directory must be empty to be deleted.
            new File(licenseFolderPath + separator + "key").delete();
            new File(licenseFolderPath + separator + "qaclib").delete();
            new File(licenseFolderPath).delete();
            // The parser's message picks the status: "100" gives "1000", "110" gives "1100", and
            // any other message gives "0000".
            if (parseExp.getMessage().equals("100")) {
                userSearchServiceDto.put("licenseStatus", "1000");
            } else if(parseExp.getMessage().equals("110")) {
                userSearchServiceDto.put("licenseStatus", "1100");
            } else {
                userSearchServiceDto.put("licenseStatus", "0000");
            }
            return new ResponseEntity(userSearchServiceDto, HttpStatus.BAD_REQUEST);
        } catch (Throwable e) {
            e.printStackTrace();
            new File(licenseFolderPath + separator + "key").delete();
            new File(licenseFolderPath + separator + "qaclib").delete();
            new File(licenseFolderPath).delete();
            userSearchServiceDto.put("licenseStatus", "0000");
            return new ResponseEntity(userSearchServiceDto, HttpStatus.BAD_REQUEST);
        }
        
    }
    
}
