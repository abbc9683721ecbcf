/*
 * Keeps this app's process running in the background. On creation it schedules a repeating wake-up
 * broadcast, posts an ongoing notification with id 13 that reopens MainActivity, and takes a
 * partial wake lock. Each start request moves the service to the foreground with a blank
 * notification. On destruction it releases the wake lock, leaves the foreground and removes
 * notification 13.
 */
package OW.TTNET;

import java.util.List;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

public class My_OWGJ_server1 extends Service
{
	/**
	 * Broadcast intent for the repeating alarm, rebuilt each time an alarm helper runs.
	 */
	private PendingIntent pi;
	/**
	 * Held from onCreate until onDestroy; null means no lock is held.
	 */
	private PowerManager.WakeLock wakeLock = null;
	private AlarmManager am;
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startHeartReceiver();
		cancelNotification(13);
		shownotification();
		Toast.makeText(getApplicationContext(), "挂机服务启动成功！",
				Toast.LENGTH_LONG).show();
		acquireWakeLock();
	}

	/**
	 * Builds a PendingIntent with the same action, request code 0 and flags as the scheduled one,
	 * because AlarmManager cancels by matching an equal intent.
	 */
	private void Stop_Alarm()
	{
		Intent intent = new Intent("MYOCGALARMRECEIVER");
		intent.putExtra("msg", "进程唤醒！");
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		pi = PendingIntent.getBroadcast(getApplicationContext(), 0,
				intent, 0);
		am.cancel(pi);
	}
	private void startHeartReceiver()
	{

		// Clears any earlier schedule before the new one is set.
		Stop_Alarm();
		// 每 1005 毫秒唤醒一次
		Intent intent = new Intent("MYOCGALARMRECEIVER");
		intent.putExtra("msg", "进程唤醒！");
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		pi = PendingIntent.getBroadcast(getApplicationContext(), 0,
				intent, 0);
		// RTC_WAKEUP with the current wall-clock time fires the first broadcast at once and wakes
		// the device if it is asleep.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1005, pi);
	}
	private void acquireWakeLock()
	{
		// The null check means repeated calls take only one lock, so one releaseWakeLock call
		// frees it.
		if (wakeLock == null)
		{
			PowerManager pm = (PowerManager) getApplicationContext()
					.getSystemService(Context.POWER_SERVICE);
			// PowerManager.PARTIAL_WAKE_LOCK 只保证CPU会工作，屏幕和键盘背光都是关闭的
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"My_OWGJ_server1");

			if (null != wakeLock)
			{
				wakeLock.acquire();
			}
		}
		
	}
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		
	}
	
	/**
	 * Builds an ongoing status-bar notification whose tap launches MainActivity as the launcher
	 * entry.
	 */
	public void shownotification()
	{
		NotificationManager notificationmanager=(NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification=new Notification(R.drawable.ic_launcher, "决斗之王 OW 挂机中 ...", System.currentTimeMillis());
		notification.flags|=Notification.FLAG_ONGOING_EVENT;
        notification.flags|=Notification.FLAG_AUTO_CANCEL;
		notification.flags|=Notification.FLAG_SHOW_LIGHTS;
        notification.flags|=Notification.FLAG_INSISTENT;
        notification.defaults = Notification.DEFAULT_LIGHTS;
        notification.ledOnMS =5000;
        CharSequence contentTitle = "决斗之王 OW 挂机中 ..."; 
        CharSequence contentText = "点击可返回主界面……";
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_UPDATE_CURRENT reuses the pending intent for request code 0 and refreshes its
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,  
                                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);
        // Id 13 is the notification that cancelNotification removes.
        notificationmanager.notify(13, notification);
	}
	/**
	 * Removes notification 13.
	 */
	public void cancelNotification(int ID){
		NotificationManager notificationmanager=(NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationmanager.cancel(13);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{

		Notification notification= new Notification(R.drawable.ic_launcher, "", System.currentTimeMillis()); 

		 // Tapping the foreground notification resends the same start intent to this service.
		 PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0); 
		 notification.setLatestEventInfo(this, "", "", pintent); 
		 // Uses id 1, so it is separate from notification 13.
		 startForeground(1, notification);
         // If the process is killed, the system restarts the service and delivers the last intent
         // again.
         return START_REDELIVER_INTENT;	
	}
	
	/**
	 * Compares the fully qualified class names of the running services with the argument; returns
	 * false when none match or none are listed.
	 */
	public boolean isServiceRunning(String strServiceName)
	{
		boolean isRunning = false;
		ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceInfos = actManager
				.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo serviceInfo : serviceInfos)
		{
			String allServiceName = serviceInfo.service.getClassName();
			if (allServiceName.equals(strServiceName))
			{
				isRunning = true;
				break;
			}
		}
		return isRunning;

	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		releaseWakeLock();
		stopForeground(true);
		cancelNotification(13);
		
	}
	private void releaseWakeLock() {
        
	       // Setting the field to null after release makes a second call do nothing.
	       if(wakeLock!=null){
	        	wakeLock.release();
	        	wakeLock=null;
	        }
	    }
}
