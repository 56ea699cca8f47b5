/*
 * A state for the state spinner: toString shows the name, and id "-1" marks the "Select State"
 * placeholder.
 */
package com.dalsato.dbcontoller;

public class State {

	private String stateID;
	private String stateName;

	public State(String stateID, String stateName) {
		this.stateID = stateID;
		this.stateName = stateName;
	}

	public String getStateID() {
		return stateID;
	}

	public String getStateName() {
		return stateName;
	}

	@Override
	public String toString() {
		return stateName;
	}
}
