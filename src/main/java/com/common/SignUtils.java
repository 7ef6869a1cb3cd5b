/*
 * Builds a canonical text from request parameters and signs it with RSA so the receiver can check
 * the parameters. sign first copies the usable entries into a TreeMap to fix their order, then
 * joins them, decodes the key, signs and Base64-encodes the result. No state is kept between
 * calls.
 */
package com.common;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;
import java.util.TreeMap;

/**
 * RSA signature of request parameters.
 */
public class SignUtils {
    private static final String TAG = "SignUtils";

    /**
     * Leaves out "sign" and empty values, sorts the rest by key, joins them as k1=v1&k2=v2 and
     * signs the UTF-8 bytes with SHA1withRSA, using the PKCS#8 private key given as Base64 text.
     *
     * @return the signature in Base64, or null when the key cannot be used
     */
    public static String sign(String privateKey, Map<String, String> params) {
        // A TreeMap orders keys by natural String order, so {b=2, a=1, sign=x} always gives
        // a=1&b=2, whatever the order of the input map.
        Map<String, String> sorted = new TreeMap<String, String>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!"sign".equals(entry.getKey()) && entry.getValue() != null && entry.getValue().length() > 0) {
                sorted.put(entry.getKey(), entry.getValue());
            }
        }
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            // The separator goes before every pair except the first, so there is no leading or
            // trailing '&'. With no usable entries the signed text is empty.
            if (content.length() > 0) {
                content.append('&');
            }
            content.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            signature.update(content.toString().getBytes(Charset.forName("UTF-8")));
            // NO_WRAP keeps the Base64 on one line, with no newline characters inside the value.
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // A bad key or a missing algorithm is logged and turned into null, so callers must
            // check the result.
            Log.e(TAG, "sign ex=" + e.getMessage());
            return null;
        }
    }
}
