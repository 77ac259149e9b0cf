/*
 * Drives the running server over HTTP and over a STOMP-over-SockJS socket to check sign-in end to
 * end. Each test takes a fresh member or the seeded admin, gets a token from one of the login
 * endpoints, then calls /api/user/info with it to show whether the token is still accepted. Error
 * answers are compared against a whole one-key statusMessage map, so any extra key in the body
 * fails the check. The avatar test inserts a row through AvatarService and deletes it with
 * JdbcTemplate in a finally block, so a failing assertion still leaves no test avatar behind.
 */
package com.ralvetro.qacoverage.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

import com.ralvetro.qacoverage.TestServers;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.enums.AvatarTypes;
import com.ralvetro.qacoverage.service.avatar.AvatarService;

/**
 * B1-B5, B7, B10: token endpoint, sign-in (SaaS and on-premise style), refresh, logout, own
 * profile, and the live sprint board.
 */
class SignInTest extends PlatformTestBase {

	/**
	 * The port the server was started on. connect builds the SockJS URL from it because the STOMP
	 * client does not go through rest.
	 */
	@LocalServerPort
	int port;
	@Autowired
	AvatarService avatarService;
	/**
	 * Deletes the test avatar row directly by its key once the profile test ends.
	 */
	@Autowired
	JdbcTemplate jdbcTemplate;

	@Test
	void tokenEndpointGrantsPasswordAndRefreshToken() throws Exception {
		Member member = newMember();
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("grant_type", "password");
		// The token endpoint takes the username as account name, "@", then email. The answer's
		// user shows the email alone as username.
		form.add("username", member.account() + "@" + member.email());
		form.add("password", PASSWORD);
		// On this call the client credentials go as HTTP Basic. On the refresh call they go as
		// form fields, so both ways are covered.
		Map<?, ?> token = rest.withBasicAuth("qacoverage-client", "qacoverage-secret").postForObject("/api/oauth/token", form, Map.class);
		assertEquals("SAAS", token.get("applicationType"));
		assertEquals(member.email(), ((Map<?, ?>) token.get("user")).get("username"));
		// The same form with a wrong client secret is answered 401, so the client is checked and
		// not only the user's password.
		assertEquals(401, rest.withBasicAuth("qacoverage-client", "wrong").postForEntity("/api/oauth/token", form, Map.class).getStatusCodeValue());

		MultiValueMap<String, String> refresh = new LinkedMultiValueMap<>();
		refresh.add("grant_type", "refresh_token");
		refresh.add("refresh_token", (String) token.get("refresh_token"));
		refresh.add("client_id", "qacoverage-client");
		refresh.add("client_secret", "qacoverage-secret");
		Map<?, ?> refreshed = post("/api/oauth/token", refresh);
		// A refresh must mint a different access token, and the next call shows that the new token
		// is accepted.
		assertNotEquals(token.get("access_token"), refreshed.get("access_token"));
		assertEquals(200, call(HttpMethod.GET, "/api/user/info", (String) refreshed.get("access_token"), null, Map.class).getStatusCodeValue());
	}

	@Test
	void adminLogsInAndWrongInputGetsTheCodesErrors() {
		String token = adminToken();
		Map<?, ?> info = call(HttpMethod.GET, "/api/user/info", token, null, Map.class).getBody();
		assertEquals(ADMIN, info.get("username"));
		assertEquals("ROLE_ADMIN", info.get("userRoleName"));
		// The admin's feature list must include PROJECT.
		assertTrue(((List<?>) info.get("accessibleFeatures")).contains("PROJECT"));

		// Each wrong input has its own code. A wrong password gives WRONG_CREDENTIALS, an unknown
		// account name gives USER_ACCOUNT_NOT_FOUND, a username other than the seeded one gives
		// INVALID_USERNAME, and a body without a password gives INVALID_DATA.
		assertEquals(Map.of("statusMessage", "WRONG_CREDENTIALS"), post("/api/user/login", Map.of("accountName", "qacoverage", "username", ADMIN, "password", "wrong")));
		assertEquals(Map.of("statusMessage", "USER_ACCOUNT_NOT_FOUND"), post("/api/user/login", Map.of("accountName", "none", "username", ADMIN, "password", ADMIN_PASSWORD)));
		assertEquals(Map.of("statusMessage", "INVALID_USERNAME"), post("/api/user/login", Map.of("accountName", "qacoverage", "username", "admin", "password", ADMIN_PASSWORD)));
		assertEquals(Map.of("statusMessage", "INVALID_DATA"), post("/api/user/login", Map.of("accountName", "qacoverage", "username", ADMIN)));
		// With no token at all the answer is a bare 401, not a statusMessage body.
		assertEquals(401, rest.getForEntity("/api/user/info", Map.class).getStatusCodeValue());
	}

