/*
 * Collects a lawsuit's client, litigants, opposing counsel, role strings and litigation stages in
 * mutable fields, then validates them, copies them into a Lawsuit object, and writes everything to
 * the database in one transaction. Callers chain the setters, each of which returns this, add at
 * least one stage, then call build or saveToDatabase; saveToDatabase calls build itself. Roles
 * live in maps keyed by client or litigant id. Each value is either one trimmed role or five stage
 * roles joined by "|" in dispute, primary, appeal, execution, cassation order. reset clears all
 * state so the same instance can assemble another lawsuit.
 */
package com.example.demo.utilities;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.AwardedFee;
import com.example.demo.model.Client;
import com.example.demo.model.ClientRole;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Expert;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.LitigantRole;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.model.StageType;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * يقوم بإنشاء وتجميع جميع مكونات الدعوى خطوة بخطوة
 * - الفئة: utilities
 * - تستخدم نمط Builder لإنشاء كائن Lawsuit بطريقة متدرجة
 * - تجمع كل البيانات المطلوبة قبل الحفظ في قاعدة البيانات
 */
public class LawsuitBuilder {

    private static final Logger logger = Logger.getLogger(LawsuitBuilder.class.getName());

    // الكائن المبني
    private Lawsuit lawsuit;

    // مكونات الدعوى
    private Client client;
    /**
     * Not copied into the Lawsuit by build; it reaches storage only through saveToDatabase, which
     * links it to the lawsuit and the first saved stage.
     */
    private OpposingCounsel opposingCounsel;
    /**
     * Insertion order matters: the first litigant's id decides in saveToDatabase whether litigant
     * roles are stored, and it is the litigant whose roles are read for a stage.
     */
    private List<Litigant> litigants;
    private List<LitigationStage> litigationStages;

    // خرائط الأدوار للحفظ لاحقاً
    private Map<Integer, String> clientRoles;
    /**
     * Keyed by id, so two litigants with the same id share one entry and the later put wins.
     */
    private Map<Integer, String> litigantRoles;

    // حالة البناء
    private boolean isClientSet = false;
    private boolean isLawsuitDetailsSet = false;

    /**
     * المنشئ الرئيسي - يقوم بتهيئة الكائنات الأساسية
     */
    public LawsuitBuilder() {
        // The collections are created once here and afterwards only cleared, so a reference
        // returned by getLitigationStages stays tied to this builder.
        this.lawsuit = new Lawsuit();
        this.litigants = new ArrayList<>();
        this.clientRoles = new HashMap<>();
        this.litigantRoles = new HashMap<>();
        this.litigationStages = new ArrayList<>();

        logger.info("تم إنشاء LawsuitBuilder جديد");
    }

    /**
     * تعيين الموكل مع دوره
     */
    public LawsuitBuilder setClient(Client client, String role) {
        // Rejecting null here keeps validate's client check and the client.getId() lookups in this
        // class from meeting a null client.
        if (client == null) {
            throw new IllegalArgumentException("الموكل لا يمكن أن يكون null");
        }

        this.client = client;
        this.lawsuit.setClient(client);

        // خزن الدور مباشرة (منرمزش)
        if (role != null && !role.trim().isEmpty()) {
            // A null or blank role leaves any earlier entry for this client as it was; otherwise
            // the trimmed text replaces it, e.g. "  مدعي " is stored as "مدعي".
            clientRoles.put(client.getId(), role.trim());
        }

        this.isClientSet = true;
        logger.info("تم تعيين الموكل: " + client.getName() + " بدور: " + role);
        return this;
    }

    /**
     * تعيين الموكل فقط (بالدور الافتراضي)
     */
    public LawsuitBuilder setClient(Client client) {
        // Delegates with a fixed default role, so the client always gets a single-role entry
        // rather than the five-part combined form.
        return setClient(client, "مدعي");
    }

