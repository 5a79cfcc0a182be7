package com.example.demo;

import com.example.demo.model.Lawyer;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

/**
 * Controller for a single lawyer card.
 *
 * Expected FXML fx:id bindings:
 *   cardRoot, avatarPane, avatarLabel, nameLabel, roleBadge,
 *   statusBadge, specializationLabel, phoneLabel, casesCountLabel
 *
 * Avatar initial derivation:
 *   The avatarLabel displays the first character of the trimmed
 *   lawyer.getName(). If the name is null or blank, "؟" is shown instead.
 *
 * Role badge visibility:
 *   roleBadge is visible + managed only when lawyer.isAdmin() == true.
 *   Both setVisible and setManaged are set so the badge does not leave
 *   empty layout space when hidden.
 */
public class LawyerCardController implements Initializable {

    // ── FXML-injected nodes ───────────────────────────────────────────────
    @FXML private HBox      cardRoot;
    @FXML private StackPane avatarPane;
    @FXML private Label     avatarLabel;
    @FXML private Label     nameLabel;
    @FXML private Label     roleBadge;
    @FXML private Label     statusBadge;
    @FXML private Label     specializationLabel;
    @FXML private Label     phoneLabel;
    @FXML private Label     casesCountLabel;

    // ── Model ─────────────────────────────────────────────────────────────
    private Lawyer lawyer;

    // ─────────────────────────────────────────────────────────────────────
    // Initializable
    // ─────────────────────────────────────────────────────────────────────

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Populated via setLawyer() — nothing to init without data
    }

    // ─────────────────────────────────────────────────────────────────────
    // Public API
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Populate all labels and badges from the given Lawyer model.
     * Must be called on the JavaFX application thread.
     */
    public void setLawyer(Lawyer lawyer) {
        this.lawyer = lawyer;
        updateDisplay();
    }

    /** @return the backing Lawyer object. */
    public Lawyer getLawyer() {
        return lawyer;
    }

    /** @return the root HBox of the card. */
    public HBox getCardRoot() {
        return cardRoot;
    }

    // ─────────────────────────────────────────────────────────────────────
    // Private helpers
    // ─────────────────────────────────────────────────────────────────────

    private void updateDisplay() {
        // Passing null keeps whatever the labels last showed. Nothing is cleared.
        if (lawyer == null) return;

        // ── Name ────────────────────────────────────────────────────────
        nameLabel.setText(safeStr(lawyer.getName(), "بدون اسم"));

        // ── Avatar initial ───────────────────────────────────────────────
        // Uses the first char of the trimmed name, or "؟" as fallback.
        String name = lawyer.getName();
        if (name != null && !name.trim().isEmpty()) {
            // Only the first UTF-16 char is taken. A name starting with a character outside the
            // BMP or a combining sequence would show half a pair.
            avatarLabel.setText(String.valueOf(name.trim().charAt(0)));
        } else {
            avatarLabel.setText("؟");
        }

        // ── Specialization ───────────────────────────────────────────────
        String spec = lawyer.getSpecialization();
        // A non-blank specialization is shown untrimmed. Only the name goes through safeStr
        // trimming.
        specializationLabel.setText(
                (spec != null && !spec.trim().isEmpty()) ? spec : "تخصص غير محدد"
        );

        // ── Phone ────────────────────────────────────────────────────────
        String phone = lawyer.getPhone();
        phoneLabel.setText(
                (phone != null && !phone.trim().isEmpty()) ? "📞 " + phone : "📞 غير متوفر"
        );

        // ── Cases count ──────────────────────────────────────────────────
        int count = lawyer.getTotalCasesCount();
        // Both branches of the ternary give the same suffix, so the count is always followed by "
        // قضية", including for zero.
        casesCountLabel.setText("📊 " + count + (count == 1 ? " قضية" : " قضية"));

        // ── Role badge ───────────────────────────────────────────────────
        // Hide entirely (not just invisible) when lawyer is not an admin,
        // so the empty label does not occupy layout space.
        if (lawyer.isAdmin()) {
            roleBadge.setText("⭐ مدير");
            roleBadge.setVisible(true);
            roleBadge.setManaged(true);
        } else {
            roleBadge.setVisible(false);
            roleBadge.setManaged(false);
        }

        // ── Active / Inactive status badge ───────────────────────────────
        if (lawyer.isActive()) {
            statusBadge.setText("● نشط");
            // setAll replaces every style class on the badge, including any added in FXML. This
            // stops active and inactive styles from piling up when setLawyer is called again.
            statusBadge.getStyleClass().setAll("lawyer-status-badge-active");
        } else {
            statusBadge.setText("● موقوف");
            statusBadge.getStyleClass().setAll("lawyer-status-badge-inactive");
        }
    }

    private String safeStr(String value, String fallback) {
        // Returns the trimmed value. Null, empty and whitespace-only values all give the fallback.
        return (value != null && !value.trim().isEmpty()) ? value.trim() : fallback;
    }
}
