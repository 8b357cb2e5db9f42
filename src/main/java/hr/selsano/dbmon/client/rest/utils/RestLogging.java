/*
 * Logs every REST exchange through a ClientHttpRequestInterceptor. Before the call goes out it
 * logs the method, URI and UTF-8 body, and afterwards the status and body text of the reply, which
 * it hands back unchanged to the RestTemplate.
 */
package hr.selsano.dbmon.client.rest.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StreamUtils;

/**
 * Logs each request and its response. The response body must be buffered, so that RestTemplate
 * can still read it after this.
 */
public class RestLogging implements ClientHttpRequestInterceptor {
    private static Logger LOG = LoggerFactory.getLogger(RestLogging.class);

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        LOG.info("Request {} {}: {}", request.getMethod(), request.getURI(), new String(body, StandardCharsets.UTF_8));
        // The request is sent unchanged, and an IOException from it passes straight through with
        // no response line in the log.
        ClientHttpResponse response = execution.execute(request, body);
        LOG.info("Response {}: {}", response.getStatusCode(), StreamUtils.copyToString(response.getBody(), StandardCharsets.UTF_8));
        return response;
    }
}