    /**
     * إضافة خصم مع أدواره
     */
    public LawsuitBuilder addLitigantWithRoles(Litigant litigant, LitigantRole roles) {
        if (litigant == null) {
            throw new IllegalArgumentException("الخصم لا يمكن أن يكون null");
        }

        // The litigant is listed even when roles is null; it then simply has no entry in
        // litigantRoles.
        litigants.add(litigant);

        // Every missing stage role becomes the placeholder, so the stored string always has five
        // fields; e.g. only a primary role "X" gives
        // placeholder|X|placeholder|placeholder|placeholder.
        if (roles != null) {
            // دمج الأدوار لكل خصم
            String combinedRoles = String.join("|",
                    roles.getDisputeRole() != null ? roles.getDisputeRole() : "غير محدد",
                    roles.getPrimaryRole() != null ? roles.getPrimaryRole() : "غير محدد",
                    roles.getAppealRole() != null ? roles.getAppealRole() : "غير محدد",
                    roles.getExecutionRole() != null ? roles.getExecutionRole() : "غير محدد",
                    roles.getCassationRole() != null ? roles.getCassationRole() : "غير محدد"
            );
            litigantRoles.put(litigant.getId(), combinedRoles);
        }

        logger.info("تم إضافة خصم: " + litigant.getName() + " مع الأدوار: " + roles);
        return this;
    }

    /**
     * إضافة خصم واحد مع دوره
     */
    public LawsuitBuilder addLitigant(Litigant litigant, String role) {
        if (litigant == null) {
            throw new IllegalArgumentException("الخصم لا يمكن أن يكون null");
        }

        litigants.add(litigant);

        // خزن الدور مباشرة (منرمزش)
        if (role != null && !role.trim().isEmpty() && litigant.getId() > 0) {
            // The role is recorded only for a litigant with a positive id; a litigant with id 0 or
            // below is still listed but gets no role entry.
            litigantRoles.put(litigant.getId(), role.trim());
        }

        logger.info("تم إضافة خصم: " + litigant.getName() + " بدور: " + role);
        return this;
    }

    /**
     * إفراغ الخصوم وأدوارهم، ليعاد إضافتهم عند المرور بخطوة الخصوم مرة أخرى
     */
    public void clearLitigants() {
        // Both collections are emptied together so the role map keeps no entries for litigants
        // that are no longer listed; unlike the adders this does not return the builder.
        litigants.clear();
        litigantRoles.clear();
    }

    /**
     * إضافة خصم واحد (بالدور الافتراضي)
     */
    public LawsuitBuilder addLitigant(Litigant litigant) {
        return addLitigant(litigant, "مدعى عليه");
    }

    /**
     * تعيين التفاصيل الأساسية للدعوى
     */
    public LawsuitBuilder setBasicDetails(String caseType, String caseSubject, String courtName) {
        // Values are passed through unchecked, and validate does not require them, so a lawsuit
        // can be built without basic details.
        this.lawsuit.setCaseType(caseType);
        this.lawsuit.setCaseSubject(caseSubject);
        this.lawsuit.setCourtName(courtName);
        this.isLawsuitDetailsSet = true;

        logger.info("تم تعيين التفاصيل الأساسية - النوع: " + caseType +
                ", الموضوع: " + caseSubject +
                ", المحكمة: " + courtName);
        return this;
    }

    /**
     * تعيين رقم القضية وسنة القضية
     */
    public LawsuitBuilder setCaseNumber(String caseNumber, Integer caseYear) {
        // Like the other detail setters, this writes straight onto the Lawsuit held by the
        // builder, so getCurrentLawsuit sees the change at once.
        this.lawsuit.setCaseNumber(caseNumber);
        this.lawsuit.setCaseYear(caseYear);
        return this;
    }

    /**
     * تعيين تاريخ تسجيل القضية
     */
    public LawsuitBuilder setCaseRegistrationDate(LocalDate registrationDate) {
        this.lawsuit.setCaseRegistrationDate(registrationDate);
        return this;
    }

    /**
     * تعيين تفاصيل الدائرة
     */
    public LawsuitBuilder setCircuitDetails(String circuitNumber, String circuitName, String judgeName) {
        this.lawsuit.setCircuitNumber(circuitNumber);
        this.lawsuit.setCircuitName(circuitName);
        this.lawsuit.setJudgeName(judgeName);
        return this;
    }

    /**
     * تعيين تفاصيل إضافية للدعوى
     */
    public LawsuitBuilder setAdditionalDetails(String caseFileNumber, String officeNumber, String classification) {
        this.lawsuit.setCaseFileNumber(caseFileNumber);
        this.lawsuit.setOfficeNumber(officeNumber);
        this.lawsuit.setClassification(classification);
        return this;
    }

