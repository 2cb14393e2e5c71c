/*
 * Wraps the implementation connection as a plain Object so that each request can be handed its
 * owning connection.
 */
package com.ibm.fluidquery.jdbc.sqlserverbase;

/**
 * What a request knows of the connection that owns it: the implementation connection.
 */
public class ConnectionContext {

	public Object implConnection;

	public ConnectionContext(Object implConnection) {
		this.implConnection = implConnection;
	}
}
