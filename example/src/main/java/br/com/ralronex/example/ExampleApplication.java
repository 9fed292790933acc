package br.com.ralronex.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * An application that uses the library: it scans br.com.ralronex, on an in-memory H2 database.
 */
@SpringBootApplication(scanBasePackages = "br.com.ralronex")
public class ExampleApplication {

	/**
	 * Scanning br.com.ralronex also registers the library's beans, such as TokenProvider and the
	 * report properties.
	 */
	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}
}
