package com.example.demo.model;

/**
 * LitigantRole class represents the role of a litigant within different stages of a lawsuit.
 * This is used to hold references to a party (client or opponent) and their
 * respective role in each stage of the litigation process.
 */
public class LitigantRole {

    private String disputeRole;   // دور في مرحلة النزاع (مدعي/مدعى عليه)
    private String primaryRole;   // دور في المرحلة الابتدائية (مدعي/مدعى عليه)
    private String appealRole;    // دور في مرحلة الاستئناف (مستأنف/مستأنف ضده)
    private String executionRole; // دور في مرحلة التنفيذ
    private String cassationRole; // دور في مرحلة النقض (طاعن/مطعون ضده)

    /**
     * Default constructor initializes the dispute and primary roles to "مدعى عليه" (defendant)
     * and the remaining roles to "غير محدد" (unspecified)
     */

    public LitigantRole() {
        // Unlike the three-argument constructor, the no-argument constructor also makes the
        // primary role "مدعى عليه" rather than "غير محدد", so a fresh instance reports a defendant
        // role for both dispute and primary stages.
        this.disputeRole    = "مدعى عليه";
        this.primaryRole    = "مدعى عليه";
        this.appealRole     = "غير محدد";
        this.executionRole  = "غير محدد";
        this.cassationRole  = "غير محدد";
    }



    /**
     * Constructor with specific roles for each stage
     *
     * @param primaryRole the role in primary court proceedings
     * @param appealRole the role in appeal court proceedings
     * @param cassationRole the role in cassation court proceedings
     */

    public LitigantRole(String primaryRole, String appealRole, String cassationRole) {
        // The dispute role here is always "مدعى عليه" and execution always "غير محدد"; only the
        // three passed roles fall back to "غير محدد" on null.
        this.disputeRole = "مدعى عليه";
        this.primaryRole = (primaryRole != null) ? primaryRole : "غير محدد";
        this.appealRole = (appealRole != null) ? appealRole : "غير محدد";
        this.executionRole = "غير محدد";
        this.cassationRole = (cassationRole != null) ? cassationRole : "غير محدد";
    }

    /**
     * Every stage falls back to "غير محدد" on null, so no getter of this class ever returns null.
     */
    public LitigantRole(String disputeRole, String primaryRole, String appealRole, String executionRole, String cassationRole) {
        this.disputeRole   = (disputeRole   != null) ? disputeRole   : "غير محدد";
        this.primaryRole   = (primaryRole   != null) ? primaryRole   : "غير محدد";
        this.appealRole    = (appealRole    != null) ? appealRole    : "غير محدد";
        this.executionRole = (executionRole != null) ? executionRole : "غير محدد";
        this.cassationRole = (cassationRole != null) ? cassationRole : "غير محدد";
    }

    public String getDisputeRole() {
        return disputeRole;
    }

    /**
     * Like every setter here, null becomes "غير محدد", which keeps the no-null rule the
     * constructors set up.
     */
    public void setDisputeRole(String disputeRole) {
        this.disputeRole = (disputeRole != null) ? disputeRole : "غير محدد";
    }

    /**
     * @return the role in primary court proceedings
     */
    public String getPrimaryRole() {
        return primaryRole;
    }

    /**
     * @param primaryRole the role in primary court proceedings
     */
    public void setPrimaryRole(String primaryRole) {
        this.primaryRole = (primaryRole != null) ? primaryRole : "غير محدد";
    }

    /**
     * @return the role in appeal court proceedings
     */
    public String getAppealRole() {
        return appealRole;
    }

    /**
     * @param appealRole the role in appeal court proceedings
     */
    public void setAppealRole(String appealRole) {
        this.appealRole = (appealRole != null) ? appealRole : "غير محدد";
    }

    public String getExecutionRole() {
        return executionRole;
    }

    public void setExecutionRole(String executionRole) {
        this.executionRole = (executionRole != null) ? executionRole : "غير محدد";
    }

    /**
     * @return the role in cassation court proceedings
     */
    public String getCassationRole() {
        return cassationRole;
    }

    /**
     * @param cassationRole the role in cassation court proceedings
     */
    public void setCassationRole(String cassationRole) {
        this.cassationRole = (cassationRole != null) ? cassationRole : "غير محدد";
    }

    /**
     * Returns the role for a specific stage type
     *
     * @param stageType the stage type as a string
     * @return the role in that stage
     */
    public String getRoleForStage(String stageType) {
        // A null stage type is treated like an unknown one and yields the primary role rather than
        // throwing.
        if (stageType == null) {
            return primaryRole;
        }

        // Matching is case-insensitive, so "Appeal" and "APPEAL" both select the appeal role; any
        // name outside the five listed falls through to the primary role, so a misspelt stage
        // silently reads as primary.
        switch (stageType.toLowerCase()) {
            case "primary":
                return primaryRole;
            case "appeal":
                return appealRole;
            case "execution":
                return executionRole;
            case "cassation":
                return cassationRole;
            case "dispute":
                return disputeRole;
            default:
                return primaryRole;
        }
    }

    @Override
    public String toString() {
        return "LitigantRole{" +
                "disputeRole='" + disputeRole + '\'' +
                ", primaryRole='" + primaryRole + '\'' +
                ", appealRole='" + appealRole + '\'' +
                ", executionRole='" + executionRole + '\'' +
                ", cassationRole='" + cassationRole + '\'' +
                '}';
    }

}
