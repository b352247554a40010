/*
 * Builds and sends the SDK's HTTP calls to the ad server: an info fetch, an impression record and
 * a finished record. Each public entry point picks a base URL from DebugFlags.environment,
 * collects its parameters in insertion order in a LinkedHashMap, and hands them to request.
 * request blocks the calling thread for one exchange and returns an ApiResponse. GET parameters
 * become a query string or slash-separated path segments via buildQuery, while POST and PUT send
 * them as a JSON body built by toJson. Exceptions are caught inside request and show up as
 * statusCode -2.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import com.core.net.TlsSocketFactory;
import com.common.util.AppUtils;

public class AdfurikunApi {
    /**
     * Host for getinfo, chosen from DebugFlags.environment; 0, 2 and any other unlisted value
     * share the default address, so only 1, 3 and 4 select a named host.
     */
    public static String getBaseUrl() {
        String baseUrl;
        switch (DebugFlags.environment) {
            case 0:
                baseUrl = "https://203.0.113.10/";
                break;
            case 1:
                baseUrl = "https://adreward.example/";
                break;
            case 3:
                baseUrl = "https://api-stg.adreward.example/";
                break;
            case 4:
                baseUrl = "https://ginf.adreward.example/";
                break;
            default:
                baseUrl = "https://203.0.113.10/";
                break;
        }
        return baseUrl;
    }

    /**
     * Used by requestInfo when useBaseUrl is false; only environment 0 maps to the address, and
     * every other value, including 3 and 4, goes to the same host as environment 1 in getBaseUrl.
     */
    private static String getLegacyBaseUrl() {
        return DebugFlags.environment == 0 ? "https://203.0.113.10/" : "https://adreward.example/";
    }

    /**
     * Host for rec-impression; it differs from getBaseUrl in environments 1 and 4, while 3 and the
     * default case match it.
     */
    private static String getApiBaseUrl() {
        String baseUrl;
        switch (DebugFlags.environment) {
            case 0:
                baseUrl = "https://203.0.113.10/";
                break;
            case 1:
                baseUrl = "https://api.adreward.example/";
                break;
            case 3:
                baseUrl = "https://api-stg.adreward.example/";
                break;
            case 4:
                baseUrl = "https://i.adreward.example/";
                break;
            default:
                baseUrl = "https://203.0.113.10/";
                break;
        }
        return baseUrl;
    }

    /**
     * Host for rec-finished; environments 1 and 4 both resolve to the same host here, unlike
     * getApiBaseUrl where 4 has its own.
     */
    private static String getRecBaseUrl() {
        String baseUrl;
        switch (DebugFlags.environment) {
            case 0:
                baseUrl = "https://203.0.113.10/";
                break;
            case 1:
                baseUrl = "https://api.adreward.example/";
                break;
            case 3:
                baseUrl = "https://api-stg.adreward.example/";
                break;
            case 4:
                baseUrl = "https://api.adreward.example/";
                break;
            default:
                baseUrl = "https://203.0.113.10/";
                break;
        }
        return baseUrl;
    }

    /**
     * Fills the ad-ID and package macros in both their bracketed and percent-encoded spellings,
     * since the brackets may already be escaped as %5B and %5D. An empty value leaves its macro
     * untouched rather than erasing it. If a replacement throws, the body is returned with
     * whatever replacements finished before the exception.
     */
    public static String replaceAdIdAndPackage(Context context, String body, AdLogger logger) {
        String adIdRealValue = AdfurikunSdk.getAdvertisingId(false);
        String packageRealValue = context.getPackageName();

        try {
            if (!AppUtils.isEmpty(adIdRealValue)) {
                body = body.replace("[ADF_IDFA]", adIdRealValue);
                body = body.replace("%5BADF_IDFA%5D", adIdRealValue); // URLエンコードされたマクロ
            }
            if (!AppUtils.isEmpty(packageRealValue)) {
                body = body.replace("[ADF_PACKAGE]", packageRealValue);
                body = body.replace("%5BADF_PACKAGE%5D", packageRealValue); // URLエンコードされたマクロ
            }
        } catch (Exception e){
            logger.error("adfurikun", "Exception");
            logger.logException("adfurikun", e);
        }
        return body;
    }

    public static ApiResponse requestInfo(String appId, AdLogger logger, String ua, boolean useBaseUrl) {
        String locale = Locale.getDefault().toString();

        String apiUrl = (useBaseUrl ? getBaseUrl() : getLegacyBaseUrl()) + "adreward/api/getinfo/";
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("app_id", appId);
        map.put("locale", locale);
        map.put("ver", "2.20.4");

        String deviceId = AdfurikunSdk.getAdvertisingId(false);
        // device_id is sent only when non-blank, so it forms the last path pair when present and
        // is absent otherwise.
        if (!AppUtils.isBlank(deviceId)) {
            map.put("device_id", deviceId);
        }

        logger.debug("adfurikun", ">>>>>>>>>>>>>>>>>getInfo()");
        logger.debug("adfurikun", ">>>>>>>>>>>>>>>>>appId:" + appId);
        logger.debug("adfurikun", ">>>>>>>>>>>>>>>>>locale:" + locale);
        // query false appends the map as path segments after the trailing slash, e.g.
        // getinfo/app_id/a1/locale/ja_JP/ver/2.20.4.
        return request(apiUrl, map, false, logger, ua, true, HttpMethod.GET);
    }

    public static ApiResponse recImpression(String appId, String user_ad_id, AdLogger logger, String user_agent, String uid, String rev, Map<String, String> custom_param) {
        logger.debug("adfurikun", ">>>>>>>>>>>>>>>>>recImpression()");

        // No trailing slash, because query true makes buildQuery start with ?, giving
        // rec-impression?app_id=a1&locale=...
        String url = getApiBaseUrl() + "adreward/api/rec-impression";
        LinkedHashMap<String, String> params = buildParams(appId, user_ad_id, uid, rev, custom_param);

        logger.debug("adfurikun", ">>>>>>>>>>>>>>>>>appId:" + appId);
        logger.debug("adfurikun", ">>>>>>>>>>>>>>>>>user_ad_id:" + user_ad_id);
        return request(url, params, true, logger, user_agent, true, HttpMethod.GET);
    }

    public static ApiResponse recFinished(String appId, String user_ad_id, AdLogger logger, String user_agent, String uid, Map<String, String> custom_param) {
        logger.debug("adfurikun", ">>>>>>>>>>>>>>>>>recFinished()");

        String url = getRecBaseUrl() + "adreward/api/rec-finished/";
        LinkedHashMap<String, String> params = buildParams(appId, user_ad_id, uid, null, custom_param);

        logger.debug("adfurikun", ">>>>>>>>>>>>>>>>>appId:" + appId);
        logger.debug("adfurikun", ">>>>>>>>>>>>>>>>>user_ad_id:" + user_ad_id);
        // query false turns the parameters into path segments, e.g.
        // rec-finished/app_id/a1/locale/xx/user_ad_id/u1/uid/d1.
        return request(url, params, false, logger, user_agent, true, HttpMethod.GET);
    }

    /**
     * Parameters shared by both rec calls, in fixed order: app_id, locale, user_ad_id, uid, then
     * rev if non-empty, then each custom entry with its key prefixed custom_, so {level=3} becomes
     * custom_level=3. The prefix keeps custom keys from overwriting the required ones. recFinished
     * passes null for rev, so it never sends one.
     */
    private static LinkedHashMap<String, String> buildParams(String appId, String user_ad_id, String uid, String rev, Map<String, String> customParams) {
        // 必須パラメータ
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("app_id", appId);
        params.put("locale", MovieUtils.getLocaleCode());
        params.put("user_ad_id", user_ad_id);
        params.put("uid", uid);
        // 動画リワード独自パラメータ(rev)
        if (rev != null && rev.length() > 0) {
            params.put("rev", rev);
        }
        // カスタムパラメータ
        if (customParams != null && customParams.size() > 0) {
            for (Map.Entry<String, String> param : customParams.entrySet()) {
                params.put("custom_" + param.getKey(), param.getValue());
            }
        }

        return params;
    }

    /**
     * The URL first passes through DebugFlags.redirect, which swaps scheme and host for the server
     * named in a system property when one is set. query matters only for GET. POST and PUT put
     * params in a JSON body instead, and DELETE sends no params at all, since neither branch
     * applies to it.
     */
    public static ApiResponse request(final String urlString, final HashMap<String, String> params, boolean query, final AdLogger logger, String userAgent, boolean isLongTimeOut, final HttpMethod method) {
        ApiResponse ret = new ApiResponse();
        HttpURLConnection conn = null;
        BufferedReader br = null;

        try {
            String target = DebugFlags.redirect(urlString);

            if (HttpMethod.GET.equals(method) && params != null && !params.isEmpty()) {
                target += buildQuery(params, query, logger);
            }

            URL url = new URL(target);
            conn = (HttpURLConnection) url.openConnection();

            // Long means 5000 ms and short 2000 ms, applied to both connect and read; every caller
            // in this file passes true.
            if (isLongTimeOut) {
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
            } else {
                conn.setReadTimeout(2000);
                conn.setConnectTimeout(2000);
            }
            conn.setDoInput(true);
            conn.setRequestMethod(toMethodName(method));
            conn.setInstanceFollowRedirects(true);

            // custom SSL socket factory below API 22
            if ("https".equals(url.getProtocol()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(new TlsSocketFactory());
            }

            if (!TextUtils.isEmpty(userAgent)) {
                conn.setRequestProperty("http.useragent", userAgent);
            }

            String params2json = null;
            if (method.equals(HttpMethod.POST) || method.equals(HttpMethod.PUT)) {
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                conn.setRequestProperty("Content-Type", "application/json");
                // for Android 4.3
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    conn.setRequestProperty("Connection", "close");
                }

                // The length is counted in UTF-8 bytes, not chars, because fixed-length streaming
                // must match what is written: "あ" is one char but three bytes. With no params the
                // stream is fixed at 0 bytes.
                int contentLength = 0;
                if (params != null) {
                    params2json = toJson(params, logger);
                }

                if (!TextUtils.isEmpty(params2json)) {
                    contentLength = params2json.getBytes("UTF-8").length;
                }
                // for Content-Length
                conn.setFixedLengthStreamingMode(contentLength);
            } else {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            // All request properties and the streaming mode must be set before this point, because
            // HttpURLConnection rejects them once connected.
            conn.connect();

            if ((method.equals(HttpMethod.POST) || method.equals(HttpMethod.PUT)) && !TextUtils.isEmpty(params2json)) {
                logger.verbose("adfurikun", "*****params = " + params2json);

                PrintStream ps = new PrintStream(conn.getOutputStream());
                ps.print(params2json);
                ps.flush();
                ps.close();
            }

            // レスポンス取得
            br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder buf = new StringBuilder();

            String line;
            while ((line = br.readLine()) != null) {
                buf.append(line);
            }

            // The status code is read after the body. Only 200 copies the body into ret.body; any
            // other code leaves body as the empty default and just logs.
            ret.statusCode = conn.getResponseCode();
            logger.debug("adfurikun", "returnCode=" + ret.statusCode);

            // ステータスコードによる場合わけ
            if (ret.statusCode == HttpURLConnection.HTTP_OK) { // 200
                ret.body = buf.toString();
            } else if (ret.statusCode == HttpURLConnection.HTTP_NOT_FOUND) { // 404
                logger.error("adfurikun", "url not found");
                logger.info("adfurikun", "url not found:" + urlString);
            } else if (ret.statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) { // 408
                logger.error("adfurikun", "HTTP_CLIENT_TIMEOUT");
            } else if (ret.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) { // 400
                logger.error("adfurikun", "HTTP_BAD_REQUEST");
            } else {
                logger.error("adfurikun", "取得時エラー発生");
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException must come before IOException because it is a subclass; in the
            // reverse order the later catch would be unreachable and fail to compile. Every catch
            // sets -2, so callers cannot tell failure kinds apart by code.
            ret.statusCode = -2;
            logger.error("adfurikun", "SocketTimeoutException");
            logger.logException("adfurikun", e);
        } catch (IllegalArgumentException e) {
            ret.statusCode = -2;
            logger.error("adfurikun", "IllegalArgumentException");
            logger.logException("adfurikun", e);
        } catch (IOException e) {
            ret.statusCode = -2;
            logger.error("adfurikun", "IOException");
            logger.logException("adfurikun", e);
        } catch (Exception e) {
            ret.statusCode = -2;
            logger.logException("adfurikun", e);
        } finally {
            AppUtils.closeQuietly(br);
            // conn stays null if the failure came before openConnection, hence the check.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }

    /**
     * Each of the four enum values has its own branch; the final GET fallback is reached only by a
     * value outside them.
     */
    private static String toMethodName(HttpMethod method) {

        if (method.equals(HttpMethod.GET)) {
            return "GET";
        } else if (method.equals(HttpMethod.POST)) {
            return "POST";
        } else if (method.equals(HttpMethod.PUT)) {
            return "PUT";
        } else if (method.equals(HttpMethod.DELETE)) {
            return "DELETE";
        } else {
            return "GET";
        }
    }

    /**
     * Values are URL-encoded in UTF-8 but keys are appended as they are. For example, {app_id=a,
     * uid=b c} gives ?app_id=a&uid=b+c with query true and app_id/a/uid/b+c with query false. A
     * null value makes encode throw, which ends in request's generic catch. It returns null for
     * empty input, but request only calls it with a non-empty map.
     */
    private static String buildQuery(HashMap<String, String> params, boolean query, AdLogger logger) {
        if (params == null || params.isEmpty()) {
            return null;
        }

        boolean isFirst = true;
        StringBuilder buf = new StringBuilder();
        if (query) {
            buf.append("?");
        }

        try {
            for (String key : params.keySet()) {
                String value = params.get(key);

                if (isFirst) {
                    isFirst = false;
                } else {
                    if (query) {
                        buf.append("&");
                    } else {
                        buf.append("/");
                    }
                }

                buf.append(key);
                if (query) {
                    buf.append("=");
                } else {
                    buf.append("/");
                }
                buf.append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            logger.logException("adfurikun", e);
        }
        return buf.toString();
    }

    /**
     * Returns null for an empty map, which request treats as no body with length 0. It also
     * returns null, after logging, if building the JSON fails.
     */
    private static String toJson(HashMap<String, String> params, AdLogger logger) {
        if (params == null || params.isEmpty()) {
            return null;
        }

        String json = null;
        try {
            JSONObject jsonObj = new JSONObject();
            for (String key : params.keySet()) {
                jsonObj.put(key, params.get(key));
            }
            json = jsonObj.toString();
        } catch (Exception e) {
            logger.logException("adfurikun", e);
        }
        return json;
    }

    /**
     * statusCode -2 marks both the untouched default and any caught exception; otherwise it holds
     * the HTTP status. body is filled only on 200.
     */
    public static class ApiResponse {
        public String body = "";
        public JSONArray jsonArray = null;
        public int statusCode = -2;
    }

    enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE
    }
}
