package hr.selsano.dbmon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hr.selsano.dbmon.client.checks.CheckAll;
import hr.selsano.dbmon.client.entity.MonitorData;
import hr.selsano.dbmon.client.enums.RDBMS_STATE;

import hr.selsano.dbmon.stubs.MonitorServerStub;
import hr.selsano.dbmon.stubs.OracleStubDriver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the program as its users do, with settings given on the command line. Each start runs
 * one pass and posts it.
 */
@ExtendWith(OutputCaptureExtension.class)
public class ApplicationTest {

	/**
	 * Settings given later replace earlier ones. The monitoring server is not there, unless the
	 * settings name one.
	 */
	public static ConfigurableApplicationContext start(String[] base, String... settings) throws IOException {

		// The default server URL points at a port that was just released, so a post fails fast
		// unless a setting replaces it.
		Map<String, String> args = new LinkedHashMap<String, String>(Map.of("rest.server.url", "--rest.server.url=http://localhost:" + closedPort()));
		// A key is the text before the first '=', so 'rest.customer=ACME' replaces any earlier
		// rest.customer value while that key keeps its first position in the map.
		Stream.concat(Arrays.stream(base), Arrays.stream(settings)).forEach(setting -> args.put(setting.split("=")[0], "--" + setting));

		return SpringApplication.run(Application.class, args.values().toArray(new String[0]));

	}

	/**
	 * Settings for the Oracle stand-in with the example data and then the given statements.
	 */
	public static String[] onStub(String... statements) throws IOException {

		// Each call gets its own data script in a new temp file, and the stub URL ends with its
		// path.
		Path data = Files.createTempFile("data", ".sql");
		Files.writeString(data, Files.readString(Path.of("stubs/example-data.sql")) + String.join(";\n", statements) + ";\n");

		return new String[] { "spring.datasource.driver-class-name=" + OracleStubDriver.class.getName(), "spring.datasource.url=jdbc:oraclestub:" + data };

	}

	/**
	 * Binding port 0 lets the system pick a free port, and the socket closes when the try ends,
	 * leaving nothing listening there.
	 */
	private static int closedPort() throws IOException {

		try (ServerSocket socket = new ServerSocket(0)) {

			return socket.getLocalPort();

		}

	}

	@Test
	public void unreachableDatabaseIsNotConnected() throws Exception {

		String closed = "localhost:" + closedPort();

		try (ConfigurableApplicationContext context = start(new String[0], "spring.datasource.url=jdbc:oracle:thin:@//" + closed + "/ORCL")) {

			CheckAll checkAll = context.getBean(CheckAll.class);
			checkAll.check(new Date());
			MonitorData data = checkAll.getMonitorData();

			// With the database unreachable, the pass still fills in the instance, using the local
			// host name and '???' as the version.
			assertEquals(RDBMS_STATE.NOT_CONNECTED, data.getRdbmsState().getState());
			assertEquals(InetAddress.getLocalHost().getHostName(), data.getRdbmsInstance().getHostName());
			assertEquals("???", data.getRdbmsInstance().getVersion());

		}

	}

	@Test
	public void passIsPostedToTheServer(CapturedOutput output) throws Exception {

		HttpServer server = MonitorServerStub.start(0);

		try {

			start(onStub(), "rest.server.url=http://localhost:" + server.getAddress().getPort(), "rest.customer=ACME").close();

			assertTrue(output.getOut().contains("200 OK, Received the data of ACME from dbhost1"));
			// The posted date is the working date, so its time part is midnight in the dd.MM.yyyy
			// HH:mm:ss form.
			assertTrue(output.getOut().matches("(?s).*received: \\{\"customer\":\"ACME\",\"date\":\"\\d\\d\\.\\d\\d\\.\\d{4} 00:00:00\".*"));
			assertTrue(output.getOut().contains("\"rdbmsState\":{\"state\":\"OK\""));

		} finally {

			server.stop(0);

		}

	}

	@Test
	public void errorReplyIsPrinted(CapturedOutput output) throws Exception {

		HttpServer server = MonitorServerStub.start(0);

		try {

			start(onStub(), "rest.server.url=http://localhost:" + server.getAddress().getPort() + "/").close();

			assertTrue(output.getOut().contains("400 Bad Request"));
			assertTrue(output.getOut().contains(", No customer in the monitor data"));

		} finally {

			server.stop(0);

		}

	}

}
