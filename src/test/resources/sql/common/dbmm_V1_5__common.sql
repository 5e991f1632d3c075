CREATE TABLE ${schema_name}.common_item (id INT);
