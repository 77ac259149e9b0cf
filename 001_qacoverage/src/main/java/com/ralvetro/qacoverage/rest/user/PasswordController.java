/*
 * Exposes REST endpoints under /password for a token-based password flow, plus a direct change of
 * the connected user's password. A reset request looks up the user, gets a token from
 * UserPasswordTokenService and mails a create-password link made of a configured base URL plus
 * that token. The GET endpoint checks that token, and the POST endpoint redeems it: it recomputes
 * expiry, stores the encoded password and deletes the token. The PATCH endpoint lets the connected
 * user change their password by proving the old one. Each outcome is returned as a ResponseEntity
 * whose body names a UserControllerResponseMessages constant, paired with an HTTP status.
 */
package com.ralvetro.qacoverage.rest.user;

import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.entity.UserPasswordToken;
import com.ralvetro.qacoverage.rest.user.dto.ChangePasswordData;
import com.ralvetro.qacoverage.rest.user.dto.CreatePasswordData;
import com.ralvetro.qacoverage.rest.user.dto.ResetPasswordData;
import com.ralvetro.qacoverage.rest.user.dto.UserControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.user.UserPasswordTokenService;
import com.ralvetro.qacoverage.service.user.UserService;
import com.ralvetro.qacoverage.service.util.MailingService;

import freemarker.template.TemplateException;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/password")
@CrossOrigin("*")
public class PasswordController {

    /**
     * Issues, looks up and deletes password tokens; the reset, check and create endpoints all
     * share it.
     */
    @Autowired
    private UserPasswordTokenService resetPasswordService;

    /**
     * Encodes every password before it is stored, and verifies the old password in
     * updateUserPassword, so stored hashes and matches depend on this one encoder.
     */
    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private UserService userService;

    @Autowired
    private MailingService mailingService;

    /**
     * Base of the link mailed by resetPassword; the token is appended after
     * /auth/create-password/.
     */
    @Value("${app.base.url}")
    private String appUrl;

    /**
     * Used in place of appUrl when building links for users of on-premise accounts.
     */
    @Value("${app.onpremise.base.url}")
    private String onPremiseAppUrl;

