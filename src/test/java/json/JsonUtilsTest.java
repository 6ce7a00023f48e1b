package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;

import java.util.List;
import java.util.Map;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The JSON the app stores and sends: an enum-bearing model survives a round trip, arrays come back
 * as lists and maps keep their key and value types.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonUtilsTest {

    @Test
    public void roundTripsEnumBearingModel() {
        KktProfile profile = new KktProfile(KktType.SHTRIH_M, "{\"host\":\"127.0.0.1\"}", "30");
        String json = JsonUtils.toJson(profile);
        assertTrue(json.contains("\"SHTRIH_M\""));

        KktProfile read = JsonUtils.fromJson(json, KktProfile.class);
        assertEquals(KktType.SHTRIH_M, read.getKktType());
        assertEquals("{\"host\":\"127.0.0.1\"}", read.getSettings());
        assertEquals("30", read.getGeneralPassword());
    }

    @Test
    public void readsArraysAndMaps() {
        List<KktProfile> list = JsonUtils.fromJson("[{\"kktType\":\"ATOL\"},{\"kktType\":\"MSPOS\"}]", KktProfile.class);
        assertEquals(2, list.size());
        assertEquals(KktType.MSPOS, list.get(1).getKktType());

        Map<String, Integer> map = JsonUtils.fromJson("{\"a\":1,\"b\":2}", String.class, Integer.class);
        assertEquals(Integer.valueOf(2), map.get("b"));
        assertTrue(JsonUtils.toMap("not json", String.class, Integer.class).isEmpty());
    }
}
