UPDATE ${schema_name}.item SET name = name || '!';
