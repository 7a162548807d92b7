/*
 * Checks StringUtils on fixed inputs: split keeps empty fields, escape writes characters as hex
 * codes after the escape character and unescape reverses it, and deriveCode's result depends on
 * text, time and key.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class StringUtilsTest {
    @Test
    public void splitKeepsEmptyAndLastFields() {
        assertArrayEquals(new String[] {"a", "", "b"}, StringUtils.split("a||b", '|'));
        assertArrayEquals(new String[] {"a", ""}, StringUtils.split("a|", '|'));
        // An empty string yields no fields, not one empty field.
        assertArrayEquals(new String[0], StringUtils.split("", '|'));
    }

    @Test
    public void escapeWritesHexCodesAndUnescapeReversesIt() {
        assertEquals("%41%42", StringUtils.escape("AB", '%'));
        assertEquals("a:b|\u0416", StringUtils.unescape(StringUtils.escape("a:b|\u0416", '~'), '~'));
        assertEquals("plain", StringUtils.unescape("plain", '~'));
    }

    @Test
    public void deriveCodeTakesFourDigitsAndKeysStepBy937() {
        assertEquals(4786, StringUtils.deriveCode("A", 0, 0));
        // Keys 0 and 936 give the same code and 937 a different one, so the key acts in steps of
        // 937.
        assertEquals(4786, StringUtils.deriveCode("A", 0, 936));
        assertNotEquals(4786, StringUtils.deriveCode("A", 0, 937));
        assertNotEquals(4786, StringUtils.deriveCode("A", 1, 0));
    }
}
