/*
 * Exposes endpoints under /user for getting, refreshing and revoking OAuth2 tokens, and for
 * reading and editing the connected user's profile. The login and refresh handlers never check
 * credentials themselves. Each builds a form body and posts it to this same server's /oauth/token
 * endpoint, whose URL getOAuthUrl derives from the current request, then wraps the returned
 * OAuth2AccessToken in a UserAuthAccessToken that carries the configured refresh-token lifetime.
 * The OAuth username is always the account name, "@" and the email joined, so one email can exist
 * in several accounts. Profile handlers find the connected user through QacoverageUtils and
 * persist through UserService, keeping avatar and photo mutually exclusive.
 */
package com.ralvetro.qacoverage.rest.user;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.AvatarTypes;
import com.ralvetro.qacoverage.persistence.enums.Features;
import com.ralvetro.qacoverage.persistence.user.entity.OnlineOnpremiseUser;
import com.ralvetro.qacoverage.persistence.user.entity.Theme;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.avatar.dto.AvatarControllerResponseMessages;
import com.ralvetro.qacoverage.rest.user.dto.OnPremiseUserData;
import com.ralvetro.qacoverage.rest.user.dto.RefreshTokenData;
import com.ralvetro.qacoverage.rest.user.dto.UserAuthAccessToken;
import com.ralvetro.qacoverage.rest.user.dto.UserControllerResponseMessages;
import com.ralvetro.qacoverage.rest.user.dto.UserData;
import com.ralvetro.qacoverage.rest.user.dto.UserInfosData;
import com.ralvetro.qacoverage.rest.user.dto.UserPatchData;
import com.ralvetro.qacoverage.rest.user.dto.UserThemeData;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.avatar.AvatarService;
import com.ralvetro.qacoverage.service.language.LanguageService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.media.MediaService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.theme.ThemeService;
import com.ralvetro.qacoverage.service.user.OnlineOnpremiseUserService;
import com.ralvetro.qacoverage.service.user.UserService;
import com.ralvetro.qacoverage.service.util.MailingService;
import com.ralvetro.qacoverage.service.util.SystemPasswordService;

import freemarker.template.TemplateException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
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
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.token.ConsumerTokenServices;
import org.springframework.security.oauth2.provider.token.store.JdbcTokenStore;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * This class is responsible for defining API methods related to User resources
 * that concern authentication.
 */
@RestController
@RequestMapping("/user")
@CrossOrigin(value = "*")
@Api(value = "/user", consumes = "application/json, application/xml")
public class UserAuthenticationController {

	/**
	 * Account whose system parameters hold the file host and folder used to build image URLs in
	 * getUserInfos, whatever account the user belongs to.
	 */
	@Value("${account.default}")
	private String defaultAccountName;

	/**
	 * Used only by logoutUser to revoke each access token it finds in the token store.
	 */
	@Resource(name = "tokenServices")
	ConsumerTokenServices tokenServices;
	@Autowired
	private LanguageService languageService;
	@Autowired
	private AccountService accountService;
	@Autowired
	private UserService userService;
	/**
	 * OAuth client id, sent in the Basic header on login, as a form field on refresh, and used by
	 * logoutUser to look up the user's tokens.
	 */
	@Value("${oauth.client.id}")
	private String oauthClientId;
	/**
	 * Paired with the client id: sent through createHeaders on login and as a form field on
	 * refresh.
	 */
	@Value("${oauth.client.secret}")
	private String oauthClientSecret;
	/**
	 * Refresh-token lifetime in seconds, copied into every UserAuthAccessToken this controller
	 * returns instead of being read from the token response.
	 */
	@Value("${oauth.refresh.token.validitySeconds}")
	private int refreshTokenExpiresIn;
	/**
	 * Queried by client id and username so logoutUser can remove every stored token of the user.
	 */
	@Autowired
	private JdbcTokenStore tokenStore;
	@Autowired
	private SystemParameterService systemParameterService;
	@Autowired
	private AvatarService avatarService;
	@Autowired
	private ThemeService themeService;
	@Autowired
	private MailingService mailingService;
	/**
	 * Its licence type decides in getUserInfos whether account features are stored encoded or as
	 * plain names.
	 */
	@Autowired
	private ApplicationLicenseConfiguration licenseConfig;
	@Autowired
	private MediaService mediaService;
	/**
	 * Gives the online user linked to an account, whose stored credentials
	 * getOnLineOnPremiseUserToken uses to log in remotely.
	 */
	@Autowired
	private OnlineOnpremiseUserService onlineOnpremiseUserService;

