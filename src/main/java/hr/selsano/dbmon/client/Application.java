/*
 * Runs one monitoring pass once the Spring Boot context has started. It captures the current time
 * and has the check service fill a monitor record for that time. It then posts the record through
 * the REST client.
 */
package hr.selsano.dbmon.client;

import hr.selsano.dbmon.client.checks.CheckAll;
import hr.selsano.dbmon.client.rest.ApiClient;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.Banner;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Application implements CommandLineRunner {
	
	private static Logger LOG = LoggerFactory.getLogger(Application.class);
	
	@Autowired
	CheckAll checkAll;
	
	@Autowired
	ApiClient apiClient;
	
	public void run(String... args) {
		
	    Date date = new Date();
		
		System.out.println("dbmon.client.jre6 (c) Sample Software Ltd.");

		// The same timestamp sets the record's working date and is the reference time for the
		// backup checks; getMonitorData is read only after check returns, because that call builds
		// the record.
		checkAll.check(date);
		
		System.out.println("Posting monitor data");
		apiClient.postMonitorData(checkAll.getMonitorData());

	}

	public static void main(String[] args) {
	    SpringApplication app = new SpringApplication(Application.class);
	    app.setBannerMode(Banner.Mode.OFF);
	    app.run(args);
	}
}
