/*
 * Exercises DBModelManagerImpl against live PostgreSQL and MySQL servers on localhost, with clean
 * dropping the dbmm schema before and after every test. Managers are built through several
 * constructors: URL with credentials, PGSimpleDataSource, with or without a placeholder map, and a
 * Java-migration switch. Each test checks getCurrentVersion, getLastVersion and isUpdated. It then
 * reads tables back through the sql helper to confirm what the scripts did.
 */
package pt.bratevex.dbmodelmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.googlecode.flyway.core.api.FlywayException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

import pt.bratevex.dbmodelmanager.utils.DBSQLDialect;

public class DBModelManagerImplTest {

	/**
	 * Besides connecting, this exact URL tells sql() to log in as postgres; any other URL logs in
	 * as root.
	 */
	private static final String	PG		= "jdbc:postgresql://localhost:5432/test";
	private static final String	MYSQL	= "jdbc:mysql://localhost:3306/test?useSSL=false";

	@Before
	@After
	public void clean() throws SQLException {
		sql(PG, "DROP SCHEMA IF EXISTS dbmm CASCADE");
		// On MySQL a schema is a database, so the whole database is dropped instead of a schema.
		sql(MYSQL, "DROP DATABASE IF EXISTS dbmm");
	}

	@Test
	public void updateSchemaAppliesAllScriptsWithPlaceholders() throws SQLException {
		Map<String, String>	subs	= new HashMap<String, String>();
		subs.put("greeting", "hi");
		// schema_name always stays the manager's own schema
		subs.put("schema_name", "other");
		IDBModelManager	manager	= new DBModelManagerImpl("dbmm", PG, "postgres", "", DBSQLDialect.PostgreSQL, subs);
		manager.updateSchema();
		// After a full update the test expects no pending version, hence a null last version.
		assertEquals("3", manager.getCurrentVersion());
		assertNull(manager.getLastVersion());
		assertTrue(manager.isUpdated());
		// The value "hi!" shows the greeting placeholder was substituted into the script text.
		assertEquals("hi!", sql(PG, "SELECT name FROM dbmm.item"));
		// sql/common is applied beside sql/postgresql; other_V1__not_run.sql would have failed
		assertEquals("0", sql(PG, "SELECT count(*) FROM dbmm.common_item"));
	}

	@Test
	public void updateSchemaStopsAtTargetVersion() {
		IDBModelManager	manager	= postgres(false);
		// Stopping at "2" leaves version 3 pending, so last version is "3" and isUpdated is false
		// until the second call.
		manager.updateSchema("2");
		assertEquals("2", manager.getCurrentVersion());
		assertEquals("3", manager.getLastVersion());
		assertFalse(manager.isUpdated());
		manager.updateSchema();
		assertEquals("3", manager.getCurrentVersion());
	}

	@Test
	public void nothingApplied() {
		IDBModelManager	manager	= postgres(false);
		// Before any migration the current version is expected as an empty string, not null.
		assertEquals("", manager.getCurrentVersion());
		assertEquals("3", manager.getLastVersion());
	}

	@Test
	public void dropSchemaRemovesEverything() throws SQLException {
		IDBModelManager	manager	= postgres(false);
		manager.updateSchema();
		manager.dropSchema();
		// A count of 0 proves the schema itself is gone, and the later update rebuilds it from
		// nothing.
		assertEquals("0", sql(PG, "SELECT count(*) FROM information_schema.schemata WHERE schema_name = 'dbmm'"));
		assertEquals("", manager.getCurrentVersion());
		assertEquals("3", manager.getLastVersion());
		manager.updateSchema();
		assertEquals("hi!", sql(PG, "SELECT name FROM dbmm.item"));
	}

	@Test
	public void managerFromDataSourceMigrates() {
		IDBModelManager	manager	= new DBModelManagerImpl("dbmm", dataSource(), DBSQLDialect.PostgreSQL, greeting(), null);
		manager.updateSchema();
		// a null Java-migration switch leaves out V4__Java
		assertEquals("3", manager.getCurrentVersion());
	}

	@Test
	public void javaMigrationsOnlyWhenDeclared() throws SQLException {
		// A false switch behaves like null (last version 3), while true adds V4__Java and raises
		// it to 4.
		assertEquals("3", new DBModelManagerImpl("dbmm", dataSource(), DBSQLDialect.PostgreSQL, false).getLastVersion());
		IDBModelManager	manager	= postgres(true);
		assertEquals("4", manager.getLastVersion());
		manager.updateSchema();
		// Sorting puts "hi!" before "java", and sql() joins them with a space.
		assertEquals("hi! java", sql(PG, "SELECT name FROM dbmm.item ORDER BY name"));
	}

	@Test
	public void nonEmptySchemaIsBaselinedThenMigrated() throws SQLException {
		// A pre-existing table makes the schema non-empty, and row 7 must survive the migration.
		sql(PG, "CREATE SCHEMA dbmm", "CREATE TABLE dbmm.kept (id INT)", "INSERT INTO dbmm.kept VALUES (7)");
		IDBModelManager	manager	= postgres(false);
		manager.updateSchema();
		assertEquals("3", manager.getCurrentVersion());
		assertEquals("7", sql(PG, "SELECT id FROM dbmm.kept"));
	}

	@Test
	public void mySqlDialectOnMariaDB() throws SQLException {
		IDBModelManager	manager	= new DBModelManagerImpl("dbmm", MYSQL, "root", "", DBSQLDialect.MySQL);
		manager.updateSchema();
		assertEquals("1.5", manager.getCurrentVersion());
		assertEquals("mysql", sql(MYSQL, "SELECT name FROM dbmm.item"));
	}

	@Test(expected = FlywayException.class)
	public void failedRepairThrows() {
		// The constructor alone is expected to throw, since the database named in the URL does not
		// exist.
		new DBModelManagerImpl("dbmm", "jdbc:postgresql://localhost:5432/nosuchdb", "postgres", "", DBSQLDialect.PostgreSQL);
	}

	private static IDBModelManager postgres(Boolean declareJavaLocation) {
		return new DBModelManagerImpl("dbmm", PG, "postgres", "", DBSQLDialect.PostgreSQL, greeting(), declareJavaLocation);
	}

	private static Map<String, String> greeting() {
		return Collections.singletonMap("greeting", "hi");
	}

	private static PGSimpleDataSource dataSource() {
		PGSimpleDataSource	dataSource	= new PGSimpleDataSource();
		dataSource.setUrl(PG);
		dataSource.setUser("postgres");
		return dataSource;
	}

	/** Runs the statements and returns the first column of every row that they select. */
	private static String sql(String url, String... statements) throws SQLException {
		StringBuilder	result	= new StringBuilder();
		try (Connection connection = DriverManager.getConnection(url, PG.equals(url) ? "postgres" : "root", "");
				Statement statement = connection.createStatement()) {
			for (String s : statements) {
				// execute returns true only for statements with a result set, so DDL and INSERT
				// add nothing to the result.
				if (statement.execute(s)) {
					for (ResultSet rows = statement.getResultSet(); rows.next();) {
						// Each value gets a leading space, and trim removes the first one. For
						// example, rows "hi!" and "java" give "hi! java", and no rows give "".
						result.append(' ').append(rows.getString(1));
					}
				}
			}
		}
		return result.toString().trim();
	}

}