    /**
     * تعيين الصلاحية القانونية
     */
    public LawsuitBuilder setLegalAuthority(String litigationDegree, String authority, String authorityName) {
        this.lawsuit.setLitigationDegree(litigationDegree);
        this.lawsuit.setAuthority(authority);
        this.lawsuit.setAuthorityName(authorityName);
        return this;
    }

    /**
     * تعيين اسم المحامي المسؤول
     */
    public LawsuitBuilder setLawyerName(String lawyerName) {
        this.lawsuit.setLawyerName(lawyerName);
        return this;
    }

    /**
     * إضافة/تحديث دور المدعي (الموكل)
     * - يحفظ الدور في خريطة clientRoles
     * */
    public LawsuitBuilder updateClientRole(int clientId, String role) {
        // Replaces the whole entry, including a five-part combined string written by
        // setClientWithRoles, and does not check that clientId belongs to the current client.
        if (role != null && !role.trim().isEmpty()) {
            this.clientRoles.put(clientId, role.trim());
            logger.info("تم تحديث دور الموكل " + clientId + " إلى: " + role);
        }
        return this;
    }

    /**
     * إضافة/تحديث دور خصم
     * - يحفظ الدور في خريطة litigantRoles
     */
    public LawsuitBuilder updateLitigantRole(int litigantId, String role) {
        // Same rule as for clients: a blank role is ignored, and any other value overwrites the
        // litigant's entry, which may have been a combined string.
        if (role != null && !role.trim().isEmpty()) {
            this.litigantRoles.put(litigantId, role.trim());
            logger.info("تم تحديث دور الخصم " + litigantId + " إلى: " + role);
        }
        return this;
    }

    /**
     * تنفيذ عملية التحقق - فقط للحد الأدنى
     * - يتحقق من وجود موكل
     * - يتحقق من وجود درجة تقاضي واحدة على الأقل
     */
    public ValidationResult validate() {
        // Checks only two things, so a fresh builder reports exactly two errors, one for the
        // missing client and one for no stages.
        ValidationResult result = new ValidationResult();

        // 1. التحقق من الموكل
        if (!isClientSet || client == null) {
            // Both the flag and the field are tested; reset clears both, while the setClient
            // methods set both.
            result.addError("يجب تعيين موكل للدعوى");
        }

        // 2. التحقق من وجود درجة تقاضي واحدة على الأقل
        if (litigationStages.isEmpty()) {
            result.addError("يجب إضافة درجة تقاضي واحدة على الأقل");
        }

        logger.info("تم التحقق من البيانات - صالحة: " + result.isValid() +
                ", أخطاء: " + result.getErrors().size());
        return result;
    }

    /**
     * بناء الكائن النهائي
     * - يقوم بالتحقق أولاً ثم البناء
     * - يعيد كائن Lawsuit جاهز للحفظ
     */
    public Lawsuit build() {
        // Validation failures surface as an IllegalStateException whose message joins all error
        // texts with ", ".
        ValidationResult validation = validate();
        if (!validation.isValid()) {
            throw new IllegalStateException("لا يمكن بناء الدعوى: " + String.join(", ", validation.getErrors()));
        }

        // ربط المكونات بالكائن الرئيسي
        this.lawsuit.setLitigants(new ArrayList<>(this.litigants));
        // Fresh copies of the maps and list are handed to the Lawsuit, so role or litigant changes
        // made on the builder afterwards do not alter what was built.
        this.lawsuit.setClientRoles(new HashMap<>(this.clientRoles));
        this.lawsuit.setLitigantRoles(new HashMap<>(this.litigantRoles));

        logger.info("تم بناء الدعوى بنجاح - موكلين: " + (client != null ? 1 : 0) +
                ", خصوم: " + litigants.size() +
                ", أدوار موكلين: " + clientRoles.size() +
                ", أدوار خصوم: " + litigantRoles.size());

        // Each call returns the same Lawsuit instance that getCurrentLawsuit exposes, not a new
        // object.
        return this.lawsuit;
    }

