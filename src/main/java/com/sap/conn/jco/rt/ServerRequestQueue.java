/*
 * Interface queueing server connections with pending requests, added by addRequest and taken by
 * getRequest.
 */
package com.sap.conn.jco.rt;

interface ServerRequestQueue {

	void addRequest(AbstractServerConnection conn);
	
	int getUsedThreadCount();

	AbstractServerConnection getRequest();

	void requestFinished();

	boolean contains(AbstractServerConnection conn);
}
