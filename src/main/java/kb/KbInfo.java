package kb;

import java.util.List;

/**
 * Knowledge base data model.
 */
class KbInfo {

    private List<KbItem> entries;

    private KnowledgeBase localKb;
    private KnowledgeBase remoteKb;
    private KnowledgeBase fallbackKb;
    private KnowledgeBase pendingKb;

    private String kbUrl;
    private String kbFile;

    private String kbHash;
    private String kbSignature;
    private String kbKey;


    void setKbKey(String key) {
        this.kbKey = key;
    }

    void setKbHash(String kbHash) {
        this.kbHash = kbHash;
    }

    void setKbSignature(String kbSignature) {
        this.kbSignature = kbSignature;
    }

    void setKbFile(String kbFile) {
        this.kbFile = kbFile;
    }

    String getKbKey() {
        return this.kbKey;
    }

    String getKbHash() {
        return this.kbHash;
    }

    String getKbSignature() {
        return this.kbSignature;
    }

    String getKbFile() {
        return this.kbFile;
    }

    public KnowledgeBase getLocalKb() {
        return this.localKb;
    }

    public String getKbUrl() {
        return this.kbUrl;
    }

    public void setPendingKb(KnowledgeBase kb) {
        this.pendingKb = kb;
    }

    public void setFallbackKb(KnowledgeBase kb) {
        this.fallbackKb = kb;
    }

    public void setRemoteKb(KnowledgeBase remoteKb) {
        this.remoteKb = remoteKb;
    }

    public KnowledgeBase getRemoteKb() {
        return remoteKb;
    }

    public void setKbUrl(String kbUrl) {
        this.kbUrl = kbUrl;
    }

    public List<KbItem> getEntries() {
        return this.entries;
    }

    public KnowledgeBase getPendingKb() {
        return pendingKb;
    }

    public KnowledgeBase getFallbackKb() {
        return fallbackKb;
    }

    public void setLocalKb(KnowledgeBase localKb) {
        this.localKb = localKb;
    }

    public void setEntries(List<KbItem> entries) {
        this.entries = entries;
    }
}
