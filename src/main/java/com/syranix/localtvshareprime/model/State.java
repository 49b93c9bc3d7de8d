/*
 * Holds one state for the grid; all three values are strings, so a state id is handled as text
 * such as "7.0", never as a number.
 */
package com.syranix.localtvshareprime.model;

/** A state as the backend lists it: its id, its name and the URL of its flag. */
public class State {
    private String stateID;
    private String stateName;
    private String flag;

    public String getStateID() {
        return stateID;
    }

    public String getStateName() {
        return stateName;
    }

    public String getFlag() {
        return flag;
    }
}
