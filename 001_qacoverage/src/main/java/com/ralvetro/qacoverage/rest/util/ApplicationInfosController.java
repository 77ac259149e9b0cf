/*
 * Serves GET /info/version, returning the injected build.version property as the response body.
 */
package com.ralvetro.qacoverage.rest.util;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ApplicationInfosController {

	
	@Value("${build.version}")
	private String appVersion;
	
	@GetMapping("/info/version")
	public ResponseEntity<String> getAppVersion() {
		// Only a null value gives 404 with the fixed body noVersionFound; any other value is
		// returned with 200.
		if(appVersion != null) {
			return new ResponseEntity<>(appVersion, HttpStatus.OK);
		}else {
			return new ResponseEntity<>("noVersionFound", HttpStatus.NOT_FOUND);
		}
	}
}
