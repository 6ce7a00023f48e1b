package app.database2;

import static org.junit.Assert.assertEquals;

import app.database.UserDatabaseHelper;

import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.models.Nomenclature;
import com.melrinia.cashdesk.mobile.preference.BoolPref;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The receipt total rounding preference: with it on, the kopecks of a receipt's total go to the KKT
 * as the receipt's discount; with it off, nothing does.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptRoundingTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    @Test
    public void kopecksOfTheTotalAreDiscountedOnlyWithRoundingOn() {
        ReceiptItemTable items = new ReceiptItemTable(new UserDatabaseHelper(RuntimeEnvironment.getApplication(), "org1"));
        Nomenclature fare = new Nomenclature();
        fare.setId("501");
        fare.setName("Проезд");
        items.createItem("1", fare, new BigDecimal("3"), new BigDecimal("23.45"), "Проезд №1\nМаршрут № 5");

        assertEquals(new BigDecimal("70.35"), items.getTotal("1"));
        assertEquals(0, items.getReceiptTotal("1").signum());

        PreferenceAccessor.setBool(BoolPref.RECEIPT_TOTAL_ROUNDING, true);
        assertEquals(new BigDecimal("0.35"), items.getReceiptTotal("1"));
    }
}
