package pt.bratevex.dbmodelmanager;

public interface IDBModelManager {
	
	/**
	 * Key name for the option that adds a Java migration location per schema.
	 */
	public static final String DECLARE_JAVA_LOCATION	= "DECLARE_JAVA_LOCATION";

	/**
	 * Clean the Database by dropping all the objects.
	 */
	public void dropSchema();
	
	/**
	 * Checks the latest version applied on the Schema.
	 * @return current version of the database
	 */
	public String getCurrentVersion();
	
	/**
	 * Finds the last version available to be applied on the Schema.
	 * @return last version of the database
	 */
	public String getLastVersion();
	
	/**
	 * Checks if the schema is updated, i. e. if does not have any pending Migrations
	 * to be executed.
	 * @return true if updated.
	 */
	public Boolean isUpdated();
	
	/**
	 * Applies all the remaining Migrations to update the Schema.
	 */
	public void updateSchema();
	
	/**
	 * Applies the Migrations to update the Schema up to a given version.
	 */
	public void updateSchema(String version);
	
}
