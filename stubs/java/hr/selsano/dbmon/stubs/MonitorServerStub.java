/*
 * Stand-in for the monitoring server, where the real one can't be had. Listens on 127.0.0.1 at the
 * port given as its argument, takes the program's JSON at POST /data, prints it, and answers with
 * an ApiReturn body: 200 naming the customer and host received, or 400 when there is no customer.
 */
package hr.selsano.dbmon.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

public class MonitorServerStub {

	public static void main(String[] args) throws IOException {

		start(Integer.parseInt(args[0]));

	}

	public static HttpServer start(int port) throws IOException {

		ObjectMapper mapper = new ObjectMapper();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);

		server.createContext("/data", exchange -> {

			JsonNode data = mapper.readTree(exchange.getRequestBody());
			String customer = data.path("customer").asText();

			System.out.println("Monitor data received: " + data);

			byte[] reply = mapper.writeValueAsBytes(Map.of("message", customer.isEmpty() ? "No customer in the monitor data"
					: "Received the data of " + customer + " from " + data.path("rdbmsInstance").path("hostName").asText()));

			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(customer.isEmpty() ? 400 : 200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();

		});

		server.start();

		System.out.println("Monitoring server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");

		return server;

	}

}
