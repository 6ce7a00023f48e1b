package app.task;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.CountNomenclatureResponse;
import com.melrinia.cashdesk.mobile.models.Nomenclature;
import com.melrinia.cashdesk.mobile.models.RefsInfo;
import com.melrinia.cashdesk.mobile.models.RefsType;
import com.melrinia.cashdesk.mobile.models.TradeObjectNomenclature;

import java.util.List;

import app.database.UserDatabaseHelper;
import app.database2.NomenclatureTable;
import app.database2.RefsVersionTable;
import app.database2.TradeObjectNomenclatureTable;
import app.request.CountNomenclatureRequest;
import app.request.NomenclatureRequest;

/**
 * Loads one organization's reference data, its nomenclature with the trade object prices, into
 * that organization's database. The server is first asked what changed after the stored version;
 * only when something did is the whole changed range fetched, in a single request. The end of
 * that range becomes the new stored version.
 */
public class NomenclatureSyncTask extends BaseAsyncTask<Void> {

    private String organizationId;

    public NomenclatureSyncTask(String organizationId) {
        super(false);
        this.organizationId = organizationId;
    }

    @Override
    public Void doInBackground() {
        // The organization's own database, whether or not one of its trade objects is current.
        UserDatabaseHelper database = new UserDatabaseHelper(App.getInstance(), organizationId);
        try {
            RefsVersionTable refsVersionTable = new RefsVersionTable(database);
            RefsInfo refsInfo = refsVersionTable.findInfo(RefsType.NOMENCLATURE);
            Long version = refsInfo == null ? 0L : refsInfo.getVersion();

            CountNomenclatureResponse changes = (CountNomenclatureResponse) new CountNomenclatureRequest(organizationId, version).execute();
            if (changes.getRefSize() == 0) {
                return null;
            }

            List<Nomenclature> nomenclatures = (List<Nomenclature>) new NomenclatureRequest(organizationId,
                    changes.getBeginDateRange(), changes.getEndDateRange()).execute();

            NomenclatureTable nomenclatureTable = new NomenclatureTable(database);
            TradeObjectNomenclatureTable priceTable = new TradeObjectNomenclatureTable(database);
            nomenclatureTable.replaceAll(nomenclatures);
            for (Nomenclature nomenclature : nomenclatures) {
                // A changed entry brings its full set of prices, so the old set is dropped first.
                priceTable.deleteByOrganizationAndNomenclature(organizationId, Long.valueOf(nomenclature.getId()));
                if (nomenclature.getTradeObjectRelations() != null) {
                    for (TradeObjectNomenclature price : nomenclature.getTradeObjectRelations()) {
                        price.setOrganizationId(organizationId);
                        price.setNomenclatureId(Long.valueOf(nomenclature.getId()));
                    }
                    priceTable.replaceAll(nomenclature.getTradeObjectRelations());
                }
            }
            // Entries removed on the server arrive as invisible ones.
            nomenclatureTable.deleteInvisible();

            if (changes.getEndDateRange() != null) {
                if (refsInfo == null) {
                    refsVersionTable.insert(new RefsInfo(null, RefsType.NOMENCLATURE, changes.getEndDateRange()));
                } else {
                    refsVersionTable.update(new RefsInfo(refsInfo.getId(), RefsType.NOMENCLATURE, changes.getEndDateRange()));
                }
            }
            return null;
        } finally {
            database.close();
        }
    }
}
