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

}
