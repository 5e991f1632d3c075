package pt.bratevex.dbmodelmanager;

import java.util.Collections;

import pt.bratevex.dbmodelmanager.utils.DBSQLDialect;

/**
 * Migrates the schema "dbmm" with the scripts of sql/postgresql; the first argument is the JDBC URL.
 */
public class Example {

	public static void main(String[] args) {
		// Without an argument the local test database is used.
		String			url		= args.length > 0 ? args[0] : "jdbc:postgresql://localhost:5432/test";
		IDBModelManager	manager	= new DBModelManagerImpl("dbmm", url, "postgres", "", DBSQLDialect.PostgreSQL,
				Collections.singletonMap("greeting", "hello"));
		// Printed before updating, so it shows the versions found.
		System.out.println("Current version: '" + manager.getCurrentVersion() + "', last version: " + manager.getLastVersion());
		manager.updateSchema();
		System.out.println("Current version: '" + manager.getCurrentVersion() + "', updated: " + manager.isUpdated());
	}

}
