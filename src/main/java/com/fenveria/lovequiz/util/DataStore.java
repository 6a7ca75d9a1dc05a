package com.fenveria.lovequiz.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores SKU details and entitlements, each keyed by its id.
 */
public class DataStore {

    /**
     * Settings are keyed by product id and entitlements by entitlement id. Putting an existing id
     * replaces the earlier entry.
     */
    Map<String, SkuDetails> settings = new HashMap<String, SkuDetails>();
    Map<String, Entitlement> entitlements = new HashMap<String, Entitlement>();

    /**
     * Package-private, so only the util package creates stores.
     */
    DataStore() { }

    /**
     * Returns the ids of entitlements whose type equals the given type, or an empty list if none
     * match. Order follows HashMap iteration.
     */
    List<String> keysFor(String type) {
        List<String> result = new ArrayList<String>();
        for (Entitlement entitlement : entitlements.values()) {
            if (entitlement.getType().equals(type)) {
                result.add(entitlement.getId());
            }
        }
        return result;
    }

    /** Entitlement stored under the given id. **/
    public Entitlement getEntitlement(String sku) {
        // Returns null when no entitlement has that id.
        return entitlements.get(sku);
    }

    /** SKU details stored under the given id. **/
    public SkuDetails getSetting(String sku) {
        // Returns null when no details have that id.
        return settings.get(sku);
    }

    public boolean hasSetting(String settingsId) {
        return settings.containsKey(settingsId);
    }

    /**
     * Returns if id has a entitlement.
     */
    public boolean hasEntitlement(String entitlementId) {
        return entitlements.containsKey(entitlementId);
    }

    void putSetting(SkuDetails sd) {
        settings.put(sd.getProductId(), sd);
    }

    void putEntitlement(Entitlement e) {
        entitlements.put(e.getId(), e);
    }
}
