/*
 * Decodes a Base64 string into text in the named charset, returning an empty string when the
 * charset is unsupported or the input is not valid Base64.
 */
package app.text;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public abstract class Base64Utils {

    /**
     * 根据Base64编码进行解码
     */
    public static String decodeBase64(String message, String charsetName) {
        String result;
        try {
            // Base64 text is ASCII, so its US-ASCII bytes go to the decoder.
            byte[] bytes = Base64.decode(message.getBytes("US-ASCII"), Base64.DEFAULT);
            result = new String(bytes, charsetName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = "";
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            result = "";

        }
        return result;
    }
}