    /**
     * حفظ الدعوى في قاعدة البيانات - مع دعم درجات التقاضي
     */
    public int saveToDatabase() throws Exception {
        // Building first means a validation failure throws before any transaction is opened.
        Lawsuit builtLawsuit = build();
        LegalDAO dao = new LegalDAOImpl();

        // Every insert and update between here and commit happens in one transaction; any
        // exception rolls them all back in the catch block.
        DatabaseManager.beginTransaction();
        try {
            // 1. حفظ الدعوى
            int lawsuitId = dao.addLawsuit(builtLawsuit);
            // The generated id is stored on the built lawsuit and then stamped on every child
            // record below.
            builtLawsuit.setId(lawsuitId);

            // 2. حفظ درجات التقاضي
            int firstStageId = -1;
            if (!litigationStages.isEmpty()) {
                for (LitigationStage stage : litigationStages) {
                    // Each stage is inserted before its children, because they need the id this
                    // insert returns.
                    stage.setLawsuitId(lawsuitId);

                    // حفظ درجة التقاضي
                    int stageId = dao.addLitigationStage(stage);
                    stage.setId(stageId);

                    // The -1 sentinel is replaced only by the first stage in list order, i.e. the
                    // first one passed to addLitigationStage.
                    if (firstStageId == -1) {
                        firstStageId = stageId; // نحفظ أول درجة
                    }

                    logger.info("تم إنشاء درجة تقاضي برقم " + stageId + " للقضية " + lawsuitId);

                    // حفظ الجلسات الخاصة بهذه الدرجة
                    if (stage.getSessions() != null) {
                        for (JudicialSession s : stage.getSessions()) {
                            s.setLawsuitId(lawsuitId);
                            s.setStageId(stageId);
                            // The lawsuit id is both set on the session and passed as an argument
                            // to the DAO.
                            dao.addSession(s, lawsuitId);
                        }
                    }

                    // حفظ الأحكام الخاصة بهذه الدرجة
                    if (stage.getJudgments() != null) {
                        for (Judgment j : stage.getJudgments()) {
                            j.setLawsuitId(lawsuitId);
                            j.setStageId(stageId);
                            // The judgment must be inserted first so its generated id can link the
                            // pending awarded fee below.
                            int judgmentId = dao.addJudgment(j);
                            j.setId(judgmentId);

                            // A fee is saved only when attached to a judgment, with the lawsuit,
                            // stage and judgment ids all filled in.
                            if (j.getPendingAwardedFee() != null) {
                                AwardedFee fee = j.getPendingAwardedFee();
                                fee.setLawsuitId(lawsuitId);
                                fee.setStageId(stageId);
                                fee.setJudgmentId(judgmentId);
                                dao.addAwardedFee(fee);
                            }
                        }
                    }

                    // حفظ الخبراء الخاصة بهذه الدرجة
                    if (stage.getExperts() != null) {
                        for (Expert e : stage.getExperts()) {
                            e.setCaseId(lawsuitId);
                            e.setStageId(stageId);
                            dao.addExpert(e);
                        }
                    }

                    // حفظ المهام الإدارية الخاصة بهذه الدرجة
                    if (stage.getAdministrativeTasks() != null) {
                        for (AdministrativeTask t : stage.getAdministrativeTasks()) {
                            t.setLawsuitId(lawsuitId);
                            t.setStageId(stageId);
                            // Tasks take the client id from the built lawsuit rather than from the
                            // stage.
                            t.setClientId(builtLawsuit.getClientId());
                            dao.addAdministrativeTask(t);
                        }
                    }

                    // حفظ إجراءات التنفيذ الخاصة بهذه الدرجة
                    if (stage.getExecutionProcedures() != null) {
                        for (ExecutionProcedure ep : stage.getExecutionProcedures()) {
                            ep.setLawsuitId(lawsuitId);
                            ep.setStageId(stageId);
                            dao.addExecutionProcedure(ep);
                        }
                    }

                    // حفظ تقارير الشرطة الخاصة بهذه الدرجة
                    if (stage.getPoliceReports() != null) {
                        for (PoliceReport pr : stage.getPoliceReports()) {
                            pr.setCaseId(lawsuitId);
                            pr.setStageId(stageId);
                            dao.addPoliceReport(pr);
                        }
                    }

                    // حفظ تحقيقات النيابة الخاصة بهذه الدرجة
                    if (stage.getProsecutionInvestigations() != null) {
                        for (ProsecutionInvestigation pi : stage.getProsecutionInvestigations()) {
                            pi.setCaseId(lawsuitId);
                            pi.setStageId(stageId);
                            dao.addProsecutionInvestigation(pi);
                        }
                    }
                }
            }

            // 3. حفظ محامي الخصوم - مع ربطه بأول درجة
            if (opposingCounsel != null) {
                // The stage link is set only when at least one stage was saved; otherwise the
                // counsel keeps whatever stage id it already had.
                opposingCounsel.setLawsuitId(lawsuitId);
                if (firstStageId != -1) {
                    opposingCounsel.setStageId(firstStageId); // نربطه بأول درجة
                }
                dao.saveOpposingCounsel(opposingCounsel);
                logger.info("تم حفظ/تحديث محامي الخصوم المرتبط بالدعوى: " + lawsuitId +
                        " والدرجة: " + firstStageId);
            }

            // 4. تحديث الخصوم
            if (!litigants.isEmpty()) {
                // Litigants are linked by passing the lawsuit id and the role map, not the
                // litigant list itself.
                dao.updateLitigantsWithLawsuitId(lawsuitId, litigantRoles);
                logger.info("تم تحديث " + litigants.size() + " خصم لربطهم بالقضية ID: " + lawsuitId);
            }

            // 5. حفظ الأدوار
            if (!clientRoles.isEmpty()) {
                // Stored as built: single roles or five-part "|" strings, depending on which
                // client setter was used.
                dao.saveClientRoles(lawsuitId, clientRoles);
            }

            if (!litigantRoles.isEmpty()) {
                // The whole map is saved only if the first litigant's id is positive, otherwise an
                // empty map is passed; if roles were set through updateLitigantRole with no
                // litigant added, get(0) throws and the save rolls back.
                dao.saveLitigantRoles(lawsuitId, litigants.get(0).getId() > 0 ? litigantRoles : new HashMap<>());
            }

            // Reached only after every step above succeeded, so partial saves are never committed.
            DatabaseManager.commitTransaction();

            logger.info("تم حفظ الدعوى في قاعدة البيانات بمعرف: " + lawsuitId);
            return lawsuitId;

        } catch (Exception e) {
            // Rolls back, logs the message, and rethrows the original exception to the caller.
            DatabaseManager.rollbackTransaction();
            logger.severe("فشل حفظ الدعوى في قاعدة البيانات. تم التراجع عن المعاملة: " + e.getMessage());
            throw e;
        }
    }

