package util;

import java.io.ByteArrayOutputStream;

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
                // Only the low byte of each character is written.
                os.write(encoded.charAt(i));

            }
        }
        // The collected bytes are decoded with the platform default charset.
        return os.toString();
    }

}
