/*
 * Keeps parameters in the order they were added, so the first one added is position 1, and looks
 * them up by position and direction.
 */
package com.ibm.fluidquery.jdbc.sqlserverbase;

import java.util.ArrayList;

/**
 * The parameters of one call, by position from 1. status 2 marks a set whose positions are
 * already known to line up with the writers.
 */
public class ParameterSet {

	public int status;
	private final ArrayList<ParameterInfo> parameters = new ArrayList<ParameterInfo>();

	public void add(ParameterInfo parameter) {
		parameters.add(parameter);
	}

	public int getParameterCount() {
		return parameters.size();
	}

	/**
	 * The parameter at position when its direction includes any of the direction bits, else null.
	 */
	public ParameterInfo findParameter(int position, int direction) {
		// Positions out of range, 0 included, give null rather than an exception; e.g. with two
		// parameters position 3 gives null, as does position 1 asked for OUT when it is IN only.
		if (position < 1 || position > parameters.size()) {
			return null;
		}
		ParameterInfo p = parameters.get(position - 1);
		return (p.direction & direction) != 0 ? p : null;
	}
}
