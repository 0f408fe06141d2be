/*
 * Passes a touch event on to onNoDoubleClick only when more than MIN_CLICK_DELAY_TIME milliseconds
 * have passed since the last event it passed on. It never consumes the event.
 */
package com.melmerix.Utils;

import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

public abstract class NoDoubleOnTouchListener implements View.OnTouchListener
{
    public static final int MIN_CLICK_DELAY_TIME = 1000;  
    private long lastClickTime = 0; 
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Calendar calendar = Calendar.getInstance();
	     long currentTime = calendar.getTimeInMillis();  
	     
	        // Every action (down, move and up) is timed alike. After an event is passed on at 5000
	        // ms, one at 6000 ms is dropped and one at 6001 ms passes.
	        if(currentTime- lastClickTime > MIN_CLICK_DELAY_TIME)
	        {  
	             lastClickTime = currentTime;  
	             onNoDoubleClick(v,event); 
	             return false; 
	        } 
		return false;
	} 
   
    public abstract void onNoDoubleClick(View v,MotionEvent event); 
}
