/*
 * Categories of sensitive words, each carrying a lowercase code for lookup and a Chinese
 * description for display.
 */
package bee.cloud.ri;

public enum SensitiveWordType {
    /**
     * 敏感词组分类 A-G
     */
    /** 政治敏感 */
    POLITICAL("political","政治敏感"),
    /** 邪教与非法组织 */
    CULT_ILLEGAL_ORGS("cult_illegal_orgs","邪教与非法组织"),
    /** 暴力恐怖 */
    VIOLENCE_TERROR("violence_terror","暴力恐怖"),
    /** 色情淫秽 */
    PORNOGRAPHY("pornography","色情淫秽"),
    /** 欺诈与违法 */
    FRAUD_ILLEGAL("fraud_illegal","欺诈与违法"),
    /** 辱骂与仇恨言论 */
    ABUSE_HATE_SPEECH("abuse_hate_speech","辱骂与仇恨言论"),
    /** 隐私与个人信息 */
    PRIVACY_PII("privacy_pii","隐私与个人信息");
    private final String code;
    private final String description;

    SensitiveWordType(String code,String description) { this.code = code;this.description = description; }
    public String getCode() { return code; }

    public String getDescription() {return description;}

    /**
     * Linear, case-sensitive scan over all constants that returns null when nothing matches; e.g.
     * political gives POLITICAL, while Political or a null code gives null.
     */
    public static SensitiveWordType fromCode(String code) {
        for (SensitiveWordType type : values()) { if (type.getCode().equals(code)) { return type; } } return null;
    }
}
