/*
 * Checks native2unicode on empty input and on ASCII mixed with characters above 0xFF; both must
 * come back unchanged.
 */
package selnebex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Ascii2NativeTest {

    @Test
    public void emptyInputGivesEmptyString() {
        assertEquals("", Ascii2Native.native2unicode(""));
    }

    @Test
    public void charactersAboveFFKeepAllTheirBytes() {
        assertEquals("a地区", Ascii2Native.native2unicode("a地区"));
    }
}
