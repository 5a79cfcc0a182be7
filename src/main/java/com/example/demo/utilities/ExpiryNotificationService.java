/*
 * Scans every company returned by the DAO for three document expiry dates (register, tax card and
 * chamber). Each date that falls inside the warning window, or has already passed, becomes an
 * ExpiryAlert. checkAllExpiries does the scan, while showExpiryNotifications and
 * getExpiryAlertsCount each run a fresh scan and then either build a JavaFX warning dialog or
 * return the count. One shared instance holds the DAO and the warning threshold, so a
 * setWarningDays call affects every later scan.
 */
package com.example.demo.utilities;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Company;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * خدمة تنبيهات انتهاء صلاحية الوثائق
 */
public class ExpiryNotificationService {
    private static final Logger logger = LoggerFactory.getLogger(ExpiryNotificationService.class);

    /**
     * Created lazily by getInstance and then shared by all callers, so the DAO and the threshold
     * are shared too.
     */
    private static ExpiryNotificationService instance;
    private final LegalDAO legalDAO;
    /**
     * Inclusive threshold: a date is reported when its remaining days are at or below this value,
     * which means past dates always qualify.
     */
    private int warningDays = 30; // عدد الأيام للتحذير المسبق

    private ExpiryNotificationService() {
        this.legalDAO = new LegalDAOImpl();
    }

    public static ExpiryNotificationService getInstance() {
        if (instance == null) {
            instance = new ExpiryNotificationService();
        }
        return instance;
    }

    /**
     * تعيين عدد الأيام للتحذير المسبق
     */
    public void setWarningDays(int days) {
        // No range check is made. With 0 only documents due today or earlier are reported, and
        // with -3 only those expired at least three days ago.
        this.warningDays = days;
    }

    /**
     * فحص جميع الشركات وإرجاع التنبيهات
     */
    public List<ExpiryAlert> checkAllExpiries() {
        // Returned even when the scan fails; a failed getAllCompanies call leaves it empty, so
        // callers see the same result as "no alerts".
        List<ExpiryAlert> alerts = new ArrayList<>();

        try {
            List<Company> companies = legalDAO.getAllCompanies();
            // Read once so every company in this scan is measured against the same day.
            LocalDate today = LocalDate.now();

            for (Company company : companies) {
                // فحص السجل التجاري
                if (company.getRegisterExpiryDate() != null) {
                    // Signed count: a date 10 days ahead gives 10 and one 5 days ago gives -5.
                    // Both are at or below the default 30 and produce alerts.
                    long daysUntilExpiry = ChronoUnit.DAYS.between(today, company.getRegisterExpiryDate());
                    if (daysUntilExpiry <= warningDays) {
                        alerts.add(new ExpiryAlert(
                                company,
                                "السجل التجاري",
                                company.getRegisterExpiryDate(),
                                daysUntilExpiry
                        ));
                    }
                }

                // فحص البطاقة الضريبية
                if (company.getTaxCardExpiryDate() != null) {
                    // Same test as for the register date, so one company can yield up to three
                    // alerts.
                    long daysUntilExpiry = ChronoUnit.DAYS.between(today, company.getTaxCardExpiryDate());
                    if (daysUntilExpiry <= warningDays) {
                        alerts.add(new ExpiryAlert(
                                company,
                                "البطاقة الضريبية",
                                company.getTaxCardExpiryDate(),
                                daysUntilExpiry
                        ));
                    }
                }

                // فحص عضوية الغرفة
                if (company.getChamberExpiryDate() != null) {
                    long daysUntilExpiry = ChronoUnit.DAYS.between(today, company.getChamberExpiryDate());
                    if (daysUntilExpiry <= warningDays) {
                        alerts.add(new ExpiryAlert(
                                company,
                                "عضوية الغرفة التجارية",
                                company.getChamberExpiryDate(),
                                daysUntilExpiry
                        ));
                    }
                }
            }

            logger.info("Found {} expiry alerts", alerts.size());

        } catch (SQLException e) {
            logger.error("Error checking expiry alerts", e);
        }

        return alerts;
    }

    /**
     * عرض تنبيهات الانتهاء في نافذة منبثقة
     */
    public void showExpiryNotifications() {
        // The database scan runs on the calling thread; only building and showing the dialog is
        // deferred.
        List<ExpiryAlert> alerts = checkAllExpiries();

        // Nothing is shown when no document is due.
        if (alerts.isEmpty()) {
            return;
        }

        // Queued on the JavaFX application thread, so the method returns at once and may be called
        // from any thread once the toolkit is running.
        Platform.runLater(() -> {
            StringBuilder message = new StringBuilder();
            message.append("تنبيهات انتهاء الصلاحية:\n\n");

            int expiredCount = 0;
            int warningCount = 0;

            for (ExpiryAlert alert : alerts) {
                // Negative day counts are tallied as expired; zero and positive counts are tallied
                // as warnings.
                if (alert.isExpired()) {
                    expiredCount++;
                    message.append("⛔ ");
                } else {
                    warningCount++;
                    message.append("⚠️ ");
                }

                message.append(alert.getCompanyName())
                        .append(" - ")
                        .append(alert.getDocumentType())
                        .append(": ");

                if (alert.isExpired()) {
                    // Math.abs turns -5 into 5, so an expired entry reports how many days have
                    // passed.
                    message.append("منتهي منذ ")
                            .append(Math.abs(alert.getDaysUntilExpiry()))
                            .append(" يوم");
                } else {
                    message.append("سينتهي خلال ")
                            .append(alert.getDaysUntilExpiry())
                            .append(" يوم");
                }

                message.append("\n");
            }

            Alert alertDialog = new Alert(Alert.AlertType.WARNING);
            alertDialog.setTitle("تنبيهات انتهاء الصلاحية");
            alertDialog.setHeaderText("يوجد " + alerts.size() + " تنبيه (" +
                    expiredCount + " منتهي, " + warningCount + " قريب الانتهاء)");
            alertDialog.setContentText(message.toString());
            alertDialog.getDialogPane().setPrefWidth(500);

            // Blocks only inside the queued task until the user closes the dialog; the caller has
            // already returned.
            alertDialog.showAndWait();
        });
    }

    /**
     * الحصول على عدد التنبيهات
     */
    public int getExpiryAlertsCount() {
        // Runs a full scan on every call, because nothing is cached.
        return checkAllExpiries().size();
    }

    /**
     * تنبيه انتهاء صلاحية
     */
    public static class ExpiryAlert {
        private final Company company;
        private final String documentType;
        private final LocalDate expiryDate;
        /**
         * Fixed at scan time, so the count does not change while an alert object is kept.
         */
        private final long daysUntilExpiry;

        public ExpiryAlert(Company company, String documentType, LocalDate expiryDate, long daysUntilExpiry) {
            this.company = company;
            this.documentType = documentType;
            this.expiryDate = expiryDate;
            this.daysUntilExpiry = daysUntilExpiry;
        }

        public Company getCompany() {
            return company;
        }

        public String getCompanyName() {
            // Delegates to the company, so the company passed to the constructor must not be null.
            return company.getDisplayName();
        }

        public String getDocumentType() {
            return documentType;
        }

        public LocalDate getExpiryDate() {
            return expiryDate;
        }

        public long getDaysUntilExpiry() {
            return daysUntilExpiry;
        }

        public boolean isExpired() {
            // A document due today (0 days) is not expired yet.
            return daysUntilExpiry < 0;
        }

        public boolean isUrgent() {
            // urgent if still valid but expiring within 7 days
            return daysUntilExpiry >= 0 && daysUntilExpiry <= 7;
        }
    }
}
