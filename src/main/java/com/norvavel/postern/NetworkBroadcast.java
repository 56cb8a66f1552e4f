/*
 * Looks up the device's current DNS server when a broadcast arrives and passes it to the native
 * engine through setdns. The lookup runs only once PosternApp reports POSTERN_S_HAS_INIT, which
 * onCreate sets after the engine has loaded its configuration.
 */
package com.norvavel.postern;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;

public class NetworkBroadcast extends BroadcastReceiver {
	
	private native int setdns(String dns);
	
	/**
	 * Reads net.dns1 through net.dns4 from the system properties by reflection and returns the
	 * first one that qualifies. It falls back to a fixed address when none qualifies or reflection
	 * fails.
	 */
	private String getDnsServer(){
		String result="";
		
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			
			String[] names = {
					"net.dns1",  
					"net.dns2",  
					"net.dns3",   
					"net.dns4",  
				};
			
			for (int i = 0; i < names.length; i++) {  
		    	String name = names[i];  
		    	String value = (String)get.invoke(null, name);  
		    	  
		   	    if (value != null && !"".equals(value) && !value.equals("240.0.0.1")) {  
		   	         result = value;
		    	     break;  
		   	    }  
		    }
			
		}catch (Exception e){
		}
		
		if ("".equals(result)) {
			result = "8.8.8.8";
		}
		Log.d("Dove", String.format("change system dns:%s\n", result));
	    return result;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		PosternApp app = (PosternApp) context.getApplicationContext();
		
		if(null == app){
			Log.d("Dove", "ApplicationContext null!!!");
			return;
		}
		
		Log.d("Dove", String.format("App State:%d", app.getState()));
		// Before initialisation the engine has not loaded its configuration, so the broadcast is
		// ignored.
		if(app.getState() == PosternApp.POSTERN_S_HAS_INIT){
			setdns(getDnsServer());
		}
	}
}