	/**
	 * Decrypts that online user's stored password just before it is sent.
	 */
	@Autowired
	private SystemPasswordService systemPasswordService;

	/**
	 * Base URL of the remote API that getOnLineOnPremiseUserToken logs into.
	 */
	@Value("${app.onpremise.api.url}")
	private String onPremiseApiUrl;

	private static final Logger LOGGER = LogManager.getLogger(UserAuthenticationController.class);

	/**
	 * Checks in order that account, username and password are all present (INVALID_DATA), that the
	 * username is an email (INVALID_USERNAME) and that the account exists
	 * (USER_ACCOUNT_NOT_FOUND), each as 400, before contacting the token endpoint. Success returns
	 * 201 with the token pair. Any HTTP error status from the token endpoint becomes
	 * WRONG_CREDENTIALS 400, whatever its cause.
	 */
	@ApiOperation(value = "Login User / Create New Token for SAAS case", notes = "Enter username and password and account name ")
	@PostMapping(value = "/login", consumes = { "application/json" }, produces = { "application/json" })
	public ResponseEntity loginSaasUser(
			@ApiParam(name = "user", value = "User to authenticate", required = true) @RequestBody UserData userData) {

		String username = userData.getUsername();
		String password = userData.getPassword();
		String accountName = userData.getAccountName();

		if (QacoverageUtils.isNullOrEmpty(accountName) || QacoverageUtils.isNullOrEmpty(username)
				|| QacoverageUtils.isNullOrEmpty(password)) {

			return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// Check is valid email
		if (!QacoverageUtils.isValidEmail(username)) {
			return new ResponseEntity<>(
					new MessageResponseData(UserControllerResponseMessages.INVALID_USERNAME.name()),
					HttpStatus.BAD_REQUEST);
		}

		Account account = accountService.getByName(accountName);
		if (account == null) {
			return new ResponseEntity<>(
					new MessageResponseData(UserControllerResponseMessages.USER_ACCOUNT_NOT_FOUND.name()),
					HttpStatus.BAD_REQUEST);
		}

		RestTemplate restTemplate = new RestTemplate();
		MultiValueMap<String, String> body = new LinkedMultiValueMap<>();

		String usernameAccount = String.format("%s%s%s", accountName, "@", username.trim());

		body.add("grant_type", "password");
		body.add("username", usernameAccount);
		body.add("password", userData.getPassword());

		// Jackson converter used to read the JSON token response into OAuth2AccessToken.
		restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
		// Client id and secret travel in the Basic Authorization header here, while
		// refreshTokenUser puts them in the form body instead.
		HttpEntity<?> request = new HttpEntity<>(body, createHeaders(oauthClientId, oauthClientSecret));
		String urlOAuthTokenEndpoint = getOAuthUrl();

		try {
			ResponseEntity<OAuth2AccessToken> response = restTemplate.postForEntity(urlOAuthTokenEndpoint, request,
					OAuth2AccessToken.class);
			// The access-token lifetime comes from the token server's expires_in value, but the
			// refresh lifetime is always the configured one.
			UserAuthAccessToken returnedAccessToken = new UserAuthAccessToken(response.getBody().getValue(),
					response.getBody().getRefreshToken().getValue(), response.getBody().getExpiresIn(),
					refreshTokenExpiresIn);
			return new ResponseEntity<>(returnedAccessToken, HttpStatus.CREATED);
		} catch (HttpStatusCodeException exception) {
			return new ResponseEntity<>(
					new MessageResponseData(UserControllerResponseMessages.WRONG_CREDENTIALS.name()),
					HttpStatus.BAD_REQUEST);
		}

	}

	/**
	 * Unlike the SaaS login, no account name is supplied. The account is found from the email
	 * among on-premise accounts, and an unknown email gives 404 USERNAME_NOT_FOUND instead of a
	 * 400. The token request, response mapping and error mapping otherwise match loginSaasUser,
	 * and failures are also logged here.
	 */
	@ApiOperation(value = "Login User / Create New Token for ON PREMISE case", notes = "Enter username and password  ")
	@PostMapping(value = "/on-premise/login", consumes = { "application/json" }, produces = { "application/json" })
	public ResponseEntity loginOnPremiseUser(
			@ApiParam(name = "user", value = "User to authenticate", required = true) @RequestBody OnPremiseUserData userData) {

		String username = userData.getUsername();
		String password = userData.getPassword();

		if (QacoverageUtils.isNullOrEmpty(username) || QacoverageUtils.isNullOrEmpty(password)) {

			return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		if (!QacoverageUtils.isValidEmail(username)) {
			return new ResponseEntity<>(
					new MessageResponseData(UserControllerResponseMessages.INVALID_USERNAME.name()),
					HttpStatus.BAD_REQUEST);
		}

		RestTemplate restTemplate = new RestTemplate();
		MultiValueMap<String, String> body = new LinkedMultiValueMap<>();

		// This lookup runs only after the input checks, so empty or non-email usernames never
		// reach the user query.
		User userToLogin = userService.getUserByEmailAndAccountIsOnPremise(username);
		if(userToLogin == null) {
			return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages
					.USERNAME_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
		}


		// Rebuilds the same account-prefixed username that loginSaasUser sends, but takes the
		// account name from the stored user.
		String usernameAccount = String.format("%s%s%s", userToLogin.getAccount().getName(), "@", username.trim());

		body.add("grant_type", "password");
		body.add("username", usernameAccount);
		body.add("password", userData.getPassword());

		restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
		HttpEntity<?> request = new HttpEntity<>(body, createHeaders(oauthClientId, oauthClientSecret));
		String urlOAuthTokenEndpoint = getOAuthUrl();

		try {
			ResponseEntity<OAuth2AccessToken> response = restTemplate.postForEntity(urlOAuthTokenEndpoint, request,
					OAuth2AccessToken.class);
			UserAuthAccessToken returnedAccessToken = new UserAuthAccessToken(response.getBody().getValue(),
					response.getBody().getRefreshToken().getValue(), response.getBody().getExpiresIn(),
					refreshTokenExpiresIn);
			return new ResponseEntity<>(returnedAccessToken, HttpStatus.CREATED);
		} catch (HttpStatusCodeException exception) {

			exception.printStackTrace();

			LOGGER.error(exception.getMessage());

			return new ResponseEntity<>(
					new MessageResponseData(UserControllerResponseMessages.WRONG_CREDENTIALS.name()),
					HttpStatus.BAD_REQUEST);
		}

	}

	/**
	 * Exchanges a refresh token for a new token pair with grant_type refresh_token. Only a null or
	 * empty token is rejected up front. An expired or unknown token shows up as an HTTP error from
	 * the token endpoint and is reported as WRONG_CREDENTIALS 400, the same answer as a failed
	 * login.
	 */
	@ApiOperation(value = "Refresh Access Token", notes = "")
	@PostMapping(value = "/refresh-token", consumes = { "application/json" }, produces = { "application/json" })
	public ResponseEntity refreshTokenUser(@RequestBody RefreshTokenData refreshTokenData) {

		if (QacoverageUtils.isNullOrEmpty(refreshTokenData.getRefreshToken())) {
			return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		RestTemplate restTemplate = new RestTemplate();
		MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
		HttpHeaders headers = new HttpHeaders();
		// The body is form-encoded with no Authorization header, so the client credentials must be
		// among the form fields below.
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		body.add("grant_type", "refresh_token");
		body.add("refresh_token", refreshTokenData.getRefreshToken());
		body.add("client_id", oauthClientId);
		body.add("client_secret", oauthClientSecret);
		restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
		HttpEntity<?> request = new HttpEntity<>(body, headers);

		String urlOAuthTokenEndpoint = getOAuthUrl();

		ResponseEntity<OAuth2AccessToken> response = null;
		try {

			response = restTemplate.postForEntity(urlOAuthTokenEndpoint, request, OAuth2AccessToken.class);
			UserAuthAccessToken returnedAccessToken = new UserAuthAccessToken(response.getBody().getValue(),
					response.getBody().getRefreshToken().getValue(), response.getBody().getExpiresIn(),
					refreshTokenExpiresIn);
			return new ResponseEntity<>(returnedAccessToken, HttpStatus.CREATED);
		} catch (HttpStatusCodeException exception) {

			exception.printStackTrace();

			return new ResponseEntity<>(
					new MessageResponseData(UserControllerResponseMessages.WRONG_CREDENTIALS.name()),
					HttpStatus.BAD_REQUEST);
		}

	}

	/**
	 * Removes every token the connected user holds for this OAuth client, not just the one used
	 * for this call, so all of the user's sessions under this client end together. The reply is
	 * always 200 USER_LOGGED_OUT, even when no token was found.
	 */
	@ApiOperation(value = "Logout User", notes = "", response = MessageResponseData.class)
	@PostMapping(value = "/logout", produces = { "application/json" })
	public ResponseEntity logoutUser(HttpServletRequest request) {

		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		// For each token, the linked refresh token is removed first, then the access token is
		// revoked through the token services and removed from the store.
		tokenStore.findTokensByClientIdAndUserName(oauthClientId, connectedUser.getUsername()).forEach(token -> {
			tokenStore.removeRefreshToken(token.getRefreshToken());
			tokenServices.revokeToken(token.getValue());
			tokenStore.removeAccessToken(token);
		});

		return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.USER_LOGGED_OUT.name()),
				HttpStatus.OK);

	}


	/**
	 * On an on-premise install, logs into the remote API as the online user linked to the
	 * connected user's account and passes the returned token pair on with 201. When no linked user
	 * exists it answers 404 USER_NOT_FOUND. Any exception, including decryption, network or remote
	 * HTTP failures, gives 400 CONNECTION_FAILED.
	 */
	@ApiOperation(value = "get OnLine OnPremise User Token", notes = "", response = MessageResponseData.class)
	@PostMapping(value = "/on-premise/on-line/token", produces = { "application/json" })
	public ResponseEntity getOnLineOnPremiseUserToken(HttpServletRequest request) {

		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		OnlineOnpremiseUser onLineUser = onlineOnpremiseUserService.getOnLineUserByAccount(connectedUser.getAccount());

		if(onLineUser == null) {
			return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.USER_NOT_FOUND.name()),
					HttpStatus.NOT_FOUND);
		}

