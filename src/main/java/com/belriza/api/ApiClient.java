/*
 * Wraps an Apache HttpClient to call a JSON HTTP API. Each endpoint method builds a parameter map
 * and passes it to callJSONAPI or sendRequest. Those merge it over defaultParams, sign the URL
 * through AuthHelper with this object as the key source, and run it on the shared client built in
 * the constructor. callJSONAPI then reads the body and parses it into a ServerResponse. setToken,
 * setSecretKey and the default-parameter setters change state that every later request reads.
 */
package com.belriza.api;

import android.util.Log;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CheckCapacityResponse;
import com.belriza.api.model.CreateSessionResponse;
import com.belriza.api.model.ServerResponse;
import com.belriza.api.model.TestMachinesResponse;
import com.belriza.sdk.Config;
import com.belriza.sdk.VoxelAppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLProtocolException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ApiKeystore so the signing step can read the token and secret key from this instance.
 */
public class ApiClient implements ApiKeystore {

    public static final String TAG = ApiClient.class.getSimpleName();

    public static final String DEFAULT_HOST = "sdk-host.example";
    /**
     * In milliseconds; initHttpClient uses it for both the connect timeout and the socket read
     * timeout.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 5000;

    // private for convenience, considered constant
    private String host;
    /**
     * Always written into the URL by getURLBase, so the scheme default ports registered in
     * initHttpClient never apply.
     */
    private int port;
    private boolean useSSL;

    // Connection manager
    private ClientConnectionManager connectionManager;
    /**
     * Built once in initHttpClient and shared by every request, together with its pooled
     * thread-safe connection manager.
     */
    private DefaultHttpClient client;

    // Token used to perform signed requests
    private String token;

    // Secret key used to generated signed requests
    private String secretKey;

    /**
     * Copied under each request's own parameters in sendRequest. A request key with the same name
     * wins: after setFormFactor(2), getCheckCapacity(null, "tablet") sends form_factor=tablet.
     */
    private Map<String, Object> defaultParams;

    /**
     * Socket buffer size in bytes (16384), passed to HttpConnectionParams.
     */
    private static final int BUFFER_SIZE = 16 * 1024;


    public ApiClient() {
        this(DEFAULT_HOST, true);
    }

    public ApiClient(String host, boolean useSSL) {
        // The port follows the scheme: true gives 443, false gives 80.
        this(host, useSSL ? 443 : 80, useSSL);

    }

    public ApiClient(String host, int port, boolean useSSL) {
        this.host = host;
        this.port = port;
        this.useSSL = useSSL;
        // Must exist before any setter or request runs; "platform" is sent on every call unless a
        // request supplies its own value.
        defaultParams = new HashMap<String, Object>();
        defaultParams.put("platform", "android");
        initHttpClient();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    @Override
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setDeviceId(String deviceId) {
        // Stored in defaultParams, so every later request carries it; calling again replaces the
        // earlier value.
        defaultParams.put("device_id", deviceId);
    }

    public void setFormFactor(int factor) {
        defaultParams.put("form_factor", factor);
    }

    public void setVersion(String version) {
        defaultParams.put("version", version);
    }

    public void setBundleId(String bundleId) {
        defaultParams.put("client_bundle_id", bundleId);
    }

    /**
     * The machine map is nested under the single key "machine"; like all parameters, it travels
     * only through the signed URL.
     */
    public ServerResponse register(String machineId, Map<String, Object> machineParameters) throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("machine_id", machineId);
        params.put("machine", machineParameters);

        return callJSONAPI(HTTPMethod.POST, "/api/machines/register", params);
    }

    /**
     * Each optional field is added only when the config holds it, so absent fields are not sent at
     * all. A form factor here overrides the default set by setFormFactor, and datacenters are sent
     * as one comma-joined string.
     */
    public CreateSessionResponse createSession(VoxelAppConfig config) throws IOException {

        Map<String, Object> params = new HashMap<String, Object>();
        if ( config.hasCampaignId() )
            params.put( "campaign_id", config.getCampaignId() );

        if ( config.getAppId() != null )
            params.put( "app_id", config.getAppId() );

        if ( config.getEndUserId() != null )
            params.put( "end_user_id", config.getEndUserId() );

        if ( config.getDatacenters() != null )
            params.put( "datacenter", getStringFromList( config.getDatacenters() ) );

        if ( config.getFormFactor() != null )
            params.put( "form_factor", config.getFormFactor() );

        // Save App Data flag
        if ( config.hasSaveAppData() )
            params.put( "save_app_data", config.getSaveAppData() );

        if ( config.hasRecordTouchEvent() )
            params.put( "record_touch_event", config.getRecordTouchEvent() );

        if ( config.hasDisplayPlayback() )
            params.put( "display_playback", config.getDisplayPlayback() );

        return new CreateSessionResponse(callJSONAPI(HTTPMethod.POST, "/app_sessions.json", params));
    }

