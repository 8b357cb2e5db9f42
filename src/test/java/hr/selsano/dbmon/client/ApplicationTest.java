package hr.selsano.dbmon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hr.selsano.dbmon.client.checks.CheckAll;
import hr.selsano.dbmon.client.entity.MonitorData;
import hr.selsano.dbmon.client.enums.RDBMS_STATE;

import hr.selsano.dbmon.stubs.OracleStubDriver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the program as its users do, with settings given on the command line. Each start runs
 * one pass and posts it.
 */
public class ApplicationTest {

	public static ConfigurableApplicationContext start(String[] base, String... settings) {

		return SpringApplication.run(Application.class, Stream.concat(Arrays.stream(base), Arrays.stream(settings)).map(s -> "--" + s).toArray(String[]::new));

	}

	/**
	 * Settings for the Oracle stand-in with the example data and then the given statements, and a
	 * monitoring server that is not there.
	 */
	public static String[] onStub(String... statements) throws IOException {

		Path data = Files.createTempFile("data", ".sql");
		Files.writeString(data, Files.readString(Path.of("stubs/example-data.sql")) + String.join(";\n", statements) + ";\n");

		return new String[] { "spring.datasource.driver-class-name=" + OracleStubDriver.class.getName(), "spring.datasource.url=jdbc:oraclestub:" + data, "rest.server.url=http://localhost:" + closedPort() };

	}

	public static int closedPort() throws IOException {

		try (ServerSocket socket = new ServerSocket(0)) {

			return socket.getLocalPort();

		}

	}

	@Test
	public void unreachableDatabaseIsNotConnected() throws Exception {

		String closed = "localhost:" + closedPort();

		try (ConfigurableApplicationContext context = start(new String[0], "spring.datasource.url=jdbc:oracle:thin:@//" + closed + "/ORCL", "rest.server.url=http://" + closed)) {

			CheckAll checkAll = context.getBean(CheckAll.class);
			checkAll.check(new Date());
			MonitorData data = checkAll.getMonitorData();

			assertEquals(RDBMS_STATE.NOT_CONNECTED, data.getRdbmsState().getState());
			assertEquals(InetAddress.getLocalHost().getHostName(), data.getRdbmsInstance().getHostName());
			assertEquals("???", data.getRdbmsInstance().getVersion());

		}

	}

}
