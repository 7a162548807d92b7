/*
 * Static helpers shared by the screens: splitting and hex-escaping strings, loading images,
 * blocking the calling thread for a time, deriving a four-digit code from text, and showing an
 * alert. Images that are missing or cannot be read come back as null rather than throwing.
 */
package app.ui;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class StringUtils {
    public static final String[] split(String text, char separator) {
        int length = text.length();
        int count = 0;
        if (length > 0) {
            // A trailing separator closes the last field, so the count is the number of separators
            // plus one. For example, "a||b" gives ["a","","b"], "a|" gives ["a",""] and "" gives
            // an empty array.
            text = text + separator;
            length++;
            for (int i = 0; i < length; i++) {
                if (text.charAt(i) == separator) {
                    count++;
                }
            }
        }
        String[] fields = new String[count];
        int pos = 0;
        int filled = 0;
        String field = "";
        while (pos < length) {
            char ch = text.charAt(pos);
            if (ch == separator) {
                fields[filled] = field;
                filled++;
                field = "";
            } else {
                field = field + ch;
            }
            pos++;
        }
        return fields;
    }

    /** Writes each character as the separator followed by its hex code. */
    public static final String escape(String text, char separator) {
        int length = text.length();
        String escaped = "";
        for (int i = 0; i < length; i++) {
            // Hex digits are lowercase and unpadded: "Az" with '%' gives "%41%7a".
            escaped = escaped + separator + Integer.toHexString(text.charAt(i));
        }
        return escaped;
    }

    /** Reverses escape; text that does not start with the separator is returned unchanged. */
    public static final String unescape(String text, char separator) {
        String result = "";
        String code = "";
        int length = text.length();
        if (length > 0 && text.charAt(0) == separator) {
            // A separator is appended so the last code is flushed, and the loop starts at 1 to
            // skip the leading one; "%41%7a" gives "Az".
            String terminated = text + separator;
            length++;
            for (int i = 1; i < length; i++) {
                char ch = terminated.charAt(i);
                if (ch == separator) {
                    // An empty code, from two adjacent separators, makes parseInt throw
                    // NumberFormatException.
                    result = result + (char) Integer.parseInt(code, 16);
                    code = "";
                } else {
                    code = code + ch;
                }
            }
        } else {
            result = text;
        }
        return result;
    }

    public static final Image loadImage(String path) {
        Image image = null;
        // An empty path gives null without trying to load anything.
        if (path.length() > 0) {
            try {
                image = Image.createImage(path);
            } catch (IOException e) {
            }
        }
        return image;
    }

    public static final void sleep(long millis) {
        // The wait runs on a helper thread that the caller joins, so the caller is blocked for
        // about millis milliseconds.
        Thread sleeper = new Thread() {
            long duration = millis;

            public final void run() {
                try {
                    Thread.sleep(this.duration);
                } catch (InterruptedException e) {
                }
            }
        };
        sleeper.start();
        try {
            // An interrupt ends the wait early with no error reported.
            sleeper.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Example: "A" with time 0 and key 0 gives (1371+65)*9713 = 13947868, and the digits "4786"
     * give 4786. Leading zeros are dropped by parseInt.
     */
    public static final int deriveCode(String text, int time, int key) {
        long value = time + 1371;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            value += text.charAt(i);
        }
        // Integer division means key values from 0 to 936 all give the same factor, 9713.
        value *= (key / 937) + 9713;
        // time is added again after the multiplication, and the string must have at least 5 digits
        // for the substring below.
        String digits = "" + (value + time);
        length = digits.length();
        // Keeps the four digits just before the last one.
        return Integer.parseInt(digits.substring(length - 5, length - 1));
    }

    public static final void showAlert(Display display, String title, String iconPath, String text, AlertType alertType) {
        // An empty or unreadable icon path gives an alert without an image.
        Alert alert = new Alert(title, text, loadImage(iconPath), alertType);
        // The alert stays until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }
}