	@Test
	void callWithoutTheAuthorityIsRefused() throws Exception {
		String token = token(newMember());
		assertEquals(200, call(HttpMethod.GET, "/api/user/info", token, null, Map.class).getStatusCodeValue());
		// The same token that passed above is refused with 403, not 401. The member is known but
		// lacks the authority for system parameters.
		assertEquals(403, call(HttpMethod.GET, "/api/system-parameters/smtp/account/qacoverage", token, null, Map.class).getStatusCodeValue());
	}

	@Test
	void onPremiseCustomerLogsInByEmailOnly() throws Exception {
		// A member of an ON_PREMISE account. The on-premise login takes no account name, so the
		// server must find the account from the email alone.
		Member member = newMember("ON_PREMISE", 24 * 300, "VIEW_PROJECT");
		ResponseEntity<Map> login = rest.postForEntity("/api/user/on-premise/login", Map.of("username", member.email(), "password", PASSWORD), Map.class);
		assertEquals(201, login.getStatusCodeValue());
		// The account name in the profile matches the member's, which shows the email was enough
		// to pick the account.
		assertEquals(member.account(), call(HttpMethod.GET, "/api/user/info", (String) login.getBody().get("accessToken"), null, Map.class).getBody().get("accountName"));

		assertEquals(Map.of("statusMessage", "WRONG_CREDENTIALS"), post("/api/user/on-premise/login", Map.of("username", member.email(), "password", "wrong")));
		// the seeded account is a SaaS one
		assertEquals(Map.of("statusMessage", "USERNAME_NOT_FOUND"), post("/api/user/on-premise/login", Map.of("username", ADMIN, "password", ADMIN_PASSWORD)));
	}

	@Test
	void refreshGivesANewTokenAndRetiresTheOldOnes() throws Exception {
		Member member = newMember();
		// A SaaS login with account, email and password returns both an access and a refresh
		// token.
		Map<?, ?> login = post("/api/user/login", Map.of("accountName", member.account(), "username", member.email(), "password", PASSWORD));
		Map<?, ?> refreshed = post("/api/user/refresh-token", Map.of("refreshToken", login.get("refreshToken")));
		assertNotEquals(login.get("accessToken"), refreshed.get("accessToken"));
		assertEquals(200, call(HttpMethod.GET, "/api/user/info", (String) refreshed.get("accessToken"), null, Map.class).getStatusCodeValue());
		// After a refresh the old access token is rejected with 401.
		assertEquals(401, call(HttpMethod.GET, "/api/user/info", (String) login.get("accessToken"), null, Map.class).getStatusCodeValue());
		// The old refresh token is rejected too once used: reusing it gives WRONG_CREDENTIALS.
		assertEquals(Map.of("statusMessage", "WRONG_CREDENTIALS"), post("/api/user/refresh-token", Map.of("refreshToken", login.get("refreshToken"))));
		// An empty refresh token counts as missing data, not as wrong credentials.
		assertEquals(Map.of("statusMessage", "INVALID_DATA"), post("/api/user/refresh-token", Map.of("refreshToken", "")));
	}

	@Test
	void logoutRefusesTheOldToken() throws Exception {
		String token = token(newMember());
		assertEquals(Map.of("statusMessage", "USER_LOGGED_OUT"), call(HttpMethod.POST, "/api/user/logout", token, null, Map.class).getBody());
		// The token that logged out is rejected on the next call.
		assertEquals(401, call(HttpMethod.GET, "/api/user/info", token, null, Map.class).getStatusCodeValue());
	}

