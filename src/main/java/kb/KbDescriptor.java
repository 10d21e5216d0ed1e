/*
 * Carries the header strings and rule list that KbParser fills from a JSON knowledge base;
 * parseConfig fills only the header and leaves rules unset.
 */
package kb;

import java.util.List;

public class KbDescriptor {
    private String docType;
    private String kbVersion;
    private String platform;
    /**
     * Null when the JSON has no "rules" array or it is empty, and after parseConfig, which reads
     * only the header.
     */
    private List<KbInfo> rules;

    private KbInfo rule = null;


    public void setDocType(String docType ){
        this.docType = docType;
    }

    public void setKbVersion( String kbVersion ){
        this.kbVersion = kbVersion;
    }

    public void setPlatform( String platform ){
        this.platform = platform;
    }

    public List<KbInfo> getRules() {
        return rules;
    }

    public String getKbVersion() {
        return kbVersion;
    }

    public String getPlatform() {
        return platform;
    }

    KbInfo getRule() {
        return rule;
    }

    public void setRules( List<KbInfo> rules ){
        this.rules = rules;
    }

    void setRule(KbInfo rule) {
        this.rule = rule;
    }

}
