/*
 * A singleton that tracks the current page number and swaps the matching fragment into
 * R.id.content_frame. setPage builds a new fragment for each known page and commits a replace
 * transaction. backPage maps an edit page back to its list page.
 */
package com.norvavel.postern;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

public class PageManager {
	public static final int PAGE_NONE = 0;
	public static final int PAGE_IMPORT = 1;
	public static final int PAGE_PROXY_CHAIN_LIST = 3;
	public static final int PAGE_PROXY_CHAIN_EDIT = 4;
	public static final int PAGE_RULE_LIST = 5;
	public static final int PAGE_RULE_EDIT = 6;
	public static final int PAGE_DNS_EDIT = 7;
	public static final int PAGE_SNIFFER = 8;
	public static final int PAGE_SNIFFER_VIEW = 9;
	public static final int PAGE_PROXY_GROUP_LIST = 10;
	public static final int PAGE_PROXY_GROUP_EDIT = 11;
	public static final int PAGE_HOSTS_LIST = 12;
	public static final int PAGE_HOSTS_EDIT = 13;
	
	/**
	 * getPageManager creates this lazily, and it then lasts for the life of the process.
	 */
	private static PageManager instance = null;
	private Fragment fragment = null;
	private int page = PAGE_NONE;
	
	public static PageManager getPageManager(){
		if(instance == null){
			instance = new PageManager();
		}
		
		return instance;
	}
	
	private PageManager(){};
	
	/**
	 * Only the rule and hosts edit pages have a parent page; for example, PAGE_HOSTS_EDIT (13)
	 * goes back to PAGE_HOSTS_LIST (12). Every other page returns false and leaves the page
	 * unchanged.
	 */
	public boolean backPage(Activity act){
		int back_page = PAGE_NONE;
		
		if(page == PAGE_RULE_EDIT){
			back_page = PAGE_RULE_LIST;
		}
		else if(page == PAGE_HOSTS_EDIT){
			back_page = PAGE_HOSTS_LIST;
		}
		
		if(back_page == PAGE_NONE){
			return false;
		}
		else{
			setPage(act, back_page);
			return true;
		}
	}
	
	public Fragment getFragment(){
		return fragment;
	}

	public int getPage(){
		return page;
	}
	
	/**
	 * The number is stored even when no case matches. In that case the previous fragment stays in
	 * this.fragment and, if there is one, it is committed again.
	 */
	public void setPage(Activity act, int page){
		this.page = page;
		
		switch(page){
		case PAGE_PROXY_CHAIN_LIST:
			// Every call builds a new fragment, so any state held in the replaced one is lost.
			this.fragment = new ProxyFragment();
			break;
		case PAGE_PROXY_CHAIN_EDIT:
			this.fragment = new ProxyEditFragment();
			break;
		case PAGE_RULE_LIST:
			this.fragment = new RuleFragment();
			break;
		case PAGE_RULE_EDIT:
			this.fragment = new RuleEditFragment();
			break;
		case PAGE_DNS_EDIT:
			this.fragment = new DnsFragment();
			break;
		case PAGE_SNIFFER:
			this.fragment = new SnifferFragment();
			break;
		case PAGE_SNIFFER_VIEW:
			this.fragment = new SnifferViewFragment();
			break;
		case PAGE_PROXY_GROUP_LIST:
			this.fragment = new ProxyGroupFragment();
			break;
		case PAGE_PROXY_GROUP_EDIT:
			this.fragment = new ProxyGroupEditFragment();
			break;
		case PAGE_IMPORT:
			this.fragment = new ImportFragment();
			break;
		case PAGE_HOSTS_LIST:
			this.fragment = new HostsFragment();
			break;
		case PAGE_HOSTS_EDIT:
			this.fragment = new HostsEditFragment();
			break;
		default:
			break;
		}
		
		if(this.fragment != null){
			FragmentManager mgr = act.getFragmentManager();
			mgr.beginTransaction().replace(R.id.content_frame, fragment).commit();
		}
	}
}
