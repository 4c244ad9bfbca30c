package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;

/**
 * Supplies the repository that a call uses to look up metadata it meets while it runs,
 * e.g. the classes of ABAP class exceptions.
 */
public interface RepositoryProvider {

	/**
	 * Returns the repository to use.
	 *
	 * @return the repository, or <code>null</code> if there is none
	 * @throws JCoException if the repository cannot be obtained
	 */
	JCoRepository getRepository() throws JCoException;
}
