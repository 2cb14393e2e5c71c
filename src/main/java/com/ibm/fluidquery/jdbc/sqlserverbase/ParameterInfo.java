/*
 * Plain holder for one call parameter, filled by its constructor and read by ParamWriter.
 */
package com.ibm.fluidquery.jdbc.sqlserverbase;

/**
 * One parameter of a call: its name, its value (Integer, Long, String or null) and its direction
 * (IN, OUT or both).
 */
public class ParameterInfo {

	/**
	 * Direction is a bit set: IN | OUT, value 3, marks a parameter that goes both ways.
	 */
	public static final int IN = 1;
	public static final int OUT = 2;

	public String name;
	public Object value;
	public int direction;

	public ParameterInfo(String name, Object value, int direction) {
		this.name = name;
		this.value = value;
		this.direction = direction;
	}
}
