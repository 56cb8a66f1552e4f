package com.norvavel.postern;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.net.VpnService;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Launcher activity: a navigation drawer whose entries switch the VPN, open the pages in
 * content_frame, or show the About dialog.
 */
public class PosternMain extends Activity {
	private static final int REQUEST_VPN_PREPARE = 1;

	/**
	 * The page each drawer entry opens; entry 0 switches the VPN and entry 8 shows About.
	 */
	private static final int[] DRAWER_PAGES = {
			PageManager.PAGE_NONE,
			PageManager.PAGE_PROXY_CHAIN_LIST,
			PageManager.PAGE_PROXY_GROUP_LIST,
			PageManager.PAGE_RULE_LIST,
			PageManager.PAGE_DNS_EDIT,
			PageManager.PAGE_HOSTS_LIST,
			PageManager.PAGE_SNIFFER,
			PageManager.PAGE_IMPORT,
	};
	private static final int DRAWER_ABOUT = 8;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * MSG_UPDATE_DRAWER comes when the VPN starts or stops: the drawer's VPN title and page 4's
	 * switch follow the new state.
	 */
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshDrawer();
			Fragment fragment = PageManager.getPageManager().getFragment();
			if (fragment instanceof ProxyEditFragment) {
				((ProxyEditFragment) fragment).refreshVpnStatus();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		refreshDrawer();
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
				R.string.drawer_open, R.string.drawer_close);
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateReceiver,
				new IntentFilter(PosternApp.MSG_UPDATE_DRAWER));

		if (!openFile(getIntent())) {
			PageManager.getPageManager().setPage(this, PageManager.PAGE_PROXY_CHAIN_LIST);
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateReceiver);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openFile(intent);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_VPN_PREPARE) {
			if (resultCode == RESULT_OK) {
				startService(new Intent(this, PosternVpnService.class));
			} else {
				// Consent refused: the VPN state is unchanged, so page 4's switch is enabled again.
				mUpdateReceiver.onReceive(this, null);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		PageManager pgm = PageManager.getPageManager();
		Fragment fragment = pgm.getFragment();

		if (pgm.getPage() == PageManager.PAGE_IMPORT) {
			if (!((ImportFragment) fragment).backPressed()) {
				return;
			}
		} else if (pgm.getPage() == PageManager.PAGE_PROXY_GROUP_EDIT) {
			((ProxyGroupEditFragment) fragment).backPressed();
			pgm.setPage(this, PageManager.PAGE_PROXY_GROUP_LIST);
			return;
		} else if (pgm.getPage() == PageManager.PAGE_SNIFFER_VIEW) {
			pgm.setPage(this, PageManager.PAGE_SNIFFER);
			return;
		}

		if (!pgm.backPage(this)) {
			super.onBackPressed();
		}
	}

	/**
	 * Asks for the user's consent to a VPN first; PosternVpnService starts once it is given, or at
	 * once when it was given before.
	 */
	public void launchVpn() {
		Intent intent = VpnService.prepare(this);
		if (intent != null) {
			startActivityForResult(intent, REQUEST_VPN_PREPARE);
		} else {
			onActivityResult(REQUEST_VPN_PREPARE, RESULT_OK, null);
		}
	}

	/**
	 * A configuration file handed to the app is imported by the Import page when it starts.
	 */
	private boolean openFile(Intent intent) {
		if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
			return false;
		}
		((PosternApp) getApplicationContext()).setCurrUri(intent.getData());
		PageManager.getPageManager().setPage(this, PageManager.PAGE_IMPORT);
		return true;
	}

	private void refreshDrawer() {
		PosternApp app = (PosternApp) getApplicationContext();
		String[] titles = getResources().getStringArray(app.getVpnState() == PosternApp.VPN_S_STARTED ?
				R.array.options_vpnon_array : R.array.options_vpnoff_array);
		final TypedArray icons = getResources().obtainTypedArray(R.array.option_icon_array);

		mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, titles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView title = (TextView) super.getView(position, convertView, parent);
				title.setCompoundDrawablesWithIntrinsicBounds(icons.getResourceId(position, 0), 0, 0, 0);
				return title;
			}
		});
	}

	private void selectItem(int position) {
		PosternApp app = (PosternApp) getApplicationContext();

		if (position == 0) {
			// The same switch as page 4's: start when the VPN never ran, else toggle the service.
			if (app.getVpnState() == PosternApp.VPN_S_NONE) {
				launchVpn();
			} else {
				app.getVpnService().revertPosternVpnService();
			}
		} else if (position == DRAWER_ABOUT) {
			new AboutDialog(this).show();
		} else {
			// A page opened from the drawer imports no file that was handed to the app before.
			app.setCurrUri(null);
			PageManager.getPageManager().setPage(this, DRAWER_PAGES[position]);
		}
		mDrawerLayout.closeDrawer(mDrawerList);
	}
}
