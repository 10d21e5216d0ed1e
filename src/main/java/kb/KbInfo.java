/*
 * Holds one knowledge-base rule as a plain mutable object: a list of KbItem actions, four
 * KnowledgeBase matchers for model, manufacturer, hardware and brand, a rule name, and OS and SDK
 * version bounds. Each setter stores the reference it is given and each getter returns that same
 * reference, so the list and the matchers are shared with the caller, not copied.
 */
package kb;

import java.util.List;

/**
 * One rule of the knowledge base: its actions, the device matchers and version bounds it holds for,
 * and its name.
 */
class KbInfo {

    /**
     * Null until setActions runs; a caller that edits the list returned by getActions changes this
     * rule's actions.
     */
    private List<KbItem> actions;

    /**
     * Each matcher stays null until its setter is called, and nothing here checks which ones have
     * been set.
     */
    private KnowledgeBase modelMatcher;
    private KnowledgeBase manufacturerMatcher;
    private KnowledgeBase hardwareMatcher;
    private KnowledgeBase brandMatcher;

    private String ruleName;
    /**
     * Bounds are kept as unparsed strings, and their accessors are package-private while the other
     * accessors are public.
     */
    private String minOsVersion;

    private String maxOsVersion;
    private String minSdkVersion;
    private String maxSdkVersion;


    void setMaxSdkVersion(String maxSdkVersion) {
        this.maxSdkVersion = maxSdkVersion;
    }

    void setMaxOsVersion(String maxOsVersion) {
        this.maxOsVersion = maxOsVersion;
    }

    void setMinSdkVersion(String minSdkVersion) {
        this.minSdkVersion = minSdkVersion;
    }

    void setMinOsVersion(String minOsVersion) {
        this.minOsVersion = minOsVersion;
    }

    String getMaxSdkVersion() {
        return this.maxSdkVersion;
    }

    String getMaxOsVersion() {
        return this.maxOsVersion;
    }

    String getMinSdkVersion() {
        return this.minSdkVersion;
    }

    String getMinOsVersion() {
        return this.minOsVersion;
    }

    public KnowledgeBase getModelMatcher() {
        return this.modelMatcher;
    }

    public String getRuleName() {
        return this.ruleName;
    }

    public void setBrandMatcher(KnowledgeBase brandMatcher) {
        this.brandMatcher = brandMatcher;
    }

    public void setHardwareMatcher(KnowledgeBase hardwareMatcher) {
        this.hardwareMatcher = hardwareMatcher;
    }

    public void setManufacturerMatcher(KnowledgeBase manufacturerMatcher) {
        this.manufacturerMatcher = manufacturerMatcher;
    }

    public KnowledgeBase getManufacturerMatcher() {
        return manufacturerMatcher;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public List<KbItem> getActions() {
        return this.actions;
    }

    public KnowledgeBase getBrandMatcher() {
        return brandMatcher;
    }

    public KnowledgeBase getHardwareMatcher() {
        return hardwareMatcher;
    }

    public void setModelMatcher(KnowledgeBase modelMatcher) {
        this.modelMatcher = modelMatcher;
    }

    public void setActions(List<KbItem> actions) {
        this.actions = actions;
    }
}
