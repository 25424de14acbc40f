/*
 * Sends JSON requests through the shared CustomHttpClient and returns the reply as a parsed
 * JSONObject, raw text or an open stream. Each method gets the singleton, sets the same Accept,
 * Content-type, gzip and User-Agent headers, and executes the request. It then logs the cookie
 * names held and wraps the body in GZIPInputStream when the reply says Content-Encoding gzip.
 * Exceptions never reach the caller, who gets null instead. Each failure is logged, and most paths
 * also call Utils.sendConnectionError.
 */
package com.welberia.ebible.httpclients;

import android.os.Build;

import com.welberia.ebible.App;
import com.welberia.ebible.BaseActivity;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonClient {

    public static final String TAG = "JsonClient";

    /**
     * Returns the parsed reply, or null when there is no entity, the body is not valid JSON, or
     * sending or reading fails. A null jsonObjSend sends the POST with no body. JSONException is
     * caught before the general handler, so a malformed reply is only logged and does not raise
     * the connection-error notice.
     */
    public static JSONObject SendHttpPost(String URL, JSONObject jsonObjSend) {
        try {
            // getInstance runs restoreSession on every call, so a saved session cookie goes out
            // with this request.
            CustomHttpClient httpClient = CustomHttpClient.getInstance();
            HttpPost httpPostRequest = new HttpPost(URL);

            httpPostRequest.setHeader("Accept", "application/json");
            httpPostRequest.setHeader("Content-type", "application/json");
            // enable gzip
            httpPostRequest.setHeader("Accept-Encoding", "gzip");
            // set user agent
            httpPostRequest.setHeader("User-Agent", getUserAgent());

            if (jsonObjSend != null) {
                // Encodes the body as UTF-8 explicitly instead of leaving the charset to
                // StringEntity's default.
                StringEntity se = new StringEntity(jsonObjSend.toString(), "UTF-8");
                httpPostRequest.setEntity(se);
                Utils.LOGD(TAG, "POST: " + jsonObjSend.toString());
            }

            Utils.LOGD(TAG, "Sending HTTP request : " + URL);
            long tick = System.currentTimeMillis();
            // The client keeps any cookies the server sets in the singleton's store for later
            // requests. Writing them to preferences is left to CustomHttpClient.saveSession.
            HttpResponse response = httpClient.execute(httpPostRequest);
            // execute returns once the response head arrives, so this time does not include
            // downloading the body.
            Utils.LOGD(TAG, "HTTP response received in " + (System.currentTimeMillis() - tick) + " ms");

            HttpEntity httpEntity = response.getEntity();

            // check saved cookies
            List<Cookie> cookies = httpClient.getCookieStore().getCookies();
            if (cookies.isEmpty()) {
                Utils.LOGD(TAG, "no cookies");
            } else {
                for (int i = 0; i < cookies.size(); i++) {
                    Utils.LOGD(TAG, "Cookie - " + cookies.get(i).getName());
                }
            }

            if (httpEntity != null) {
                InputStream inputStream = httpEntity.getContent();
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                // The header is compared ignoring case. A missing or different encoding reads the
                // body as it is. Building a GZIPInputStream reads the gzip header at once, so a
                // body that is not really gzip throws IOException here and goes to the general
                // handler.
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                }

                String resultString = convertStreamToString(inputStream);

                // An empty body reads as "" and cannot be parsed, so an empty reply ends in the
                // JSONException branch and returns null.
                JSONObject jObj = new JSONObject(resultString);
                Utils.LOGD(TAG, "JSON result : " + jObj.toString());

                inputStream.close();
                httpEntity.consumeContent();
                return jObj;
            }

        } catch (JSONException jse) {
            App.logError(TAG, "invalid returning JSON result", jse);

        } catch (Exception e) {
            Utils.sendConnectionError();
            App.logError(TAG, null, e);
        }
        return null;
    }

    /**
     * Sends the same request as SendHttpPost but returns the body text unparsed, so a reply that
     * is not JSON still comes back as text. Returns null only when there is no entity or something
     * throws. Nothing here throws JSONException, so every failure raises the connection-error
     * notice.
     */
    public static String SendHttpPost_String(String URL, JSONObject jsonObjSend) {
        String jObj = null;
        try {
            CustomHttpClient httpClient = CustomHttpClient.getInstance();
            HttpPost httpPostRequest = new HttpPost(URL);

            httpPostRequest.setHeader("Accept", "application/json");
            httpPostRequest.setHeader("Content-type", "application/json");
            // enable gzip
            httpPostRequest.setHeader("Accept-Encoding", "gzip");
            // set user agent
            httpPostRequest.setHeader("User-Agent", getUserAgent());


            if (jsonObjSend != null) {
                StringEntity se = new StringEntity(jsonObjSend.toString(), "UTF-8");
                httpPostRequest.setEntity(se);
                Utils.LOGD(TAG, "POST: " + jsonObjSend.toString());
            }

            Utils.LOGD(TAG, "Sending HTTP request : " + URL);
            long tick = System.currentTimeMillis();
            HttpResponse response = httpClient.execute(httpPostRequest);
            Utils.LOGD(TAG, "HTTP response received in " + (System.currentTimeMillis() - tick) + " ms");

            HttpEntity httpEntity = response.getEntity();

            // check saved cookies
            List<Cookie> cookies = httpClient.getCookieStore().getCookies();
            if (cookies.isEmpty()) {
                Utils.LOGD(TAG, "no cookies");
            } else {
                for (int i = 0; i < cookies.size(); i++) {
                    Utils.LOGD(TAG, "Cookie - " + cookies.get(i).getName());
                }
            }


            if (httpEntity != null) {
                InputStream inputStream = httpEntity.getContent();
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                }
                // The text ends with a newline after each line, and convertStreamToString has
                // already closed the stream.
                jObj = convertStreamToString(inputStream);
            }

        } catch (Exception e) {
            Utils.sendConnectionError();
            App.logError(TAG, null, e);
        }
        return jObj;
    }


    /**
     * The PUT form of SendHttpPost. It has the same null cases: no entity, invalid JSON (logged
     * only), or any other failure (logged and notified).
     */
    public static JSONObject SendHttpPut(String URL, JSONObject jsonObjSend) {

        try {

            CustomHttpClient httpClient = CustomHttpClient.getInstance();
            HttpPut httpPutRequest = new HttpPut(URL);

            httpPutRequest.setHeader("Accept", "application/json");
            httpPutRequest.setHeader("Content-type", "application/json");
            // enable gzip
            httpPutRequest.setHeader("Accept-Encoding", "gzip");
            // set user agent
            httpPutRequest.setHeader("User-Agent", getUserAgent());


            if (jsonObjSend != null) {
                StringEntity se = new StringEntity(jsonObjSend.toString(), "UTF-8");
                httpPutRequest.setEntity(se);
                Utils.LOGD(TAG, "PUT: " + jsonObjSend.toString());
            }

            Utils.LOGD(TAG, "Sending HTTP request : " + URL);
            long tick = System.currentTimeMillis();
            HttpResponse response = httpClient.execute(httpPutRequest);
            Utils.LOGD(TAG, "HTTP response received in " + (System.currentTimeMillis() - tick) + " ms");

            HttpEntity httpEntity = response.getEntity();
            // check saved cookies
            List<Cookie> cookies = httpClient.getCookieStore().getCookies();
            if (cookies.isEmpty()) {
                Utils.LOGD(TAG, "no cookies");
            } else {
                for (int i = 0; i < cookies.size(); i++) {
                    Utils.LOGD(TAG, " - " + cookies.get(i).getName());
                }
            }

            if (httpEntity != null) {
                InputStream inputStream = httpEntity.getContent();
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                }
                String resultString = convertStreamToString(inputStream);
                inputStream.close();

                JSONObject jObj = new JSONObject(resultString);
                Utils.LOGD(TAG, "JSON : " + jObj.toString());

                httpEntity.consumeContent();
                return jObj;
            }
        } catch (JSONException jse) {
            App.logError(TAG, "invalid returning JSON result", jse);

        } catch (Exception e) {
            Utils.sendConnectionError();
            App.logError(TAG, null, e);
        }
        return null;
    }

    /**
     * Shows the connection-error notice on failure.
     */
    public static String SendHttpGet(String URL) {
        return SendHttpGet(URL, true);
    }

    /**
     * Returns the raw body text or null. Without a network it returns null at once, with no
     * request, log or notice. The flag only decides whether Utils.sendConnectionError runs after a
     * failure; the exception is logged either way.
     */
    public static String SendHttpGet(String URL, boolean withConnectionErrorDialog) {

        try {
            if (!CustomApplication.isNetworkAvailable()) {
                return null;
            }

            CustomHttpClient httpClient = CustomHttpClient.getInstance();
            HttpGet httpGetRequest = new HttpGet(URL);

            // set user agent
            httpGetRequest.setHeader("User-Agent", getUserAgent());
            httpGetRequest.setHeader("Accept", "application/json");
            httpGetRequest.setHeader("Content-type", "application/json");
            httpGetRequest.setHeader("Accept-Encoding", "gzip");

            Utils.LOGD(TAG, "Sending HTTP request : " + URL);
            long tick = System.currentTimeMillis();
            HttpResponse response = httpClient.execute(httpGetRequest);
            Utils.LOGD(TAG, "HTTP response received in " + (System.currentTimeMillis() - tick) + " ms");

            HttpEntity resEntityGet = response.getEntity();

            // check saved cookies
            List<Cookie> cookies = httpClient.getCookieStore().getCookies();
            if (cookies.isEmpty()) {
                Utils.LOGD(TAG, "no cookies");
            } else {
                for (int i = 0; i < cookies.size(); i++) {
                    Utils.LOGD(TAG, " - " + cookies.get(i).getName());
                }
            }

            if (resEntityGet != null) {
                InputStream inputStream = resEntityGet.getContent();
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                }

                String jsonString = convertStreamToString(inputStream);

                inputStream.close();
                resEntityGet.consumeContent();
                return jsonString;
            }
        } catch (Exception e) {
            App.logError(TAG, null, e);
            // Logs first, then shows the notice only if the caller asked for it.
            if (withConnectionErrorDialog) {
                Utils.sendConnectionError();
            }
        }
        return null;
    }

    /**
     * Parses the DELETE reply as JSON. Returns null when there is no entity, when the JSON is
     * invalid (logged only), or on any other failure (logged and notified).
     */
    public static JSONObject SendHttpDelete(String URL) {

        try {

            CustomHttpClient httpClient = CustomHttpClient.getInstance();
            HttpDelete httpDeleteRequest = new HttpDelete(URL);

            // set user agent
            httpDeleteRequest.setHeader("User-Agent", getUserAgent());
            httpDeleteRequest.setHeader("Accept", "application/json");
            httpDeleteRequest.setHeader("Content-type", "application/json");
            httpDeleteRequest.setHeader("Accept-Encoding", "gzip");

            Utils.LOGD(TAG, "Sending HTTP request : " + URL);
            long tick = System.currentTimeMillis();
            HttpResponse response = httpClient.execute(httpDeleteRequest);
            Utils.LOGD(TAG, "HTTP response received in " + (System.currentTimeMillis() - tick) + " ms");

            HttpEntity httpEntity = response.getEntity();

            // check saved cookies
            List<Cookie> cookies = httpClient.getCookieStore().getCookies();
            if (cookies.isEmpty()) {
                Utils.LOGD(TAG, "no cookies");
            } else {
                for (int i = 0; i < cookies.size(); i++) {
                    Utils.LOGD(TAG, " - " + cookies.get(i).getName());
                }
            }

            if (httpEntity != null) {
                InputStream inputStream = httpEntity.getContent();
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                }
                String resultString = convertStreamToString(inputStream);
                inputStream.close();

                JSONObject jObj = new JSONObject(resultString);
                Utils.LOGD(TAG, "JSON : " + jObj.toString());

                httpEntity.consumeContent();
                return jObj;
            }
        } catch (JSONException jse) {
            App.logError(TAG, "invalid returning JSON result", jse);

        } catch (Exception e) {
            Utils.sendConnectionError();
            App.logError(TAG, null, e);
        }
        return null;
    }

    /**
     * Returns the DELETE reply as raw text, or null when there is no entity or the request fails.
     */
    public static String SendHttpDelete_String(String URL) {

        try {

            CustomHttpClient httpClient = CustomHttpClient.getInstance();
            HttpDelete httpDeleteRequest = new HttpDelete(URL);

            // set user agent
            httpDeleteRequest.setHeader("User-Agent", getUserAgent());
            httpDeleteRequest.setHeader("Accept", "application/json");
            httpDeleteRequest.setHeader("Content-type", "application/json");
            httpDeleteRequest.setHeader("Accept-Encoding", "gzip");

            Utils.LOGD(TAG, "Sending HTTP request : " + URL);
            long tick = System.currentTimeMillis();
            HttpResponse response = httpClient.execute(httpDeleteRequest);
            Utils.LOGD(TAG, "HTTP response received in " + (System.currentTimeMillis() - tick) + " ms");

            HttpEntity httpEntity = response.getEntity();

            // check saved cookies
            List<Cookie> cookies = httpClient.getCookieStore().getCookies();
            if (cookies.isEmpty()) {
                Utils.LOGD(TAG, "no cookies");
            } else {
                for (int i = 0; i < cookies.size(); i++) {
                    Utils.LOGD(TAG, " - " + cookies.get(i).getName());
                }
            }

            if (httpEntity != null) {
                InputStream inputStream = httpEntity.getContent();
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                }
                String jObj = convertStreamToString(inputStream);
                inputStream.close();

                Utils.LOGD(TAG, "JSON : " + jObj);
                httpEntity.consumeContent();
                return jObj;
            }
        } catch (Exception e) {
            Utils.sendConnectionError();
            App.logError(TAG, null, e);
        }
        return null;
    }

    /**
     * Reads lines with readLine, which strips \n, \r or \r\n, and adds "\n" after every line. So
     * "a\r\nb" becomes "a\nb\n", and an empty stream gives "". Bytes are decoded with the
     * platform's default charset. On IOException it returns whatever was read so far. The finally
     * block always closes the stream, so callers get it back closed.
     */
    public static String convertStreamToString(InputStream is) {


        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            App.logError(TAG, null, e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                App.logError(TAG, null, e);
            }
        }
        return sb.toString();
    }

    /**
     * Joins "eBible-Android-Client/", the Android OS release and the device form. For example,
     * release "4.4.2" on a phone gives "eBible-Android-Client/4.4.2 (Android Phone)". The version
     * part is the OS release, not the app version.
     */
    public static String getUserAgent() {
        String version = Build.VERSION.RELEASE;
        String ua = "eBible-Android-Client/";
        ua += version + " ";

        if (BaseActivity.isTablet()) {
            ua += "(Android Tablet)";
        } else {
            ua += "(Android Phone)";
        }
         return ua;

    }

	
	/*
     * Returns the response stream without closing it; the caller
     * is responsible for closing it.
	 */

    public static InputStream SendHttpGet_InputStream(String URL) {

        // Unlike SendHttpGet, this has no network check and never reads or consumes the entity, so
        // the response stays open while the caller uses the stream. Returns null when there is no
        // entity or the request fails. A failure is always logged and followed by the
        // connection-error notice.
        try {
            CustomHttpClient httpClient = CustomHttpClient.getInstance();
            HttpGet httpGetRequest = new HttpGet(URL);

            // set user agent
            httpGetRequest.setHeader("User-Agent", getUserAgent());
            httpGetRequest.setHeader("Accept", "application/json");
            httpGetRequest.setHeader("Content-type", "application/json");
            httpGetRequest.setHeader("Accept-Encoding", "gzip");

            Utils.LOGD(TAG, "Sending HTTP request : " + URL);
            long tick = System.currentTimeMillis();
            HttpResponse response = httpClient.execute(httpGetRequest);
            Utils.LOGD(TAG, "HTTP response received in " + (System.currentTimeMillis() - tick) + " ms");
            HttpEntity resEntityGet = response.getEntity();
            // check saved cookies
            List<Cookie> cookies = httpClient.getCookieStore().getCookies();
            if (cookies.isEmpty()) {
                Utils.LOGD(TAG, "no cookies");
            } else {
                for (int i = 0; i < cookies.size(); i++) {
                    Utils.LOGD(TAG, " - " + cookies.get(i).getName());
                }
            }

            if (resEntityGet != null) {
                InputStream inputStream = resEntityGet.getContent();
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                }
                // For a gzip reply the caller gets the GZIPInputStream wrapper, which yields
                // decompressed bytes, and closing it also closes the underlying entity stream.
                return inputStream;
            }
        } catch (Exception e) {
            App.logError(TAG, null, e);
            Utils.sendConnectionError();
        }
        return null;
    }

}
