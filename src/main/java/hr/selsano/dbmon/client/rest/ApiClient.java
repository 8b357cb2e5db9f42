/*
 * Sends a MonitorData snapshot as JSON to the data endpoint of the configured server and prints
 * the outcome to the console. Each call builds a fresh RestTemplate on a buffering request
 * factory. That factory lets an interceptor such as RestLogging read the response body and still
 * leave it for RestTemplate to convert. Failures are printed, not thrown: an error status prints
 * the server's message when the body parses as ApiReturn, and any other exception prints a stack
 * trace.
 */
package hr.selsano.dbmon.client.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import hr.selsano.dbmon.client.entity.MonitorData;
import hr.selsano.dbmon.client.rest.entity.ApiReturn;
import hr.selsano.dbmon.client.rest.utils.RestLogging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * This class is utilized to send data to the server
 */
@Component
public class ApiClient {

  /**
   * Defaults to an empty string when the property is not set.
   */
  @Value("${rest.server.url:}")
  private String restServerUrl;

  public void postMonitorData(MonitorData monitorData) {
    ClientHttpRequestFactory factory = new BufferingClientHttpRequestFactory(new SimpleClientHttpRequestFactory());
    RestTemplate restTemplate = new RestTemplate(factory);
    List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
    interceptors.add(new RestLogging());
    restTemplate.setInterceptors(interceptors);

    String url = this.restServerUrl;
    if (url.charAt(url.length() - 1) != '/') {
      url = url + '/';
    }
    url = url + "data";

    try {
      ResponseEntity<ApiReturn> responseEntity = restTemplate.postForEntity(url, monitorData, ApiReturn.class);
      ApiReturn apiReturn = responseEntity.getBody();
      System.out.println("200 OK, " + apiReturn.getMessage());
    } catch (HttpStatusCodeException e) {
      String responseString = e.getResponseBodyAsString();
      ObjectMapper mapper = new ObjectMapper();
      try {
        final ApiReturn result = mapper.readValue(responseString, ApiReturn.class);
        System.out.println(e.getMessage() + ", " + result.getMessage());
      } catch (IOException e1) {
        System.err.println(e.getMessage());
        e.printStackTrace();
      }
    } catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }
  }

}
