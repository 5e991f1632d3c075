CREATE TABLE ${schema_name}.item (name VARCHAR(20));
INSERT INTO ${schema_name}.item VALUES ('mysql');
