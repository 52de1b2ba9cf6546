package selnebex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Ascii2NativeTest {

    @Test
    public void emptyInputGivesEmptyString() {
        assertEquals("", Ascii2Native.native2unicode(""));
    }
}
