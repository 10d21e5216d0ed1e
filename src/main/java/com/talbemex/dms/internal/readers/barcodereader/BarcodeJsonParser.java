/*
 * Parses the JSON that the native barcode reader returns for one frame into Barcode objects and
 * timing entries. Results collect in the instance's lists, so a second parse call appends to the
 * results of the first. Callers check that parse succeeded and that hasBarcodes is true before
 * reading getBarcodes.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import java.util.ArrayList;
import java.util.List;

import barcode.Barcode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeJsonParser {
    private final List<Barcode> barcodes = new ArrayList<>();
    private final List<PerfEntry> perfData = new ArrayList<>();
    private int frameNumber;

    public class PerfEntry {
        int operation;
        int time;
        boolean success;

        PerfEntry() {
        }

        /**
         * Returns false if operation, time or success is missing or not an integer. Fields read
         * before the failure keep their values.
         */
        public boolean parse(JSONObject json) {
            boolean result = true;
            try {
            operation = json.getInt("operation");
            time = json.getInt("time");
            success = json.getInt("success") != 0;
            } catch (JSONException e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }
    }

    BarcodeJsonParser() {
    }

    /**
     * Requires the barcodes, perfdata and frame keys. Barcodes that fromJson turns into null are
     * skipped, as are malformed perf entries. A missing frame key returns false even though
     * barcodes were already added, so hasBarcodes can be true after a failed parse.
     */
    public boolean parse(String jsonString) {
        boolean result = true;
        try {
            JSONObject json = new JSONObject(jsonString);
            JSONArray barcodes = json.getJSONArray("barcodes");
            JSONArray perfData = json.getJSONArray("perfdata");

            for (int i = 0; i < barcodes.length(); i++) {
                JSONObject barcodeJson = barcodes.getJSONObject(i);
                Barcode barcode = Barcode.fromJson(barcodeJson);
                if (barcode != null)
                    this.barcodes.add(barcode);
            }

            for (int i = 0; i < perfData.length(); i++) {
                JSONObject jsonPerfEntry = perfData.getJSONObject(i);
                PerfEntry perfEntry = new PerfEntry();
                if (perfEntry.parse(jsonPerfEntry))
                    this.perfData.add(perfEntry);
            }

            frameNumber = json.getInt("frame");
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    List<Barcode> getBarcodes() {
        return barcodes;
    }

    boolean hasBarcodes() {
        return barcodes.size() != 0;
    }
}
