package com.sap.conn.jco.rt;

/**
 * Names of client specific parameters.
 */
public final class ClientConnectionConstants {

  /**
   * Property key naming the destination for a client connection.
   */
  public final static String JCO_DESTINATION = "jco.client.destination";
  /**
   *  Flag for debugging external RFC calls.
   */
  public final static String JCO_ABAP_DEBUG = "jco.client.abap_debug";
  /**
   * Flag for using SAPGUI with the connection.
   */
  final static String JCO_USE_SAPGUI = "jco.client.use_sapgui";

  /**
   *  Application name.
   */
  final static String JCO_APPLICATION = "jco.client.application";
  
  /**
   *  Name of the principal to authenticate on the backend.
   */
  public final static String JCO_PRINCIPAL_NAME = "jco.client.principal_name";
  
  /**
   *  Type of the authenticated principal.
   */
  public final static String JCO_PRINCIPAL_TYPE = "jco.client.principal_type";
  
  /**
   *  Token for the principal authenticated on the backend.
   */
  public final static String JCO_PRINCIPAL_TOKEN = "jco.client.principal_token";
  
  /**
   *  ID of the Cloud Connector location to which connections should be routed.
   */
  public final static String JCO_CLOUD_CONNECTOR_LOCATION_ID = "jco.client.cloud_connector_location_id";
}
