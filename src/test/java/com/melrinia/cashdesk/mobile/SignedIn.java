package com.melrinia.cashdesk.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.database2.KkmInfoTable;
import app.database2.NomenclatureTable;
import app.database2.OrganizationMemberLinkDao;
import app.database2.OrganizationTable;
import app.database2.TradeObjectDao;
import app.database2.UserDao;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.KkmInfo;
import com.melrinia.cashdesk.mobile.models.KkmStatus;
import com.melrinia.cashdesk.mobile.models.Nomenclature;
import com.melrinia.cashdesk.mobile.models.Organization;
import com.melrinia.cashdesk.mobile.models.PaymentSubject;
import com.melrinia.cashdesk.mobile.models.TaxSystemCode;
import com.melrinia.cashdesk.mobile.models.TradeObject;
import com.melrinia.cashdesk.mobile.models.User;

import backend.BackendServer;

import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.math.BigInteger;
import java.util.Collections;
import java.util.concurrent.Callable;

import json.JsonUtils;

/**
 * The state a cashier reaches after sign-in and the choice of a trade object (the rows the sync
 * stores: user, organization, member link, trade object, a route with its fare), and KKT rows as
 * the KKT list stores them.
 */
public final class SignedIn {

    public static final String ORGANIZATION_ID = "1";
    public static final String TRADE_OBJECT_NAME = "Автобус А 123 ВС 77";
    public static final String ROUTE_NAME = "Маршрут 5";
    public static final String FARE_ID = "501";

    private static BackendServer backend;

    private SignedIn() {
    }

    /**
     * Starts the backend stand-in (seeded from backend-seed.json, which holds the same user,
     * organization and trade object), points the app's server setting at it and stores the rows.
     */
    public static void cashier() throws Exception {
        backend = BackendServer.start(new InputStreamReader(
                SignedIn.class.getResourceAsStream("/backend-seed.json"), StandardCharsets.UTF_8));
        PreferenceAccessor.setString(StringPref.SERVER_URL, backend.getUrl());

        User user = new User();
        user.setId("1001");
        user.setLogin("79990000001");
        user.setLastName("Иванов");
        user.setFirstName("Пётр");
        new UserDao().insert(user);

        Organization organization = new Organization();
        organization.setId(ORGANIZATION_ID);
        organization.setName("ООО «Городской транспорт»");
        organization.setInn("7701234567");
        organization.setTaxSystemList(Collections.singletonList(TaxSystemCode.COMMON));
        new OrganizationTable().insert(organization);

        new OrganizationMemberLinkDao().createLink("1001", ORGANIZATION_ID, "Кассир", BigInteger.ZERO,
                "Водитель", "Пётр", "Иванов", "Сергеевич", "771234567890");

        TradeObject tradeObject = new TradeObject();
        tradeObject.setId("11");
        tradeObject.setName(TRADE_OBJECT_NAME);
        tradeObject.setOrganizationId(ORGANIZATION_ID);
        tradeObject.setAddress("CAR_NUMBER");
        new TradeObjectDao().insert(tradeObject);

        App.getInstance().setCurrentUser(user);
        App.getInstance().setCurrentTradeObject(tradeObject);

        Nomenclature route = new Nomenclature();
        route.setId("500");
        route.setName(ROUTE_NAME);
        route.setGrouped(true);
        route.setPaymentSubject(PaymentSubject.SERVICE);
        new NomenclatureTable().insert(route);

        Nomenclature fare = new Nomenclature();
        fare.setId(FARE_ID);
        fare.setParentId("500");
        fare.setName("Проезд");
        fare.setSellingPrice(new BigDecimal("45.00"));
        fare.setPaymentSubject(PaymentSubject.SERVICE);
        new NomenclatureTable().insert(fare);
    }

    /**
     * Stops the backend stand-in, if one was started.
     */
    public static void signOut() {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    /**
     * A KKT row of the current organization, active and the default, with the given profile.
     */
    public static KkmInfo defaultKkt(String id, String model, KktType type, String settings) {
        KkmInfo kkt = new KkmInfo();
        kkt.setId(id);
        kkt.setOrganizationId(ORGANIZATION_ID);
        kkt.setModel(model);
        kkt.setKkmNumber("0001");
        kkt.setStatus(KkmStatus.ACTIVE);
        kkt.setDefault(true);
        kkt.setProfile(JsonUtils.toJson(new KktProfile(type, settings)));
        new KkmInfoTable().insert(kkt);
        return kkt;
    }

    /**
     * Runs the main looper with short sleeps until the condition gives a non-null, non-false value;
     * returns it, or null when timeoutMs passes first.
     */
    public static <T> T await(long timeoutMs, Callable<T> condition) throws Exception {
        long until = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > until) {
                return null;
            }
            Thread.sleep(50);
        }
    }
}
