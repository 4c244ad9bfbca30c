package com.sap.conn.jco;

/**
 * A repository filled by the application, optionally backed by a destination for metadata it
 * does not hold.
 */
public interface JCoCustomRepository extends JCoRepository {

	/** Which metadata layouts are queried from the backing destination. */
	public static enum QueryMode {
		/** Query the non-Unicode and the Unicode layout */
		ALL_AVAILABLE_LAYOUTS,
		/** Query the non-Unicode layout only */
		NON_UNICODE_LAYOUT_ONLY,
		/** Query without the repository connection pool */
		DISABLE_REPOSITORY_POOL
	}

	/** Adds a function template to the cache. */
	public void addFunctionTemplateToCache(JCoFunctionTemplate functionTemplate);

	/** Adds the metadata of a structure or table to the cache. */
	public void addRecordMetaDataToCache(JCoRecordMetaData recordMetaData);

	/** Adds the metadata of an ABAP class to the cache. */
	public void addClassMetaDataToCache(JCoClassMetaData classMetaData);

	/**
	 * Sets the destination whose system supplies the metadata that is not in the cache; null
	 * detaches it. The partner must be an ABAP system.
	 */
	public void setDestination(JCoDestination destination) throws JCoException, JCoRuntimeException;

	/** Sets which layouts are queried from the destination, or disables the repository pool. */
	public void setQueryMode(QueryMode queryMode);

}
