INSERT INTO ${schema_name}.item VALUES ('${greeting}');
