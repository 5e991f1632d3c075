-- Another schema's script: the schema dbmm never runs it.
NOT SQL;
