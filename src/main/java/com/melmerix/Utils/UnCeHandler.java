/*
 * Handles uncaught exceptions for the app. It shows a toast from a new looper thread, schedules
 * StartActivity to open again through AlarmManager, and then has the application finish its
 * activities. The default handler that was installed when this object was built is used only when
 * handleException reports the throwable as unhandled.
 */
package com.melmerix.Utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.melmerix.application.AppApplication;
import com.melmerix.hibot.R;
import com.melmerix.hibot.StartActivity;

public class UnCeHandler  implements Thread.UncaughtExceptionHandler 
{
	public final static String TAG = "CatchExcep";
	AppApplication application;
	// 系统默认异常处理  
	private Thread.UncaughtExceptionHandler mDefaultHandler;  
	/**
	 * Records whatever default handler is installed at construction time, so it must be built
	 * before it is itself set as the default handler.
	 */
	public UnCeHandler(AppApplication application) 
	{  
	         //获取系统默认异常处理器  
	         mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();  
	         this.application = application;  
	} 
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) 
	{  
	            // handleException returns false only for a null throwable, so the default handler
	            // runs only then. If no default handler was captured, the restart branch runs even
	            // for null.
	            if (!handleException(ex) && mDefaultHandler != null) {  
	            	// 如果用户没有处理则让系统默认的异常处理器来处理  
	            	mDefaultHandler.uncaughtException(thread, ex);  
	            } 
	            else {  
	            	//Sleep一会后结束程序 
	            	try  
	            	{  
	            		// An interrupted sleep is ignored and the restart still goes ahead.
	            		Thread.sleep(100);  
	            	} 
	            	catch (InterruptedException e)  
	            	{
	            		
	            	}  
	            	
            		Intent intent = new Intent(application.getApplicationContext(), StartActivity.class);  
            		PendingIntent restartIntent = PendingIntent.getActivity(  
            				application.getApplicationContext(), 0, intent,  
            				Intent.FLAG_ACTIVITY_NEW_TASK);  
            		//退出程序  
            		AlarmManager mgr = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);  
            		// AlarmManager.RTC fires by wall-clock time and does not wake a sleeping
            		// device.
            		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,  
            				restartIntent); // 100毫秒后重启应用  
	            	application.finishActivity();
	            }  
	}     
	
	private boolean handleException(Throwable ex) 
	{  
		if (ex == null)
			return false;
		
			// A Toast needs a thread with a Looper. This new thread prepares one and loops so the
			// toast can show, while the crashing thread goes on to schedule the restart.
			new Thread()
			{
				@Override
				public void run() 
				{
					Looper.prepare(); 
					Toast.makeText(application.getApplicationContext(), R.string.layout_toast_uncatch_error, Toast.LENGTH_SHORT).show(); 
					Looper.loop();  
				} 
			}.start();  
		

			return true;     
	}  
}
