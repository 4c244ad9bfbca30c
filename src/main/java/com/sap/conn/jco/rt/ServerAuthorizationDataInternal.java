package com.sap.conn.jco.rt;

import com.sap.conn.jco.server.JCoServerAuthorizationData;

/**
 * The internal JCo server authorization data.
 */
interface ServerAuthorizationDataInternal extends JCoServerAuthorizationData {
	
}
