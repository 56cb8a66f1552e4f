/*
 * Sets up crash handling by handing the context to the CrashHandler singleton, and turns a
 * non-empty crash report into a field map for ELKUtil.
 */
package com.norvavel.postern.crash;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class Crash {

	public static void init(Context pContext) {
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(pContext);
	}

	public static void reportToServer(Context pContext,String crashReport) {
		if(TextUtils.isEmpty(crashReport)){
			return;
		}
		try {
			Map<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("acttype", "crash");
			// The first line of the report becomes e_code; a report of one line is its own e_code.
			int lineEnd = crashReport.indexOf("\n");
			hashMap.put("e_code", lineEnd < 0 ? crashReport : crashReport.substring(0, lineEnd));
			hashMap.put("e_content", crashReport);
			// Passing true starts the work on a new thread, so the caller does not wait for it.
			ELKUtil.getInstance().sendEvent(pContext,hashMap, true);
		} catch (Exception e) {
		}
	}
}
