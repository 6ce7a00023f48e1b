/*
 * Reads a line's price, quantity, title amount and tax codes from its JSON, where the data may
 * come as numeric attribute keys or as named fields. getAttributes folds both forms into one map
 * keyed by integer ids, turning named fields into their ids and the first tax code into a type
 * number. The other getters look in that map first and use the named field only when the id is
 * absent. The map and the tax-code list are each built once and cached, and a failed build leaves
 * null so it is retried on the next call.
 */
package com.galvevik.sdk.entities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineItem extends JsonEntity {
    private HashMap attributeMap;
    private ArrayList taxCodes;

    public LineItem(JSONObject json) {
        super(json);
    }

    public double getPrice() {
        if (getAttributes() != null && getAttributes().containsKey(1079))
            try { return Double.parseDouble((String)getAttributes().get(1079)); } catch (Exception e) { return 0; }

        return optDouble("Price", 0);
    }

    public double getQuantity() {
        if (getAttributes() != null && getAttributes().containsKey(1023))
            try { return Double.parseDouble((String)getAttributes().get(1023)); } catch (Exception e) { return 0; }

        return optDouble("Quantity", 0);
    }

    public HashMap getAttributes() {
        if (attributeMap == null) {
            try {
                // Assigned before the loop so the nested getTaxCodes call below, which calls back
                // into getAttributes, receives this partly filled map instead of starting another
                // build.
                attributeMap = new HashMap();
                Iterator i = getJson().keys();
                while (i.hasNext()) {
                    String key = (String)i.next();
                    if (!getJson().isNull(key)) {
                        int index = 0;
                        // Numeric keys are stored under their own value, and 0 or negative ones
                        // are skipped. A named key is skipped if its id is already present, while
                        // a numeric key read later overwrites the entry.
                        try { index = Integer.parseInt(key); }
                        catch (NumberFormatException e) {
                            // named keys are mapped onto their numeric attribute ids
                            if (key.equalsIgnoreCase("Title") && !attributeMap.containsKey(1030))
                                index = 1030;
                            else if (key.equalsIgnoreCase("Price") && !attributeMap.containsKey(1079))
                                index = 1079;
                            else if (key.equalsIgnoreCase("Quantity") && !attributeMap.containsKey(1023))
                                index = 1023;
                            else if (key.equalsIgnoreCase("TitleAmount") && !attributeMap.containsKey(1043))
                                index = 1043;
                            else if (key.equalsIgnoreCase("TaxCode") && !attributeMap.containsKey(1199)) {
                                // A TaxCode field is stored as a type number under 1199 rather
                                // than as text. For example, ["VAT1000","VAT0000"] stores "2", and
                                // an unrecognized first code stores nothing.
                                int type = 0;
                                List taxCodes = getTaxCodes();
                                if (taxCodes != null && taxCodes.size() > 0) {
                                    // only the first tax code is taken into account
                                    Iterator it = taxCodes.iterator();
                                    if (it.hasNext()) {
                                        String code = (String)it.next();
                                        if (code.equals("VAT1800") || code.equals("VAT2000"))
                                            type = 1;
                                        else if (code.equals("VAT1000"))
                                            type = 2;
                                        else if (code.equals("VAT2000_12000"))
                                            type = 3;
                                        else if (code.equals("VAT1000_11000"))
                                            type = 4;
                                        else if (code.equals("VAT0000"))
                                            type = 5;
                                        else if (code.equals("VATNA"))
                                            type = 6;
                                        if (type > 0)
                                            attributeMap.put(1199, String.valueOf(type));
                                    }
                                }
                                // Reset so the raw TaxCode value itself is never written to the
                                // map.
                                index = 0;
                            }
                        }
                        // Unrecognized named keys keep index 0 and are dropped.
                        if (index > 0) attributeMap.put(index, getJson().getString(key));
                    }
                }
            }
            catch (JSONException e) { attributeMap = null; }
        }
        return attributeMap;
    }

    public List getTaxCodes() {
        if (taxCodes == null) {
            // The type-number path applies only when the JSON itself has a "1199" key. A type
            // derived from TaxCode alone falls through to reading the TaxCode array. The stored
            // value must parse as an int.
            if (getAttributes() != null && getAttributes().containsKey(1199)
                    && getJson().has(String.valueOf(1199))) {
                taxCodes = new ArrayList(1);
                // For example, {"1199":"3"} gives ["VAT2000_12000"], and any number outside 1 to 6
                // leaves an empty list.
                switch (Integer.parseInt((String)getAttributes().get(1199))) {
                    case 1:
                        // Type 1 maps to one of two codes depending on the current calendar year.
                        if (Calendar.getInstance().get(Calendar.YEAR) >= 2019)
                            taxCodes.add("VAT2000");
                        else
                            taxCodes.add("VAT1800");
                        break;
                    case 2:
                        taxCodes.add("VAT1000");
                        break;
                    case 3:
                        taxCodes.add("VAT2000_12000");
                        break;
                    case 4:
                        taxCodes.add("VAT1000_11000");
                        break;
                    case 5:
                        taxCodes.add("VAT0000");
                        break;
                    case 6:
                        taxCodes.add("VATNA");
                        break;
                }
            }
            else {
                // A missing or non-array TaxCode leaves the field null, so the read is retried on
                // the next call.
                try {
                    JSONArray taxCodes = getJson().getJSONArray("TaxCode");
                    this.taxCodes = new ArrayList(taxCodes.length());
                    for (int i = 0; i < taxCodes.length();  i++) this.taxCodes.add(taxCodes.getString(i));
                }
                catch (JSONException easy) { taxCodes = null; }
            }
        }
        return taxCodes;
    }

    public Double getTitleAmount() {
        try {
            // Unlike price and quantity, a parse failure returns null rather than 0, and a missing
            // value is also null.
            if (getAttributes() != null && getAttributes().containsKey(1043))
                return Double.parseDouble((String)getAttributes().get(1043));

            if (getJson().has("TitleAmount") && !getJson().isNull("TitleAmount"))
                return getJson().getDouble("TitleAmount");
        }
        catch (Exception e) { }
        return null;
    }
}