	@Test
	void profileAvatarAndThemeChangesStick() throws Exception {
		String token = token(newMember());
		List<Map<String, String>> themes = call(HttpMethod.GET, "/api/user/themes", token, null, List.class).getBody();
		// Theme identifiers are sorted before comparing, so the order of the answer does not
		// matter.
		assertEquals(List.of("default", "defaultDark"), themes.stream().map(theme -> theme.get("themeIdentifiant")).sorted().toList());
		// A random key keeps repeated runs from colliding with an avatar row left by an earlier
		// one.
		String avatarKey = unique("ROBOT");
		avatarService.save(new Avatar("robot.png", AvatarTypes.USER, avatarKey));
		try {
			assertEquals(200, call(HttpMethod.PATCH, "/api/user", token, Map.of("fullName", "Renamed User", "language", "fr"), Map.class).getStatusCodeValue());
			assertEquals(200, call(HttpMethod.PATCH, "/api/user/avatar?avatarKey=" + avatarKey, token, null, Map.class).getStatusCodeValue());
			assertEquals(200, call(HttpMethod.PATCH, "/api/user/theme?themeIdentifiant=defaultDark", token, null, Map.class).getStatusCodeValue());
			Map<?, ?> info = call(HttpMethod.GET, "/api/user/info", token, null, Map.class).getBody();
			// The language sent as "fr" comes back as "FR". avatarPath joins the test host, the
			// universal-avatars folder, the avatar type USER and the file name.
			assertEquals(List.of("Renamed User", "FR", "defaultDark", "http://" + TestServers.HOST + ":8021/qacoverage/universal-avatars/USER/robot.png"),
					List.of(info.get("fullName"), info.get("language"), info.get("themeIdentifiant"), info.get("avatarPath")));

			// DEFAULT_PASS names an execution-status avatar, so setting it as a user avatar is
			// refused.
			assertEquals(Map.of("statusMessage", "INVALID_AVATAR"), call(HttpMethod.PATCH, "/api/user/avatar?avatarKey=DEFAULT_PASS", token, null, Map.class).getBody());
			assertEquals(Map.of("statusMessage", "INVALID_THEME"), call(HttpMethod.PATCH, "/api/user/theme?themeIdentifiant=none", token, null, Map.class).getBody());
			// A PATCH carrying only a bad language is checked on its own and refused.
			assertEquals(Map.of("statusMessage", "INVALID_LANGUAGE"), call(HttpMethod.PATCH, "/api/user", token, Map.of("language", "xx"), Map.class).getBody());
		} finally {
			// The user is switched back to DEFAULT_USER before the row is deleted, so the profile
			// no longer refers to the test avatar.
			call(HttpMethod.PATCH, "/api/user/avatar?avatarKey=DEFAULT_USER", token, null, Map.class);
			jdbcTemplate.update("DELETE FROM qacoverage_avatar WHERE avatar_key = ?", avatarKey);
		}
	}

	@Test
	void sprintBoardRelaysMessagesToItsSubscribers() throws Exception {
		String token = token(newMember());
		// a browser on the front end sends its Origin on the SockJS info request (asked here, as the
		// client's own info request goes through HttpURLConnection, which drops Origin) and on the handshake
		HttpHeaders origin = new HttpHeaders();
		origin.setOrigin(APP);
		// The SockJS info request must answer 200 when it carries the front end's Origin.
		assertEquals(200, rest.exchange("/api/sprint-socket/info", HttpMethod.GET, new HttpEntity<>(origin), String.class).getStatusCodeValue());
		// SockJS with the standard WebSocket transport only, so the handshake is a real WebSocket
		// upgrade.
		WebSocketStompClient client = new WebSocketStompClient(new SockJsClient(List.of(new WebSocketTransport(new StandardWebSocketClient()))));
		// Payloads travel as raw text. The frame handler asks for String, so the JSON is compared
		// exactly as sent.
		client.setMessageConverter(new StringMessageConverter());
		// Waits at most 10 seconds for the CONNECTED frame.
		StompSession session = connect(client, token).get(10, TimeUnit.SECONDS);
		// A random sprint id gives a destination no other test listens on.
		String sprint = UUID.randomUUID().toString();
		BlockingQueue<Object> received = new LinkedBlockingQueue<>();
		session.subscribe("/sprint/event/" + sprint, new StompFrameHandler() {
			@Override
			public Type getPayloadType(StompHeaders headers) {
				return String.class;
			}

			@Override
			public void handleFrame(StompHeaders headers, Object payload) {
				received.add(payload);
			}
		});
		Object event = null;
		// The subscription may not be active on the server when the first message arrives. So the
		// message is sent again, up to ten times with a one-second poll each, stopping at the
		// first frame received. The worst case is about ten seconds.
		for (int i = 0; i < 10 && event == null; i++) {
			session.send("/socket/send/sprint/" + sprint, "{\"action\":\"MOVED\"}");
			event = received.poll(1, TimeUnit.SECONDS);
		}
		assertEquals("{\"action\":\"MOVED\"}", event);
		session.disconnect();

		// a token the store no longer holds gets no CONNECTED frame
		call(HttpMethod.POST, "/api/user/logout", token, null, Map.class);
		// After logout the server never answers CONNECT, so the future stays pending and get times
		// out after 3 seconds. A future that failed instead would throw ExecutionException, and
		// the assertion would fail.
		assertThrows(TimeoutException.class, () -> connect(client, token).get(3, TimeUnit.SECONDS));
	}

	/**
	 * The token goes in the STOMP CONNECT frame's Authorization header, not in the HTTP handshake,
	 * which carries only the front end's Origin. The handler adapter is empty, so success or
	 * failure shows only through the returned future.
	 */
	private ListenableFuture<StompSession> connect(WebSocketStompClient client, String token) {
		StompHeaders headers = new StompHeaders();
		headers.add("Authorization", token);
		WebSocketHttpHeaders handshake = new WebSocketHttpHeaders();
		handshake.setOrigin(APP);
		return client.connect("http://127.0.0.1:" + port + "/api/sprint-socket", handshake, headers, new StompSessionHandlerAdapter() {
		});
	}
}
