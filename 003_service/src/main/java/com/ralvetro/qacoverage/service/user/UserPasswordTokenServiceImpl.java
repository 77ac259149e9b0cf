/*
 * Issues password tokens as signed JWTs, stores each one with its user and lifetime, and later
 * finds it by token string or deletes it. The JWT itself carries only an id, a fixed subject and
 * an expiry. Linking a token back to its user therefore depends on the saved row.
 */
package com.ralvetro.qacoverage.service.user;

import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.entity.UserPasswordToken;
import com.ralvetro.qacoverage.persistence.user.repository.UserPasswordTokenRepository;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserPasswordTokenServiceImpl implements UserPasswordTokenService {

	@Autowired
	private UserPasswordTokenRepository userPasswordTokenRepository;

	@Override
	public UserPasswordToken getByToken(String tokenStr) {
		return this.userPasswordTokenRepository.findByToken(tokenStr);
	}

	@Override
	public String createPasswordToken(User user) {
		UserPasswordToken resetPasswordToken = new UserPasswordToken();
		resetPasswordToken.setUser(user);
		// The lifetime is in minutes, because it is added with Calendar.MINUTE below: a token made
		// at 09:00 expires at 09:00 the next day.
		resetPasswordToken.setExpiresIn(1440);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.add(Calendar.MINUTE, resetPasswordToken.getExpiresIn());
		resetPasswordToken.setToken(createJWT(calendar.getTime()));
		// The token is saved before it is returned, so getByToken can find it as soon as the
		// caller hands it out.
		userPasswordTokenRepository.save(resetPasswordToken);
		return resetPasswordToken.getToken();
	}


	public String createJWT(Date expiresInDate) {
		// a random id keeps tokens unique and unguessable
		return Jwts.builder()
				.setId(UUID.randomUUID().toString())
				.setSubject("users/TzMUocMF4p")
				.setExpiration(expiresInDate)
				.signWith(SignatureAlgorithm.HS256, "CHANGE_ME_JWT_SECRET".getBytes(StandardCharsets.UTF_8))
				.compact();
	}

	@Override
	public void delete(UserPasswordToken resetPasswordToken) {
		userPasswordTokenRepository.delete(resetPasswordToken);
	}
}
