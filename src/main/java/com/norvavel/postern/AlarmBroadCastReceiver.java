/*
 * Handles a repeating alarm broadcast that signals the current SOCKS5 proxy has run out. When the
 * saved settings ask for automatic IPs and the VPN is not idle, it requests a fresh proxy over
 * HTTPS with OkHttp, stores the returned address through ProxyEditFragment and re-arms the timer;
 * in the other settings it posts a notification instead. That notification uses id 10234, which a
 * successful refresh cancels, so both paths share that id.
 */
package com.norvavel.postern;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.norvavel.postern.share_preference.SharedPref;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmBroadCastReceiver extends BroadcastReceiver {
	/**
	 * Action string the alarm intent must carry; onReceive ignores any other broadcast.
	 */
	public static final String AlermActionRepeat = "com.doveip.socks.alermrepeat";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent!=null && intent.getAction() != null && intent.getAction().equals(AlermActionRepeat)) {
			Log.d("Dove", "onReceive :" + AlermActionRepeat);
			
			// Position 0 of the IP type setting together with the auto flag selects the automatic
			// refresh; every other combination only warns the user, and both branches do nothing
			// while the VPN state is VPN_S_NONE.
			int ipTypePos = SharedPref.getIpTypePosition(context);
			boolean autoGetIp = SharedPref.getAutoGetIp(context);
			
			// request a new ip automatically if ip type is auto and the vpn is connected
			if (ipTypePos == 0 && autoGetIp) {
				if (PosternApp.get().getVpnState()!=PosternApp.VPN_S_NONE) 
					requestProxy(context);
			}else{
				// otherwise tell the user the proxy in use is no longer valid
				if (PosternApp.get().getVpnState()!=PosternApp.VPN_S_NONE) 
					showNoti(context, "SOCKS5 Proxy Invalid", "[Connected Failed]", 10234);
			}
			
		}
	}
	
	private void requestProxy(final Context context) {
		final String uName = SharedPref.getUName(context);
		final String uPass = SharedPref.getUPass(context);
		final String country = SharedPref.getCountry(context);
		final String cityCode = SharedPref.getCityCode(context);
		final int ipAccuratePosition = SharedPref.getIpAccuratePosition(context);
		final String selfip = SharedPref.getSelfip(context);
		final String timeout = SharedPref.getTimeOut(context);
		// The query is built from stored settings before validation; if any check below fails, a
		// toast names the missing value and no request is sent.
		String params = "&ip_type=1&user=" + uName + "&psword=" + uPass + "&geo=" + country + "&city="+cityCode+
				"&accurate="+ipAccuratePosition+"&selfip="+selfip+"&timeout="+timeout+"&auth=0";

		if (TextUtils.isEmpty(uName) || TextUtils.isEmpty(uPass)) {
			Toast.makeText(context, "please input username or userpass", Toast.LENGTH_LONG).show();
			return;
		}

		if (timeout == null || timeout.equals("")) {
			Toast.makeText(context, "please input time", Toast.LENGTH_LONG).show();
			return;
		} else {
			try {
				Integer.parseInt(timeout);
			} catch (NumberFormatException e) {
				Toast.makeText(context, "time input err", Toast.LENGTH_LONG).show();
				return;
			}
		}

		// Position 0 needs a country code and position 1 a self IP; any other position skips both
		// checks.
		if (ipAccuratePosition == 0) {
			if (TextUtils.isEmpty(country)) {
				Toast.makeText(context, "please input country code", Toast.LENGTH_LONG).show();
				return;
			}
		}else if (ipAccuratePosition == 1) {
			if (TextUtils.isEmpty(selfip)) {
				Toast.makeText(context, "please input selfip", Toast.LENGTH_LONG).show();
				return;
			}
		}

		final String reqUrl = "https://proxyapi.example/cmapi.php?rq=distributeProxy" + params;
		Request request = new Request.Builder().url(reqUrl).build();
		// A new client with 30 second connect, read and write timeouts is built per request;
		// enqueue returns at once and the callbacks arrive later on an OkHttp worker thread.
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS)
				.build();
		Call call = client.newCall(request);
		call.enqueue(new Callback() {
			
			@Override
			public void onFailure(Call arg0, IOException e) {
				e.printStackTrace();
			}
			
			@Override
			public void onResponse(Call arg0, Response response) throws IOException {
				String msg = response.body().string();
				Log.d("ProfileFragment", "msg length = "+msg.length());
				JSONObject responseData;
				try {
					responseData = new JSONObject(msg);
					// optInt yields 0 when errno is absent, so only an explicit 200 counts as
					// success; any other response is dropped without notice.
					int errno = responseData.optInt("errno");
					if (errno==200) {
						JSONObject dataJO = responseData.optJSONObject("data");
						String ip = dataJO.optString("ip");
						int port = dataJO.optInt("port");
						int timeout = dataJO.optInt("timeout");
						
						// The new lease length and its start time are written to
						// ProxyEditFragment's static fields before setIpTimeAlarm is called, then
						// the address is saved and notification 10234 from showNoti is cleared.
						ProxyEditFragment.ipTimeTotal = timeout;
						ProxyEditFragment.ipTimeStart = System.currentTimeMillis();
						ProxyEditFragment.setIpTimeAlarm(context);
						ProxyEditFragment.saveProxyConfig(ip, port);
						AlarmBroadCastReceiver.getManager(context).cancel(10234);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void showNoti(Context context,String content,String contentText,int noticeId){
		// Request code 200 with FLAG_UPDATE_CURRENT makes every notification posted here reuse one
		// PendingIntent that opens PosternMain; posting again with the same noticeId replaces the
		// earlier notification.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 200, new Intent(context,PosternMain.class),  PendingIntent.FLAG_UPDATE_CURRENT);  
		Notification noti = new Notification.Builder(context)
				.setContentTitle(content)
				.setContentText(contentText)
				.setPriority(Notification.PRIORITY_MIN)
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.ic_launcher)
				.build();
		NotificationManager no =getManager(context);
		no.notify(noticeId, noti);
	}
	
	public static NotificationManager getManager(Context context) {  
	    return (NotificationManager) context  
	            .getSystemService(Context.NOTIFICATION_SERVICE);  
	} 
}
