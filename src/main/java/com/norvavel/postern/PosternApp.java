/*
 * The application object: it loads the native library, reads the saved configuration at startup
 * and holds the state shared between screens and the VPN service. Fragments store the item being
 * edited, the sniffer selection and a URI to import here. PosternVpnService records itself and its
 * state here, and NetworkBroadcast checks state to know the engine is ready.
 */
package com.norvavel.postern;

import android.app.Application;
import android.net.Uri;

import com.norvavel.postern.crash.Crash;

public class PosternApp extends Application {
	public static final int VPN_S_NONE = 0;
	public static final int VPN_S_STARTED = 1;
	public static final int VPN_S_STOPPED = 2;
	
	public static final int RULE_EDIT_S_NONE = 0;
	public static final int RULE_EDIT_S_NEW = 1;
	public static final int RULE_EDIT_S_EDIT = 2;
	
	public static final int POSTERN_S_NONE = 0;
	public static final int POSTERN_S_HAS_INIT = 1;
	
	/**
	 * PosternVpnService sends this local broadcast action whenever the VPN starts or stops.
	 */
	public static final String MSG_UPDATE_DRAWER = "com.doveip.update.vpn.switch";
	
	/**
	 * Set in onCreate, so get() returns null before that.
	 */
	private static PosternApp posternApp;
	
	private ProxyChain currEditPC = null;
	private ProxyGroup currEditPG = null;
	private RuleGroup currRule = null;
	private Uri currUri = null;
	private Hosts currHosts = null;
	private int ruleEditState = RULE_EDIT_S_NONE;
	/**
	 * Only meaningful together with ruleEditState, and setRuleEdit sets both at once.
	 */
	private int ruleEditID;
	private int state = POSTERN_S_NONE;
	
	private SnifferTrace trace = null;
	private SnifferTrace.SnifferConn conn = null;
	private SnifferTrace.SnifferRecord record = null;
	private boolean snifferViewRecord;
	
	private PosternVpnService vpnService = null;
	private int vpnState = VPN_S_NONE;
	
	static {
		// Loaded when the class initialises, before onCreate, so the native methods here and in
		// other classes can be bound.
		System.loadLibrary("postern");
	}

	private native int savefile();
	private native int loadfile(String dir);

	public ProxyChain getCurrEditPC() {
		return currEditPC;
	}

	public ProxyGroup getCurrEditPG() {
		return currEditPG;
	}

	public RuleGroup getCurrEditRule() {
		return currRule;
	}

	public Hosts getCurrHosts() {
		return currHosts;
	}

	public SnifferTrace.SnifferConn getCurrSnifferConn() {
		return conn;
	}

	public SnifferTrace.SnifferRecord getCurrSnifferRecord() {
		return record;
	}
	
	public SnifferTrace getCurrSnifferTrace(){
		return trace;
	}

	public Uri getCurrUri() {
		return this.currUri;
	}

	public boolean getIsSnifferRecord(){
		return snifferViewRecord;
	}
	
	public int getRuleEditID(){
		return ruleEditID;
	}
	
	public int getRuleEditState(){
		return ruleEditState;
	}
	
	public int getState() {
		return state;
	}

	public PosternVpnService getVpnService() {
		return vpnService;
	}

	public int getVpnState() {
		return vpnState;
	}

	/**
	 * Writes the engine's current configuration through savefile. Its return code is ignored.
	 */
	public void saveConfiguration(){
		savefile();
	}
	
	public void setCurrEditPC(ProxyChain currEditPC) {
		this.currEditPC = currEditPC;
	}

	public void setCurrEditPG(ProxyGroup proxyGroup) {
		this.currEditPG = proxyGroup;
	}

	public void setCurrEditRule(RuleGroup currRule) {
		this.currRule = currRule;
	}

	public void setCurrHosts(Hosts currHosts) {
		this.currHosts = currHosts;
	}

	/**
	 * A connection and a record are never selected together: each setter clears the other, and
	 * snifferViewRecord tells which one is active.
	 */
	public void setCurrSnifferConn(SnifferTrace.SnifferConn conn){
		this.conn = conn;
		this.record = null;
		this.snifferViewRecord = false;
	}
	
	public void setCurrSnifferRecord(SnifferTrace.SnifferRecord record){
		this.conn   = null;
		this.record = record;
		this.snifferViewRecord = true;
	}
	
	public void setCurrSnifferTrace(SnifferTrace trace){
		this.trace = trace;
	}
	
	public void setCurrUri(Uri uri) {
		this.currUri = uri;
	}
	
	public void setRuleEdit(int state, int ruleID){
		ruleEditState = state;
		ruleEditID = ruleID;
	}
	
	public void setState(int state) {
		this.state = state;
	}

	public void setVpnService(PosternVpnService vpnService) {
		this.vpnService = vpnService;
	}
	
	public void setVpnState(int vpnState) {
		this.vpnState = vpnState;
	}

	@Override
	public void onCreate(){  
		super.onCreate();
		
		posternApp = this; 
		Crash.init(this);

		// The engine keeps its configuration file in the files directory and reads it back here.
		loadfile(getFilesDir().getAbsolutePath());
		// Rebuilds the Java-side caches from the loaded configuration. ImportFragment.updateConfig
		// repeats this sequence after an import.
		ProxyChainManager.getProxyChainManager().refreshProxyChain();
		ProxyGroupManager.getProxyGroupManager().refreshProxyGroup();
		HostsManager.getHostsManager().refreshHostsTotalCount();
		HostsManager.getHostsManager().refreshHosts(0, 20);
		HostsManager.getHostsManager().setHostOffset(0);
		// Set last, so NetworkBroadcast calls setdns only after the configuration is loaded.
		state = POSTERN_S_HAS_INIT;
    }

	 public static PosternApp get() {  
        return posternApp;  
    }
}
