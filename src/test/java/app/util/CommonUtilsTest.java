package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Phone numbers as the login screens read them: the typed mask is stripped to digits, which is the
 * login the server and the account list know; text checks that the forms rest on.
 */
public class CommonUtilsTest {

    @Test
    public void stripsPhoneToDigits() {
        assertEquals("79990000001", CommonUtils.stripPhoneChars("+7 (999) 000-00-01"));
        assertEquals("", CommonUtils.stripPhoneChars("+() -"));
        assertNull(CommonUtils.stripPhoneChars(null));
    }

    @Test
    public void textChecks() {
        assertTrue(CommonUtils.isEmpty2("   "));
        assertFalse(CommonUtils.isEmpty2(" 1 "));
        assertTrue(CommonUtils.isIpv4("192.168.0.10"));
        assertFalse(CommonUtils.isIpv4("192.168.0.256"));
    }
}
