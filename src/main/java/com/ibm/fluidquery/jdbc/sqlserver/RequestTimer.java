package com.ibm.fluidquery.jdbc.sqlserver;

/**
 * The caller's timer for one request, handed to each send; this layer sets no time limit of its
 * own.
 */
public class RequestTimer {
}
