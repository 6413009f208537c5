/*
 * Holds one shared EventInfeed and tells registered observers when it changes. changeEventValues
 * replaces the event and notifies in one step, while notifyChanged lets callers signal changes
 * made directly to mEvent.
 */
package com.zenlano.lib.managers;

import com.zenlano.lib.objects.EventInfeed;

import java.util.Observable;

public class EventManager extends Observable {

    public static final String TAG = EventManager.class.getSimpleName();

    // unique instance manager
    private static EventManager mInstance = null;

    public EventInfeed mEvent = new EventInfeed();

    public static EventManager getInstance() {
        if (mInstance == null) {
            mInstance = new EventManager();
        }
        return mInstance;
    }

    private static void destroyInstance() {
        mInstance = null;
    }

    /**
     * Nulls the event and the singleton, so the next getInstance builds a fresh instance.
     */
    public void onDestroy() {
        mEvent = null;
        destroyInstance();
    }

    /**
     * Public so that code editing mEvent in place can still trigger notification.
     */
    public void notifyChanged() {
        setChanged();
        notifyObservers();
    }

    public void changeEventValues(EventInfeed event) {
        this.mEvent = event;
        notifyChanged();
    }
}
