-- بيانات تجريبية لأداة DataImportRunner (تُحذف بزر "حذف البيانات التجريبية")
-- كل الموكلين هنا client_source = 'بيانات تجريبية'، والقضايا والدرجات والخصوم والجلسات تتبعهم بالحذف المتتالي.
-- تواريخ الجلسات بصيغة 'yyyy-MM-dd' يحولها SqlImporter إلى ميلي ثانية.

INSERT INTO clients (name, phone, email, client_type, role, national_id, address, created_date, client_source)
VALUES ('أحمد محمود علي', '01001234567', 'ahmed.sample@example.com', 'فرد', 'مدعي', '28501011234567', 'القاهرة - مدينة نصر', CAST(strftime('%s','now')*1000 AS INTEGER), 'بيانات تجريبية');
INSERT INTO clients (name, phone, email, client_type, role, national_id, address, created_date, client_source)
VALUES ('منى حسن إبراهيم', '01112345678', 'mona.sample@example.com', 'فرد', 'مدعى عليه', '29003151234567', 'الجيزة - الدقي', CAST(strftime('%s','now')*1000 AS INTEGER), 'بيانات تجريبية');
INSERT INTO clients (name, phone, email, client_type, role, commercial_register, address, created_date, client_source)
VALUES ('شركة النيل للتجارة', '0223456789', 'info.sample@example.com', 'شركة', 'مدعي', '123456', 'الإسكندرية - سموحة', CAST(strftime('%s','now')*1000 AS INTEGER), 'بيانات تجريبية');

INSERT INTO lawsuits (client_id, client_role, litigant_role, court_name, case_type, case_subject, case_number, case_year, case_registration_date, circuit_number, circuit_name, judge_name, litigation_degree, lawyer_name)
VALUES ((SELECT MAX(id) FROM clients WHERE client_source = 'بيانات تجريبية' AND name = 'أحمد محمود علي'), 'مدعي', 'مدعى عليه', 'محكمة القاهرة الابتدائية', 'مدني', 'مطالبة بمبلغ مالي', '9101', 2026, '2026-03-01', '5', 'الدائرة الخامسة مدني', 'المستشار محمد فؤاد', 'ابتدائي', 'مكتب المحاماة');
INSERT INTO lawsuits (client_id, client_role, litigant_role, court_name, case_type, case_subject, case_number, case_year, case_registration_date, circuit_number, circuit_name, judge_name, litigation_degree, lawyer_name)
VALUES ((SELECT MAX(id) FROM clients WHERE client_source = 'بيانات تجريبية' AND name = 'منى حسن إبراهيم'), 'مدعى عليه', 'مدعي', 'محكمة الجيزة لشؤون الأسرة', 'أحوال شخصية', 'دعوى نفقة', '9102', 2026, '2026-05-10', '2', 'الدائرة الثانية أسرة', 'المستشار سامي عادل', 'ابتدائي', 'مكتب المحاماة');
INSERT INTO lawsuits (client_id, client_role, litigant_role, court_name, case_type, case_subject, case_number, case_year, case_registration_date, circuit_number, circuit_name, judge_name, litigation_degree, lawyer_name)
VALUES ((SELECT MAX(id) FROM clients WHERE client_source = 'بيانات تجريبية' AND name = 'شركة النيل للتجارة'), 'مدعي', 'مدعى عليه', 'المحكمة الاقتصادية بالإسكندرية', 'تجاري', 'فسخ عقد توريد', '9103', 2026, '2026-07-20', '1', 'الدائرة الأولى اقتصادي', 'المستشار هشام رضا', 'ابتدائي', 'مكتب المحاماة');

INSERT INTO lawsuit_client_roles (lawsuit_id, client_id, primary_role, created_date)
SELECT l.id, l.client_id, l.client_role, CAST(strftime('%s','now')*1000 AS INTEGER)
FROM lawsuits l JOIN clients c ON c.id = l.client_id
WHERE c.client_source = 'بيانات تجريبية' AND NOT EXISTS (SELECT 1 FROM lawsuit_client_roles r WHERE r.lawsuit_id = l.id);

INSERT INTO litigation_stages (lawsuit_id, stage_type, case_number, case_year, court_name, status, circuit_number, circuit_name, judge_name, lawyer_name, client_role, opponent_role, is_deleted, created_date, updated_date)
SELECT l.id, 'PRIMARY', l.case_number, l.case_year, l.court_name, 'جارية', l.circuit_number, l.circuit_name, l.judge_name, l.lawyer_name, l.client_role, l.litigant_role, 0, CAST(strftime('%s','now')*1000 AS INTEGER), CAST(strftime('%s','now')*1000 AS INTEGER)
FROM lawsuits l JOIN clients c ON c.id = l.client_id
WHERE c.client_source = 'بيانات تجريبية' AND NOT EXISTS (SELECT 1 FROM litigation_stages s WHERE s.lawsuit_id = l.id);

