package util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 *
 * Simple class for decoding Strings on Windows that have spaces in them
 */
public final class UrlDecoder {

    /**
     * Simple decoder.
     *
     * @param encoded
     * @return a decoded string
     */
    public static String decodeUrl(String encoded) {

        ByteArrayOutputStream os = new ByteArrayOutputStream(encoded.length());
        for (int i = 0; i < encoded.length(); i++) {
            // "%41" reads two hex digits and writes byte 0x41, with i left on the second digit. A
            // '%' with fewer than two characters after it throws.
            if (encoded.charAt(i) == '%') {
                i++;
                int val = (Character.digit(encoded.charAt(i++), 16) << 4) +
                          Character.digit(encoded.charAt(i), 16);
                os.write(val);

            } else if (encoded.charAt(i) == '+' && i > 0 && encoded.charAt(i - 1) != '+') {
                os.write(' ');

            } else {
                // Other characters are written as their UTF-8 bytes.
                os.writeBytes(String.valueOf(encoded.charAt(i)).getBytes(StandardCharsets.UTF_8));

            }
        }
        // The collected bytes are decoded as UTF-8, as URLs encode them.
        return os.toString(StandardCharsets.UTF_8);
    }

}
