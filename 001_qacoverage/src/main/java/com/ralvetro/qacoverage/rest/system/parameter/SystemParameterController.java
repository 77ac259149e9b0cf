/*
 * Exposes REST endpoints under /system-parameters that read and update per-account FTP and
 * outbound-mail settings, and create or update mail templates. The settings are stored as named
 * key/value system parameters scoped by account name. Each read endpoint first checks that the
 * account exists, then checks one marker parameter before reading the rest by name. Each update
 * endpoint is partial: every non-empty request field overwrites one named parameter through the
 * shared updateParameterValue helper, and passwords are encrypted by SystemPasswordService in
 * SYSTEM_MODE before storage. Saving a mail template checks the required fields and the language
 * code, then either changes the matching template or builds a new one.
 */
package com.ralvetro.qacoverage.rest.system.parameter;

import com.ralvetro.qacoverage.persistence.entity.MailTemplate;
import com.ralvetro.qacoverage.persistence.entity.SystemParameter;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.system.parameter.dto.FtpParametersData;
import com.ralvetro.qacoverage.rest.system.parameter.dto.MailTemplateData;
import com.ralvetro.qacoverage.rest.system.parameter.dto.SmtpParametersData;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.language.LanguageService;
import com.ralvetro.qacoverage.service.system.settings.MailTemplateService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.util.SystemPasswordService;
import com.ralvetro.qacoverage.service.util.SystemPasswordServiceImpl;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every endpoint below requires one of the listed authorities, and cross-origin requests are
 * accepted from any origin.
 */
@RestController
@RequestMapping("/system-parameters")
@CrossOrigin("*")
@PreAuthorize("hasAnyAuthority('**','***','***')")
@Api("/system-parameters")
public class SystemParameterController {
    /**
     * Stores parameters keyed by name plus account name; every read and write in this controller
     * goes through getByNameAndAccountName and save.
     */
    @Autowired
    private SystemParameterService systemParameterService;
    @Autowired
    private MailTemplateService mailTemplateService;
    @Autowired
    private LanguageService languageService;
    /**
     * Encrypts passwords before they are stored. The read endpoints never send a stored password
     * back; they put an empty string in its place.
     */
    @Autowired
    private SystemPasswordService systemPasswordService;
    @Autowired
    private AccountService accountService;

