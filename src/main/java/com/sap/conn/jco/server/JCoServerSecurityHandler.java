package com.sap.conn.jco.server;

/**
 * Checks the callers of a server. Installed with {@link JCoServer#setSecurityHandler(JCoServerSecurityHandler)}.
 */
public interface JCoServerSecurityHandler {

	/**
	 * Checks whether the caller may call the given function. Called for every call.
	 *
	 * @param serverCtx the context of the call
	 * @param functionName the name of the called function
	 * @param authorizationData the authorization data sent by the caller
	 * @throws JCoApplicationAuthorizationException if the call is denied
	 */
	void checkAuthorization(JCoServerContext serverCtx, String functionName, JCoServerAuthorizationData authorizationData)
			throws JCoApplicationAuthorizationException;

	/**
	 * Checks the identity of the caller. Called once per connection.
	 *
	 * @param serverCtx the context of the connection
	 * @param authenticationData the authentication data sent by the caller
	 * @throws JCoApplicationAuthenticationException if the caller is denied
	 */
	void checkAuthentication(JCoServerContext serverCtx, JCoServerAuthenticationData... authenticationData)
			throws JCoApplicationAuthenticationException;
}
