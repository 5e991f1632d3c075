CREATE TABLE ${schema_name}.item (name VARCHAR(20));
