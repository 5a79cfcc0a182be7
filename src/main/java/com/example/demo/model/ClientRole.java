package com.example.demo.model;

/**
 * فئة تمثل أدوار العميل في مراحل مختلفة من القضية
 */
public class ClientRole {
    private String disputeRole;      // دور في مرحلة المنازعة
    private String primaryRole;      // الدور الأساسي (مرحلة التقاضي الأولى)
    private String appealRole;       // دور العميل في المرحلة الاستئنافية
    private String executionRole;    // دور العميل في مرحلة التنفيذ
    private String cassationRole;    // دور العميل في مرحلة النقض
    
    /**
     * الكونستركتور الافتراضي
     */
    public ClientRole() {
        // The no-argument defaults differ from the other constructors: dispute and primary start
        // as "مدعي", not "غير محدد".
        this.disputeRole = "مدعي";
        this.primaryRole = "مدعي";
        this.appealRole = "غير محدد";
        this.executionRole = "غير محدد";
        this.cassationRole = "غير محدد";
    }
    
    /**
     * كونستركتور مع تحديد الأدوار الثلاثة
     */
    public ClientRole(String primaryRole, String appealRole, String cassationRole) {
        this.disputeRole = "مدعي"; // قيمة افتراضية
        this.primaryRole = primaryRole != null ? primaryRole : "غير محدد";
        this.appealRole = appealRole != null ? appealRole : "غير محدد";
        this.executionRole = "غير محدد"; // قيمة افتراضية
        this.cassationRole = cassationRole != null ? cassationRole : "غير محدد";
    }

    /**
     * كونستركتور مع تحديد الأدوار الخمسة
     */
    public ClientRole(String disputeRole, String primaryRole, String appealRole, String executionRole, String cassationRole) {
        this.disputeRole = disputeRole != null ? disputeRole : "غير محدد";
        this.primaryRole = primaryRole != null ? primaryRole : "غير محدد";
        this.appealRole = appealRole != null ? appealRole : "غير محدد";
        this.executionRole = executionRole != null ? executionRole : "غير محدد";
        this.cassationRole = cassationRole != null ? cassationRole : "غير محدد";
    }
    
    /**
     * الحصول على دور في مرحلة المنازعة
     */
    public String getDisputeRole() {
        return disputeRole;
    }

    /**
     * تحديد دور في مرحلة المنازعة
     */
    public void setDisputeRole(String disputeRole) {
        // Setters turn null into "غير محدد", so getters never return null for a field set this
        // way.
        this.disputeRole = disputeRole != null ? disputeRole : "غير محدد";
    }

    /**
     * الحصول على الدور الأساسي (مرحلة التقاضي الأولى)
     */
    public String getPrimaryRole() {
        return primaryRole;
    }

    /**
     * تحديد الدور الأساسي (مرحلة التقاضي الأولى)
     */
    public void setPrimaryRole(String primaryRole) {
        this.primaryRole = primaryRole != null ? primaryRole : "غير محدد";
    }
    
    /**
     * الحصول على الدور في المرحلة الاستئنافية
     */
    public String getAppealRole() {
        return appealRole;
    }
    
    /**
     * تحديد الدور في المرحلة الاستئنافية
     */
    public void setAppealRole(String appealRole) {
        this.appealRole = appealRole != null ? appealRole : "غير محدد";
    }

    /**
     * الحصول على الدور في مرحلة التنفيذ
     */
    public String getExecutionRole() {
        return executionRole;
    }

    /**
     * تحديد الدور في مرحلة التنفيذ
     */
    public void setExecutionRole(String executionRole) {
        this.executionRole = executionRole != null ? executionRole : "غير محدد";
    }

    /**
     * الحصول على الدور في مرحلة النقض
     */
    public String getCassationRole() {
        return cassationRole;
    }

    /**
     * تحديد الدور في مرحلة النقض
     */
    public void setCassationRole(String cassationRole) {
        this.cassationRole = cassationRole != null ? cassationRole : "غير محدد";
    }

    /**
     * الحصول على الدور المناسب حسب المرحلة
     */
    public String getRoleForStage(String stage) {
        if (stage == null) return primaryRole;

        switch (stage.toLowerCase()) {
            case "dispute":
                return disputeRole;
            case "appeal":
                return appealRole;
            case "execution":
                return executionRole;
            case "cassation":
                return cassationRole;
            case "primary":
            default:
                return primaryRole;
        }
    }

    @Override
    public String toString() {
        return "ClientRole{" +
                "disputeRole='" + disputeRole + '\'' +
                ", primaryRole='" + primaryRole + '\'' +
                ", appealRole='" + appealRole + '\'' +
                ", executionRole='" + executionRole + '\'' +
                ", cassationRole='" + cassationRole + '\'' +
                '}';
    }
}
