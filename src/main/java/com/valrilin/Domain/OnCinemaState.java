/*
 * Process-wide holder for whether the action bar is hidden, created on the first getInstance call.
 */
package com.valrilin.Domain;

public class OnCinemaState {

    //singleton
    private static OnCinemaState instance;

    // hide actionbar?
    public boolean mActionBarHidden;

    private OnCinemaState(){
    }

    public static OnCinemaState getInstance(){
        if(instance == null)
            instance = new OnCinemaState();
        return instance;
    }
}
