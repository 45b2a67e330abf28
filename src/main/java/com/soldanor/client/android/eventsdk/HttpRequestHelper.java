/*
 * Sends HTTP requests through a fresh Apache HttpClient built for each call. postRequest wraps the
 * bytes in an entity and hands off to performRequest, which applies the shared user agent,
 * credentials and extra headers, builds the POST or GET and passes it to execute. execute sets
 * 30-second connect and read timeouts and runs the request. It logs any exception and returns null
 * in that case, and it shuts the client's connection manager down whether or not the call
 * succeeded.
 */
package com.soldanor.client.android.eventsdk;

import android.util.Log;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

final class HttpRequestHelper {

  private static final boolean httpLoggable = 
    Log.isLoggable("HttpRequestHelper", Log.DEBUG);
  
  /**
   * Shared by all requests. Until setUserAgent is called, which EventAPI.configure does, it is
   * null and the client's default agent is used.
   */
  private static String userAgent;
  
  private enum RequestType {
    POST_TYPE,
    GET_TYPE;
  }
  
  private HttpRequestHelper() {
  }
  
  static void setUserAgent(String agent) {
    userAgent = agent;
  }
  
  static HttpResponse postRequest(String url, String username,
          String password, Map<String, String> headers, byte[] data) {
    return performRequest(url, username, password, headers, new ByteArrayEntity(data), 
        RequestType.POST_TYPE);
  }
  
  private static HttpResponse performRequest(String url, String username,
          String password, final Map<String, String> headers, 
          HttpEntity payload, RequestType type) {
    final DefaultHttpClient httpClient = new DefaultHttpClient();
    if (userAgent != null) {
      httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
    }
    // Credentials are registered only when both parts are non-null. They use AuthScope.ANY, so
    // they answer an authentication challenge from any host or realm.
    if (username != null && password != null) {
      httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, 
              new UsernamePasswordCredentials(username, password));
    }
    
    if (headers != null && headers.size() > 0) {
      // The interceptor runs for each request this client sends and adds only headers the request
      // lacks, so a header already on the request wins over the map's value.
      HttpRequestInterceptor interceptor = new HttpRequestInterceptor() {
        public void process(final HttpRequest request, HttpContext context)
        throws HttpException, IOException {
          for (String key: headers.keySet()) {
            if (!request.containsHeader(key)) {
              request.addHeader(key, headers.get(key));
            }
          }
        }
      };
      httpClient.addRequestInterceptor(interceptor);
    }
    
    if (type == RequestType.POST_TYPE) {
      if (httpLoggable) {
        Log.d("HttpRequestHelper", " performRequest POST");
      }
      HttpPost httpPost = new HttpPost(url);
      if (payload != null) {
        httpPost.setEntity(payload);
      }
      return execute(httpClient, httpPost);
    } else if (type == RequestType.GET_TYPE) {
      if (httpLoggable) {
        Log.d("HttpRequestHelper", " performRequest GET");
      }
      HttpGet httpGet = new HttpGet(url);
      return execute(httpClient, httpGet);
    }
    return null;
  }
  
  private static HttpResponse execute(HttpClient httpClient, HttpRequestBase httpRequest) {
    if (httpLoggable) {
      Log.d("HttpRequestHelper", " execute invoked");
    }
    
    // set the timeout values for connecting and read. 
    HttpParams p = httpRequest.getParams();
    // Both values are in milliseconds and are set on the request's own params, so they apply to
    // this request only.
    int timeoutConnection = 30000;
    p.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeoutConnection);
    int timeoutSocket = 30000;
    p.setParameter(CoreConnectionPNames.SO_TIMEOUT, timeoutSocket);
    
    HttpResponse response = null;
    // Any exception, including timeouts and I/O failures, is logged and swallowed, and the caller
    // then gets a null response.
    try {
      response = httpClient.execute(httpRequest);
    }
    catch (Exception ce) {
      Log.e("HttpRequestHelper", "Exception from HttpClient.execute.", ce);
    }
    finally {
      // When HttpClient instance is no longer needed, 
      // shut down the connection manager to ensure
      // immediate deallocation of all system resources
      httpClient.getConnectionManager().shutdown();
      if (httpLoggable) {
        Log.d("HttpRequestHelper", " request completed");
      }
    }
    return response;
  }
}
