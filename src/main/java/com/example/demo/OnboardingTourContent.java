/*
 * Holds the onboarding tour's text as static data. mainTourSteps returns fifteen steps for the
 * main window, starting with an untargeted welcome step. guidedScreenVisits returns four screen
 * visits of two or three steps each, pairing an FXML file name with the steps shown on it. Each
 * step carries its targets, title, description, button label, an important flag and an emoji icon.
 * Both methods build a new List.of on every call, and such lists are immutable, so callers cannot
 * change the content.
 */
package com.example.demo;

import java.util.List;

/**
 * Content of the onboarding tour. mainTourSteps() targets keys of
 * HelloController.buildTourTargetRegistry(); guidedScreenVisits() targets fx:ids of the listed
 * screens. targetKeys are "+"-separated; an empty string is a general step with no target.
 */
public final class OnboardingTourContent {

    /**
     * Private so that the class is used only through its static methods.
     */
    private OnboardingTourContent() {
    }

    /**
     * targetKeys follows the "+" format described above. The other fields are plain display
     * values, and icon is an emoji string.
     */
    public record StepSpec(String targetKeys, String title, String description,
                           String buttonText, boolean important, String icon) {
    }

    /**
     * fxmlFile is a bare file name, and its steps are shown in list order on that screen.
     */
    public record ScreenTourSpec(String fxmlFile, List<StepSpec> steps) {
    }

    /**
     * The default button label, shared by every step except the main tour's opening step and the
     * final step of each sequence.
     */
    private static final String NEXT = "التالي";

    public static List<StepSpec> mainTourSteps() {
        // Steps run in list order. The first has no target and its own start label, the last ends
        // the tour with its own label, and every step between them uses NEXT.
        return List.of(
                new StepSpec("", "مرحباً بك في مكتبك الرقمي",
                        "جولة سريعة تعرّفك على أهم أجزاء البرنامج في دقائق، لتبدأ إدارة موكليك وقضاياك بثقة.",
                        "لنبدأ", true, "👋"),
                new StepSpec("addClientButton+clientsList", "الموكلون",
                        "من هنا تضيف موكلاً جديداً وتفتح قائمة الموكلين بكل بياناتهم وقضاياهم ومرفقاتهم.",
                        NEXT, true, "👥"),
                new StepSpec("poaButton", "التوكيلات",
                        "سجّل توكيلات موكليك وتابع أرقامها ومستنداتها في مكان واحد.",
                        NEXT, false, "📜"),
                new StepSpec("manageLawsuitsButton+courtSessionsButton", "القضايا والجلسات",
                        "أدر القضايا بكل درجاتها، وتابع الجلسات القادمة وقراراتها دون أن يفوتك موعد.",
                        NEXT, true, "⚖️"),
                new StepSpec("executionProceduresButton+investigationsButton", "التنفيذ والتحقيقات",
                        "تابع إجراءات التنفيذ وتحقيقات النيابة المرتبطة بقضاياك.",
                        NEXT, false, "📂"),
                new StepSpec("litigantsButton+judgmentsButton", "الخصوم والأحكام",
                        "اعرض الخصوم وقضاياهم، وراجع الأحكام ومواعيد الطعن عليها.",
                        NEXT, false, "🏛️"),
                new StepSpec("upcomingAlertsSection+notificationsBellButton", "التنبيهات",
                        "هنا تظهر الجلسات والمواعيد القريبة، ويعرض الجرس كل التنبيهات في أي وقت.",
                        NEXT, true, "🔔"),
                new StepSpec("headerSearchBox", "البحث السريع",
                        "ابحث برقم الملف للوصول مباشرة إلى القضية المطلوبة.",
                        NEXT, false, "🔍"),
                new StepSpec("calendarButton+adminTasksButton", "التقويم والمهام",
                        "اعرض مواعيدك في تقويم شهري، ونظّم المهام الإدارية لمكتبك.",
                        NEXT, false, "📅"),
                new StepSpec("feesButton+generateReportButton", "الأتعاب والتقارير",
                        "سجّل الأتعاب والمدفوعات والمصروفات، وأنشئ تقارير PDF جاهزة للطباعة.",
                        NEXT, false, "💰"),
                new StepSpec("lawyersButton+opposingCounselButton", "المحامون ومحامو الخصوم",
                        "أضف محامي مكتبك، واحتفظ بدليل لمحامي الخصوم.",
                        NEXT, false, "👨‍⚖️"),
                new StepSpec("documentLibraryButton+attachmentsLibraryButton", "المستندات والمرفقات",
                        "صِغ مستنداتك القانونية من النماذج، وتصفح كل المرفقات المحفوظة.",
                        NEXT, false, "📄"),
                new StepSpec("backupButton", "النسخ الاحتياطي",
                        "فعّل النسخ الاحتياطي على Google Drive لتبقى بياناتك في أمان.",
                        NEXT, true, "☁️"),
                new StepSpec("themeToggle", "المظهر",
                        "بدّل بين الوضع الفاتح والداكن بنقرة واحدة.",
                        NEXT, false, "🌓"),
                new StepSpec("settingsButton", "الإعدادات",
                        "اضبط بيانات مكتبك ودولتك والعملة ونوع التقويم (هجري أو ميلادي) من الإعدادات.",
                        "إنهاء الجولة", true, "⚙️"));
    }

