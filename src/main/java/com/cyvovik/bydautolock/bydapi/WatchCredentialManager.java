package com.cyvovik.bydautolock.bydapi;

import com.cyvovik.bydautolock.storage.StorageManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Reads the vehicle JSON that key issuance stored. */
public final class WatchCredentialManager {

    private WatchCredentialManager() {}

    /**
     * A top-level field of the stored gain/vehicle JSON, or of its cfVechicle object. Null when
     * nothing is stored, the field is absent, or it is not a plain value.
     */
    public static String vehicleField(StorageManager storage, String field) {
        String json = storage.getWatchVehicleJson();
        if (json == null || json.isEmpty()) return null;
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            String value = primitiveAt(root, field);
            JsonElement cf = root.get("cfVechicle");
            if (value == null && cf != null && cf.isJsonObject()) value = primitiveAt(cf.getAsJsonObject(), field);
            return value;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String primitiveAt(JsonObject object, String field) {
        JsonElement e = object.get(field);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }
}
