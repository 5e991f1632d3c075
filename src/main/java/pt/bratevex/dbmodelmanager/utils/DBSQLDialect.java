/*
 * Database dialects; each lowercased constant name selects an SQL migration folder.
 */
package pt.bratevex.dbmodelmanager.utils;

public enum DBSQLDialect {

	MSSQLServer,
	MySQL,
	ORACLE,
	PostgreSQL
	
}
