/*
 * Starts the Spring Boot application, either on its own through main or inside an external servlet
 * container through the servlet initializer. Enables JPA repositories, scheduled tasks and async
 * execution with class-based proxies. Once injection is done, it sets the JVM default time zone
 * from configuration.
 */
package com.ralvetro.qacoverage;

import java.util.TimeZone;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.core.env.Environment;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableJpaRepositories
@EnableScheduling
@EnableAsync(proxyTargetClass = true)
public class QacoverageMainApplication extends SpringBootServletInitializer {
	
	@Value("${deploy.server.timezone}")
	private String serverTimezone;

	/**
	 * Used only for deployment in an external servlet container; main does not go through it.
	 */
	@Override
	protected SpringApplicationBuilder configure(final SpringApplicationBuilder application) {
		return application.sources(QacoverageMainApplication.class);
	}

	@PostConstruct
	void started() {
	  // Runs after injection, so serverTimezone is already set. An unrecognised id gives GMT, and
	  // every later default Date or Calendar in the JVM uses this zone.
	  TimeZone.setDefault(TimeZone.getTimeZone(serverTimezone));
	}

	public static void main(String[] args) {
    
     SpringApplication app = new SpringApplication(QacoverageMainApplication.class);
      app.run(args);
      
  }
	

	Environment env;

}
