/*
 * Adds a profile of the authenticated user and their account to every OAuth2 access token as it is
 * issued. enhance reloads the user by id and formats dates in the account's time zone. It builds
 * picture URLs from the FTP host and folder parameters of the default account, then works out the
 * account's feature list. It puts all of this into the token's additional-information map. The
 * license configuration sits in a static field filled by an autowired setter, so enhance relies on
 * Spring having wired this bean before any token is issued.
 */
package com.ralvetro.qacoverage.rest.oauth2;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.Features;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.role.entity.UserAccountPrivilege;
import com.ralvetro.qacoverage.rest.user.dto.TokenUserInfosData;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.user.UserService;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.TokenEnhancer;

public class AccessTokenUtils implements TokenEnhancer {
    // Services.
    @Autowired
    private UserService userService;
    /**
     * The FTP parameters are looked up under this account name, never under the user's own
     * account.
     */
    @Value("${account.default}")
    private String defaultAccountName;
    @Autowired
    private SystemParameterService systemParameterService;
    
    // Utils.
    public static ApplicationLicenseConfiguration licenseConfig;

    /**
     * Setter injection copies the bean into the static field, so other code reading
     * AccessTokenUtils.licenseConfig sees null until this bean has been wired.
     */
    @Autowired
    private void setApplicationLicenseConfiguration(ApplicationLicenseConfiguration licenseConf) {
        AccessTokenUtils.licenseConfig = licenseConf;
    }

    public OAuth2AccessToken enhance(OAuth2AccessToken accessToken, OAuth2Authentication authentication) {
        User authuser = (User) authentication.getPrincipal();
        // The principal is used only for its id; the entity is fetched again so account, role,
        // theme and avatar reflect current stored data.
        User user = userService.get(authuser.getId());
        
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // TimeZone.getTimeZone falls back to GMT for an unrecognised id, so a bad account time
        // zone shifts the creation date rather than failing.
        dateFormatter.setTimeZone(TimeZone.getTimeZone(user.getAccount().getTimezone()));

        String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
        String baseFolder = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
        // For host "h" and folder "b" this gives "h/b/universal-avatars/USER/", to which the
        // avatar file name is appended.
        String userProfilePictureFolderPath = host + "/" + baseFolder + "/universal-avatars/USER/";

        Account account = user.getAccount();
        List<String> features = new ArrayList<>();

        // The license is checked before its type is read below.
        licenseConfig.checkLicense();

        // Features come from the account's own list first, then from its package if that list is
        // null or empty, and stay an empty list when there is neither.
        if (account.getAccountFeatures() != null && !account.getAccountFeatures().isEmpty()) {
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                // On-premise features are stored as hashes bound to the machine id.
                for (Features feature : Features.values()) {
                    try {
                        // Each known feature name is hashed with the machine id and kept only if
                        // that hash appears in the stored list, so stored entries that match no
                        // current feature are ignored.
                        if (account.getAccountFeaturesStr().contains(LicenseValuesCryptor.sha1Encode(feature.name(), licenseConfig.getOriginalMachineId())))
                            features.add(feature.name());
                    } catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException e) {
                        // A hashing failure prints the trace and drops only that one feature; the
                        // loop goes on with the rest.
                        e.printStackTrace();
                    }
                }
            } else
                features = account.getAccountFeaturesStr();

        } else if (account.getAccountPackage() != null)
            features = account.getAccountPackage().getPackageFeaturesStr();

        // The picture URL uses the shared avatar when one is set, otherwise the per-account
        // attachment path, e.g.
        // host/base/attachments/<accountId>/user/<userId>/<photoId><extension>.
        TokenUserInfosData returnedUserData = new TokenUserInfosData(
                user.getId().toString(), 
                user.getEmail(), 
                "",
                user.getFullName(), 
                user.getLanguage().getCode(), 
                user.getUserRole().getName(), 
                user.getUserRole().getId().toString(),
                user.getAccount().getName(), 
                dateFormatter.format(user.getCreatedAt()), 
                user.getUserRole().getAccountPrivileges().stream().map(UserAccountPrivilege::getName).collect(Collectors.toList()), 
                null, 
                user.getTheme().getId().toString(),
                user.getTheme().getIdentifiant(), 
                user.getAvatar() != null ? userProfilePictureFolderPath + user.getAvatar().getFileName() : host + "/" + baseFolder + "/attachments/" + user.getAccount().getId().toString() + "/user/" + user.getId().toString() + "/" + 
                        user.getPhoto().getId() + user.getPhoto().getExtension(),
                features);

        // These keys appear as extra top-level fields next to the token in the token response.
        Map<String, Object> additionalInfo = new HashMap<>();
        
        additionalInfo.put("user", returnedUserData);
        additionalInfo.put("accountLanguage", account.getLanguage().getCode());
        additionalInfo.put("accountLocale", account.getLocaleName());
        additionalInfo.put("accountType", account.getLicenseType());
        additionalInfo.put("applicationType", licenseConfig.getLicenseType());
        additionalInfo.put("accountActivation", account.isActivated());
        additionalInfo.put("accountNotificationPollingFrequency", account.getNotificationPollingFrequency());
        
        ((DefaultOAuth2AccessToken) accessToken).setAdditionalInformation(additionalInfo);
        
        // The same token instance is returned after being changed in place; the cast above
        // requires it to be a DefaultOAuth2AccessToken.
        return accessToken;
    }
}
