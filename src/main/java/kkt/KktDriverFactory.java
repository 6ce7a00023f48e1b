package kkt;

import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;

import app.kkt.CashboxKktDriver;
import app.kkt.mspos.MsposFiscalDriver;
import app.kkt.settings.AtolKkt;
import app.kkt.stub.EmulatedKktDevice;
import app.kkt.stub.UnsupportedKktException;
import app.kkt2.SalutKktDriver;
import belnerix.BelnerixKktDriver;
import fiscal.processing.FiscalProcessingKkt;

/**
 * Builds the driver for a stored KKT profile. Drivers connect in their constructors, so the result
 * is ready for use and must be closed by its owner. Types without a driver (Shtrih-M, Azur POS,
 * Retail, RR-Electro) fail as not supported.
 */
public final class KktDriverFactory {

    private KktDriverFactory() {
    }

    public static KkmDriver create(KktProfile profile) throws Exception {
        switch (profile.getKktType()) {
            case EMULATOR:
                return new EmulatedKktDevice();
            case ATOL:
                return new AtolKkt(profile);
            case PRINETEC:
                return new CashboxKktDriver(profile);
            case MSPOS:
                return new MsposFiscalDriver(profile);
            case SALUT:
                return new SalutKktDriver(profile);
            case BELNERIX:
                return new BelnerixKktDriver(profile);
            case FISCAL_PROCESSING:
                return new FiscalProcessingKkt(profile);
            default:
                throw new UnsupportedKktException();
        }
    }
}
