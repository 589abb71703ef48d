package com.raldevia.helpers;

import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * A page change listener that doesn't actually do anything, except hold onto other
 * listeners so that a ViewPager only needs one listener itself.
 */
public class CompositePageChangeListener implements ViewPager.OnPageChangeListener {
 
    /**
     * Listeners are called in registration order. One added twice is called twice, and none can be
     * removed.
     */
    private List<ViewPager.OnPageChangeListener> registeredListeners = new ArrayList<ViewPager.OnPageChangeListener>();
 
    /**
     * Register a listener; that listener will be added to the list of listeners
     * @param listener The listener
     */
    public void registerListener( ViewPager.OnPageChangeListener listener ) {
        // Null is not checked. A null entry would throw on the next page event.
        registeredListeners.add( listener );
    }
 
    public void onPageSelected(int position) {
        for ( ViewPager.OnPageChangeListener listener : registeredListeners ) {
            listener.onPageSelected( position );
        }
    }
 
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        for ( ViewPager.OnPageChangeListener listener : registeredListeners ) {
            listener.onPageScrolled( position, positionOffset, positionOffsetPixels );
        }
    }
 
    public void onPageScrollStateChanged(int state) {
        for ( ViewPager.OnPageChangeListener listener : registeredListeners ) {
            listener.onPageScrollStateChanged( state );
        }
    }
}
