package kb;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import version.Version;

/**
 * The camera settings the knowledge base gives this device: the first rule whose matchers fit the
 * device's model, brand, hardware and manufacturer, and whose SDK and OS version ranges hold.
 */
@SuppressWarnings("deprecation")
public class ReaderSettings {

    /** Told each time a knowledge base has been loaded. */
    public interface KbListener {
        void onKbLoaded(String kbVersion, String ruleName);
    }

    private static final String SDK_VERSION = "3.7.1";

    private volatile boolean loaded;
    private String kbVersion;
    private KbInfo rule;
    private KbListener kbListener;

    public void setKbListener(KbListener kbListener) {
        this.kbListener = kbListener;
    }

    /**
     * Loads the given knowledge base text, or the cached one when the text is null.
     */
    public synchronized void update(String data) {
        KbDescriptor descriptor = data != null ? KbParser.parse(data) : KbParser.read(KbStorage.getCacheLocation());
        if (descriptor == null) {
            return;
        }
        kbVersion = descriptor.getKbVersion();
        rule = null;
        if (descriptor.getRules() != null) {
            for (KbInfo candidate : descriptor.getRules()) {
                if (matches(candidate)) {
                    rule = candidate;
                    break;
                }
            }
        }
        loaded = true;
        if (kbListener != null) {
            kbListener.onKbLoaded(kbVersion, getRuleName());
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public synchronized String getKbVersion() {
        return kbVersion;
    }

    /** @return the name of the rule that fits this device, or null */
    public synchronized String getRuleName() {
        return rule != null ? rule.getRuleName() : null;
    }

    /**
     * @param limited whether the size for limited devices is wanted
     * @return the rule's preview size, as width and height, or else the size that an action naming
     * none gives (ActionParameters' 1920x1080)
     */
    public synchronized Point getPreviewSize(boolean limited) {
        Point size = ruleSize(limited);
        return size != null ? size : new Point(new ActionParameters().getWidth(), new ActionParameters().getHeight());
    }

    /** @return the largest preview size the rule's size actions (those without settings) give, or null */
    private Point ruleSize(boolean limited) {
        List<AreaPoint> sizes = new ArrayList<>();
        for (ActionParameters parameters : ruleParameters()) {
            if (parameters.getSettings() == null && Boolean.parseBoolean(parameters.getLimited()) == limited) {
                sizes.add(new AreaPoint(parameters.getHeight(), parameters.getWidth()));
            }
        }
        if (sizes.isEmpty()) {
            return null;
        }
        AreaPoint largest = Collections.max(sizes);
        return new Point(largest.y, largest.x);
    }

    /**
     * Applies the rule's preview size and its "key=value;..." settings to the camera parameters.
     */
    public synchronized Camera.Parameters overrideParameters(Camera.Parameters parameters) {
        Point size = ruleSize(false);
        if (size != null) {
            parameters.setPreviewSize(size.x, size.y);
        }
        for (String setting : overrideValue("").split(";")) {
            String[] pair = setting.split("=");
            if (pair.length == 2) {
                parameters.set(pair[0], pair[1]);
            }
        }
        return parameters;
    }

    /**
     * @return the rule's "key=value;..." settings, or the value given when the rule has none
     */
    public synchronized String overrideValue(String value) {
        StringBuilder settings = new StringBuilder();
        for (ActionParameters parameters : ruleParameters()) {
            if (parameters.getSettings() != null) {
                settings.append(settings.length() == 0 ? "" : ";").append(parameters.getSettings());
            }
        }
        return settings.length() == 0 ? value : settings.toString();
    }

    private List<ActionParameters> ruleParameters() {
        List<ActionParameters> result = new ArrayList<>();
        if (rule != null && rule.getActions() != null) {
            for (KbItem item : rule.getActions()) {
                if (item.getParameters() != null) {
                    result.add(item.getParameters());
                }
            }
        }
        return result;
    }

    private static boolean matches(KbInfo rule) {
        return fits(rule.getModelMatcher(), Build.MODEL)
                && fits(rule.getBrandMatcher(), Build.BRAND)
                && fits(rule.getHardwareMatcher(), Build.HARDWARE)
                && fits(rule.getManufacturerMatcher(), Build.MANUFACTURER)
                && within(SDK_VERSION, rule.getMinSdkVersion(), rule.getMaxSdkVersion())
                && within(Build.VERSION.RELEASE, rule.getMinOsVersion(), rule.getMaxOsVersion());
    }

    /** An absent matcher block fits every device; a present one needs one of its entries to fit. */
    private static boolean fits(KnowledgeBase kb, String deviceValue) {
        if (kb == null) {
            return true;
        }
        StringMatcher matcher = new StringMatcher(deviceValue != null ? deviceValue : "");
        if (kb.getMatches() != null) {
            for (String entry : kb.getMatches()) {
                if (matcher.isExactMatch(entry)) return true;
            }
        }
        if (kb.getContains() != null) {
            for (String entry : kb.getContains()) {
                if (matcher.containsText(entry)) return true;
            }
        }
        if (kb.getStartsWith() != null) {
            for (String entry : kb.getStartsWith()) {
                if (matcher.hasPrefix(entry)) return true;
            }
        }
        return false;
    }

    private static boolean within(String version, String min, String max) {
        Version current = new Version(version);
        return (min == null || current.compareTo(new Version(min)) >= 0)
                && (max == null || current.compareTo(new Version(max)) <= 0);
    }
}