INSERT INTO litigants (lawsuit_id, name, phone, litigant_type, role, address, created_date)
VALUES ((SELECT MAX(l.id) FROM lawsuits l JOIN clients c ON c.id = l.client_id WHERE c.client_source = 'بيانات تجريبية' AND l.case_number = '9101'), 'خالد سعيد عمر', '01201234567', 'فرد', 'مدعى عليه', 'القاهرة - شبرا', CAST(strftime('%s','now')*1000 AS INTEGER));
INSERT INTO litigants (lawsuit_id, name, phone, litigant_type, role, address, created_date)
VALUES ((SELECT MAX(l.id) FROM lawsuits l JOIN clients c ON c.id = l.client_id WHERE c.client_source = 'بيانات تجريبية' AND l.case_number = '9102'), 'طارق فهمي يوسف', '01501234567', 'فرد', 'مدعي', 'الجيزة - الهرم', CAST(strftime('%s','now')*1000 AS INTEGER));
INSERT INTO litigants (lawsuit_id, name, phone, litigant_type, role, address, created_date)
VALUES ((SELECT MAX(l.id) FROM lawsuits l JOIN clients c ON c.id = l.client_id WHERE c.client_source = 'بيانات تجريبية' AND l.case_number = '9103'), 'شركة الدلتا للمقاولات', '0334567890', 'شركة', 'مدعى عليه', 'الإسكندرية - المنشية', CAST(strftime('%s','now')*1000 AS INTEGER));

INSERT INTO lawsuit_litigant_roles (lawsuit_id, litigant_id, primary_role, created_date)
SELECT t.lawsuit_id, t.id, t.role, CAST(strftime('%s','now')*1000 AS INTEGER)
FROM litigants t JOIN lawsuits l ON l.id = t.lawsuit_id JOIN clients c ON c.id = l.client_id
WHERE c.client_source = 'بيانات تجريبية' AND NOT EXISTS (SELECT 1 FROM lawsuit_litigant_roles r WHERE r.litigant_id = t.id);

INSERT INTO judicial_sessions (lawsuit_id, stage_id, session_date, role_number, decision, judge, next_session_date, session_type, notes, session_time)
VALUES ((SELECT MAX(l.id) FROM lawsuits l JOIN clients c ON c.id = l.client_id WHERE c.client_source = 'بيانات تجريبية' AND l.case_number = '9101'), (SELECT MAX(s.id) FROM litigation_stages s JOIN lawsuits l ON l.id = s.lawsuit_id JOIN clients c ON c.id = l.client_id WHERE c.client_source = 'بيانات تجريبية' AND l.case_number = '9101'), '2026-11-15', '12', 'التأجيل لتقديم المستندات', 'المستشار محمد فؤاد', '2026-12-20', 'مرافعة', 'جلسة تجريبية', '10:00');
INSERT INTO judicial_sessions (lawsuit_id, stage_id, session_date, role_number, decision, judge, next_session_date, session_type, notes, session_time)
VALUES ((SELECT MAX(l.id) FROM lawsuits l JOIN clients c ON c.id = l.client_id WHERE c.client_source = 'بيانات تجريبية' AND l.case_number = '9101'), (SELECT MAX(s.id) FROM litigation_stages s JOIN lawsuits l ON l.id = s.lawsuit_id JOIN clients c ON c.id = l.client_id WHERE c.client_source = 'بيانات تجريبية' AND l.case_number = '9101'), '2026-12-20', '7', NULL, 'المستشار محمد فؤاد', NULL, 'مرافعة', 'جلسة تجريبية', '11:00');
INSERT INTO judicial_sessions (lawsuit_id, stage_id, session_date, role_number, decision, judge, next_session_date, session_type, notes, session_time)
VALUES ((SELECT MAX(l.id) FROM lawsuits l JOIN clients c ON c.id = l.client_id WHERE c.client_source = 'بيانات تجريبية' AND l.case_number = '9102'), (SELECT MAX(s.id) FROM litigation_stages s JOIN lawsuits l ON l.id = s.lawsuit_id JOIN clients c ON c.id = l.client_id WHERE c.client_source = 'بيانات تجريبية' AND l.case_number = '9102'), '2026-12-28', '3', NULL, 'المستشار سامي عادل', NULL, 'تحضير', 'جلسة تجريبية', '09:30');
INSERT INTO judicial_sessions (lawsuit_id, stage_id, session_date, role_number, decision, judge, next_session_date, session_type, notes, session_time)
VALUES ((SELECT MAX(l.id) FROM lawsuits l JOIN clients c ON c.id = l.client_id WHERE c.client_source = 'بيانات تجريبية' AND l.case_number = '9103'), (SELECT MAX(s.id) FROM litigation_stages s JOIN lawsuits l ON l.id = s.lawsuit_id JOIN clients c ON c.id = l.client_id WHERE c.client_source = 'بيانات تجريبية' AND l.case_number = '9103'), '2027-01-10', '21', NULL, 'المستشار هشام رضا', NULL, 'مرافعة', 'جلسة تجريبية', '10:30');
