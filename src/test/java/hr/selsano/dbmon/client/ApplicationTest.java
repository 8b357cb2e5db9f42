package hr.selsano.dbmon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hr.selsano.dbmon.client.checks.CheckAll;
import hr.selsano.dbmon.client.entity.MonitorData;
import hr.selsano.dbmon.client.enums.RDBMS_STATE;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the program as its users do, with settings given on the command line. Each start runs
 * one pass and posts it.
 */
public class ApplicationTest {

	public static ConfigurableApplicationContext start(String... settings) {

		return SpringApplication.run(Application.class, Arrays.stream(settings).map(s -> "--" + s).toArray(String[]::new));

	}

	public static int closedPort() throws IOException {

		try (ServerSocket socket = new ServerSocket(0)) {

			return socket.getLocalPort();

		}

	}

	@Test
	public void unreachableDatabaseIsNotConnected() throws Exception {

		String closed = "localhost:" + closedPort();

		try (ConfigurableApplicationContext context = start("spring.datasource.url=jdbc:oracle:thin:@//" + closed + "/ORCL", "rest.server.url=http://" + closed)) {

			CheckAll checkAll = context.getBean(CheckAll.class);
			checkAll.check(new Date());
			MonitorData data = checkAll.getMonitorData();

			assertEquals(RDBMS_STATE.NOT_CONNECTED, data.getRdbmsState().getState());
			assertEquals(InetAddress.getLocalHost().getHostName(), data.getRdbmsInstance().getHostName());
			assertEquals("???", data.getRdbmsInstance().getVersion());

		}

	}

}
