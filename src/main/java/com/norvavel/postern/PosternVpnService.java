/*
 * A VPN service that builds a tunnel routing all IPv4 traffic and hands its file descriptor to the
 * native engine. onStartCommand and revertPosternVpnService start it, and stopVpn, reached from
 * onRevoke, onDestroy and the toggle, detaches it. A non-null mInterface marks a running tunnel.
 * Each start or stop updates the VPN state on PosternApp and sends MSG_UPDATE_DRAWER.
 */
package com.norvavel.postern;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class PosternVpnService extends VpnService {
	/**
	 * Stays set after detachFd hands the descriptor to native code, so it serves as the running
	 * marker rather than as the owner of the fd.
	 */
	private ParcelFileDescriptor mInterface = null;
	

	public native int attachfd(Object obj, int fd);
	public native int detachfd();
	
	/**
	 * A second start while the tunnel is running throws inside the try and is only logged.
	 */
	private void startVpn(){
		PosternApp app = (PosternApp) getApplicationContext();
		
        try {
        	if (mInterface != null) {
				throw new RuntimeException("Android VPN already running");
			}
        	
			Intent configureIntent = new Intent(PosternVpnService.this, PosternMain.class);
			PendingIntent configurePendingIntent = PendingIntent.getActivity(
					PosternVpnService.this, 0, configureIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			Builder builder = new Builder();
			builder.setConfigureIntent(configurePendingIntent);
			builder.setMtu(1500);
			
			// IP address
			builder.addAddress("1.1.1.1", 0);
			// NetworkBroadcast skips this same address when it reads the system DNS.
			builder.addDnsServer("240.0.0.1");
		
			// Route
			builder.addRoute("0.0.0.0", 0);
			
			// addDisallowedApplication exists only from API 21, so older systems throw
			// NoSuchMethodError. Either failure is ignored, and the app is then not excluded from
			// the tunnel.
			try {
				builder.addDisallowedApplication(app.getPackageName());
			} catch(Exception | NoSuchMethodError e) {
				;
			}
			

			builder.setSession("Postern");
            // establish returns null if the app has not been prepared for VPN use. The following
            // detachFd then throws, and the start is only logged.
            mInterface = builder.establish();
			
			// Hand the tunnel descriptor over to the native side
			attachfd(this, mInterface.detachFd());
			
			// The service and its state are published only after the engine holds the descriptor.
			app.setVpnService(this);
			app.setVpnState(PosternApp.VPN_S_STARTED);
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PosternApp.MSG_UPDATE_DRAWER));
			
			Notification.Builder notificationBuilder = new Notification.Builder(this);
			notificationBuilder.setContentTitle(getString(R.string.notify_title));
			notificationBuilder.setContentText("Connected");		    
			notificationBuilder.setPriority(Notification.PRIORITY_MIN);
			notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
			notificationBuilder.setContentIntent(configurePendingIntent);
			
			// The drawable id also serves as the notification id for the foreground notification.
			startForeground(R.drawable.ic_launcher, notificationBuilder.build());
		} catch (Exception e) {
			Log.e("VPN establish failed", e.toString());
		}
	}
	
	/**
	 * Does nothing unless a tunnel is up. The native side is detached before the marker is
	 * cleared.
	 */
	private void stopVpn(){
		PosternApp app = (PosternApp) getApplicationContext();
		
		if (mInterface != null){
			detachfd();
			mInterface = null;
			app.setVpnState(PosternApp.VPN_S_STOPPED);
			
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PosternApp.MSG_UPDATE_DRAWER));
			
			stopForeground(true);
			stopSelf();
		}
	}
		
	public boolean isVpnRunning(){
		return (mInterface != null);
	}
	
	@Override
	public void onDestroy() {
		stopForeground(true);
		// Stop the Service
		stopSelf();
		stopVpn();
		
		PosternApp app = (PosternApp) getApplicationContext();
		// stopVpn may have set VPN_S_STOPPED, and this overrides it with VPN_S_NONE once the
		// service is destroyed.
		app.setVpnState(PosternApp.VPN_S_NONE);
	}
	
	/**
	 * The system calls this when VPN permission is revoked, and the tunnel is then shut down.
	 */
	@Override
	public void onRevoke(){
		// Stop the Service
		stopSelf();
		stopVpn();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startVpn();
		
		// START_STICKY asks the system to recreate the service after it is killed, which calls
		// onStartCommand and so startVpn again.
		return START_STICKY;
	}

	/**
	 * Wraps VpnService.protect so that traffic from the socket with this descriptor bypasses the
	 * tunnel. attachfd receives this service object along with the tunnel descriptor.
	 */
	public boolean protectFd(int fd){
		return protect(fd);
	}

	/**
	 * Toggles the tunnel: it stops when mInterface is set and starts otherwise.
	 */
	public void revertPosternVpnService(){
		if(mInterface != null){
			// stop VPN
			stopVpn();
		}
		else{
			// start VPN
			startVpn();
		}
	}
}
