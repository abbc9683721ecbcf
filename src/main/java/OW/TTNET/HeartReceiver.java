/*
 * Acts as a countdown and watchdog each time a broadcast arrives. It steps a minutes/seconds
 * counter kept in the "user" SharedPreferences, and on every third minute rollover, or once
 * minutes have run out, it starts a worker thread that calls the heartbeat web method over SOAP.
 * The status code in the reply decides whether the stored DP values change and whether the session
 * is marked stopped; a stop also shows a notification and cancels the repeating alarm broadcast.
 * Methods pass state through one comma-joined string from GET_Data, split by position, and write
 * it back with the ADD_ methods. After the countdown step, the receiver starts My_OWGJ_server1
 * again if the activity manager does not list it as running.
 */
package OW.TTNET;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class HeartReceiver extends BroadcastReceiver {
	// 守护程序返回的状态和参数
	private int stateCode;
	/**
	 * These are set only when the reply has more than one field and are never reset here, so a
	 * one-field reply leaves the earlier values (zero on a fresh instance) for the checks in
	 * dispose_GJ_DATA.
	 */
	private int stateArg1;
	private int stateArg2;
	private int stateArg3;
	Context context1 = null;
	// 判断是否开始访问webservice 默认为否（即:访问）
	private int one_Call = 0;
	// webservice中需要的一些变量
	private String NAMESPACE = "http://tempuri.org/";
	private String METHOD_NAME = "GuaJiQu_HeartBeat";
	private String SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME;
	// 判断是否正在访问webservice或还没得到返回值
	private boolean IS_Call_web = false;
	// 声明后台常驻线程
	private Thread workThread = null;
	private Thread workThread2 = null;
	/**
	 * Runs on its own thread because the SOAP call blocks for up to its 20 s timeout; setting
	 * one_Call to 1 first gives Call_HeartBeat_webservice one retry on a network or parse failure.
	 */
	private Runnable backgroundWork2 = new Runnable() {
		public void run() {
			// 开始再次获取守护程序状态
			one_Call = 1;
			Call_HeartBeat_webservice();
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every helper, including the one on the worker thread, reads context1, so it must be
		// stored before the countdown step runs.
		context1 = context;
		// Set just before the call that checks and clears it, so each broadcast runs the countdown
		// once.
		IS_Call_web = true;
		// 发送心跳 获取守护程序状态
		Call_GJ_HeartBeat();
		// Matched by class name against every running service; if it is absent, the service is
		// started again with an explicit intent.
		if (isServiceRunning("OW.TTNET.My_OWGJ_server1") == false) {
			// 服务没有运行时重新启动
			Toast.makeText(context1, "服务重启！", Toast.LENGTH_SHORT).show();
			Intent serviceIntent = new Intent(context, My_OWGJ_server1.class);
			context1.startService(serviceIntent);
		}
	}

	private boolean isServiceRunning(String strServiceName) {
		boolean result = false;
		ActivityManager myManager = (ActivityManager) context1
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for all running services rather than a capped list; the loop
		// stops at the first match.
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

	private void Call_GJ_HeartBeat() {
		if (IS_Call_web == true) {
			IS_Call_web = false;
			String[] dataTime;
			// Indexes 6, 7 and 8 are remaining minutes, remaining seconds and the rollover
			// counter; a non-numeric stored value throws NumberFormatException here.
			dataTime = GET_Data("000").split(",");
			// 得到本地保存的时间
			int Rest_end_fen = Integer.parseInt(dataTime[6]);
			int Rest_end_miao = Integer.parseInt(dataTime[7]);
			int send_XT_Time = Integer.parseInt(dataTime[8]);

			// 时间减1
			Rest_end_miao = Rest_end_miao - 1;
			// Example: minutes 5, seconds 0, counter 2 gives seconds -1, so seconds become 59,
			// minutes 4 and counter 3; the check below then resets the counter to 0 and starts a
			// query.
			if (Rest_end_miao < 0) {
				if (Rest_end_fen != 0) {
					Rest_end_miao = 59;
					Rest_end_fen = Rest_end_fen - 1;
					// 时间进位的时候发送心跳次数加一
					send_XT_Time = send_XT_Time + 1;
				} else if (Rest_end_fen == 0) {
					// With minutes already 0, the seconds are saved below zero, so each later
					// broadcast takes this branch again and starts another query.
					send_XT_Time = 0;
					workThread2 = new Thread(null, backgroundWork2,
							"WorkThread2");
					workThread2.start();
				}
				// Only reached after a seconds underflow, so with minutes left a query goes out
				// once every three rollovers.
				if (send_XT_Time == 3) {
					send_XT_Time = 0;
					// 开始访问webservice 获取守护程序状态
					workThread2 = new Thread(null, backgroundWork2,
							"WorkThread2");
					workThread2.start();
				}
			}
			// 把新时间保存
			ADD_DataTime(Rest_end_fen, Rest_end_miao, send_XT_Time);
		}
	}

	/**
	 * Blocks on the network, so it runs on workThread2; returns the raw reply, or an empty string
	 * when the reply is empty or the call fails.
	 */
	private String Call_HeartBeat_webservice() {
		// 访问webservice 得到挂机状态
		String webURL;
		String response;
		String[] all_Data;
		String userName;
		String password;
		String st_time;
		String Guaji_rensu;
		String Guaji_State;
		String Web_Url;
		// 获取数据
		all_Data = GET_Data("000").split(",");
		userName = all_Data[0];
		password = all_Data[1];
		st_time = all_Data[2];
		int alr_dp = Integer.parseInt(all_Data[5]);
		Guaji_rensu = all_Data[9];
		Guaji_State = all_Data[10];
		Web_Url = all_Data[11];
		// Index 11 is the stored host, which is combined with a fixed path to form the endpoint.
		webURL = "http://" + Web_Url + "/TCG/TcgWeb/TcgMobilePhone.asmx";
		response = "";
		// 获取挂机状态
		SoapObject rpc = new SoapObject(NAMESPACE, METHOD_NAME);
		rpc.addProperty("UserName", userName);
		rpc.addProperty("Secret", "");
		// The second argument is the transport timeout in milliseconds.
		HttpTransportSE ht = new HttpTransportSE(webURL, 20000);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		// dotNet makes ksoap2 encode the request in the form ASP.NET web services expect.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		try {
			ht.call(SOAP_ACTION, envelope);
			if (envelope.getResponse() != null) {
				response = envelope.getResponse().toString();
			}
			// An empty reply returns before dispose_GJ_DATA, so nothing stored changes.
			if (response.equals("")) {
				return "";
			}
		} catch (IOException e) {
			// 报错代表没网  连续访问两次（第一次报错时候）
			if (one_Call == 1) {
				one_Call = 0;
				Call_HeartBeat_webservice();
				return "";
			}
			// State "2" is written together with the account fields, so readers of the stored
			// record see the session as stopped.
			Guaji_State = "2";
			ADD_DataFirm(userName, password, st_time, Guaji_rensu, Guaji_State);
			offlineNotification(alr_dp);
			Stop_Alarm();
			return "";
		} catch (XmlPullParserException e) {
			// The same one-retry rule applies to a malformed reply.
			if (one_Call == 1) {
				one_Call = 0;
				Call_HeartBeat_webservice();
				return "";
			}
			Guaji_State = "2";
			ADD_DataFirm(userName, password, st_time, Guaji_rensu, Guaji_State);
			offlineNotification(alr_dp);
			Stop_Alarm();

			return "";
		}
		// 成功返回 不继续访问
		one_Call = 0;
		dispose_GJ_DATA(response);
		return response;
	}

	/**
	 * The reply is a status code, optionally followed by two integers; for "1,12,340", arg1 12
	 * becomes Guaji_rensu and arg2 340 becomes the new alr_dp.
	 */
	private void dispose_GJ_DATA(String response) {
		String[] all_Data;
		String userName, password, st_time;
		String Guaji_rensu, Guaji_State;
		int alr_dp, Zong_dp, next_dp;
		all_Data = GET_Data("000").split(",");
		userName = all_Data[0];
		password = all_Data[1];
		st_time = all_Data[2];
		Zong_dp = Integer.parseInt(all_Data[3]);
		next_dp = Integer.parseInt(all_Data[4]);
		alr_dp = Integer.parseInt(all_Data[5]);
		Guaji_rensu = all_Data[9];
		Guaji_State = all_Data[10];
		// 拆分返回的状态字符串
		String[] Guaji_state_arr = response.split(",");
		// Codes 1, 4 and 5 end the session with stored states "1", "2" and "3"; any other code
		// changes nothing.
		stateCode = Integer.parseInt(Guaji_state_arr[0]);
		if (Guaji_state_arr.length > 1) {
			stateArg1 = Integer.parseInt(Guaji_state_arr[1]);
			stateArg2 = Integer.parseInt(Guaji_state_arr[2]);
		}
		// Code 0 keeps the session running and records DP only when both arguments are non-zero;
		// with stored Zong_dp 100 and next_dp 10, reply "0,5,30" sets alr_dp to 30 and Zong_dp to
		// 110.
		if (stateCode == 0) {
			if (stateArg1 == 0 || stateArg2 == 0) {
			} else {
				alr_dp = Integer.parseInt(Guaji_state_arr[2]);
				Zong_dp = Zong_dp + next_dp;
				ADD_DataDP(Zong_dp, next_dp, alr_dp);
			}
		} else if (stateCode == 1) {
			if (stateArg1 == 0 || stateArg2 == 0) {
			} else {
				// 获取当前挂机人数 获取本次获得的DP
				Guaji_rensu = Guaji_state_arr[1];
				alr_dp = Integer.parseInt(Guaji_state_arr[2]);
				Zong_dp = Zong_dp + next_dp;
				ADD_DataDP(Zong_dp, next_dp, alr_dp);
			}
			Guaji_State = "1";// 更新当前挂机状态
			offlineNotification(alr_dp);
			ADD_DataFirm(userName, password, st_time, Guaji_rensu,
					Guaji_State);
			Stop_Alarm();
		} else if (stateCode == 4) {
			Guaji_State = "2";// 更新当前挂机状态
			offlineNotification(alr_dp);
			ADD_DataFirm(userName, password, st_time, Guaji_rensu,
					Guaji_State);
			Stop_Alarm();
		} else if (stateCode == 5) {
			Guaji_State = "3";// 更新当前挂机状态
			offlineNotification(alr_dp);
			ADD_DataFirm(userName, password, st_time, Guaji_rensu,
					Guaji_State);
			Stop_Alarm();
		}
	}

	/**
	 * Posts under id 13, the same id MainActivity posts and cancels, so this replaces whatever
	 * notice is there; tapping it opens MainActivity.
	 */
	public void offlineNotification(int alr_dp) {
		// 声明定义一个用于写入通知的管理器
		NotificationManager notificationManager = (NotificationManager) context1
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 定义通知消息的图标,标签,弹出时间
		Notification notifi = new Notification(R.drawable.ic_launcher, "挂机中止！获得DP："
				+ alr_dp, System.currentTimeMillis());
		// FLAG_ONGOING_EVENT keeps it from being swiped away, and FLAG_AUTO_CANCEL removes it when
		// tapped.
		notifi.flags |= Notification.FLAG_ONGOING_EVENT;
		notifi.flags |= Notification.FLAG_AUTO_CANCEL;
		notifi.flags |= Notification.FLAG_SHOW_LIGHTS;// 让手机呼吸灯闪烁
		notifi.defaults = Notification.DEFAULT_SOUND
				| Notification.DEFAULT_LIGHTS;// 默认声音和呼吸灯
		notifi.ledOnMS = 5000;// 呼吸灯闪烁的时间周期
		// 设置通知的消息标题
		String contentTitle = "挂机中止！获得DP：" + alr_dp;
		// 设置标题的简单说明
		String contentText = "点击可返回主界面……";
		// 声明一个PendingIntent用于在通知的界面上点击此通知消息时会跳的转界面
		PendingIntent pendingIntent = null;
		// 声明一个Intent来设置点击的时候跳转的Activity
		Intent intent = new Intent(context1, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and updates its
		// extras.
		pendingIntent = PendingIntent.getActivity(context1, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notifi.setLatestEventInfo(context1, contentTitle, contentText,
				pendingIntent);
		notificationManager.notify(13, notifi); // 通过通知管理器把通知提醒用户
	}

	/**
	 * commit writes synchronously, so GET_Data on the next broadcast reads these values.
	 */
	private void ADD_DataTime(int Rest_end_fen, int Rest_end_miao,
			int send_XT_Time) {
		// 将获取到的数据保存在本地
		SharedPreferences read = context1.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = read.edit();
		// 将获取到的剩余时间保存到本地
		editor.putString("Rest_end_fen", String.valueOf(Rest_end_fen));
		editor.putString("Rest_end_miao", String.valueOf(Rest_end_miao));
		editor.putString("send_XT_Time", String.valueOf(send_XT_Time));
		editor.commit();
	}

	private void ADD_DataDP(int Zong_dp, int next_dp, int alr_dp) {
		// 将获取到的数据保存在本地
		SharedPreferences read = context1.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = read.edit();
		// 将获取到的DP保存在本地
		editor.putString("Zong_dp", String.valueOf(Zong_dp));
		editor.putString("next_dp", String.valueOf(next_dp));
		editor.putString("alr_dp", String.valueOf(alr_dp));
		editor.commit();
	}

	private void ADD_DataFirm(String userName, String password, String st_time,
			String Guaji_rensu, String Guaji_State) {
		// 将获取到的数据保存在本地
		SharedPreferences read = context1.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = read.edit();
		// 保存游戏账号信息和挂机信息
		editor.putString("userName", userName);
		editor.putString("password", password);
		editor.putString("st_time", st_time);
		editor.putString("Guaji_rensu", Guaji_rensu);
		editor.putString("Guaji_State", Guaji_State);
		editor.commit();
	}

	/**
	 * Joins twelve stored fields in a fixed order, with "0" for any missing key; callers split on
	 * commas and read by index, so this order must match MainActivity.ADD_Data.
	 */
	private String GET_Data(String str1) {
		// 本地有数据保存 用本地数据
		SharedPreferences read = context1.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		// 得到本地保存的 用户名 密码 挂机状态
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
		return userName + "," + password + "," + st_time + ","
				+ Zong_dp + "," + next_dp + "," + alr_dp + "," + Rest_end_fen
				+ "," + Rest_end_miao + "," + send_XT_Time + "," + Guaji_rensu
				+ "," + Guaji_State + "," + Web_Url;
	}

	/**
	 * AlarmManager.cancel matches PendingIntents with Intent.filterEquals, which ignores extras,
	 * so the action and request code 0 are what identify the alarm.
	 */
	private void Stop_Alarm() {
		// 取消守护进程的闹钟
		Intent intent = new Intent("MYOCGALARMRECEIVER");
		intent.putExtra("msg", "进程唤醒！");
		AlarmManager am = (AlarmManager) context1
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent
				.getBroadcast(context1, 0, intent, 0);
		am.cancel(pi);
	}

}
