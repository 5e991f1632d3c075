/*
 * Runs Flyway schema migrations for one named schema and SQL dialect, and lets callers drop the
 * schema, read version information and migrate. Each data-source-based constructor builds its own
 * Flyway instance, sets the connection, then calls initialize, which sets migration locations,
 * placeholders, file prefix and encoding and runs a repair, so a repair failure makes construction
 * fail. Every version query asks Flyway for fresh info, so the results follow the database as
 * migrations are applied.
 */
package pt.bratevex.dbmodelmanager;

import com.googlecode.flyway.core.Flyway;
import com.googlecode.flyway.core.api.FlywayException;
import com.googlecode.flyway.core.api.MigrationVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import pt.bratevex.dbmodelmanager.utils.DBSQLDialect;

public class DBModelManagerImpl implements IDBModelManager {

	private final Flyway	flyway;
	private final String	schema;
	private final DBSQLDialect	sqlDialect;

	public DBModelManagerImpl(String schema, DataSource datasource, DBSQLDialect sqlDialect) {
		this(schema, datasource, sqlDialect, null, false);
	}

	public DBModelManagerImpl(String schema, DataSource datasource, DBSQLDialect sqlDialect, Boolean declareJavaLocation) {
		this(schema, datasource, sqlDialect, null, declareJavaLocation);
	}
	
	public DBModelManagerImpl(String schema, DataSource datasource, DBSQLDialect sqlDialect, Map<String, String> subs, Boolean declareJavaLocation) {
		this.schema      = schema;
		this.sqlDialect  = sqlDialect;
		this.flyway      = new Flyway();
		
		flyway.setDataSource(datasource);
		
		initialize(subs, declareJavaLocation);
	}

	public DBModelManagerImpl(String schema, String url, String user, String password, DBSQLDialect sqlDialect) {
		this(schema, url, user, password, sqlDialect, null, false);
	}

	public DBModelManagerImpl(String schema, String url, String user, String password, DBSQLDialect sqlDialect, Map<String, String> subs) {
		this(schema, url, user, password, sqlDialect, subs, false);
	}
	
	public DBModelManagerImpl(String schema, String url, String user, String password, DBSQLDialect sqlDialect, Map<String, String> subs, Boolean declareJavaLocation) {
		this.schema      = schema;
		this.sqlDialect  = sqlDialect;
		this.flyway      = new Flyway();
		
		flyway.setDataSource(url, user, password);
		
		initialize(subs, declareJavaLocation);
	}
	
	/**
	 * Clean the Database by dropping all the objects.
	 */
	public void dropSchema() {
		flyway.clean();
	}
	
	/**
	 * Checks the latest version applied on the Schema.
	 * @return current version of the database
	 */
	public String getCurrentVersion() {
		String	result	= "";
		
		// Returns an empty string, not null, when no migration has been applied yet.
		if (flyway.info().current() != null) {
			result	= flyway.info().current().getVersion().getVersion();
		}
		
		return result;
	}
	
	/**
	 * Finds the last pending version available to be applied on the Schema.
	 * @return last pending version, or null if there are no pending Migrations
	 */
	public String getLastVersion() {
		String	result	= null;
		if (flyway.info().pending().length > 0) {
			// Takes the version of the last element in Flyway's pending array.
			result	= flyway.info().pending()[flyway.info().pending().length - 1].getVersion().getVersion();
		}
		
		return result;
	}
	
	public String getSchema() {
		return schema;
	}
	
	public DBSQLDialect getSqlDilect() {
		return sqlDialect;
	}
	
	private void initialize(Map<String, String> subs, Boolean declareJavaLocation) {
		flyway.setInitOnMigrate(true);
		// With init-on-migrate, a schema that has no Flyway metadata table is initialised at
		// version 0 on its first migrate.
		flyway.setInitVersion("0");
		flyway.setSchemas(new String[] {getSchema() });
		
		List<String>	locations	= new ArrayList<String>();
		
		// The shared sql/common folder is used only if the context class loader can find it.
		if (Thread.currentThread().getContextClassLoader().getResource("sql/common") != null) {
			locations.add("sql/common");
		}
		
		// The dialect folder is always added, for example MySQL gives "sql/mysql".
		locations.add("sql/" + getSqlDilect().name().toLowerCase());
	
		// A null flag counts as false.
		if (declareJavaLocation != null && declareJavaLocation) {
			locations.add("migration/" + schema.toLowerCase());
		}
		
		Map<String, String>	placeholders	= new HashMap<String, String>();
		
		if (subs != null) {
			placeholders.putAll(subs);
		}
		// Put after the caller's entries, so it replaces any "schema_name" value they passed.
		placeholders.put("schema_name", schema);
		
		flyway.setPlaceholders(placeholders);
		
		flyway.setLocations(locations.toArray(new String[locations.size()]));
		// For schema "Sales", SQL migration files must start with "sales_V".
		flyway.setSqlMigrationPrefix(schema.toLowerCase() + "_V");
		flyway.setEncoding("ISO-8859-1");

		try {
			// Repair runs at construction; on failure it prints a banner and rethrows the same
			// exception.
			flyway.repair();
		}
		catch (FlywayException e) {
			System.out.println("########################################");
			System.out.println("Error trying to update Flyway schema: '" + schema + "'");
			System.out.println("########################################");
			throw e;
		}
	}

	/**
	 * Checks if the schema is updated, i. e. if does not have any pending Migrations
	 * to be executed.
	 * @return true if updated.
	 */
	public Boolean isUpdated() {
		// The array length is never negative, so this is true only when nothing is pending.
		return (flyway.info().pending().length <= 0);
	}
	
	/**
	 * Applies all the remaining Migrations to update the Schema.
	 */
	public void updateSchema() {
		flyway.setTarget(MigrationVersion.LATEST);
		flyway.migrate();
	}
	
	/**
	 * Migrates only up to the given version.
	 */
	public void updateSchema(String version) {
		flyway.setTarget(version);
		flyway.migrate();
		// Sets the target back to LATEST, so the shared Flyway instance is not left capped at the
		// given version.
		flyway.setTarget(MigrationVersion.LATEST);
	}
	
}
