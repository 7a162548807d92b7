package app.ui;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class StringUtils {
    /**
     * A separator is appended so the last field is kept. "a||b" gives ["a","","b"], "a|" gives
     * ["a",""] and empty input gives an empty array.
     */
    public static final String[] split(String str, char c) {
        int length = str.length();
        int i = 0;
        if (length > 0) {
            str = str + c;
            length++;
            for (int i2 = 0; i2 < length; i2++) {
                if (str.charAt(i2) == c) {
                    i++;
                }
            }
        }
        String[] strArr = new String[i];
        int i3 = 0;
        int i4 = 0;
        String str3 = "";
        while (i3 < length) {
            char charAt = str.charAt(i3);
            if (charAt == c) {
                strArr[i4] = str3;
                i4++;
                str3 = "";
            } else {
                str3 = str3 + charAt;
            }
            i3++;
        }
        return strArr;
    }

    /** Writes each character as the separator followed by its hex code. */
    public static final String escape(String str, char c) {
        int length = str.length();
        String str2 = "";
        for (int i = 0; i < length; i++) {
            // Example: "AB" with '%' gives "%41%42". Codes vary in length, so the separator marks
            // where each one starts.
            str2 = str2 + c + Integer.toHexString(str.charAt(i));
        }
        return str2;
    }

    /** Reverses escape; text that does not start with the separator is returned unchanged. */
    public static final String unescape(String str, char c) {
        String str3 = "";
        String str4 = "";
        int length = str.length();
        if (length > 0 && str.charAt(0) == c) {
            // The appended separator flushes the last code. Two adjacent separators make parseInt
            // read "" and throw NumberFormatException.
            String stringBuffer = str + c;
            length++;
            for (int i = 1; i < length; i++) {
                char charAt = stringBuffer.charAt(i);
                if (charAt == c) {
                    str3 = str3 + (char) Integer.parseInt(str4, 16);
                    str4 = "";
                } else {
                    str4 = str4 + charAt;
                }
            }
        } else {
            str3 = str;
        }
        return str3;
    }

    /**
     * Returns null for an empty path or when the resource cannot be read as an image.
     */
    public static final Image loadImage(String str) {
        Image image = null;
        if (str.length() > 0) {
            try {
                image = Image.createImage(str);
            } catch (IOException e) {
            }
        }
        return image;
    }

    /**
     * Sleeps on a helper thread and joins it. An interrupt is swallowed, so the call can return
     * early.
     */
    public static final void sleep(long j) {
        Thread sleeper = new Thread() {
            long duration = j;

            public final void run() {
                try {
                    Thread.sleep(this.duration);
                } catch (InterruptedException e) {
                }
            }
        };
        sleeper.start();
        try {
            sleeper.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Example: "A" with i 0 and i2 0 gives (1371+65)*9713 = 13947868, and the digits "4786" give
     * 4786. Leading zeros are dropped by parseInt.
     */
    public static final int deriveCode(String str, int i, int i2) {
        long j = i + 1371;
        int length = str.length();
        for (int i3 = 0; i3 < length; i3++) {
            j += str.charAt(i3);
        }
        // Integer division means i2 values from 0 to 936 all give the same factor, 9713.
        j *= (i2 / 937) + 9713;
        String stringBuffer = "" + (j + i);
        length = stringBuffer.length();
        return Integer.parseInt(stringBuffer.substring(length - 5, length - 1));
    }

    public static final void showAlert(Display display, String str, String str2, String str3, AlertType alertType) {
        Alert alert = new Alert(str, str3, loadImage(str2), alertType);
        // The alert stays until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }
}