    @ApiOperation(value = "FTP Parameters")
    @GetMapping(value = "/ftp/account/{accountName}")
    public ResponseEntity getFTPParameters(@PathVariable String accountName) {
        // An unknown account is answered with 400 and the ACCOUNT_NOT_FOUND enum name, not 404.
        if (accountService.getByName(accountName) == null)
            return new ResponseEntity<MessageResponseData>(
                    new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()),
                    HttpStatus.BAD_REQUEST);
        // ftp_host_url acts as the marker for FTP settings. The lookups that follow call getValue
        // without a null check, so they rely on the other FTP parameters existing whenever this
        // one does.
        if (systemParameterService.getByNameAndAccountName("ftp_host_url",
                accountName) == null)
            return new ResponseEntity<MessageResponseData>(new MessageResponseData("FTP_PARAMETER_NOT_FOUND"),
                    HttpStatus.BAD_REQUEST);
        // The host URL is fetched a second time here rather than reusing the lookup from the check
        // above.
        String ftpHostUrl = systemParameterService
                .getByNameAndAccountName("ftp_host_url", accountName).getValue();
        String ftpHostName = systemParameterService
                .getByNameAndAccountName("ftp_host_name", accountName)
                .getValue();
        String ftpUsername = systemParameterService
                .getByNameAndAccountName("ftp_username", accountName)
                .getValue();
        String ftpFolder = systemParameterService
                .getByNameAndAccountName("ftp_folder_path", accountName).getValue();
        // The password slot is filled with "" so the encrypted ftp_password value never reaches
        // the client. The folder value comes from ftp_folder_path.
        FtpParametersData returnedData = new FtpParametersData(ftpHostUrl, ftpHostName, ftpUsername, "",
                ftpFolder, accountName);
        return new ResponseEntity<FtpParametersData>(returnedData, HttpStatus.OK);
    }

    /**
     * Only fields that are neither null nor empty are written, so omitted fields keep their stored
     * values, and an empty string cannot clear one. For example, a body holding only ftpUsername
     * "qa" and accountName "acme" rewrites ftp_username for acme and nothing else. Each field
     * triggers its own lookup and save, in the order below.
     */
    @ApiOperation(value = "update FTP parameter")
    @PatchMapping(value = "/ftp")
    public ResponseEntity updateFTPParameters(@RequestBody FtpParametersData ftpParametersData)
            throws InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeySpecException, IOException {
        if (!QacoverageUtils.isNullOrEmpty(ftpParametersData.getFtpHostName()))
            updateParameterValue("ftp_host_name", ftpParametersData.getFtpHostName(),
                    ftpParametersData.getAccountName());
        if (!QacoverageUtils.isNullOrEmpty(ftpParametersData.getFtpUsername()))
            updateParameterValue("ftp_username", ftpParametersData.getFtpUsername(),
                    ftpParametersData.getAccountName());
        // The password is encrypted with SYSTEM_MODE before it is saved. The checked crypto and IO
        // exceptions declared on this method all come from this call.
        if (!QacoverageUtils.isNullOrEmpty(ftpParametersData.getFtpPassword()))
            updateParameterValue(
                    "ftp_password", systemPasswordService
                            .encrypt(ftpParametersData.getFtpPassword(), SystemPasswordServiceImpl.SYSTEM_MODE),
                    ftpParametersData.getAccountName());
        if (!QacoverageUtils.isNullOrEmpty(ftpParametersData.getFtpHostUrl()))
            updateParameterValue("ftp_host_url", ftpParametersData.getFtpHostUrl(),
                    ftpParametersData.getAccountName());
        // The ftpDirectory field maps to ftp_folder_path, the same key that the GET endpoint
        // returns as the folder.
        if (!QacoverageUtils.isNullOrEmpty(ftpParametersData.getFtpDirectory()))
            updateParameterValue("ftp_folder_path", ftpParametersData.getFtpDirectory(),
                    ftpParametersData.getAccountName());
        return new ResponseEntity<MessageResponseData>(new MessageResponseData("FTP_PARAMETER_UPDATED"),
                HttpStatus.OK);
    }

    /**
     * Loads the parameter for this name and account, replaces its value and saves it. It only
     * changes rows that already exist and never creates one, so the named parameter must already
     * be present for the account.
     */
    private void updateParameterValue(String paramName, String paramValue, String accountName) {
        SystemParameter systemParameter = systemParameterService.getByNameAndAccountName(paramName, accountName);
        systemParameter.setValue(paramValue);
        systemParameterService.save(systemParameter);
    }

    @ApiOperation(value = "SMTP Parameters")
    @GetMapping(value = "/smtp/account/{accountName}")
    public ResponseEntity getSMTPParameters(@PathVariable String accountName) {
        if (accountService.getByName(accountName) == null)
            return new ResponseEntity<MessageResponseData>(
                    new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()),
                    HttpStatus.BAD_REQUEST);
        // mail_outbound is both the marker for mail settings and the selector between the SMTP
        // relay and SendGrid layouts.
        if (systemParameterService.getByNameAndAccountName("mail_outbound",
                accountName) == null)
            return new ResponseEntity<MessageResponseData>(new MessageResponseData("SMTP_PARAMETER_NOT_FOUND"),
                    HttpStatus.BAD_REQUEST);
        String emailOutbound = systemParameterService
                .getByNameAndAccountName("mail_outbound", accountName).getValue();
        // If mail_outbound matches neither known mode, this empty object is what gets returned,
        // still with 200 OK.
        SmtpParametersData returnedData = new SmtpParametersData();
        // The comparison ignores case, so a stored value of "smtp_relay" also selects this branch.
        if (emailOutbound.equalsIgnoreCase("SMTP_RELAY")) {
            String smtpHostUrl = systemParameterService
                    .getByNameAndAccountName("smtp_mail_host", accountName).getValue();
            String smtpHostPort = systemParameterService
                    .getByNameAndAccountName("smtp_mail_port", accountName).getValue();
            String smtpUsername = systemParameterService
                    .getByNameAndAccountName("smtp_mail_username", accountName).getValue();
            String smtpMailFrom = systemParameterService
                    .getByNameAndAccountName("smtp_mail_from", accountName).getValue();
            String smtpMailSsl = systemParameterService
                    .getByNameAndAccountName("smtp_mail_encryption", accountName)
                    .getValue();
            String smtpMailFromEmail = systemParameterService
                    .getByNameAndAccountName("smtp_mail_from_mail", accountName)
                    .getValue();
            // The password slot is sent back empty, as in the FTP read. Note the argument order:
            // the from-address (smtp_mail_from_mail) comes before the display name
            // (smtp_mail_from).
            returnedData = new SmtpParametersData(smtpHostUrl, smtpHostPort, smtpUsername, ""
                    , smtpMailFromEmail, smtpMailFrom, emailOutbound, smtpMailSsl, accountName);
        } else if (emailOutbound.equalsIgnoreCase("SENDGRID_WEB_API")) {
            String sendGridFrom = systemParameterService
                    .getByNameAndAccountName("api_sendGrid_from", accountName).getValue();
            String sendGridFromEmail = systemParameterService
                    .getByNameAndAccountName("api_sendGrid_from_mail", accountName)
                    .getValue();
            String sendGridApiKey = systemParameterService
                    .getByNameAndAccountName("api_sendGrid_api_key", accountName)
                    .getValue();

            // The SendGrid API key is read back and returned exactly as stored. The update
            // endpoint writes it directly, without passing it through SystemPasswordService.
            returnedData = new SmtpParametersData(emailOutbound, sendGridFromEmail, sendGridFrom,
                    sendGridApiKey, accountName);
        }
        return new ResponseEntity<SmtpParametersData>(returnedData, HttpStatus.OK);
    }

    @ApiOperation(value = "update SMTP parameter")
    @PatchMapping(value = "/smtp")
    public ResponseEntity updateSMTPParameters(@RequestBody SmtpParametersData smtpParametersData)
            throws InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeySpecException, IOException {
        // mail_outbound is written first and independently of the other fields, so one request can
        // change the mode and also update fields that belong to either SMTP relay or SendGrid.
        if (!QacoverageUtils.isNullOrEmpty(smtpParametersData.getEmailOutbound()))
            updateParameterValue("mail_outbound", smtpParametersData.getEmailOutbound(),
                    smtpParametersData.getAccountName());

        if (!QacoverageUtils.isNullOrEmpty(smtpParametersData.getSendGridFrom()))
            updateParameterValue("api_sendGrid_from", smtpParametersData.getSendGridFrom(),
                    smtpParametersData.getAccountName());
        if (!QacoverageUtils.isNullOrEmpty(smtpParametersData.getSendGridFromEmail()))
            updateParameterValue("api_sendGrid_from_mail",
                    smtpParametersData.getSendGridFromEmail(),
                    smtpParametersData.getAccountName());
        if (!QacoverageUtils.isNullOrEmpty(smtpParametersData.getSendGridApiKey()))
            updateParameterValue("api_sendGrid_api_key",
                    smtpParametersData.getSendGridApiKey(),
                    smtpParametersData.getAccountName());

        if (!QacoverageUtils.isNullOrEmpty(smtpParametersData.getSmtpHostUrl()))
            updateParameterValue("smtp_mail_host", smtpParametersData.getSmtpHostUrl(),
                    smtpParametersData.getAccountName());
        if (!QacoverageUtils.isNullOrEmpty(smtpParametersData.getSmtpPort()))
            updateParameterValue("smtp_mail_port", smtpParametersData.getSmtpPort(),
                    smtpParametersData.getAccountName());
        if (!QacoverageUtils.isNullOrEmpty(smtpParametersData.getSmtpEncryption()))
            updateParameterValue("smtp_mail_encryption",
                    smtpParametersData.getSmtpEncryption(),
                    smtpParametersData.getAccountName());
        if (!QacoverageUtils.isNullOrEmpty(smtpParametersData.getSmtpUsername()))
            updateParameterValue("smtp_mail_username",
                    smtpParametersData.getSmtpUsername(),
                    smtpParametersData.getAccountName());
        // An invalid from-address stops the request with 400 INVALID_DATA. By then the fields
        // above have already been saved, and the password and from-name fields below are not
        // applied.
        if (!QacoverageUtils.isNullOrEmpty(smtpParametersData.getSmtpFromEmail()))
            if (!QacoverageUtils.isValidEmail(smtpParametersData.getSmtpFromEmail()))
                return new ResponseEntity<MessageResponseData>(new MessageResponseData("INVALID_DATA"),
                        HttpStatus.BAD_REQUEST);
            else
                updateParameterValue("smtp_mail_from_mail",
                        smtpParametersData.getSmtpFromEmail(),
                        smtpParametersData.getAccountName());
        // Like the FTP password, this value is encrypted with SYSTEM_MODE before it is stored.
        if (!QacoverageUtils.isNullOrEmpty(smtpParametersData.getSmtpPassword()))
            updateParameterValue(
                    "smtp_mail_password", systemPasswordService
                            .encrypt(smtpParametersData.getSmtpPassword(), SystemPasswordServiceImpl.SYSTEM_MODE),
                    smtpParametersData.getAccountName());
        if (!QacoverageUtils.isNullOrEmpty(smtpParametersData.getSmtpFrom()))
            updateParameterValue("smtp_mail_from", smtpParametersData.getSmtpFrom(),
                    smtpParametersData.getAccountName());

        return new ResponseEntity<MessageResponseData>(new MessageResponseData("SMTP_PARAMETER_UPDATED"),
                HttpStatus.OK);
    }

    @ApiOperation(value = "update/add Mail Template  ")
    @PutMapping(value = "/mail-template")
    public ResponseEntity saveMailTemplate(@RequestBody MailTemplateData mailTemplateData) {
        // Content, subject, type and language are all required. If any one of them is null or
        // empty, nothing is looked up or saved.
        if (QacoverageUtils.isNullOrEmpty(mailTemplateData.getContent())
                || QacoverageUtils.isNullOrEmpty(mailTemplateData.getSubject())
                || QacoverageUtils.isNullOrEmpty(mailTemplateData.getType())
                || QacoverageUtils.isNullOrEmpty(mailTemplateData.getLanguage()))
            return new ResponseEntity<MessageResponseData>(new MessageResponseData("INVALID_DATA"),
                    HttpStatus.BAD_REQUEST);
        // The language code is checked exactly as sent, before the template lookup.
        if (languageService.getByCode(mailTemplateData.getLanguage()) == null)
            return new ResponseEntity<MessageResponseData>(new MessageResponseData("INVALID_LANGUAGE"),
                    HttpStatus.BAD_REQUEST);
        // The template lookup upper-cases the language code ("en" becomes "EN"), while the
        // getByCode calls receive it unchanged.
        MailTemplate mailTemplate = mailTemplateService.getTemplateByTypeAndLanguage(mailTemplateData.getType(),
                mailTemplateData.getLanguage().toUpperCase());
        // With no existing template for this type and language, a new one is built. Its language
        // entity comes from a second getByCode call with the code as sent.
        if (mailTemplate == null)
            mailTemplate = new MailTemplate(mailTemplateData.getSubject(), mailTemplateData.getType(),
                    mailTemplateData.getContent(),
                    languageService.getByCode(mailTemplateData.getLanguage()));
        else {
            // An existing template only gets new content and a new subject; its type and language
            // stay as they were.
            mailTemplate.setContent(mailTemplateData.getContent());
            mailTemplate.setSubject(mailTemplateData.getSubject());
        }
        // The same save call persists both the newly built template and the changed one.
        mailTemplateService.save(mailTemplate);
        return new ResponseEntity<MessageResponseData>(new MessageResponseData("MAIL_TEMPLATE_SAVED"),
                HttpStatus.OK);
    }


}
