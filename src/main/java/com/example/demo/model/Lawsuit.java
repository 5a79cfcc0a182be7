package com.example.demo.model;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class Lawsuit {

    private int id;
    /**
     * Kept in step with clients by setClient, setClients, addClient and removeClient.
     */
    private Client client; // Primary client

    private List<Client> clients; // List of all clients (for multiple clients support)
    private List<Litigant> litigants; // List of all litigants (for multiple litigants support)
    private String courtName;
    private String caseType;
    private String caseSubject;
    private String caseNumber;
    private Integer caseYear;
    private PowerOfAttorney powerOfAttorney;
    private List<PoliceReport> policeReports;
    private OpposingCounsel opposingCounsel;
    private List<ProsecutionInvestigation> prosecutionInvestigations;
    private List<JudicialSession> sessions;
    private List<ExecutionProcedure> executionProcedures; // List of execution procedures
    private List<AdministrativeTask> administrativeTasks;

    private LocalDate caseRegistrationDate;
    private String circuitNumber;
    private String circuitName;
    private String judgeName;
    private String caseFileNumber;
    private String officeNumber; // رقم المكتب
    private String classification;
    private String litigationDegree; // درجة التقاضي
    private String authority; // السلطة
    private String authorityName; // اسم السلطة
    private String lawyerName; // اسم المحامي المسؤول
    /**
     * Values are "|"-joined roles in five-part Dispute|Primary|Appeal|Execution|Cassation or
     * three-part Primary|Appeal|Objection form; a single string with no "|" is a Primary role
     * alone.
     */
    private java.util.Map<Integer, String> clientRoles; // Map: clientId -> roles per degree separated by "|"
    private java.util.Map<Integer, String> litigantRoles; // Map: litigantId -> roles per degree separated by "|"
    private String caseCode;
    private String automaticCaseNumber;
    private String previousCircuit;
    
    // Case numbers for each litigation degree
    private String firstDegreeNumber;
    private String appealNumber;
    private String cassationNumber;
    private List<Expert> experts; // قائمة الخبراء
    private List<Judgment> judgments; // قائمة الأحكام
    private List<Lawsuit> relatedLawsuits; // قائمة الدعاوى القضائية المرتبطة
    
    // Litigation Stages
    private List<LitigationStage> stages;

    // ✅ Distribution & Delegation (التوزيع والندب)
    private Integer responsibleLawyerId;
    /**
     * Transient, so Java serialization skips it; only responsibleLawyerId survives.
     */
    private transient Lawyer responsibleLawyer;

    // ✅ Lifecycle & Archiving (حالة الدعوى والأرشفة)
    private LawsuitLifecycleStatus lifecycleStatus = LawsuitLifecycleStatus.ACTIVE;
    private LocalDate archivedDate;
    private ArchiveReason archiveReason;
    private String archiveNotes;
    private String closureChecklistJson;

    // ✅ Execution files metadata (مرفقات ملف التنفيذ)
    private List<ExecutionFile> executionFiles;

    /**
     * Every list and map starts empty, so a lawsuit built this way returns non-null collections
     * from all getters.
     */
    public Lawsuit() {
        this.executionProcedures = new ArrayList<>(); // Initialize
        this.sessions = new ArrayList<>();
        this.litigants = new ArrayList<>(); // Initialize
        this.clients = new ArrayList<>(); // Initialize
        this.clientRoles = new java.util.HashMap<>(); // Initialize
        this.litigantRoles = new java.util.HashMap<>(); // Initialize
        this.experts = new ArrayList<>(); // Initialize
        this.judgments = new ArrayList<>(); // Initialize
        this.relatedLawsuits = new ArrayList<>(); // Initialize
        this.stages = new ArrayList<>(); // Initialize stages
        this.executionFiles = new ArrayList<>(); // Initialize execution files
        this.lifecycleStatus = LawsuitLifecycleStatus.ACTIVE; // Default lifecycle
    }

    public Lawsuit(int id, Client client, String courtName, String caseType, String caseSubject,
                   String caseNumber, Integer caseYear, PowerOfAttorney powerOfAttorney) {
        this.id = id;
        this.client = client;
        this.courtName = courtName;
        this.caseType = caseType;
        this.caseSubject = caseSubject;
        this.caseNumber = caseNumber;
        this.caseYear = caseYear;
        this.powerOfAttorney = powerOfAttorney;
        // Only sessions, litigants, clients and clientRoles are created here. The lazy getters
        // create the others on first use, but getExecutionProcedures, getExecutionFiles and
        // getProsecutionInvestigations return the field as it stands, which can be null.
        this.sessions = new ArrayList<>();
        // The client passed in is not added to clients, unlike setClient.
        this.litigants = new ArrayList<>(); // Initialize
        this.clients = new ArrayList<>(); // Initialize
        this.clientRoles = new java.util.HashMap<>(); // Initialize
    }

    // Stage Management Methods
    
    /**
     * Gets all litigation stages for this lawsuit
     */
    public List<LitigationStage> getStages() {
        // Lazy creation keeps callers from needing null checks, even after setStages(null).
        if (this.stages == null) {
            this.stages = new ArrayList<>();
        }
        return this.stages;
    }
    
    /**
     * Sets litigation stages
     */
    public void setStages(List<LitigationStage> stages) {
        this.stages = stages;
    }
    
    /**
     * Adds a new stage to this lawsuit
     */
    public void addStage(LitigationStage stage) {
        // Null stages are ignored so the stage loops never meet a null element from this path.
        if (stage != null) {
            getStages().add(stage);
        }
    }
    
    /**
     * Gets the highest-degree stage marked active, or the last stage if none is active
     */
    public LitigationStage getActiveStage() {
        // Several stages can be in progress at once (the wizard saves each as "جارية"); the
        // current one is the highest degree among them.
        LitigationStage active = null;
        for (LitigationStage stage : getStages()) {
            if (stage.isActive() && (active == null || stage.getStageType().compareTo(active.getStageType()) > 0)) {
                active = stage;
            }
        }
        if (active != null) {
            return active;
        }
        // Fallback: return the last stage in the list if any
        if (!getStages().isEmpty()) {
            // Falls back to the last stage, so list order decides the fallback; an empty list
            // yields null.
            return getStages().get(getStages().size() - 1);
        }
        return null;
    }
    
    /**
     * Gets a non-deleted stage by its type
     */
    public LitigationStage getStageByType(StageType type) {
        for (LitigationStage stage : getStages()) {
            // Stage types are compared by identity, which is sound for enum constants. The first
            // non-deleted match wins.
            if (stage.getStageType() == type && !stage.isDeleted()) {
                return stage;
            }
        }
        return null;
    }
    
    /**
     * Gets the first stage in the list
     */
    public LitigationStage getFirstStage() {
        if (!getStages().isEmpty()) {
            return getStages().get(0);
        }
        return null;
    }

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getLawsuitId() {
		return id; // Alias for getId()
	}

	public int getClientId() {
		// Returns 0 when there is no primary client, so 0 must not be used as a real client id.
		return client != null ? client.getId() : 0;
	}

	public List<Expert> getExperts() {
		if (experts == null) {
			experts = new ArrayList<>();
		}
		return experts;
	}

	public void setExperts(List<Expert> experts) {
		this.experts = experts;
	}

	public List<Judgment> getJudgments() {
		if (judgments == null) {
			judgments = new ArrayList<>();
		}
		return judgments;
	}

	public void setJudgments(List<Judgment> judgments) {
		this.judgments = judgments;
	}

	public List<Lawsuit> getRelatedLawsuits() {
		if (relatedLawsuits == null) {
			relatedLawsuits = new ArrayList<>();
		}
		return relatedLawsuits;
	}

	public void setRelatedLawsuits(List<Lawsuit> relatedLawsuits) {
		this.relatedLawsuits = relatedLawsuits;
	}

    public String getCourtName() {
		return courtName;
	}

	public void setCourtName(String courtName) {
		this.courtName = courtName;
	}

	public String getCaseType() {
		return caseType;
	}

	public void setCaseType(String caseType) {
		this.caseType = caseType;
	}

	public String getCaseSubject() {
		return caseSubject;
	}

	public void setCaseSubject(String caseSubject) {
		this.caseSubject = caseSubject;
	}

	public String getCaseNumber() {
		return caseNumber;
	}

	public void setCaseNumber(String caseNumber) {
		this.caseNumber = caseNumber;
	}

	public Integer getCaseYear() {
		return caseYear;
	}

	public void setCaseYear(Integer caseYear) {
		this.caseYear = caseYear;
	}

	public PowerOfAttorney getPowerOfAttorney() {
        return powerOfAttorney;
    }

    public void setPowerOfAttorney(PowerOfAttorney powerOfAttorney) {
        this.powerOfAttorney = powerOfAttorney;
    }

    @Deprecated
    public String getPowerOfAttorneyNumber() {
        return powerOfAttorney != null ? powerOfAttorney.getPoaNumber() : null;
    }

    @Deprecated
    public void setPowerOfAttorneyNumber(String powerOfAttorneyNumber) {
        // A blank or null number clears the number on an existing power of attorney but never
        // removes the object.
        if (powerOfAttorneyNumber != null && !powerOfAttorneyNumber.trim().isEmpty()) {
            if (powerOfAttorney == null) {
                // Creates a bare PowerOfAttorney just to hold the number, so after a non-blank set
                // the power of attorney is never null.
                powerOfAttorney = new PowerOfAttorney();
            }
            powerOfAttorney.setPoaNumber(powerOfAttorneyNumber);
        } else if (powerOfAttorney != null) {
            powerOfAttorney.setPoaNumber(null);
        }
    }

    public List<JudicialSession> getSessions() {
        if (sessions == null) {
            sessions = new ArrayList<>();
        }
        return sessions;
    }

    public void setSessions(List<JudicialSession> sessions) {
        this.sessions = sessions;
    }

    public List<PoliceReport> getPoliceReports() {
        if (policeReports == null) {
            policeReports = new ArrayList<>();
        }
        return policeReports;
    }

    public void setPoliceReports(List<PoliceReport> policeReports) {
        this.policeReports = policeReports;
    }

    public List<AdministrativeTask> getAdministrativeTasks() {
        if (administrativeTasks == null) {
            administrativeTasks = new ArrayList<>();
        }
        return administrativeTasks;
    }

    public void setAdministrativeTasks(List<AdministrativeTask> administrativeTasks) {
        this.administrativeTasks = administrativeTasks;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
        // If setting primary client, also add to clients list
        if (client != null && !getClients().contains(client)) {
            getClients().add(client);
        }
    }

    
    public List<ProsecutionInvestigation> getProsecutionInvestigations() {
        return prosecutionInvestigations;
    }

    public void setProsecutionInvestigations(List<ProsecutionInvestigation> prosecutionInvestigations) {
        this.prosecutionInvestigations = prosecutionInvestigations;
    }

    public List<Client> getClients() {
        if (clients == null) {
            clients = new ArrayList<>();
        }
        return clients;
    }

    public void setClients(List<Client> clients) {
        // Stores the caller's list itself, so later changes made through getClients or addClient
        // affect that same list.
        this.clients = clients;
        // If setting a non-empty clients list, the first one becomes the primary client
        if (clients != null && !clients.isEmpty()) {
            this.client = clients.get(0);
        }
    }

    public void addClient(Client client) {
        if (client != null) {
            // Duplicates are allowed here, unlike setClient.
            getClients().add(client);
            // If no primary client, set this as primary
            if (this.client == null) {
                this.client = client;
            }
        }
    }

    public void removeClient(Client client) {
        if (client != null && clients != null) {
            // List.remove drops only the first equal entry, so a client added twice stays in the
            // list once.
            clients.remove(client);
            // If removed client was primary, set new primary
            if (this.client != null && this.client.equals(client)) {
                // After removal, primary moves to the new head of the list, or to null when the
                // list is empty.
                this.client = clients.isEmpty() ? null : clients.get(0);
            }
        }
    }

    public boolean hasMultipleClients() {
        // Counts list entries, so a duplicate added through addClient counts twice.
        return getClients().size() > 1;
    }
    
    public List<Litigant> getLitigants() {
        if (litigants == null) {
            litigants = new ArrayList<>();
        }
        return litigants;
    }
    
    public void setLitigants(List<Litigant> litigants) {
        this.litigants = litigants;
    }

    public OpposingCounsel getOpposingCounsel() {
        return opposingCounsel;
    }

    public void setOpposingCounsel(OpposingCounsel opposingCounsel) {
        this.opposingCounsel = opposingCounsel;
    }

    @Override
    public String toString() {
        // Nulls become empty strings so the separators below depend only on which parts are
        // present.
        String caseNumberStr = caseNumber != null ? caseNumber : "";
        String caseYearStr = caseYear != null ? String.valueOf(caseYear) : "";
        String courtNameStr = courtName != null ? courtName : "";

        StringBuilder sb = new StringBuilder();
        sb.append(caseNumberStr);
        
        // "/" appears only when both number and year exist. For example, 12, 2023 and a court name
        // give "12/2023 - court name".
        if (!caseNumberStr.isEmpty() && !caseYearStr.isEmpty()) {
            sb.append("/");
        }
        
        sb.append(caseYearStr);
        
        if (!courtNameStr.isEmpty()) {
            if (!caseNumberStr.isEmpty() || !caseYearStr.isEmpty()) {
                sb.append(" - ");
            }
            sb.append(courtNameStr);
        }
        
        String result = sb.toString().trim();
        // A lawsuit with no number, year or court still renders as a fixed non-empty label.
        return result.isEmpty() ? "[No Case Info]" : result;
    }

    public LocalDate getCaseRegistrationDate() {
        return caseRegistrationDate;
    }

    public void setCaseRegistrationDate(LocalDate caseRegistrationDate) {
        this.caseRegistrationDate = caseRegistrationDate;
    }

    public String getCircuitNumber() {
        return circuitNumber;
    }

    public void setCircuitNumber(String circuitNumber) {
        this.circuitNumber = circuitNumber;
    }

    public String getCircuitName() {
        return circuitName;
    }

    public void setCircuitName(String circuitName) {
        this.circuitName = circuitName;
    }

    public String getJudgeName() {
        return judgeName;
    }

    public void setJudgeName(String judgeName) {
        this.judgeName = judgeName;
    }

    public String getCaseFileNumber() {
        return caseFileNumber;
    }

    public void setCaseFileNumber(String caseFileNumber) {
        this.caseFileNumber = caseFileNumber;
    }

    public String getOfficeNumber() {
        return officeNumber;
    }

    public void setOfficeNumber(String officeNumber) {
        this.officeNumber = officeNumber;
    }

    public String getClassification() {
        return classification;
    }

    public void setClassification(String classification) {
        this.classification = classification;
    }

    public String getLitigationDegree() {
        return litigationDegree;
    }

    public void setLitigationDegree(String litigationDegree) {
        this.litigationDegree = litigationDegree;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public String getAuthorityName() {
        return authorityName;
    }

    public void setAuthorityName(String authorityName) {
        this.authorityName = authorityName;
    }

    public String getLawyerName() {
        return lawyerName;
    }

    public void setLawyerName(String lawyerName) {
        this.lawyerName = lawyerName;
    }

    public String getCaseCode() {
        return caseCode;
    }

    public void setCaseCode(String caseCode) {
        this.caseCode = caseCode;
    }

    public String getAutomaticCaseNumber() {
        return automaticCaseNumber;
    }

    public void setAutomaticCaseNumber(String automaticCaseNumber) {
        this.automaticCaseNumber = automaticCaseNumber;
    }

    public String getPreviousCircuit() {
        return previousCircuit;
    }

    public void setPreviousCircuit(String previousCircuit) {
        this.previousCircuit = previousCircuit;
    }

    public String getFirstDegreeNumber() {
        return firstDegreeNumber;
    }

    public void setFirstDegreeNumber(String firstDegreeNumber) {
        this.firstDegreeNumber = firstDegreeNumber;
    }

    public String getAppealNumber() {
        return appealNumber;
    }

    public void setAppealNumber(String appealNumber) {
        this.appealNumber = appealNumber;
    }

    public String getCassationNumber() {
        return cassationNumber;
    }

    public void setCassationNumber(String cassationNumber) {
        this.cassationNumber = cassationNumber;
    }

    public java.util.Map<Integer, String> getClientRoles() {
        if (clientRoles == null) {
            clientRoles = new java.util.HashMap<>();
        }
        return clientRoles;
    }

    public void setClientRoles(java.util.Map<Integer, String> clientRoles) {
        this.clientRoles = clientRoles;
    }

    /**
     * Gets the role for a client.
     * If the stored string contains degrees separated by "|", the first part is returned;
     * otherwise the whole string is returned.
     * 
     * @param clientId The client's ID
     * @return The role, or null if none is set
     */
    public String getClientRole(int clientId) {
        if (clientRoles != null) {
            String combinedRoles = clientRoles.get(clientId);
            if (combinedRoles != null && !combinedRoles.isEmpty()) {
                if (combinedRoles.contains("|")) {
                    String[] roles = combinedRoles.split("\\|");
                    // Returns the first part whatever the layout. For a five-part string this is
                    // the Dispute role, but for a three-part string it is the Primary role.
                    return roles.length > 0 ? roles[0] : "غير محدد";
                } else {
                    return combinedRoles;
                }
            }
        }
        return null;
    }

    /**
     * Gets the "دور التقاضي" (Dispute Role) role for a specific Client.
     * Format: 5 parts separated by "|" (Dispute|Primary|Appeal|Execution|Cassation)
     * Or: 3 parts (Primary|Appeal|Objection) mapped to indexes 1, 2 and 4
     */
    public String getClientDisputeRole(int clientId) {
        String[] roles = parseClientRoles(clientId);
        return roles != null ? roles[0] : "غير محدد";
    }

    /**
     * Gets the "الدور في الدرجة الأولى" (Primary Role / First Degree Role) role.
     */
    public String getClientPrimaryRole(int clientId) {
        // Index 1 is filled in every layout that parseClientRoles accepts, so this getter is the
        // one most likely to return a stored value.
        String[] roles = parseClientRoles(clientId);
        // In New Format (5 items): Index 1
        // In Old Format (3 items): Index 1 (Parsed logic)
        // In Very Old Format (1 item): Index 1
        return roles != null ? roles[1] : "غير محدد";
    }

    /**
     * Gets the "دور الاستئناف" (Appeal Role) role for a specific Client.
     */
    public String getClientAppealRole(int clientId) {
        String[] roles = parseClientRoles(clientId);
        return roles != null ? roles[2] : "غير محدد";
    }

    /**
     * Gets the "دور التنفيذ" (Execution Role) role for a specific Client.
     */
    public String getClientExecutionRole(int clientId) {
        String[] roles = parseClientRoles(clientId);
        return roles != null ? roles[3] : "غير محدد";
    }

    /**
     * Gets the Cassation Role for a specific Client.
     */
    public String getClientCassationRole(int clientId) {
        String[] roles = parseClientRoles(clientId);
        return roles != null ? roles[4] : "غير محدد";
    }
    
    // Alias for legacy calls if any
    public String getClientObjectionRole(int clientId) {
        return getClientCassationRole(clientId);
    }

    /**
     * Helper to parse roles string into an array of 5 elements.
     * Handles backwards compatibility with 3-item arrays.
     * Index mapping: 0=Dispute, 1=Primary, 2=Appeal, 3=Execution, 4=Cassation
     */
    private String[] parseClientRoles(int clientId) {
        // Returns a five-slot array indexed 0 Dispute, 1 Primary, 2 Appeal, 3 Execution, 4
        // Cassation, or null when no roles string is stored, so callers can index 0 to 4 after a
        // null check.
        if (clientRoles == null) return null;
        String combinedRoles = clientRoles.get(clientId);
        if (combinedRoles == null || combinedRoles.isEmpty()) return null;

        if (combinedRoles.contains("|")) {
            // A negative split limit keeps trailing empty strings, so "A|B|C||" yields five parts
            // and is read as the five-part layout.
            String[] parts = combinedRoles.split("\\|", -1);
            String[] result = new String[] {"غير محدد", "غير محدد", "غير محدد", "غير محدد", "غير محدد"};
            
            // Backwards compatibility (3 items: Primary|Appeal|Objection)
            // Map to: Index 1 (Primary) & Index 2 (Appeal). Index 4 (Cassation) gets Objection.
            if (parts.length == 5) {
                // A five-part string is returned as split, so any empty middle part stays empty
                // here rather than becoming the placeholder.
                return parts;
            } else if (parts.length == 3) {
                result[0] = "غير محدد"; // No Dispute role in old format
                result[1] = parts[0];   // Primary
                result[2] = parts[1];   // Appeal
                result[3] = "غير محدد"; // Execution
                // In the three-part layout the third slot lands in Cassation (index 4), and
                // Execution stays the placeholder.
                result[4] = parts[2];   // Objection -> Cassation
                return result;
            } else if (parts.length >= 1) {
                // Any other part count, such as two or four, keeps only the first part as the
                // Primary role and leaves the other slots as the placeholder. For example, "X|Y"
                // gives Primary "X" and drops "Y".
                result[1] = parts[0]; // Fallback
            }
            return result;
        } else {
            // Oldest Format (Single string - Primary)
            return new String[]{"غير محدد", combinedRoles, "غير محدد", "غير محدد", "غير محدد"};
        }
    }

    /**
     * Sets the role string for a specific client in this lawsuit.
     * A null or blank role removes the client's entry.
     * 
     * @param clientId The client's ID
     * @param role The role string (can be a simple role or combined with | separator)
     */
    public void setClientRole(int clientId, String role) {
        if (clientRoles == null) {
            clientRoles = new java.util.HashMap<>();
        }
        // A blank role removes the key instead of storing it, so the parse methods never see an
        // all-space entry from this path.
        if (role != null && !role.trim().isEmpty()) {
            clientRoles.put(clientId, role);
        } else {
            clientRoles.remove(clientId);
        }
    }

    /**
     * Removes the role for a specific client in this lawsuit.
     * 
     * @param clientId The client's ID
     */
    public void removeClientRole(int clientId) {
        if (clientRoles != null) {
            clientRoles.remove(clientId);
        }
    }

    /**
     * Gets the role for the primary client.
     * 
     * @return The primary client's role for this lawsuit, or "غير محدد" if not set
     */
    public String getPrimaryClientRole() {
        // Returns the raw stored string, which may be the whole "|"-joined value rather than a
        // single role.
        if (client != null && clientRoles != null) {
            String role = clientRoles.get(client.getId());
            return role != null ? role : "غير محدد";
        }
        return "غير محدد";
    }

    /**
     * Sets the role for the primary client.
     * 
     * @param role The role to set for the primary client
     */
    public void setPrimaryClientRole(String role) {
        if (client != null) {
            setClientRole(client.getId(), role);
        }
    }

    public java.util.Map<Integer, String> getLitigantRoles() {
        if (litigantRoles == null) {
            litigantRoles = new java.util.HashMap<>();
        }
        return litigantRoles;
    }

    public void setLitigantRoles(java.util.Map<Integer, String> litigantRoles) {
        this.litigantRoles = litigantRoles;
    }

    /**
     * Gets the role for a litigant.
     * If the stored string contains degrees separated by "|", the first part is returned;
     * otherwise the whole string is returned.
     * 
     * @param litigantId The litigant's ID
     * @return The role, or null if none is set
     */
    public String getLitigantRole(int litigantId) {
        if (litigantRoles != null) {
            String combinedRoles = litigantRoles.get(litigantId);
            if (combinedRoles != null && !combinedRoles.isEmpty()) {
                // If role string contains "|", return the first part (دور التقاضي)
                // Otherwise return the whole string
                if (combinedRoles.contains("|")) {
                    String[] roles = combinedRoles.split("\\|");
                    return roles.length > 0 ? roles[0] : "غير محدد";
                } else {
                    // Single role string, return as is
                    return combinedRoles;
                }
            }
        }
        return null;
    }

    /**
     * Gets the "دور التقاضي" (Dispute Role) role for a specific Litigant.
     */
    public String getLitigantDisputeRole(int litigantId) {
        String[] roles = parseLitigantRoles(litigantId);
        return roles != null ? roles[0] : "غير محدد";
    }

    /**
     * Gets the "الدور في الدرجة الأولى" (Primary Role) role for a specific Litigant.
     */
    public String getLitigantPrimaryRole(int litigantId) {
        String[] roles = parseLitigantRoles(litigantId);
        return roles != null ? roles[1] : "غير محدد";
    }

    /**
     * Gets the "دور الاستئناف" (Appeal Role) role for a specific Litigant.
     */
    public String getLitigantAppealRole(int litigantId) {
        String[] roles = parseLitigantRoles(litigantId);
        return roles != null ? roles[2] : "غير محدد";
    }

    /**
     * Gets the "دور التنفيذ" (Execution Role) role for a specific Litigant.
     */
    public String getLitigantExecutionRole(int litigantId) {
        String[] roles = parseLitigantRoles(litigantId);
        return roles != null ? roles[3] : "غير محدد";
    }

    /**
     * Gets the Cassation Role for a specific Litigant.
     */
    public String getLitigantCassationRole(int litigantId) {
        String[] roles = parseLitigantRoles(litigantId);
        return roles != null ? roles[4] : "غير محدد";
    }

    /**
     * Helper to parse litigant roles string into an array of 5 elements.
     */
    private String[] parseLitigantRoles(int litigantId) {
        // Uses the same layout and fallbacks as parseClientRoles, applied to litigantRoles.
        if (litigantRoles == null) return null;
        String combinedRoles = litigantRoles.get(litigantId);
        if (combinedRoles == null || combinedRoles.isEmpty()) return null;

        if (combinedRoles.contains("|")) {
            String[] parts = combinedRoles.split("\\|", -1);
            String[] result = new String[] {"غير محدد", "غير محدد", "غير محدد", "غير محدد", "غير محدد"};
            
            // Backwards compatibility (3 items)
            if (parts.length == 5) {
                return parts;
            } else if (parts.length == 3) {
                result[0] = "غير محدد";
                result[1] = parts[0];
                result[2] = parts[1];
                result[3] = "غير محدد";
                result[4] = parts[2];
                return result;
            } else if (parts.length >= 1) {
                result[1] = parts[0];
            }
            return result;
        } else {
            return new String[]{"غير محدد", combinedRoles, "غير محدد", "غير محدد", "غير محدد"};
        }
    }

    /**
     * Sets the role for a specific litigant in this lawsuit.
     * A null or blank role removes the litigant's entry.
     * 
     * @param litigantId The litigant's ID
     * @param role The role string
     */
    public void setLitigantRole(int litigantId, String role) {
        if (litigantRoles == null) {
            litigantRoles = new java.util.HashMap<>();
        }
        // Blank roles delete the entry, matching setClientRole.
        if (role != null && !role.trim().isEmpty()) {
            litigantRoles.put(litigantId, role);
        } else {
            litigantRoles.remove(litigantId);
        }
    }

    /**
     * Removes the role for a specific litigant in this lawsuit.
     * 
     * @param litigantId The litigant's ID
     */
    public void removeLitigantRole(int litigantId) {
        if (litigantRoles != null) {
            litigantRoles.remove(litigantId);
        }
    }
    
    public List<ExecutionProcedure> getExecutionProcedures() {
        return executionProcedures;
    }

    public void setExecutionProcedures(List<ExecutionProcedure> executionProcedures) {
        this.executionProcedures = executionProcedures;
    }

    public void setClientRoles(int clientId, String primaryRole, String appealRole, String cassationRole) {
        // Find client in clients list and create ClientRole object
        Client client = findClientById(clientId);
        if (client != null) {
            ClientRole roles = new ClientRole(primaryRole, appealRole, cassationRole);
            // Roles are stored on the Client under this lawsuit's id, not in clientRoles, so this
            // call leaves the per-degree strings above unchanged. If the client is in neither the
            // list nor the primary slot, nothing is stored.
            client.setRolesForLawsuit(this.id, roles);
        }
    }
    
    /**
     * Helper method to find client by ID
     */
    private Client findClientById(int clientId) {
        // Searches the list first and falls back to the primary client, since the primary may have
        // been set directly and left out of the list.
        for (Client c : getClients()) {
            if (c.getId() == clientId) {
                return c;
            }
        }
        // Also check primary client
        if (client != null && client.getId() == clientId) {
            return client;
        }
        return null;
    }

    // ==================== ✅ Distribution & Delegation getters/setters ====================

    public Integer getResponsibleLawyerId() { return responsibleLawyerId; }
    public void setResponsibleLawyerId(Integer responsibleLawyerId) { this.responsibleLawyerId = responsibleLawyerId; }

    /** Transient reference to the responsible lawyer. */
    public Lawyer getResponsibleLawyer() { return responsibleLawyer; }
    public void setResponsibleLawyer(Lawyer responsibleLawyer) {
        this.responsibleLawyer = responsibleLawyer;
        // Keep the id in sync only when a lawyer is given
        if (responsibleLawyer != null) {
            this.responsibleLawyerId = responsibleLawyer.getId();
        }
    }

    // ==================== ✅ Lifecycle & Archiving getters/setters ====================

    public LawsuitLifecycleStatus getLifecycleStatus() {
        // A null status reads as ACTIVE, while isArchived checks the raw field. For a null field
        // both report not archived.
        return lifecycleStatus != null ? lifecycleStatus : LawsuitLifecycleStatus.ACTIVE;
    }
    public void setLifecycleStatus(LawsuitLifecycleStatus lifecycleStatus) { this.lifecycleStatus = lifecycleStatus; }

    public LocalDate getArchivedDate() { return archivedDate; }
    public void setArchivedDate(LocalDate archivedDate) { this.archivedDate = archivedDate; }

    public ArchiveReason getArchiveReason() { return archiveReason; }
    public void setArchiveReason(ArchiveReason archiveReason) { this.archiveReason = archiveReason; }

    public String getArchiveNotes() { return archiveNotes; }
    public void setArchiveNotes(String archiveNotes) { this.archiveNotes = archiveNotes; }

    public String getClosureChecklistJson() { return closureChecklistJson; }
    public void setClosureChecklistJson(String closureChecklistJson) { this.closureChecklistJson = closureChecklistJson; }

    // ==================== ✅ Execution files getters/setters ====================

    public List<ExecutionFile> getExecutionFiles() { return executionFiles; }
    public void setExecutionFiles(List<ExecutionFile> executionFiles) { this.executionFiles = executionFiles; }

    /** Convenience: true if this case is archived. */
    public boolean isArchived() { return lifecycleStatus == LawsuitLifecycleStatus.ARCHIVED; }
}
