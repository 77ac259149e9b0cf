INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'default_user.png', 'USER', 'DEFAULT_USER' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'DEFAULT_USER');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'default_pass.png', 'EXECUTION_STATUS', 'DEFAULT_PASS' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'DEFAULT_PASS');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'default_fail.png', 'EXECUTION_STATUS', 'DEFAULT_FAIL' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'DEFAULT_FAIL');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'default_blocked.png', 'EXECUTION_STATUS', 'DEFAULT_BLOCKED' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'DEFAULT_BLOCKED');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'default_not_run.png', 'EXECUTION_STATUS', 'DEFAULT_NOT_RUN' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'DEFAULT_NOT_RUN');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'default_1.png', 'TRACEABILITY_TOPIC_LINK_TYPE', 'DEFAULT_1' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'DEFAULT_1');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'default_2.png', 'TRACEABILITY_TOPIC_LINK_TYPE', 'DEFAULT_2' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'DEFAULT_2');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'default_3.png', 'TRACEABILITY_TOPIC_LINK_TYPE', 'DEFAULT_3' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'DEFAULT_3');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'default_4.png', 'TRACEABILITY_TOPIC_LINK_TYPE', 'DEFAULT_4' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'DEFAULT_4');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'project_1.png', 'PROJECT', 'PROJECT_1' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'PROJECT_1');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'field_status_2.png', 'STATUS_FIELD', 'FIELD_STATUS_2' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'FIELD_STATUS_2');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'field_status_7.png', 'STATUS_FIELD', 'FIELD_STATUS_7' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'FIELD_STATUS_7');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'field_status_8.png', 'STATUS_FIELD', 'FIELD_STATUS_8' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'FIELD_STATUS_8');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'field_status_11.png', 'STATUS_FIELD', 'FIELD_STATUS_11' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'FIELD_STATUS_11');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'field_status_13.png', 'STATUS_FIELD', 'FIELD_STATUS_13' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'FIELD_STATUS_13');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'field_status_14.png', 'STATUS_FIELD', 'FIELD_STATUS_14' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'FIELD_STATUS_14');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'field_status_17.png', 'STATUS_FIELD', 'FIELD_STATUS_17' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'FIELD_STATUS_17');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'field_status_19.png', 'STATUS_FIELD', 'FIELD_STATUS_19' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'FIELD_STATUS_19');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'field_status_21.png', 'STATUS_FIELD', 'FIELD_STATUS_21' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'FIELD_STATUS_21');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'field_status_22.png', 'STATUS_FIELD', 'FIELD_STATUS_22' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'FIELD_STATUS_22');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'field_status_23.png', 'STATUS_FIELD', 'FIELD_STATUS_23' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'FIELD_STATUS_23');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'field_status_33.png', 'STATUS_FIELD', 'FIELD_STATUS_33' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'FIELD_STATUS_33');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'field_status_34.png', 'STATUS_FIELD', 'FIELD_STATUS_34' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'FIELD_STATUS_34');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'topic_type_2.png', 'TOPIC_TYPE', 'TOPIC_TYPE_2' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'TOPIC_TYPE_2');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'topic_type_5.png', 'TOPIC_TYPE', 'TOPIC_TYPE_5' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'TOPIC_TYPE_5');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'topic_type_7.png', 'TOPIC_TYPE', 'TOPIC_TYPE_7' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'TOPIC_TYPE_7');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'topic_type_8.png', 'TOPIC_TYPE', 'TOPIC_TYPE_8' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'TOPIC_TYPE_8');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'topic_type_12.png', 'TOPIC_TYPE', 'TOPIC_TYPE_12' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'TOPIC_TYPE_12');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'topic_type_14.png', 'TOPIC_TYPE', 'TOPIC_TYPE_14' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'TOPIC_TYPE_14');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'topic_type_17.png', 'TOPIC_TYPE', 'TOPIC_TYPE_17' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'TOPIC_TYPE_17');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'topic_type_22.png', 'TOPIC_TYPE', 'TOPIC_TYPE_22' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'TOPIC_TYPE_22');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'topic_type_23.png', 'TOPIC_TYPE', 'TOPIC_TYPE_23' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'TOPIC_TYPE_23');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'topic_type_29.png', 'TOPIC_TYPE', 'TOPIC_TYPE_29' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'TOPIC_TYPE_29');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'topic_type_30.png', 'TOPIC_TYPE', 'TOPIC_TYPE_30' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'TOPIC_TYPE_30');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'topic_type_31.png', 'TOPIC_TYPE', 'TOPIC_TYPE_31' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'TOPIC_TYPE_31');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'topic_type_32.png', 'TOPIC_TYPE', 'TOPIC_TYPE_32' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'TOPIC_TYPE_32');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'topic_type_34.png', 'TOPIC_TYPE', 'TOPIC_TYPE_34' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'TOPIC_TYPE_34');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'topic_type_37.png', 'TOPIC_TYPE', 'TOPIC_TYPE_37' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'TOPIC_TYPE_37');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'topic_type_38.png', 'TOPIC_TYPE', 'TOPIC_TYPE_38' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'TOPIC_TYPE_38');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'topic_type_40.png', 'TOPIC_TYPE', 'TOPIC_TYPE_40' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'TOPIC_TYPE_40');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'topic_type_41.png', 'TOPIC_TYPE', 'TOPIC_TYPE_41' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'TOPIC_TYPE_41');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'gadget_1.png', 'GADGET', 'GADGET_1' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'GADGET_1');

INSERT INTO qacoverage_avatar (id, created_at, file_name, type, avatar_key)
SELECT UNHEX(REPLACE(UUID(), '-', '')), NOW(), 'integration_1.png', 'INTEGRATION', 'INTEGRATION_1' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM qacoverage_avatar WHERE avatar_key = 'INTEGRATION_1');
