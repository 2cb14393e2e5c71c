/*
 * A plain ArrayList of Object; RpcRequest.init takes its parameter sets in one.
 */
package com.ibm.fluidquery.sqlserverutil;

import java.util.ArrayList;

public class ObjectList extends ArrayList<Object> {
}
