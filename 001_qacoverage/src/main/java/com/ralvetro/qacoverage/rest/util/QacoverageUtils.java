/*
 * Static helpers shared by the REST layer: input validators (email, account name, date, password,
 * topic field title, upload file extensions), small lookups, and access checks that turn account,
 * license and project-role state into an error response or null. The access checks run in a fixed
 * order: account exists, account activated, user belongs to it, subscription not expired, then
 * project privilege. The first failing check decides the response, and null means the caller may
 * go on. License behaviour comes from the static licenseConfig, which Spring fills in when it
 * builds this component, so the expiry checks need the application context to be started first.
 */
package com.ralvetro.qacoverage.rest.util;

import com.ralvetro.qacoverage.QacoverageMainApplication;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.project.entity.ProjectUser;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.folder.dto.TopicFolderControllerResponseMessages;
import com.ralvetro.qacoverage.rest.user.dto.UserControllerResponseMessages;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.validator.GenericValidator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * Qacoverage utils class
 */
@Component
public class QacoverageUtils {

    /**
     * log4j2 Logger object
     */
    private static final Logger LOGGER = LogManager.getLogger(QacoverageUtils.class);

    /**
     * Qacoverage application license configurations
     */
    public static ApplicationLicenseConfiguration licenseConfig;

    /**
     * Spring calls this instance setter once when it creates the bean and stores the value in the
     * static field, so the static methods below can read the license configuration without
     * injection.
     */
    @Autowired
    private void setApplicationLicenseConfiguration(
            ApplicationLicenseConfiguration licenseConf) {
        licenseConfig = licenseConf;
    }

    /**
     * Account name black list
     */
    private static final String[] ACCOUNT_NAME_BLACK_LIST = {"expiration-warning", "expired", "auth", "add-jira-connection"};

    /**
     * @return the connected user username
     */
    public String getConnectedUser() {

        // Reads the authentication bound to the current thread, so this needs an authenticated
        // request; with no authentication in the context the next line has nothing to read a name
        // from.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        String connectedUsername = authentication.getName();

        return connectedUsername;
    }

    /**
     * @param str a String
     * @return True if the str is empty or null or false otherwise
     */
    public static boolean isNullOrEmpty(final String str) {
        return (str == null || str.isEmpty());
    }


    /**
     *
     * @param email the email to verify
     * @return True if it's an email
     */
    public static boolean isValidEmail(String email) {

        String regex = "^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$";

        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(email);

        return matcher.matches();
    }

    /**
     *
     * @param accountName the account name to verify
     * @return Returns true if it's a valid account name
     */
    public static boolean isValidAccountName(String accountName) {

        // The string must be 2 to 30 characters from letters, digits, dot, dash and underscore,
        // plus one final non-whitespace character, so 3 to 31 characters in all. For example "ab"
        // fails and "abc" passes.
        String regex = "[a-zA-Z0-9\\.\\-_]{2,30}[^\\s]$";

        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(accountName);

        // The black list lookup is an exact, case-sensitive match, so only those literal names are
        // rejected even when the pattern accepts them.
        return (matcher.matches() && !List.of(ACCOUNT_NAME_BLACK_LIST).contains(accountName));
    }

    /**
     *
     * @param date the date to verify
     * @return True if the date is valid
     */
    public static boolean isValidDate(String date) {

        // Strict parsing in yyyy-MM-dd rejects values that do not fit the pattern or are not real
        // calendar days.
        return GenericValidator.isDate(date, "yyyy-MM-dd", true);
    }

    /**
     * @param password the password
     * @return True if the password is valid
     */
    public static boolean checkValidPassword(String password) {

        String numberRegex = "(?=.*[0-9])";
        String letterMinRegex = "(?=.*[a-z])";
        String letterMajRegex = "(?=.*[A-Z])";
        String ponctuationRegex = "(?=.*[%!§$*@\\-_=:;,./?\"\\'])";
        String lengthRegex = "{8,20}$";
        String availableCharsRegex = "([%!§$*@-_=:;,./?\"'\\a-zA-Z0-9])";

        // Each lookahead set needs three of the four character classes (digit, lower case, upper
        // case, punctuation), and the alternation accepts any one of the four combinations. For
        // example "Abcdefg1" meets the first set, while "abcdefg1" has only digits and lower case
        // and meets none.
        String regexCond1 = numberRegex + letterMinRegex + letterMajRegex;
        String regexCond2 = numberRegex + letterMinRegex + ponctuationRegex;
        String regexCond3 = numberRegex + letterMajRegex + ponctuationRegex;
        String regexCond4 = ponctuationRegex + letterMinRegex + letterMajRegex;
        // The 8 to 20 repetition applies to the allowed-character group, and matches() anchors the
        // whole string, so the lookaheads are tested from the first character.
        String regex = "(" + regexCond1 + "|" + regexCond2 + "|" + regexCond3 + "|" + regexCond4 + ")" + availableCharsRegex + lengthRegex;

        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(password);

        return matcher.matches();
    }