    /**
     * Screens are visited in list order, 2 + 3 + 3 + 3 = 11 steps in all. The last step on each
     * screen carries its own button label instead of NEXT. A key such as
     * "todayButton+tomorrowButton+upcomingButton+allButton" names four controls on that screen
     * that are highlighted together.
     */
    public static List<ScreenTourSpec> guidedScreenVisits() {
        return List.of(
                new ScreenTourSpec("client-listview.fxml", List.of(
                        new StepSpec("searchField", "البحث عن موكل",
                                "اكتب اسم الموكل أو رقم هاتفه لتصفية القائمة فوراً.",
                                NEXT, false, "🔍"),
                        new StepSpec("clientListView", "قائمة الموكلين",
                                "اختر موكلاً لعرض بياناته وقضاياه وتوكيلاته ومرفقاته.",
                                "الشاشة التالية", false, "👥"))),
                new ScreenTourSpec("sessions-listview.fxml", List.of(
                        new StepSpec("todayButton+tomorrowButton+upcomingButton+allButton", "تصفية الجلسات",
                                "اعرض جلسات اليوم أو الغد أو القادمة أو كل الجلسات بنقرة.",
                                NEXT, false, "📆"),
                        new StepSpec("addSessionButton", "إضافة جلسة",
                                "سجّل جلسة جديدة لأي قضية مع موعدها وقرارها.",
                                NEXT, true, "➕"),
                        new StepSpec("generateReportButton", "تقرير الجلسات",
                                "أنشئ تقرير PDF بجلسات الفترة التي تختارها.",
                                "الشاشة التالية", false, "🖨️"))),
                new ScreenTourSpec("calendar-view.fxml", List.of(
                        new StepSpec("previousMonthButton+nextMonthButton+todayButton", "التنقل في التقويم",
                                "انتقل بين الشهور أو عد إلى اليوم الحالي.",
                                NEXT, false, "📅"),
                        new StepSpec("calendarGrid", "مواعيد الشهر",
                                "كل يوم يعرض جلساته ومهامه؛ اختر يوماً لعرض تفاصيله.",
                                NEXT, false, "🗓️"),
                        new StepSpec("eventTypeFilter", "تصفية المواعيد",
                                "اعرض نوعاً واحداً من المواعيد فقط عند الحاجة.",
                                "الشاشة التالية", false, "🔎"))),
                new ScreenTourSpec("unified-fees.fxml", List.of(
                        new StepSpec("summaryCardsPane", "ملخص الأتعاب",
                                "إجمالي الأتعاب والمدفوع والمتبقي لمكتبك في لمحة.",
                                NEXT, false, "💰"),
                        new StepSpec("searchField+recordTypeFilter+paymentStatusFilter", "البحث والتصفية",
                                "ابحث بالاسم وصفِّ حسب نوع السجل وحالة السداد.",
                                NEXT, false, "🔍"),
                        new StepSpec("mainTable", "سجل الأتعاب",
                                "افتح كشف الحساب لأي قضية أو شركة لتسجيل الدفعات والمصروفات.",
                                "إنهاء الجولة", true, "📊"))));
    }
}