    /**
     * الحصول على الكائن الحالي (للاستخدام المبكر)
     */
    public Lawsuit getCurrentLawsuit() {
        // Returns the live object being built, not a copy.
        return this.lawsuit;
    }

    /**
     * الحصول على الموكل الحالي
     */
    public Client getCurrentClient() {
        return this.client;
    }

    /**
     * الحصول على الخصوم الحاليين
     */
    public List<Litigant> getCurrentLitigants() {
        // A copy, so changes to the returned list do not affect the builder; the litigant objects
        // themselves are shared.
        return new ArrayList<>(this.litigants);
    }

    /**
     * الحصول على أدوار الموكلين
     */
    public Map<Integer, String> getClientRoles() {
        // The map is copied, so callers must use updateClientRole to change roles.
        return new HashMap<>(this.clientRoles);
    }

    /**
     * الحصول على أدوار الخصوم
     */
    public Map<Integer, String> getLitigantRoles() {
        // Same copying rule as getClientRoles; use updateLitigantRole to change an entry.
        return new HashMap<>(this.litigantRoles);
    }

    /**
     * إعادة تعيين البيلدر
     */
    public void reset() {
        // A new Lawsuit is created so an object returned earlier by build is not changed by later
        // calls.
        this.lawsuit = new Lawsuit();
        this.client = null;
        this.opposingCounsel = null;
        this.litigants.clear();
        // Cleared in place, so a list obtained earlier from getLitigationStages becomes empty too.
        this.litigationStages.clear();
        this.clientRoles.clear();
        this.litigantRoles.clear();
        this.isClientSet = false;
        this.isLawsuitDetailsSet = false;

        logger.info("تم إعادة تعيين LawsuitBuilder");
    }

    /**
     * تعيين محامي الخصوم
     */
    public LawsuitBuilder setOpposingCounsel(OpposingCounsel opposingCounsel) {
        // No null check; null simply means no counsel is saved.
        this.opposingCounsel = opposingCounsel;
        return this;
    }

    /**
     * الحصول على محامي الخصوم
     */
    public OpposingCounsel getOpposingCounsel() {
        return this.opposingCounsel;
    }

