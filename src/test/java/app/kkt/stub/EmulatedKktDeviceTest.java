/*
 * Sets up a user, stores an EMULATOR profile with null settings and runs a 45.00 sale
 * synchronously through RegisterReceiptTask, with Desk.FARE_ID mapped to one. The receipt must be
 * closed and carry the emulator's fiscal data: receipt number "1", shift 1, fiscal document 1 and
 * the device id "Эмулятор 0001". All three counters read 1, as on a fresh emulated register, which
 * holds because tearDown resets state after every test.
 */
package app.kkt.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.database2.ReceiptDao;
import app.task.RegisterReceiptTask;

import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.Desk;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A sale on the emulated register (a stored EMULATOR profile) is closed with its fiscal data.
 */
@RunWith(RobolectricTestRunner.class)
public class EmulatedKktDeviceTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    @Test
    public void saleIsClosedWithFiscalData() throws Exception {
        Desk.signIn();
        Desk.kkt("kkt-1", KktType.EMULATOR, null);

        // The five-argument constructor adds a map from nomenclature id to a BigDecimal, here
        // Desk.FARE_ID to one.
        RegisterReceiptTask.RegisterReceiptResult result = new RegisterReceiptTask(null, null,
                new BigDecimal("45.00"), null, Collections.singletonMap(Desk.FARE_ID, BigDecimal.ONE)).doInBackground();

        assertTrue(result.isSuccess());
        Receipt receipt = new ReceiptDao().findById(result.getId());
        assertEquals(ReceiptStatus.CLOSED, receipt.getStatus());
        assertEquals("1", receipt.getReceiptNumber());
        assertEquals(Long.valueOf(1), receipt.getShiftNumber());
        assertEquals(Long.valueOf(1), receipt.getFiscalDocumentNumber());
        assertEquals("Эмулятор 0001", receipt.getKkmId());
    }
}
