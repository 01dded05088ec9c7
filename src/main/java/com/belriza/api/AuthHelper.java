/*
 * Turns a parameter map into a signed URL: getSignedUrl flattens each entry through addPairs, adds
 * the token, sorts the pairs by raw name, joins them form-encoded, then hands the path and query
 * to sign. All methods are static and share no state.
 */
package com.belriza.api;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds signed request URLs: the parameters and the token form a query sorted by name, and the
 * signature is the hex HMAC-SHA256, under the secret key, of the path, "?" and that query.
 */
public class AuthHelper {

    private static final String ALGORITHM = "HmacSHA256";

    /**
     * Only the path and query are signed; base goes into the returned URL alone, so the host does
     * not change the signature. A null params map signs the token only.
     */
    public static String getSignedUrl(ApiKeystore keystore, String base, String path, Map<String, Object> params) {
        List<String[]> pairs = new ArrayList<String[]>();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                addPairs(pairs, entry.getKey(), entry.getValue());
            }
        }
        pairs.add(new String[] {"token", keystore.getToken()});

        // A stable sort by name keeps the order of a list's values.
        Collections.sort(pairs, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                // Names are compared before encoding, by UTF-16 code unit: "machine[model]" sorts
                // before "machine_id" because '[' (0x5B) is below '_' (0x5F).
                return a[0].compareTo(b[0]);
            }
        });

        StringBuilder query = new StringBuilder();
        for (String[] pair : pairs) {
            if (query.length() > 0) {
                query.append('&');
            }
            // Form encoding turns brackets into %5B and %5D and a space into +.
            query.append(encode(pair[0])).append('=').append(encode(pair[1]));
        }

        // The message uses the same encoded query that the URL carries; the signature parameter is
        // added afterwards and is not itself signed.
        String signature = sign(keystore.getSecretKey(), path + "?" + query);
        return base + path + "?" + query + "&signature=" + signature;
    }

    /**
     * A map becomes name[key]=value, a list or an array name[]=value for each element.
     */
    private static void addPairs(List<String[]> pairs, String name, Object value) {
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                addPairs(pairs, name + "[" + entry.getKey() + "]", entry.getValue());
            }
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) {
                addPairs(pairs, name + "[]", item);
            }
        } else if (value != null && value.getClass().isArray()) {
            // Array reflection also reaches primitive arrays: int[] {2, 1} gives name[]=2, then
            // name[]=1.
            for (int i = 0; i < Array.getLength(value); i++) {
                addPairs(pairs, name + "[]", Array.get(value, i));
            }
        } else {
            // Any other value, null included, becomes its String.valueOf text, so null becomes
            // "null".
            pairs.add(new String[] {name, String.valueOf(value)});
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String secretKey, String message) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), ALGORITHM));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes("UTF-8"))) {
                // Each byte becomes two lowercase hex digits, negative bytes included, so the
                // 32-byte HMAC gives 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
