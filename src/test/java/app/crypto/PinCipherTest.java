package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.melrinia.cashdesk.mobile.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stored password is readable with the PIN it was saved under, and only with it.
 */
@RunWith(RobolectricTestRunner.class)
public class PinCipherTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    @Test
    public void decryptsWithTheSamePin() {
        String stored = PinCipher.encrypt("2580".toCharArray(), "secret");

        assertEquals("secret", PinCipher.decrypt("2580".toCharArray(), stored));
    }

    @Test
    public void wrongPinFails() {
        String stored = PinCipher.encrypt("2580".toCharArray(), "secret");

        assertThrows(IllegalStateException.class, () -> PinCipher.decrypt("2581".toCharArray(), stored));
    }
}
