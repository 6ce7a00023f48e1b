package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The choice field: a tap opens the list, a pick shows its label and reaches the listener; a value
 * set from code is shown but not reported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChoiceSpinnerTest {

    @Test
    public void pickShowsLabelAndNotifies() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TextInputLayout layout = new TextInputLayout(activity);
        EditText input = new TextInputEditText(layout.getContext());
        layout.addView(input);
        activity.setContentView(layout);

        ChoiceSpinner<KktType> spinner = new ChoiceSpinner<>(
                Arrays.asList(KktType.ATOL, KktType.MSPOS, KktType.SHTRIH_M), layout, KktType::name);
        List<KktType> picked = new ArrayList<>();
        spinner.setSelectionListener(picked::add);

        spinner.setSelected(KktType.ATOL);
        assertEquals("ATOL", input.getText().toString());
        assertEquals(0, picked.size());

        input.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(KktType.SHTRIH_M, spinner.getSelected());
        assertEquals("SHTRIH_M", input.getText().toString());
        assertEquals(Arrays.asList(KktType.SHTRIH_M), picked);

        // Items without the selection drop it.
        spinner.setItems(Arrays.asList(KktType.ATOL));
        assertNull(spinner.getSelected());
    }
}
