/*
 * Keeps scan counts in a map, along with the time of the last reset and a device id, and persists
 * all three with Java serialization to a file in the app's private "Data" directory. record
 * classifies a payload and raises a total and, when one is known, a sub-count. buildLicenseJson
 * and buildUsageJson turn the map into report sections, and reset clears the counts and stamps the
 * time. restore and persist wrap load and save, and the file path is resolved lazily by whichever
 * of load, save or fileExists runs first.
 */
package usage.metrics;

import android.content.Context;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.payload.RawPayload;
import com.talbemex.dms.readers.BaseReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageTracker {

    /**
     * Holds the three CountTotal keys, the per-symbology keys from the table below, and keys
     * prefixed "DB.".
     */
    HashMap<String, Integer> counts = new HashMap<>();
    long lastResetTime;
    String filePath;
    UUID deviceId = null;

    /**
     * Each entry marked false shares its key with an earlier counted entry: EAN13 with UPCA,
     * DataBar Expanded with DataBar, and ITF Variable with ITF GTIN-14. Both entries raise the
     * shared count, but buildUsageJson reports it once.
     */
    private static final List<SymbologyEntry> symbologies = Arrays.asList(
      new SymbologyEntry(BaseReader.ImageSymbology.Image_1D_UPCA, "upc_ean"),
      new SymbologyEntry(BaseReader.ImageSymbology.Image_1D_EAN13, "upc_ean", false),
      new SymbologyEntry(BaseReader.ImageSymbology.Image_1D_UPCE, "upc-e"),
      new SymbologyEntry(BaseReader.ImageSymbology.Image_1D_EAN8, "ean-8"),
      new SymbologyEntry(BaseReader.ImageSymbology.Image_1D_Code39, "code39"),
      new SymbologyEntry(BaseReader.ImageSymbology.Image_1D_Code128, "code128"),
      new SymbologyEntry(BaseReader.ImageSymbology.Image_1D_DataBar, "databar"),
      new SymbologyEntry(BaseReader.ImageSymbology.Image_1D_DataBar_Expanded, "databar", false),
      new SymbologyEntry(BaseReader.ImageSymbology.Image_QRCode, "qrCode"),
      new SymbologyEntry(BaseReader.ImageSymbology.Image_PDF417, "pdf417"),
      new SymbologyEntry(BaseReader.ImageSymbology.Image_1D_ITF_GTIN_14, "itf"),
      new SymbologyEntry(BaseReader.ImageSymbology.Image_1D_ITF_Variable, "itf", false),
      new SymbologyEntry(BaseReader.AudioSymbology.Audio_Talbemex, "audio")
    );

    /**
     * Reads the values in the order save writes them: the reset time, the count map, then the
     * device id. A failure partway keeps what was read before it, so a valid time followed by a
     * damaged map restores only the time. Fields are changed only for values actually read, so a
     * missing or unreadable file leaves the current state.
     */
    private void load() {
        if (filePath == null || filePath.isEmpty()) {
            initFilePath();
        }

        if (fileExists()) {
            Long restoredResetTime = null;
            HashMap<String, Integer> restoredCounts = null;
            UUID restoredDeviceId = null;
            FileInputStream fis;

            try {
                fis = new FileInputStream(filePath);
                ObjectInputStream ois = new ObjectInputStream(fis);
                restoredResetTime = ois.readLong();
                try {
                    restoredCounts = (HashMap<String, Integer>) ois.readObject();
                    try {
                        restoredDeviceId = (UUID) ois.readObject();
                        ois.close();
                        fis.close();
                    } catch (Exception ex) {
                        // Tolerated; keeps what was read so far
                    }
                } catch (Exception ex) {
                    // Tolerated; keeps what was read so far
                }
            } catch (Exception ex) {
                // Tolerated; nothing is restored
            }

            if (restoredResetTime != null) {
                lastResetTime = restoredResetTime.longValue();
            }

            if (restoredCounts != null) {
                counts = restoredCounts;
            }

            if (restoredDeviceId != null) {
                deviceId = restoredDeviceId;
            }
        }
    }

    private void save() {
        if (filePath == null || filePath.isEmpty()) {
            initFilePath();
        }

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(filePath);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeLong(lastResetTime);
            oos.writeObject(counts);
            // Calling getDeviceId creates an id when none exists, so a saved file always carries
            // one.
            oos.writeObject(getDeviceId());
            oos.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The category is checked in a fixed order: watermark, then audio, then 1D or 2D barcode.
     * Anything else returns false and changes nothing. The total always rises by one, and the
     * sub-count rises only when a sub-key is found, so a symbology missing from the table adds
     * only to its total.
     */
    public boolean record(Payload payload) {

        CpmBase cpm = new CpmBase(payload.getPayloadString());
        String key = null;
        if (cpm.isImageWatermarkGC41() || cpm.isImageWatermarkGC42()) {
            key = "CountTotalWM";
        } else if (cpm.isAudio()) {
            key = "CountTotalAudio";
        } else if (cpm.is1DBarCode() || cpm.is2DBarCode()) {
            key = "CountTotalBC";
        } else {
            return false;
        }

        int countTotal = countOf(key);

        String subkey;
        if (payload.getSymbology() == BaseReader.ImageSymbology.Image_Talbemex) {
            RawPayload rp = new RawPayload(payload);
            // A version of 5 with a base value starting "AB" gives key DB.5.AB, which
            // buildUsageJson later reports as type "5.AB".
            subkey = String.format(Locale.US, "DB.%s.%s", rp.getVersion(), rp.getBaseValue().substring(0, 2));
        } else {
            subkey = findCountKey(payload.getSymbology());
        }

        if (subkey != null) {
            int countSubkey = countOf(subkey) + 1;
            counts.put(subkey, countSubkey);
        }
        countTotal += 1;
        counts.put(key, countTotal);

        return true;
    }

    /**
     * Compares by identity and returns the first match, or null when the symbology is not in the
     * table.
     */
    private String findCountKey(BaseReader.Symbology symbology) {
        for (SymbologyEntry entry : symbologies) {
            if (symbology == entry.symbology) {
                return entry.countKey;
            }
        }

        return null;
    }

    int countOf(String key) {
        Integer value = counts.get(key);
        return value != null ? value.intValue() : 0;
    }

    /**
     * Each DB. key becomes a type and count object with the prefix stripped, in the map's
     * iteration order, which HashMap leaves unspecified. Then each counted table entry with a
     * nonzero count is added under its key.
     */
    public JSONObject buildUsageJson() {
        JSONObject usage = new JSONObject();
        try {
            JSONArray dmBarcodeUsage = new JSONArray();
            for (String key : counts.keySet()) {
                if (key.startsWith("DB.")) {

                    JSONObject data = new JSONObject();
                    String type = key.substring("DB.".length());
                    data.put("type", type);
                    data.put("count", counts.get(key));

                    dmBarcodeUsage.put(data);
                }
            }
            if (dmBarcodeUsage.length() != 0) {
                usage.put("talbemexBarcode", dmBarcodeUsage);
            }

            for (SymbologyEntry entry : symbologies) {
                if (entry.counted) {
                    int count = countOf(entry.countKey);
                    if (count != 0) {
                        usage.put(entry.countKey, count);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return usage;
    }

    /**
     * Stamping the current time restarts the reporter's 24-hour window, and saving at once keeps
     * the cleared state across restarts.
     */
    public void reset() {
        lastResetTime = System.currentTimeMillis();
        counts.clear();
        save();
    }

    /**
     * The id is created on first use and keeps the same value for this tracker, and across runs
     * once it has been saved.
     */
    public UUID getDeviceId() {
        if (deviceId == null) {
            deviceId = UUID.randomUUID();
        }
        return deviceId;
    }

    public long getLastResetTime() {
        return lastResetTime;
    }

    void initFilePath() {
        // getDataDir returns "" on failure, which makes the path "/AppMetrics".
        filePath = getDataDir() + "/" + "AppMetrics";
    }

    public void restore() {
        load();
    }

    public void persist() {
        save();
    }

    boolean fileExists() {
        if (filePath == null || filePath.isEmpty()) {
            initFilePath();
        }

        File file = new File(filePath);
        return file.exists();
    }

    String getDataDir() {
        String dataDirStr = "";
        try {
            File dataDirFile = SdkInitProvider.getAppContext().getDir("Data", Context.MODE_PRIVATE);
            dataDirStr = dataDirFile.getAbsolutePath();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return dataDirStr;
    }

    public boolean recordAll(List<Payload> payloads) {
        boolean recorded = false;
        for (Payload payload : payloads) {
            // The non-short-circuit |= still records every payload after one returns true. The
            // result is true if any payload was counted.
            recorded |= record(payload);
        }
        return recorded;
    }

    /**
     * An absent total is reported as 0, and a device id is created here if none exists yet.
     */
    public JSONObject buildLicenseJson() {
        JSONObject data = new JSONObject();

        try {
            data.put("deviceId", getDeviceId().toString());
            data.put("talbemexBarcodeScans", countOf("CountTotalWM"));
            data.put("traditionalBarcodeScans", countOf("CountTotalBC"));
            data.put("audioWatermarkScans", countOf("CountTotalAudio"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    private static class SymbologyEntry {
        BaseReader.Symbology symbology;
        String countKey;
        boolean counted;

        SymbologyEntry(BaseReader.Symbology symbology, String countKey) {
            this.symbology = symbology;
            this.countKey = countKey;
            this.counted = true;
        }

        /**
         * The two-argument constructor makes an entry counted, and this one lets the table mark a
         * duplicate key as not reported.
         */
        SymbologyEntry(BaseReader.Symbology symbology, String countKey, boolean counted) {
            this.symbology = symbology;
            this.countKey = countKey;
            this.counted = counted;
        }
    }
}