    /**
     * Sets a new password for the user holding the given password token.
     *
     * @param createPasswordData : contains : token, password.
     */
    @ApiOperation(value = "Create password")
    @PostMapping("")
    public ResponseEntity createPassword(@RequestBody CreatePasswordData createPasswordData) {
        // The token flow runs only when both token and password pass the emptiness check;
        // otherwise control falls through to INVALID_DATA with 400.
        if (!QacoverageUtils.isNullOrEmpty(createPasswordData.getToken()) && !QacoverageUtils.isNullOrEmpty(
                createPasswordData.getPassword())) {
            String tokenStr = createPasswordData.getToken();
            UserPasswordToken passwordToken = resetPasswordService.getByToken(tokenStr);
            // An unknown token stops here with 404, before any expiry or password check.
            if (passwordToken == null) {
                return new ResponseEntity(new MessageResponseData(
                        UserControllerResponseMessages.PASSWORD_TOKEN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // Expiry is createdAt plus expiresIn minutes: a token created at 10:00 with expiresIn
            // 30 expires at 10:30, so a request at 10:31 gets PASSWORD_TOKEN_EXPIRED with 401.
            // checkValidToken repeats this computation, so the two must change together.
            Calendar expiry = Calendar.getInstance();
            expiry.setTime(passwordToken.getCreatedAt());
            expiry.add(Calendar.MINUTE, passwordToken.getExpiresIn());
            // Expiry is tested before the password rules, so an expired token reports 401 even
            // when the password would also be rejected.
            if (expiry.getTime().before(new Date())) {
                return new ResponseEntity(new MessageResponseData(
                        UserControllerResponseMessages.PASSWORD_TOKEN_EXPIRED.name()),
                        HttpStatus.UNAUTHORIZED);
            } else if (!QacoverageUtils.checkValidPassword(createPasswordData.getPassword())) {
                return new ResponseEntity(new MessageResponseData(
                        UserControllerResponseMessages.INVALID_PASSWORD.name()), HttpStatus.BAD_REQUEST);
            }

            // The encoded password is set on the token's own user, and the instance returned by
            // save is what the response is built from.
            passwordToken.getUser().setPassword(passwordEncoder.encode(createPasswordData.getPassword()));
            User user = userService.save(passwordToken.getUser());

            // The token is removed only after the new password is saved, so a failed save leaves
            // the link usable.
            resetPasswordService.delete(passwordToken);

            // On success the response echoes the user's email and account name in a
            // ResetPasswordData, with 201.
            ResetPasswordData returnedData = new ResetPasswordData(user.getEmail(), user.getAccount().getName());
            return new ResponseEntity(returnedData, HttpStatus.CREATED);
        }
        return new ResponseEntity(new MessageResponseData(
                UserControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
    }

    /**
     * Reset password
     *
     * @param resetPasswordData : contains : username, accountName.
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    @ApiOperation(value = "Reset password")
    @PostMapping("/reset")
    public ResponseEntity resetPassword(@RequestBody ResetPasswordData resetPasswordData)
            throws IOException, TemplateException, URISyntaxException {
        // The username must be a valid email and the account name non-empty; the lookup below uses
        // both values together.
        if (QacoverageUtils.isNullOrEmpty(resetPasswordData.getAccountName())
                || QacoverageUtils.isNullOrEmpty(resetPasswordData.getUsername())
                || !QacoverageUtils.isValidEmail(resetPasswordData.getUsername()))
            return new ResponseEntity(new MessageResponseData(
                    UserControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);

        User user = userService.getUserByEmailAndAccountName(
                resetPasswordData.getUsername(), resetPasswordData.getAccountName());

        // An unknown user gets USER_NOT_FOUND with 404, before any token is created or mail is
        // sent.
        if (user == null)
            return new ResponseEntity(new MessageResponseData(
                    UserControllerResponseMessages.USER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        // The returned token string becomes the last path segment of the link, as in appUrl +
        // "/auth/create-password/" + token.
        String token = resetPasswordService.createPasswordToken(user);
        String createPasswordLink = appUrl + "/auth/create-password/" + token;
        // The mailer receives the user and account ids with the link. Any IOException,
        // TemplateException or URISyntaxException it raises leaves this method after the token has
        // already been created.
        mailingService.sendMailToResetPassword(user.getId(), createPasswordLink,
                user.getAccount().getId());

        return new ResponseEntity(new MessageResponseData(
                UserControllerResponseMessages.PASSWORD_TOKEN_CREATED.name()), HttpStatus.CREATED);
    }

    /**
     * Reset password
     *
     * @param username : contains - on-premise - : username.
     * @throws IOException
     * @throws TemplateException
     * @throws URISyntaxException
     */
    @ApiOperation(value = "Reset password")
    @PostMapping("/on-premise/reset")
    public ResponseEntity resetPasswordOnPremiseAccount(@ApiParam(name = "username") @RequestBody String username)
            throws IOException, TemplateException, URISyntaxException {

        // The raw request body string is taken as the username. Only emptiness is checked here,
        // with no email-format test as in resetPassword.
        if (QacoverageUtils.isNullOrEmpty(username)) {
            return new ResponseEntity(new MessageResponseData(UserControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }

        // The lookup needs no account name because it searches on-premise accounts by email; a
        // miss reports USERNAME_NOT_FOUND rather than USER_NOT_FOUND.
        User user = userService.getUserByEmailAndAccountIsOnPremise(username);
        if (user == null) {
            return new ResponseEntity(new MessageResponseData(
                    UserControllerResponseMessages.USERNAME_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        }

        String token = resetPasswordService.createPasswordToken(user);
        // Same link shape as resetPassword, but built on onPremiseAppUrl.
        String createPasswordLink = onPremiseAppUrl + "/auth/create-password/" + token;
        mailingService.sendMailToResetPassword(user.getId(), createPasswordLink, user.getAccount().getId());

        return new ResponseEntity(new MessageResponseData(
                UserControllerResponseMessages.PASSWORD_TOKEN_CREATED.name()), HttpStatus.CREATED);
    }

    /**
     * Check validity of reset token.
     */
    @ApiOperation(value = "Check Reset password Token")
    @GetMapping("")
    public ResponseEntity checkValidToken(@ApiParam(required = true) @RequestParam String token) {
        // Read-only check: unlike createPassword it neither deletes the token nor touches the
        // user, so it can be called any number of times.
        UserPasswordToken passwordToken = resetPasswordService.getByToken(token);
        if (passwordToken == null) {
            return new ResponseEntity(new MessageResponseData(
                    UserControllerResponseMessages.PASSWORD_TOKEN_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(passwordToken.getCreatedAt());
        calendar.add(Calendar.MINUTE, passwordToken.getExpiresIn());
        // Same createdAt plus expiresIn minutes rule as createPassword; a token still inside that
        // window returns PASSWORD_TOKEN_VALID with 200.
        if (calendar.getTime().before(new Date())) {
            return new ResponseEntity(new MessageResponseData(
                    UserControllerResponseMessages.PASSWORD_TOKEN_EXPIRED.name()),
                    HttpStatus.UNAUTHORIZED);
        }

        return new ResponseEntity(new MessageResponseData(
                UserControllerResponseMessages.PASSWORD_TOKEN_VALID.name()), HttpStatus.OK);
    }

    /**
     * Change Password
     *
     * @param changePasswordData : contains: oldPassword & newPassword
     */
    @ApiOperation(value = "Change User Password", response = MessageResponseData.class, notes = "")
    @PatchMapping(value = "", consumes = "application/json", produces = "application/json")
    public ResponseEntity updateUserPassword(@ApiParam(name = "ChangePasswordData",
            value = "User password to change", required = true) @RequestBody ChangePasswordData changePasswordData) {
        // The user comes from the connected principal, not from the request body, so only the
        // caller's own password is changed.
        User user = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        String oldPassword = changePasswordData.getOldPassword();
        String newPassword = changePasswordData.getNewPassword();
        // Checks run in this order: presence, old password match, new differs from old, new passes
        // the password rules. The first failure decides the message, always with 400.
        if (QacoverageUtils.isNullOrEmpty(oldPassword) || QacoverageUtils.isNullOrEmpty(newPassword))
            return new ResponseEntity(new MessageResponseData(
                    UserControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        if (!passwordEncoder.matches(oldPassword, user.getPassword()))
            return new ResponseEntity(new MessageResponseData(
                    UserControllerResponseMessages.WRONG_USER_PASSWORD.name()), HttpStatus.BAD_REQUEST);
        // Compares the two plain-text values as sent, so sending the same value twice yields
        // NEW_PASSWORD.
        if (oldPassword.equals(newPassword))
            return new ResponseEntity(new MessageResponseData(
                    UserControllerResponseMessages.NEW_PASSWORD.name()), HttpStatus.BAD_REQUEST);
        if (!QacoverageUtils.checkValidPassword(newPassword))
            return new ResponseEntity(new MessageResponseData(
                    UserControllerResponseMessages.INVALID_PASSWORD.name()), HttpStatus.BAD_REQUEST);
        // The stored hash is replaced only here, once every check has passed.
        user.setPassword(passwordEncoder.encode(newPassword));
        userService.save(user);
        return new ResponseEntity(new MessageResponseData(
                UserControllerResponseMessages.PASSWORD_UPDATED.name()), HttpStatus.OK);
    }
}
