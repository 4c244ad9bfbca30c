/*
 * Lists the validity states of a destination, each supplying through describe a sentence fragment,
 * starting with a space, that completes a status message.
 */
package com.sap.conn.jco.rt;

enum DestinationState
{
	VALID {String describe(){ return " is valid"; } },
	CHANGED {String describe(){ return " was changed. Refresh the destination instance with the JCoDestinationManager."; } },
	DELETED {String describe(){ return " was removed. Check the list of available destination configurations."; } },
	CLONED {String describe(){ return " was cloned. This is not allowed."; } };
	abstract String describe();
}
