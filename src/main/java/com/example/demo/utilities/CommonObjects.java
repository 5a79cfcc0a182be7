package com.example.demo.utilities;

import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;

import java.util.ArrayList;
import java.util.List;

/**
 * Global mutable state shared by all screens; changes are seen everywhere and are not
 * synchronized.
 */
public class CommonObjects {
    /**
     * Roles start as empty strings, not null.
     */
    public static String clientRole = ""; // الصفة في الدعوى للعميل
    public static String litigantRole = ""; // الصفة في الدعوى لخصم العميل
    public static Client currentClient = new Client(); // العميل الحالي
    public static List<Litigant> currentLitigantList = new ArrayList<>(); // قائمة بالخصوم في العميل الحالي
    public static Lawsuit currentLawsuit = new Lawsuit(); // الدعوى الحالية
}