    /**
     * تعيين الموكل مع أدواره
     */
    public LawsuitBuilder setClientWithRoles(Client client, ClientRole roles) {
        // Replaces any previous client, but a role entry stored under an earlier client's id stays
        // in the map.
        if (client == null) {
            throw new IllegalArgumentException("الموكل لا يمكن أن يكون null");
        }

        this.client = client;
        this.lawsuit.setClient(client);

        if (roles != null) {
            // The order matches the indexes used when a stage's roles are read: dispute 0, primary
            // 1, appeal 2, execution 3, cassation 4.
            String combinedRoles = String.join("|",
                    roles.getDisputeRole() != null ? roles.getDisputeRole() : "غير محدد",
                    roles.getPrimaryRole() != null ? roles.getPrimaryRole() : "غير محدد",
                    roles.getAppealRole() != null ? roles.getAppealRole() : "غير محدد",
                    roles.getExecutionRole() != null ? roles.getExecutionRole() : "غير محدد",
                    roles.getCassationRole() != null ? roles.getCassationRole() : "غير محدد"
            );
            clientRoles.put(client.getId(), combinedRoles);
        }

        this.isClientSet = true;
        logger.info("تم تعيين الموكل: " + client.getName() + " مع الأدوار: " + roles);
        return this;
    }

    /**
     * استخراج دور الموكل والخصم للدرجة المحددة وإسنادها لكائن الدرجة
     */
    private void extractAndSetStageRoles(LitigationStage stage, StageType stageType) {
        // 1. تحديد فهرس الدور حسب نوع الدرجة
        int roleIndex;
        // Maps the stage type to a position in the "|" string; any type not listed falls back to
        // the primary position.
        switch(stageType) {
            case DISPUTE: roleIndex = 0; break;
            case PRIMARY: roleIndex = 1; break;
            case APPEAL: roleIndex = 2; break;
            case EXECUTION: roleIndex = 3; break;
            case CASSATION: roleIndex = 4; break;
            default: roleIndex = 1; break;
        }

        // 2. استخراج دور الموكل (المدعي)
        String clientRoleValue = "غير محدد";
        if (client != null && clientRoles.containsKey(client.getId())) {
            String combined = clientRoles.get(client.getId());
            // A single-role entry such as the default from setClient splits into one element, so
            // for APPEAL (index 2) it falls back to that one role.
            String[] roles = combined.split("\\|");
            if (roles.length > roleIndex) {
                clientRoleValue = roles[roleIndex];
            } else if (roles.length > 0) {
                clientRoleValue = roles[0];
            }
        }
        stage.setClientRole(clientRoleValue);

        // 3. استخراج دور الخصم (المدعى عليه) - نأخذ أول خصم
        String opponentRoleValue = "غير محدد";
        if (!litigants.isEmpty() && !litigantRoles.isEmpty()) {
            // Only the first litigant's roles are used for the opponent side of a stage.
            Litigant firstLitigant = litigants.get(0);
            if (firstLitigant != null && litigantRoles.containsKey(firstLitigant.getId())) {
                String combined = litigantRoles.get(firstLitigant.getId());
                String[] roles = combined.split("\\|");
                if (roles.length > roleIndex) {
                    opponentRoleValue = roles[roleIndex];
                } else if (roles.length > 0) {
                    opponentRoleValue = roles[0];
                }
            }
        }
        stage.setOpponentRole(opponentRoleValue);

        logger.info("تم تعيين أدوار الدرجة - موكل: " + clientRoleValue + ", خصم: " + opponentRoleValue + " للدرجة: " + stageType);
    }

    /**
     * إضافة درجة تقاضي إلى البيلدر
     */
    public LawsuitBuilder addLitigationStage(LitigationStage stage) {
        // A null stage is ignored silently; stages keep insertion order, which decides the first
        // stage used for the opposing counsel.
        if (stage != null) {
            this.litigationStages.add(stage);
            logger.info("تم إضافة درجة تقاضي إلى البيلدر: " + stage.getStageType());
        }
        return this;
    }

    /**
     * الحصول على قائمة درجات التقاضي الحالية
     */
    public List<LitigationStage> getLitigationStages() {
        // Returns the live list, so a caller's additions or removals change what validate checks
        // and what saveToDatabase stores.
        return this.litigationStages;
    }
}
