package com.solvavel.amzntracker.app.Utils;

import android.content.Context;

import com.solvavel.amzntracker.app.R;
import com.solvavel.amzntracker.app.sync.AuthPreferences;

import org.apache.commons.codec.binary.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs seller-API requests with Signature Version 2 (HmacSHA256) for the active account.
 */
public class Signature {

    private static final String SIGNATURE_METHOD = "HmacSHA256";

    /** A value made only of unreserved characters and %XX escapes has been encoded already. */
    private static final Pattern ENCODED = Pattern.compile("(?:[A-Za-z0-9._~-]|%[0-9A-Fa-f]{2})*");

    /**
     * The complete signed URL: the caller's parameters (raw or already urlEncode'd) with the
     * action, the active account's seller id and auth token, the developer's access key id, the
     * timestamp and the signature over "POST", the host, the path and the sorted query.
     */
    public static String getURL(Context context, String endpoint, String path, String action,
                                Map<String, String> params) {
        AuthPreferences authPreferences = new AuthPreferences(context);
        TreeMap<String, String> query = new TreeMap<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                String value = param.getValue();
                query.put(param.getKey(), ENCODED.matcher(value).matches() ? value : urlEncode(value));
            }
        }
        query.put("Action", urlEncode(action));
        query.put("SellerId", urlEncode(authPreferences.getSellerId()));
        query.put("MWSAuthToken", urlEncode(authPreferences.getAuthToken()));
        query.put("AWSAccessKeyId", urlEncode(context.getString(R.string.mws_access_key_id)));
        query.put("Timestamp", urlEncode(ISO8601.now()));
        query.put("SignatureMethod", SIGNATURE_METHOD);
        query.put("SignatureVersion", "2");

        StringBuilder canonical = new StringBuilder();
        for (Map.Entry<String, String> param : query.entrySet()) {
            if (canonical.length() > 0) {
                canonical.append('&');
            }
            canonical.append(param.getKey()).append('=').append(param.getValue());
        }
        String host;
        try {
            host = new URL(endpoint).getAuthority().toLowerCase();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(endpoint, e);
        }
        String stringToSign = "POST\n" + host + "\n" + path + "\n" + canonical;
        return endpoint + path + "?" + canonical + "&Signature="
                + urlEncode(sign(stringToSign, context.getString(R.string.mws_secret_key)));
    }

    private static String sign(String data, String secretKey) {
        try {
            Mac mac = Mac.getInstance(SIGNATURE_METHOD);
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), SIGNATURE_METHOD));
            return new String(Base64.encodeBase64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 3986: a space is %20, * is %2A and ~ stays as it is. */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8")
                    .replace("+", "%20")
                    .replace("*", "%2A")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Base64 MD5 of the body, sent as a feed's Content-MD5. */
    public static String computeContentMD5Value(String body, Context context)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        return new String(Base64.encodeBase64(md5.digest(body.getBytes("UTF-8"))), "UTF-8");
    }
}