    /**
     * @param isEnabled the user status boolean
     * @return Return the enable status
     */
    public static String getUserStatusStr(boolean isEnabled) {
        return isEnabled ? "ACTIVE" : "INACTIVE";
    }

    /**
     * @param status the user status
     * @return Return the user status boolean
     */
    public static boolean getUserStatusBoolean(String status) {
        // A null status fails on the call here, and any value other than "ACTIVE", in any case,
        // gives false.
        return status.toUpperCase().equalsIgnoreCase("ACTIVE");
    }

    /**
     * @param item the element
     * @param list the list
     * @return If list contains the item
     */
    public static boolean checkItemInList(UUID item, Collection<UUID> list) {
        // Counts UUIDs equal to item across a parallel stream, and any count above zero means the
        // item is present.
        return (list.parallelStream().filter(listItem -> {
            return listItem.equals(item);
        }).count() > 0);
    }

    /**
     * @param item the element
     * @param list the list
     * @return If list contains the item
     */
    public static boolean checkItemInList(String item, List<String> list) {
        // Same check as the UUID version, but the comparison ignores case, so "Admin" is found in
        // a list holding "ADMIN".
        return (list.parallelStream().filter(listItem -> {
            return listItem.equalsIgnoreCase(item);
        }).count() > 0);
    }

    /**
     * @param isWindows boolean
     * @return the running application directory
     */
    public static String getRunningPath(boolean isWindows) {

        // The directory is taken from where the main application class was loaded, such as the
        // folder of the running jar.
        ApplicationHome home = new ApplicationHome(QacoverageMainApplication.class);
        return home.getDir().toString();
    }


    /**
     * @param connectedUser the connected user
     * @param userProjectRole the user project role
     * @param option the project authorization
     * @return Returns true if the user has access the project
     */
    public static boolean checkUserProjectAccessAuthorization(User connectedUser, UserProjectRole userProjectRole, Collection<String> option) {
        // Access is granted when at least one of the role's project privileges appears in option,
        // or when the role name is ROLE_OWNER in any case, whatever the privileges are.
        return userProjectRole.getProjectPrivilegesStr()
                .stream()
                .filter(p -> {
                    return option.contains(p);
                }).count() > 0 || userProjectRole.getName().equalsIgnoreCase("ROLE_OWNER");
    }

    /**
     * @param topicScreen the screen to check
     * @param topicField the field to verify if it's in the screen
     * @return True if the topic field is in the screen
     */
    public static boolean checkScreenContainsField(TopicScreen topicScreen, TopicField topicField) {
        // Fields are compared by id rather than by object identity, so a separately loaded copy of
        // the same field still counts as present.
        return !(topicScreen.getVisibleTopicFields().stream()
                .noneMatch(field -> field.getId().equals(topicField.getId())));
    }

    /**
     * @param file the file to verify
     * @return True if it's a valid image
     */
    public static boolean isValidImageMedia(MultipartFile file) {
        // The extension is taken from the last dot onward. When there is no dot, Math.max turns -1
        // into 0 and the whole name is compared. So "photo.PNG" gives ".png" and matches, while a
        // name "png" with no dot does not.
        List<String> imageExtensions = List.of(new String[] {".png", ".jpg", ".jpeg", ".svg"});
        return (imageExtensions
                    .stream()
                    .filter(e -> e.equalsIgnoreCase(file.getOriginalFilename().substring(
                            Math.max(0, file.getOriginalFilename().lastIndexOf('.'))
                    ).toLowerCase()))
                    .count() > 0);
    }

    /**
     * @param file the file to verify
     * @return True if it's a valid project file
     */
    public static boolean isValidProjectFile(MultipartFile file) {
        List<String> imageExtensions = List.of(new String[] {".png", ".jpg", ".jpeg", ".bmp"});
        return (imageExtensions
                .stream()
                .filter(e -> e.equalsIgnoreCase(file.getOriginalFilename().substring(
                        Math.max(0, file.getOriginalFilename().lastIndexOf('.'))
                ).toLowerCase()))
                .count() > 0);
    }

    /**
     * @param file the file to verify
     * @return True if it's a valid file
     */
    public static boolean isValidTopicAttachment(MultipartFile file) {
        // With only one excluded extension, the negated filter leaves one element unless the file
        // ends in ".exe" in any case. So "run.EXE" gives false and "notes.txt" gives true.
        List<String> imageExtensions = List.of(".exe");
        return (imageExtensions
                    .stream()
                    .filter(e -> !e.equalsIgnoreCase(file.getOriginalFilename().substring(
                            Math.max(0, file.getOriginalFilename().lastIndexOf('.'))
                    ).toLowerCase()))
                    .count() > 0);
    }