    public void updateSessionMetrics(long sessionId, String sessionToken, boolean success, Map<String, Object> metrics) throws IOException {

        // Copies metrics rather than writing into the caller's map; metrics must be non-null,
        // because the HashMap copy constructor throws on null. success is sent as the string
        // "true" or "false".
        Map<String, Object> params = new HashMap<String, Object>(metrics);
        params.put("session_token", sessionToken);
        params.put("success", success ? "true" : "false");

        callJSONAPI(HTTPMethod.PUT, "/app_sessions/" + sessionId + "/update_metric", params);
    }

    public TestMachinesResponse getTestMachines() throws IOException {
        return new TestMachinesResponse(callJSONAPI(HTTPMethod.GET, "/api/machines/test_machines", null));
    }

    public CheckCapacityResponse getCheckCapacity(String[] datacenters, String formFactor) throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        if (datacenters != null) {
            // Here datacenter is the raw array, not the comma-joined string that createSession
            // sends.
            params.put("datacenter", datacenters);
        }

        if (formFactor != null) {
            params.put("form_factor", formFactor);
        }

        return new CheckCapacityResponse(callJSONAPI(HTTPMethod.GET, "/api/machines/check_capacity", params));
    }

    public CampaignInfo requestAd() throws IOException {
        return requestAd(null);
    }

    public CampaignInfo requestAd(Map<String, Object> additionalParams) throws IOException {

        // A non-null map is used as is, so the caller's map gains the store entry.
        Map<String, Object> params = additionalParams;
        if (params == null) {
            params = new HashMap<String, Object>();
        }

        params.put("store", Config.getStore());

        ServerResponse response = callJSONAPI(HTTPMethod.GET, "/ad_server/request_ad", params);
        // Returns null after logging the status when the response is not a success, so callers
        // must check for null.
        if (response.isSuccess()) {
            return new CampaignInfo(response.getData());
        } else {
            Log.w(TAG, "Could not retrieve ad, status code " + response.getStatusCode());
            return null;
        }
    }

    /**
     * Sends the request and ignores both the status and the body; the entity is consumed only so
     * its pooled connection is released. Network failures are logged at verbose level and never
     * reach the caller.
     */
    public void reportEvent(Map<String, Object> params) {
        try {
            HttpResponse response = sendRequest(HTTPMethod.POST, "/ad_server/report", params, true);

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                entity.consumeContent();
            }

        } catch (IOException e) {
            Log.v(TAG, "Failed to report " + params);
        }
    }

    public void logSessionEvent(long sessionId, String sessionToken, Map<String, Object> data) {
        // Null data sends nothing; a null session token is still sent.
        if (data == null) {
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("session_token", sessionToken);
        params.put("data", data);

        // For sessionId 42 this yields "/app_sessions/42/log_event".
        final String url = String.format("/app_sessions/%d/log_event", sessionId);
        try {
            callJSONAPI(HTTPMethod.PUT, url, params);
        } catch (IOException e) {
            // Event logging failures are ignored.
        }
    }

    public enum HTTPMethod {
        GET,
        PUT,
        POST,
        DELETE
    }


    /**
     * sends a request against the API
     *
     * @param method HTTP Method
     * @param url    URL
     * @param params Parameters
     * @return a status code and JSON response
     * @throws IOException
     */
    public ServerResponse callJSONAPI(HTTPMethod method, String url, Map<String, Object> params)
            throws IOException {
        // Passes allowSigned as true.
        return callJSONAPI(method, url, params, true);
    }

    public ServerResponse callJSONAPI(HTTPMethod method, String url, Map<String, Object> params, boolean allowSigned)
            throws IOException {

        HttpResponse response = sendRequest(method, url, params, allowSigned);

        int statusCode = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        // Any 4xx or 5xx status yields null data; the body is consumed unread, which releases the
        // connection. Callers tell cases apart by the status code.
        if (statusCode >= 400) {
            if (entity != null) {
                entity.consumeContent();
            }
            return new ServerResponse(statusCode, null);
        }

        // A success or redirect status with no entity also yields null data.
        if (entity == null) {
            return new ServerResponse(statusCode, null);
        }

        // Reads the whole body in 10240-char chunks until read returns -1, decoding it with the
        // platform default charset.
        StringBuffer buffer = new StringBuffer();
        try {
            BufferedReader input = new BufferedReader(new InputStreamReader(entity.getContent()));
            char[] inputBuffer = new char[1024 * 10];
            int len;
            while ((len = input.read(inputBuffer)) >= 0) {
                buffer.append(inputBuffer, 0, len);
            }

        } finally {
            //close the entity stream to prevent leaks
            entity.consumeContent();
        }

        // decode json response
        try {
            // A body that is not a JSON object, such as a JSON array, raises JSONException and
            // yields null data; the status code is still kept.
            JSONObject json = new JSONObject(buffer.toString());
            return new ServerResponse(statusCode, json);
        } catch (JSONException e) {
            return new ServerResponse(statusCode, null);
        }

    }


    public HttpResponse sendRequest(HTTPMethod method, String url, Map<String, Object> params, boolean allowSigned) throws IOException {

        // Works on a copy so defaultParams is never changed by a request.
        Map<String, Object> mergedParams = new HashMap<String, Object>(defaultParams);
        if (params != null) {
            mergedParams.putAll(params);
        }

        // Requests are always signed, whatever allowSigned says.
        String absoluteURL = AuthHelper.getSignedUrl(this, this.getURLBase(), url, mergedParams);

        // No entity is attached for any method, so even POST and PUT send their parameters only in
        // the signed URL.
        HttpRequestBase request;
        switch (method) {
            case POST:
                request = new HttpPost();
                break;

            case GET:
                request = new HttpGet();
                break;

            case PUT:
                request = new HttpPut();
                break;

            case DELETE:
                request = new HttpDelete();
                break;
            // Reached only if HTTPMethod gains a constant without a case here; it is thrown as
            // IOException so callers treat it like a network failure.
            default:
                throw new IOException("Unsupported method: " + method);
        }

        // URI.create throws IllegalArgumentException, not IOException, if the signed URL is
        // malformed.
        request.setURI(URI.create(absoluteURL));

        // Throws IOException once the retry handler gives up. Every caller must consume the
        // returned entity to free the connection, as callJSONAPI and reportEvent do.
        return client.execute(request);
    }

    public HttpClient getHttpClient() {
        return client;
    }

    protected String getURLBase() {
        String protocol = useSSL ? "https" : "http";
        return protocol + "://" + host + ":" + port;
    }

    /**
     * Joins the elements with commas and no trailing comma: ["a","b"] gives "a,b". A null list or
     * null element throws NullPointerException.
     */
    protected String getStringFromList(List<String> strings) {

        StringBuffer buf = new StringBuffer();
        String comma = "";
        for (Object s : strings) {
            buf.append(comma);
            buf.append(s.toString());
            comma = ",";
        }

        return buf.toString();
    }

    /**
     * Only the constructor calls it, so connectionManager is null on the first run.
     */
    private synchronized void initHttpClient() {

        BasicHttpParams params = new BasicHttpParams();

        // Default connection and socket timeout of 5 seconds.
        // Default max connections to 5 per route
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(5));
        HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, BUFFER_SIZE);
        HttpProtocolParams.setUserAgent(params, "Streaming Android Client");

        // Register standard protocols.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // These ports are scheme defaults; getURLBase always names a port explicitly.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
        factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        schemeRegistry.register(new Scheme("https", factory, 443));

        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        if (connectionManager != null) {
            // Shutting down the old manager closes its pooled connections before it is replaced.
            connectionManager.shutdown();
            Log.i(TAG, "Shutting down ClientConnectionManager.");
        }

        // The manager reads the per-route limit of 5 from params, so at most five concurrent
        // connections go to the API host.
        connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);

        // Initialize the HttpClient
        HttpClientParams.setAuthenticating(params, true);
        HttpClientParams.setRedirecting(params, true);
        HttpProtocolParams.setUseExpectContinue(params, false);
        // Client and manager share one params object, so the redirect and expect-continue settings
        // above also apply.
        client = new DefaultHttpClient(connectionManager, params);

        // Retry handler: retries only when the server dropped the connection, at most 3 attempts.
        HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
            public boolean retryRequest(IOException exception, int executionCount,
                                        HttpContext context) {
                // executionCount is the number of attempts made so far. A first failure gives 1
                // and a retry, a second gives 2 and another retry, and a third gives 3 and stops.
                if (executionCount >= 3) {
                    // Do not retry if over max retry count
                    return false;
                }
                if (exception instanceof NoHttpResponseException) {
                    // Retry if the server dropped connection on us
                    Log.w(TAG, "ExecutionCount=" + executionCount + ", NoHttpResponseException in retry handler");
                    return true;
                }
                // An SSL protocol error is only logged under its own message; like every other
                // exception except a dropped connection, it is not retried.
                if (exception instanceof SSLProtocolException) {
                    Log.w(TAG, "ExecutionCount=" + executionCount + ", SSLProtocolException in retry handler");
                } else {
                    Log.w(TAG, "ExecutionCount=" + executionCount + ", Exception in retry handler: " + exception);
                }

                return false;
            }
        };
        // Replaces the client's default retry handler.
        client.setHttpRequestRetryHandler(retryHandler);
    }

}
