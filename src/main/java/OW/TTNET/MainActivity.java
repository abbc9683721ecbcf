/*
 * Hosts the Unity player and offers public methods that each take one string and answer through
 * UnityPlayer.UnitySendMessage. Start_Back_GJ stores a twelve-field comma-joined record in the
 * "user" SharedPreferences and starts My_OWGJ_server1. Get_GJ_state sends that record back while
 * the service runs, and Stop_Back_GJ stops the service and cancels the repeating alarm broadcast.
 * HeartReceiver reads and updates the same preference keys and posts under the same notification
 * id 13, which onCreate cancels. The static context set in onCreate is used by the notification
 * methods, so onCreate must have run first.
 */
package OW.TTNET;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {

	/**
	 * Holds the activity itself; it is static so showNotification can reach it, and it keeps the
	 * last created instance.
	 */
	static Context context = null;

	// 获取DP信息
	private String NotbiaotiDP;

	My_OWGJ_server1 my_server1;

	Intent serviceIntent;

	// 声明后台常驻线程
	private Thread workThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assigned before the calls below because WifiNeverDormancy reads it.
		context = MainActivity.this;

		// 服务正在运行时给出提示
		if (isServiceRunning("OW.TTNET.My_OWGJ_server1")) {
			Toast.makeText(MainActivity.this.getApplicationContext(),
					"挂机服务正在运行！", Toast.LENGTH_SHORT).show();
		}

		// 取消通知
		cancelNotification(13);

		// 让WIFI不休眠
		WifiNeverDormancy();

	}

	public void WifiNeverDormancy() {
		// Writes a system-wide setting, which requires write access to system settings.
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
	}

	/********* 该方法可以判断当前某一个Service 是否正在运行 *************/
	public boolean isServiceRunning(String strServiceName) {
		boolean result = false;
		ActivityManager myManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo runningService : myManager
				.getRunningServices(Integer.MAX_VALUE)) {
			String allServiceName = runningService.service
					.getClassName();
			if (allServiceName.equals(strServiceName)) {
				result = true;
				break;
			}
		}
		return result;
	}

	private void Stop_Alarm() {
		// 取消守护进程的闹钟
		Intent intent = new Intent("MYOCGALARMRECEIVER");
		intent.putExtra("msg", "进程唤醒！");
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Uses the same action, extra and request code 0 as the receiver's copy, so both cancel
		// the same alarm.
		PendingIntent pi = PendingIntent.getBroadcast(
				MainActivity.this.getApplicationContext(), 0, intent, 0);
		am.cancel(pi);
	}

	// 向前台Unity 发送数据(挂机状态)
	public void Get_GJ_state(String str1) {
		// Sends the whole stored record while the service runs, otherwise the literal Guajistop.
		if (isServiceRunning("OW.TTNET.My_OWGJ_server1")) {
			UnityPlayer.UnitySendMessage("Main Camera1", "Get_GJ_State",
					GET_Data(""));
		} else {
			UnityPlayer.UnitySendMessage("Main Camera1", "Get_GJ_State",
					"Guajistop");
		}
	}

	/**
	 * GOjavadata needs at least twelve comma-separated fields, since ADD_Data reads indexes 0 to
	 * 11; the record is committed before the service is started.
	 */
	public void Start_Back_GJ(String GOjavadata) {
		// 保存实时数据
		ADD_Data(GOjavadata);
		serviceIntent = new Intent(MainActivity.this, My_OWGJ_server1.class);
		// 启动服务开始后台挂机
		startService(serviceIntent);
		// unity信息标记
		UnityPlayer.UnitySendMessage("Main Camera3", "android_messgae1",
				"stop_app");
	}

	// 停止后台挂机
	public void Stop_Back_GJ(String str1) {
		serviceIntent = new Intent(MainActivity.this, My_OWGJ_server1.class);
		// 断掉服务 挂机终止
		stopService(serviceIntent);
		// 取消守护进程的闹钟
		Stop_Alarm();
	}

	// 挂机中止时显示通知
	public void NET_offline(String dp) {
		// Kept in a field because offlineNotification takes no argument and builds its title from
		// it.
		NotbiaotiDP = dp;
		offlineNotification();
	}

	public void StartActivity2(String str1) {
	}

	// 用于保存登陆时获取到的实时信息
	public void ADD_Data(String data) {
		SharedPreferences read = getSharedPreferences("user", MODE_PRIVATE);
		SharedPreferences.Editor editor = read.edit();
		String[] dataflow;
		// Example: "a,b,t,100,10,0,30,0,0,5,0,h" stores Zong_dp 100, next_dp 10, 30 minutes and 0
		// seconds left and counter 0; fewer than twelve fields throws before anything is
		// committed.
		dataflow = data.split(",");
		String userName = dataflow[0];
		String password = dataflow[1];
		String st_time = dataflow[2];
		String Zong_dp = dataflow[3];
		String next_dp = dataflow[4];
		String alr_dp = dataflow[5];
		String Rest_end_fen = dataflow[6];
		String Rest_end_miao = dataflow[7];
		String send_XT_Time = dataflow[8];
		String Guaji_rensu = dataflow[9];
		String Guaji_State = dataflow[10];
		String Web_Url = dataflow[11];

		// 保存游戏账号信息
		editor.putString("userName", userName);
		editor.putString("password", password);
		// 保存挂机信息
		// 登陆时间
		editor.putString("st_time", st_time);
		// 总挂机DP
		editor.putString("Zong_dp", Zong_dp);

		editor.putString("next_dp", next_dp);
		// 本次挂机获得
		editor.putString("alr_dp", alr_dp);
		// 剩余分
		editor.putString("Rest_end_fen", Rest_end_fen);
		// 剩余秒
		editor.putString("Rest_end_miao", Rest_end_miao);
		// 已经发送的心跳次数
		editor.putString("send_XT_Time", send_XT_Time);
		// 挂机人数
		editor.putString("Guaji_rensu", Guaji_rensu);
		// 当前挂机状态
		editor.putString("Guaji_State", Guaji_State);

		// WEB地址
		editor.putString("Web_Url", Web_Url);
		// commit is synchronous, so the record is written before Start_Back_GJ starts the service.
		editor.commit();
	}

	// 读取各种信息
	public String GET_Data(String str1) {
		// 用于获取unity需要时的信息
		SharedPreferences read = getSharedPreferences("user", MODE_PRIVATE);
		String userName = read.getString("userName", "0");
		String password = read.getString("password", "0");
		String st_time = read.getString("st_time", "0");

		String Zong_dp = read.getString("Zong_dp", "0");

		String next_dp = read.getString("next_dp", "0");

		String alr_dp = read.getString("alr_dp", "0");

		String Rest_end_fen = read.getString("Rest_end_fen", "0");

		String Rest_end_miao = read.getString("Rest_end_miao", "0");

		String send_XT_Time = read.getString("send_XT_Time", "0");

		String Guaji_rensu = read.getString("Guaji_rensu", "0");

		String Guaji_State = read.getString("Guaji_State", "0");

		String Web_Url = read.getString("Web_Url", "0");

		// Uses the same field order and "0" defaults as HeartReceiver.GET_Data, which splits this
		// record by position.
		return userName + "," + password + "," + st_time + ","
				+ Zong_dp + "," + next_dp + "," + alr_dp + "," + Rest_end_fen
				+ "," + Rest_end_miao + "," + send_XT_Time + "," + Guaji_rensu
				+ "," + Guaji_State + "," + Web_Url;
	}

	// 声明一个弹出或消息通知
	public static void showNotification() {
		// Static, so it reaches the activity only through the static context and throws
		// NullPointerException while that context is null.
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 定义通知消息的图标,标签,弹出时间
		Notification notifi = new Notification(R.drawable.ic_launcher, "决斗之王-OW 挂机中",
				System.currentTimeMillis());
		// 设置通知的类型
		notifi.flags |= Notification.FLAG_ONGOING_EVENT;
		// 设置点击后自动删除通知消息
		notifi.flags |= Notification.FLAG_AUTO_CANCEL;
		notifi.flags |= Notification.FLAG_SHOW_LIGHTS;// 让手机呼吸灯闪烁
		// FLAG_INSISTENT repeats the sound until the notification is cancelled or the notification
		// shade is opened.
		notifi.flags |= Notification.FLAG_INSISTENT;
		notifi.defaults = Notification.DEFAULT_SOUND
				| Notification.DEFAULT_LIGHTS;// 默认声音和呼吸灯
		notifi.ledOnMS = 5000;// 呼吸灯闪烁的时间周期
		// 设置通知的消息标题
		String contentTitle = "决斗之王-OW 挂机中";
		// 设置标题的简单说明
		String contentText = "点击可返回主界面……";
		// 声明一个PendingIntent用于在通知的界面上点击此通知消息时会跳的转界面
		PendingIntent pendingIntent = null;
		// 声明一个Intent来设置点击的时候跳转的Activity
		Intent intent = new Intent(context, context.getClass());
		// context.getClass() is MainActivity here, so a tap relaunches this activity through the
		// launcher action.
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		pendingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notifi.setLatestEventInfo(context, contentTitle, contentText,
				pendingIntent);
		notificationManager.notify(13, notifi); // 通过通知管理器把通知提醒用户
	}

	/**
	 * Built like HeartReceiver.offlineNotification, but its title comes from NotbiaotiDP, which is
	 * null unless NET_offline ran first.
	 */
	public void offlineNotification() {
		// 声明定义一个用于写入通知的管理器
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 定义通知消息的图标,标签,弹出时间
		Notification notifi = new Notification(R.drawable.ic_launcher, "挂机中止！获得DP："
				+ NotbiaotiDP, System.currentTimeMillis());
		notifi.flags |= Notification.FLAG_ONGOING_EVENT;
		notifi.flags |= Notification.FLAG_AUTO_CANCEL;
		notifi.flags |= Notification.FLAG_SHOW_LIGHTS;// 让手机呼吸灯闪烁
		notifi.defaults = Notification.DEFAULT_SOUND
				| Notification.DEFAULT_LIGHTS;// 默认声音和呼吸灯
		notifi.ledOnMS = 5000;// 呼吸灯闪烁的时间周期
		// 设置通知的消息标题
		String contentTitle = "挂机中止！获得DP：" + NotbiaotiDP;
		// 设置标题的简单说明
		String contentText = "点击可返回主界面……";
		// 声明一个PendingIntent用于在通知的界面上点击此通知消息时会跳的转界面
		PendingIntent pendingIntent = null;
		// 声明一个Intent来设置点击的时候跳转的Activity
		Intent intent = new Intent(context, context.getClass());
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		pendingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notifi.setLatestEventInfo(context, contentTitle, contentText,
				pendingIntent);
		notificationManager.notify(13, notifi); // 通过通知管理器把通知提醒用户
	}

	public void cancelNotification(int notificationId) {
		NotificationManager mNotifyMgr = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 13 is used by every notification in this activity and in HeartReceiver, so reopening
		// the activity clears the running or stopped notice.
		mNotifyMgr.cancel(13);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