    /**
     * @param account the account to check
     * @return True if it's expired
     */
    public static boolean isAccountExpired(Account account) {
        // Expiry only applies when the application license is ON_PREMISE, or when both the
        // application and the account use SAAS. Any other combination is never treated as expired.
        if (!(licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()) || (
                (licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
                && account.getLicenseType().equals(AccountLicenseTypes.SAAS.name())))
        )) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(account.getEndDate());
        // The account stays valid for one full day after its end date. It counts as expired only
        // once the current time is past the end date plus 24 hours.
        calendar.add(Calendar.DATE, 1);
        return (new Date().after(calendar.getTime()));
    }

    /**
     * @param user the connected user
     * @param account the account to check
     * @return An error response if the user has no access to the account, null otherwise
     */
    public static ResponseEntity checkUserAccountValidity(User user, Account account) {
        // Check if the account exists
        if (account == null) {
            // Null is returned only when every check passes. Each failure returns its message name
            // with 400, except a deactivated account, which returns 403.
            return new ResponseEntity( new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()), HttpStatus.BAD_REQUEST);
        }

        // Check if the account is activated
        if (!account.isActivated()) {
            return new ResponseEntity( new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_ACTIVATED.name()), HttpStatus.FORBIDDEN);
        }

        // Check user association with the account except super administrator
        if (!user.isSuperAdministrator() && !account.getName().equalsIgnoreCase(user.getAccount().getName())) {
            return new ResponseEntity(new MessageResponseData(UserControllerResponseMessages.INVALID_USER_ACCOUNT.name()) , HttpStatus.BAD_REQUEST);
        }

        // Check if the subscription is expired (on premise license or SaaS account) except super administrator
        if ((licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()) || (
                (licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
                        && account.getLicenseType().equals(AccountLicenseTypes.SAAS.name()))))
                && !user.isSuperAdministrator()
                && isAccountExpired(account)) {
            return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()) , HttpStatus.BAD_REQUEST);
        }

        return null;
    }

    /**
     * @param user the connected user
     * @param account the account to check
     * @return An error response if the user has no access to the account, null otherwise
     */
    public static ResponseEntity checkUserOnPremiseAccountValidity(User user, Account account) {
        // Check if the account exists
        if (account == null) {
            // Same checks as checkUserAccountValidity without the subscription expiry step, so an
            // expired account still passes here.
            return new ResponseEntity( new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()), HttpStatus.BAD_REQUEST);
        }

        // Check if the account is activated
        if (!account.isActivated()) {
            return new ResponseEntity( new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_ACTIVATED.name()), HttpStatus.FORBIDDEN);
        }

        // Check user association with the account except super administrator
        if (!user.isSuperAdministrator() && !account.getName().equalsIgnoreCase(user.getAccount().getName())) {
            return new ResponseEntity(new MessageResponseData(UserControllerResponseMessages.INVALID_USER_ACCOUNT.name()) , HttpStatus.BAD_REQUEST);
        }
        return null;
    }

    /**
     * @param user the connected user
     * @param account the account to verify
     * @param projectUser the project user
     * @param options the project authorization
     * @return An error response if the user has no access to the account or to the project, null otherwise
     */
    public static ResponseEntity checkUserAuthorization(User user, Account account, ProjectUser projectUser, List<String> options) {
        // Check if the account exists
        if (account == null) {
            return new ResponseEntity( new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()), HttpStatus.BAD_REQUEST);
        }

        // Check if the account is activated
        if (!account.isActivated()) {
            return new ResponseEntity( new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_ACTIVATED.name()), HttpStatus.FORBIDDEN);
        }

        // Check user association with the account except super administrator
        if (!user.isSuperAdministrator() && !account.getName().equalsIgnoreCase(user.getAccount().getName())) {
            return new ResponseEntity(new MessageResponseData(UserControllerResponseMessages.INVALID_USER_ACCOUNT.name()) , HttpStatus.BAD_REQUEST);
        }
                // Check if the subscription is expired except super administrator
        if ( !user.isSuperAdministrator() && isAccountExpired(account)) {
            return new ResponseEntity(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()) , HttpStatus.BAD_REQUEST);
        }

        // Check if the user has access on the project except super administrator
        if (!user.isSuperAdministrator() && (
                    projectUser == null
                    || !checkUserProjectAccessAuthorization(user, projectUser.getUserProjectRole(), options))
                ) {
            // A non-super-administrator with no membership in the project is denied the same way
            // as one whose role lacks every requested privilege.
            return new ResponseEntity(new MessageResponseData(TopicFolderControllerResponseMessages.ACCESS_DENIED.name()), HttpStatus.FORBIDDEN);
        }
        return null;
    }

    /**
     * @param title the topic field title
     * @return Verify the topic field title
     */
    public static boolean checkTopicFieldTitle(String title) {
        // (?s) lets the pattern scan across line breaks, so any of + , # " & ? = / [ ] ( )
        // anywhere in the title rejects it.
        String regex = "(?s).*[+,#\"\\&?=/\\]\\[)(].*";

        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(title);
        LOGGER.debug(title +" " +!matcher.matches());
        // " AND " and " OR " are rejected only in upper case with spaces on both sides, so "Name
        // (x)" fails while "a and b" passes.
        return (!matcher.matches() && !title.contains(" AND ") && !title.contains(" OR "));
    }
}