		try  {

			RestTemplate restTemplate = new RestTemplate();
			JSONObject cnxObj = new JSONObject();
			cnxObj.put("username", onLineUser.getUsername());
			// The password is stored encrypted and is decrypted only to build this JSON body.
			cnxObj.put("password", systemPasswordService.decrypt(onLineUser.getPassword(), 1));

			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			HttpHeaders cnxHeaders = new HttpHeaders();
			cnxHeaders.setContentType(MediaType.APPLICATION_JSON);

			HttpEntity<?> authRequest = new HttpEntity<>(cnxObj.toString(), cnxHeaders);
			// Same path as loginOnPremiseUser here, so the remote reply is read as a
			// UserAuthAccessToken JSON rather than as a raw OAuth2 token.
			String urlOAuthTokenEndpoint = onPremiseApiUrl + "/user/on-premise/login";

			ResponseEntity<UserAuthAccessToken> authResponse = restTemplate.postForEntity(urlOAuthTokenEndpoint,
					authRequest, UserAuthAccessToken.class);

			// Keeps the remote access token, refresh token and access lifetime, but swaps in the
			// local configured refresh lifetime.
			UserAuthAccessToken returnedAccessToken = new UserAuthAccessToken(
					authResponse.getBody().getAccessToken(), authResponse.getBody().getRefreshToken(),
					authResponse.getBody().getAccessTokenExpiresIn(), refreshTokenExpiresIn);

			return new ResponseEntity<>(returnedAccessToken, HttpStatus.CREATED);

		} catch (Exception exception) {
			exception.printStackTrace();
			return new ResponseEntity<>(
					new MessageResponseData(UserControllerResponseMessages.CONNECTION_FAILED.name()),
					HttpStatus.BAD_REQUEST);
		}

	}

	/**
	 * Builds an HTTP Basic Authorization header by joining the two values with ":", encoding the
	 * result as UTF-8 and then Base64. Example: "app" and "pw" give "app:pw", and so "Basic
	 * YXBwOnB3". Callers here pass the OAuth client id and secret, never a user's own credentials.
	 */
	HttpHeaders createHeaders(String username, String password) {
		String auth = username + ":" + password;
		byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(StandardCharsets.UTF_8));
		String authHeader = "Basic " + new String(encodedAuth);
		HttpHeaders headers = new HttpHeaders();
		headers.set("Authorization", authHeader);
		return headers;
	}

	/**
	 * Returns the connected user's profile. The creation date is formatted in the account's
	 * timezone. The image URL points to a shared universal avatar when an avatar is set, and
	 * otherwise to attachments/accountId/user/userId/ followed by the photo id and extension.
	 * Features are resolved from the account as described below.
	 */
	@ApiOperation(value = "Get User Infos", notes = "")
	@GetMapping(value = "/info", produces = { "application/json" })
	public ResponseEntity<UserInfosData> getUserInfos()
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

		// Both parameters come from the default account, so every user's image URLs point at the
		// same file host.
		final String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName)
				.getValue();
		final String baseFolder = systemParameterService
				.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
		// Example: host "H" and folder "F" give "H/F/universal-avatars/USER/", to which the
		// avatar's file name is appended.
		final String workingDir = host + "/" + baseFolder + "/universal-avatars/USER/";

		final User user = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormatter.setTimeZone(TimeZone.getTimeZone(user.getAccount().getTimezone()));

		Account account = user.getAccount();
		// Explicit account features win. If there are none, the package's features are used, and
		// with no package either the list stays empty.
		List<String> features = new ArrayList<>();
		if (account.getAccountFeatures() == null || account.getAccountFeatures().isEmpty()) {
			if (account.getAccountPackage() != null) {
				features = account.getAccountPackage().getPackageFeaturesStr();
			}
		} else {
			// On-premise accounts store features in encoded form. Each Features constant is
			// encoded with sha1Encode and the original machine id, and its plain name is returned
			// only if that encoded value is among the account's stored strings.
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				for (Features feature : Features.values()) {
					if (account.getAccountFeaturesStr().contains(
							LicenseValuesCryptor.sha1Encode(feature.name(), licenseConfig.getOriginalMachineId()))) {
						features.add(feature.name());
					}
				}
			} else {
				// Other licence types store plain feature names, which are returned as they are.
				features = account.getAccountFeaturesStr();
			}
		}

		final UserInfosData returnedUserData = new UserInfosData(user.getId().toString(), user.getEmail(), "",
				user.getFullName(), user.getLanguage().getCode(), user.getUserRole().getName(),
				user.getUserRole().getId().toString(), user.getAccount().getName(),
				QacoverageUtils.getUserStatusStr(user.isEnabled()), dateFormatter.format(user.getCreatedAt()),
				user.getAvatar() != null ? workingDir + user.getAvatar().getFileName() :
						host + "/" + baseFolder + "/attachments/" + user.getAccount().getId().toString() + "/user/"
								+ user.getId().toString() + "/" + user.getPhoto().getId() + user.getPhoto().getExtension(),
				user.getTheme().getId().toString(), user.getTheme().getIdentifiant(), features);

		return (new ResponseEntity<>(returnedUserData, HttpStatus.OK));
	}

	/**
	 * Partial update of the connected user: only non-empty fields change, as patchUser applies
	 * them. Checks run in order. The username must be an email and must not belong to another user
	 * of the same account (USED_USERNAME). The language code must exist and the media id must
	 * match stored media. The first failing check returns 400 and nothing is saved.
	 */
	@ApiOperation(value = "Edit User Info", response = MessageResponseData.class, notes = "")
	@PatchMapping(value = "", consumes = { "application/json" }, produces = { "application/json" })
	public ResponseEntity updateUser(@ApiParam(name = "userInfos", value = "User to edit", required = true) @RequestBody UserPatchData userInfosdata) {

		User user = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		String username = userInfosdata.getUsername();
		User existingUser = userService.getUserByEmailAndAccountName(username, user.getAccount().getName());

		if (username != null && !QacoverageUtils.isValidEmail(username)) {
			return new ResponseEntity<>(
					new MessageResponseData(UserControllerResponseMessages.INVALID_USERNAME.name()),
					HttpStatus.BAD_REQUEST);
		}

		// Finding the user itself is not a conflict, so sending one's current email again passes.
		if (existingUser != null && !existingUser.isEqualTo(user)) {
			return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.USED_USERNAME.name()),
					HttpStatus.BAD_REQUEST);
		}

		if (!QacoverageUtils.isNullOrEmpty(userInfosdata.getLanguage())
				&& languageService.getByCode(userInfosdata.getLanguage()) == null) {

			return new ResponseEntity<>(
					new MessageResponseData(AccountControllerResponseMessages.INVALID_LANGUAGE.name()),
					HttpStatus.BAD_REQUEST);
		}

		if (!QacoverageUtils.isNullOrEmpty(userInfosdata.getMediaId())
				&& mediaService.getById(UUID.fromString(userInfosdata.getMediaId())) == null) {

			return new ResponseEntity<>(
					new MessageResponseData(AvatarControllerResponseMessages.INVALID_USER_PHOTO.name()),
					HttpStatus.BAD_REQUEST);
		}

		patchUser(user, userInfosdata);

		return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.USER_UPDATED.name()),
				HttpStatus.OK);
	}

	/**
	 * Applies each non-empty field in turn, then saves the user once at the end.
	 */
	private void patchUser(User user, UserPatchData userInfosdata) {

		if (!QacoverageUtils.isNullOrEmpty(userInfosdata.getFullName())) {
			user.setFullName(userInfosdata.getFullName());
		}
		if (!QacoverageUtils.isNullOrEmpty(userInfosdata.getLanguage())) {
			user.setLanguage(languageService.getByCode(userInfosdata.getLanguage()));
		}
		if (!QacoverageUtils.isNullOrEmpty(userInfosdata.getUsername())) {
			String oldUsername = user.getUsername();
			String newUsername = oldUsername.replace(user.getEmail(), userInfosdata.getUsername());
			user.setUsername(newUsername);
			user.setEmail(userInfosdata.getUsername());
		}

		if (!QacoverageUtils.isNullOrEmpty(userInfosdata.getMediaId())) {
			// A new photo clears the avatar, because getUserInfos shows the avatar whenever one is
			// set and would otherwise hide the photo.
			user.setAvatar(null);
			user.setPhoto(mediaService.getById(UUID.fromString(userInfosdata.getMediaId())));
		}


		userService.save(user);
	}

	/**
	 * Picks a predefined avatar of type USER by its key. An unknown key gives 400 INVALID_AVATAR
	 * and leaves the user unchanged.
	 */
	@ApiOperation(value = "Edit User Avatar", response = MessageResponseData.class, notes = "")
	@PatchMapping(value = "/avatar", produces = { "application/json" })
	public ResponseEntity updateUserAvatar(@ApiParam(required = true) @RequestParam String avatarKey) {

		User user = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		Avatar avatar = avatarService.getByKeyAndType(avatarKey, AvatarTypes.USER);
		if (avatar == null) {
			return new ResponseEntity<>(
					new MessageResponseData(AvatarControllerResponseMessages.INVALID_AVATAR.name()),
					HttpStatus.BAD_REQUEST);
		}

		user.setAvatar(avatar);
		// Mirrors patchUser: through these endpoints a user has either an avatar or a photo, never
		// both.
		user.setPhoto(null);

		userService.save(user);

		return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.USER_UPDATED.name()),
				HttpStatus.OK);
	}

	/**
	 * Sets the connected user's theme from its identifiant. An unknown identifiant gives 400
	 * INVALID_THEME. An IllegalArgumentException thrown by the lookup or the save is mapped to 400
	 * INVALID_DATA.
	 */
	@ApiOperation(value = "Edit User Theme", response = MessageResponseData.class, notes = "")
	@PatchMapping(value = "/theme", produces = { "application/json" })
	public ResponseEntity updateUserTheme(@ApiParam(required = true) @RequestParam String themeIdentifiant) {

		User user = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		try {
			Theme theme = themeService.getByIdentifiant(themeIdentifiant);
			if (theme == null) {
				return new ResponseEntity<>(
						new MessageResponseData(UserControllerResponseMessages.INVALID_THEME.name()),
						HttpStatus.BAD_REQUEST);
			}

			user.setTheme(theme);
			userService.save(user);

		} catch (IllegalArgumentException exception) {

			return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<>(new MessageResponseData(UserControllerResponseMessages.USER_UPDATED.name()),
				HttpStatus.OK);
	}

	/**
	 * Lists every theme as id, name and identifiant. The identifiant is the value updateUserTheme
	 * expects.
	 */
	@ApiOperation(value = "Get   Themes", response = MessageResponseData.class, notes = "")
	@GetMapping(value = "/themes", produces = { "application/json" })
	public ResponseEntity getAllTheme() {

		List<Theme> themes = themeService.getAll();
		List<UserThemeData> returnedData = new ArrayList<>();

		for (Theme theme : themes) {
			returnedData.add(new UserThemeData(theme.getId().toString(), theme.getName(), theme.getIdentifiant()));
		}

		return new ResponseEntity<>(returnedData, HttpStatus.OK);
	}

	/**
	 * Mails the names of every account in which the email is registered, so a user who forgot
	 * their account name can then use loginSaasUser. The whole request body is read as the email
	 * string. An invalid email gives 400, no match gives 404 and a sent mail gives 201.
	 */
	@ApiOperation(value = "Forget account", notes = "Enter username to get accounts by mail")
	@PostMapping(value = "/forget-account", consumes = { "application/json" }, produces = { "application/json" })
	public ResponseEntity forgetAccount(
			@ApiParam(name = "email", value = "User email", required = true) @RequestBody String email)
			throws IOException, TemplateException, URISyntaxException {

		if (!QacoverageUtils.isValidEmail(email)) {
			return new ResponseEntity<>(
					new MessageResponseData(UserControllerResponseMessages.INVALID_EMAIL.name()), HttpStatus.BAD_REQUEST);
		}
		List<User> users = userService.getUsersByEmail(email);
		if (users.isEmpty()) {
			return new ResponseEntity<>(
					new MessageResponseData(UserControllerResponseMessages.USER_ACCOUNT_NOT_FOUND.name()),
					HttpStatus.NOT_FOUND);
		}
		// One name per matching user, in the order the user service returned them.
		List<String> accounts = users.stream().map(User::getAccount).map(Account::getName)
				.collect(Collectors.toList());

		// Only the first matching user's id is passed; every match shares the email that was
		// searched for.
		mailingService.sendMailForgetAccounts(users.get(0).getId(), accounts);

		return new ResponseEntity<>(
				new MessageResponseData(UserControllerResponseMessages.FORGET_ACCOUNT_MAIL_SENT.name()),
				HttpStatus.CREATED);
	}

	/**
	 * Derives the token endpoint on this same server. The current request URI is rebuilt with the
	 * request scheme and the server's local host name and port. It is then cut just before
	 * "/user", and "/oauth/token" is appended. Example: a request path "/api/user/login" yields a
	 * URL ending in "/api/oauth/token", so any context path is kept. It reads the request bound to
	 * the current thread, so it only works while a request is being handled.
	 */
	private String getOAuthUrl() {
		ServletUriComponentsBuilder builder = ServletUriComponentsBuilder.fromCurrentRequestUri();
		HttpServletRequest currentRequest = ((ServletRequestAttributes) RequestContextHolder
				.currentRequestAttributes()).getRequest();
		builder.scheme(currentRequest.getScheme()).host(currentRequest.getLocalName())
				.port(currentRequest.getLocalPort());

		String hostURI = builder.toUriString();
		int positionStart = 0;
		int positionEnd = hostURI.indexOf("/user");

		String urlOAuthTokenEndpoint = hostURI.substring(positionStart, positionEnd) + "/oauth/token";

		return urlOAuthTokenEndpoint;
	}

}
