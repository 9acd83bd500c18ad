/*
 * Fetches a JSON AST for an SPL query from a remote HTTP endpoint using basic authentication. A
 * POST sends a JSON body with the query under the key spl and parses the reply into a JSONObject.
 * A GET passes the query as the q parameter and returns the raw text. Both build their connection
 * through setupConnection, and isAvailable probes the endpoint once with a GET and caches the
 * answer.
 */
package com.splunk.commons.ast;

import com.splunk.commons.util.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class JsonAstEndpoint {
  private static final int DEFAULT_TIMEOUT = 2000;
  private String serverUri;
  private String username;
  private String password;

  public JsonAstEndpoint(String serverUri, String username, String password) {
    this.serverUri = serverUri;
    this.username = username;
    this.password = password;
  }

  @Nullable
  private JSONObject getJsonAst(@Nullable JSONObject requestJson) {
    String ast;
    try {
      HttpURLConnection conn = this.setupConnection(serverUri, "POST");
      try (OutputStream os = conn.getOutputStream()) {
        HttpUtils.writeJsonBody(os, requestJson);
      }
      try (InputStream is = conn.getInputStream()) {
        ast = HttpUtils.readAll(is);
      }
      // An IOException yields null, but a body that is not valid JSON throws from the JSONObject
      // constructor, because that exception is not an IOException.
      return new JSONObject(ast);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      return null;
    }
  }

  @Nullable
  public JSONObject getJsonAst(String spl) {
    JSONObject requestBody = new JSONObject();
    requestBody.put("spl", spl);
    return this.getJsonAst(requestBody);
  }

  private boolean checkedAvailability;
  private boolean isAvailable;

  public boolean isAvailable() {
    // The first call decides for good: later setServerUri, setUsername or setPassword calls do not
    // trigger a new probe. Any exception from the probe, including the RuntimeException that
    // getJsonAstViaGet throws, leaves the cached answer false.
    if (checkedAvailability) return isAvailable;
    checkedAvailability = true;
    String result = null;
    try {
      result = this.getJsonAstViaGet("search *");
      isAvailable = result != null;
      return isAvailable;
    } catch (Exception e) {
      isAvailable = result != null;
      return isAvailable;
    }
  }

  @NotNull
  public String getJsonAstViaGet(String spl) {
    try {
      // the query is URL-encoded so that spaces and '&' in it stay part of the parameter
      String requestPath =
          String.format(
              "%1$s?q=%2$s", serverUri, spl == null ? null : URLEncoder.encode(spl, "UTF-8"));
      HttpURLConnection conn = setupConnection(requestPath, "GET");
      conn.connect();
      try (InputStream is = conn.getInputStream()) {
        return HttpUtils.readAll(is);
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
      throw new RuntimeException("error fetching ast json from splunk endpoint", ioe);
    }
  }

  public HttpURLConnection setupConnection(String requestUri, String requestMethod)
      throws IOException {
    URL url = new URL(requestUri);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    HttpUtils.basicAuthentication(conn, username, password);
    // Only the 2000 ms read timeout is set; the connect timeout is left at the connection's
    // default.
    conn.setReadTimeout(DEFAULT_TIMEOUT);
    conn.setRequestMethod(requestMethod);
    // Output is enabled only for POST, because conn.getOutputStream needs it to write the request
    // body.
    if ("POST".equalsIgnoreCase(requestMethod)) {
      conn.setDoOutput(true);
      conn.setDoInput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Accept", "application/json");
    }
    return conn;
  }

  /**
   * @deprecated Use {@link #setServerUri(String)} instead.
   */
  @Deprecated
  public void setDefaultServerUri(String serverUri) {
    this.setServerUri(serverUri);
  }

  public void setServerUri(String serverUri) {
    this.serverUri = serverUri;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
