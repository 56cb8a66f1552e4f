/*
 * A fragment where the user enters account details, location filters and a lease time, asks a
 * remote HTTP service for a proxy address, and installs the answer as the app's single SOCKS5
 * proxy chain through native calls. onCreateView inflates the layout, initView binds the views and
 * restores saved form values, and initViewData fills the address and port from the chain currently
 * being edited. requestProxy checks the input, builds a query string and sends an asynchronous
 * OkHttp call. On success the returned ip, port and lease seconds are shown and saved through
 * saveProxyConfig, a one-shot alarm is armed and a per-second countdown starts. The static
 * ipTimeStart and ipTimeTotal are shared by the countdown handler, the alarm and onResume, and
 * form values are written to SharedPref in onPause and after each response.
 */
package com.norvavel.postern;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavel.postern.share_preference.SharedPref;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the request button, the VPN switch and the country-code label;
 * onClick picks the action by view id.
 */
public class ProxyEditFragment extends Fragment implements View.OnClickListener {
    private View fragmentRootView;

    private TextView mTvCcode;
    private Button mBtnRequestProxy, mBtnVpnSwitch;
    private EditText mAddress, mPort, mIpTime;
    private EditText mEditUname, mEditUpass, mEditCountry, mEditCityCode ,mEditSelfip,mEditTimeOut;
    private TextView tv_timeout;
    private Spinner spinner_ip_type,spinner_ip_accurate;
    private View line_country_code,line_city_code, line_selfip,tv_ip_accurate;
    private CheckBox cb_auto_get_ip;

    /**
     * Static so that the static setIpTimeAlarm can cancel the alarm armed by any earlier call,
     * even from another fragment instance, before it arms a new one.
     */
    private static AlarmManager mAlarmManager;
    private static PendingIntent pendingRepeat;
    /**
     * ipTimeStart is a wall-clock time in milliseconds, and 0 means no lease is active, which
     * onResume checks. ipTimeTotal is the lease length in seconds, so it is multiplied by 1000
     * wherever it meets a millisecond clock.
     */
    public static long ipTimeStart ,ipTimeTotal;
    /**
     * A countdown driven by message 10235: each message redraws the remaining time once and posts
     * the next one a second later, until the lease ends.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 10235){
                // For example, a start of T and a total of 60 give an end of T + 60000 ms.
                long endTime = ipTimeStart+ipTimeTotal * 1000;
                if(System.currentTimeMillis()>=endTime){
                    if(mIpTime!=null){
                        mIpTime.setText("TimeOut");
                    }
                    // Resetting the start to 0 keeps onResume from restarting the countdown after
                    // the lease has run out.
                    ipTimeStart = 0;
                    mHandler.removeMessages(10235);
                }else {
                    if(mIpTime!=null){
                        // Elapsed time is truncated to whole seconds. With a total of 60 and 15.4
                        // s elapsed, 15400 / 1000 = 15, so the field shows "45s".
                        mIpTime.setText((ipTimeTotal - (System.currentTimeMillis() - ipTimeStart) / 1000) + "s");
                    }
                    mHandler.sendEmptyMessageDelayed(10235,1000);
                }
            }
        }
    };

    /**
     * Must run after initView, because it uses the views bound there. It reads only the first
     * proxy of the chain being edited, and leaves the address empty for any other address type.
     */
    private void initViewData() {
        PosternApp app = (PosternApp) getActivity().getApplicationContext();
        ProxyChain pc = app.getCurrEditPC();

        if (pc != null) {
            Proxy proxy = pc.getProxy(0);
            proxy.setUsername("");
            proxy.setPassword("");
            // address type 1 is a domain name, 2 an IP address
            if (proxy.getAddrType() == Proxy.PROXY_ADDR_DOMAIN) {
                mAddress.setText(proxy.getDomain());
            } else if (proxy.getAddrType() == Proxy.PROXY_ADDR_IPV4) {
                mAddress.setText(proxy.getIp().getHostAddress());
            }
            mPort.setText(String.format("%d", proxy.getPort()));
        }
        // Starts as "TimeOut"; the countdown handler overwrites this once a lease is running.
        mIpTime.setText("TimeOut");
        // The spinner listeners are attached in initView, which runs first, so restoring these
        // positions also reaches ipAccurateSet and ipTypeSet and sets up which input lines are
        // visible.
        spinner_ip_accurate.setSelection(SharedPref.getIpAccuratePosition(getActivity()));
        spinner_ip_type.setSelection(SharedPref.getIpTypePosition(getActivity()));
    }

    /**
     * Binds every view field; every later method dereferences these fields, so it must run first.
     * It also refills the text fields and checkbox from SharedPref with the values saved by
     * onPause or requestProxy.
     */
    private void initView() {
        spinner_ip_type = (Spinner) fragmentRootView.findViewById(R.id.spinner_ip_type);
        spinner_ip_accurate = (Spinner) fragmentRootView.findViewById(R.id.spinner_ip_accurate);
        line_selfip = fragmentRootView.findViewById(R.id.line_selfip);
        line_city_code = fragmentRootView.findViewById(R.id.line_city_code);
        line_country_code = fragmentRootView.findViewById(R.id.line_country_code);
        tv_ip_accurate = fragmentRootView.findViewById(R.id.tv_ip_accurate);
        mTvCcode = (TextView) fragmentRootView.findViewById(R.id.tv_ccode);
        tv_timeout = (TextView) fragmentRootView.findViewById(R.id.tv_timeout);
        mIpTime = (EditText) fragmentRootView.findViewById(R.id.ip_time);
        mPort = (EditText) fragmentRootView.findViewById(R.id.port);
        mAddress = (EditText) fragmentRootView.findViewById(R.id.address);
        mBtnRequestProxy = (Button) fragmentRootView.findViewById(R.id.request_proxy);
        mBtnVpnSwitch = (Button) fragmentRootView.findViewById(R.id.vpn_switch);

        mEditUname = (EditText) fragmentRootView.findViewById(R.id.username);
        mEditUpass = (EditText) fragmentRootView.findViewById(R.id.password);
        mEditCountry = (EditText) fragmentRootView.findViewById(R.id.country);
        mEditCityCode = (EditText) fragmentRootView.findViewById(R.id.city_code);
        mEditSelfip = (EditText) fragmentRootView.findViewById(R.id.edit_selfip);
        mEditTimeOut = (EditText) fragmentRootView.findViewById(R.id.timeout);

        cb_auto_get_ip = (CheckBox) fragmentRootView.findViewById(R.id.cb_auto_get_ip);
        cb_auto_get_ip.setChecked(SharedPref.getAutoGetIp(getActivity()));

        mEditUname.setText(SharedPref.getUName(getActivity()));
        mEditUpass.setText(SharedPref.getUPass(getActivity()));
        mEditCountry.setText(SharedPref.getCountry(getActivity()));
        mEditCityCode.setText(SharedPref.getCityCode(getActivity()));
        mEditSelfip.setText(SharedPref.getSelfip(getActivity()));
        mEditTimeOut.setText(SharedPref.getTimeOut(getActivity()));

        // Phone input gives the port field a numeric keypad.
        mPort.setInputType(InputType.TYPE_CLASS_PHONE);
        mBtnRequestProxy.setOnClickListener(this);
        mTvCcode.setOnClickListener(this);

        spinner_ip_accurate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("Dove","onItemSelected:"+i);
                ipAccurateSet(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spinner_ip_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("Dove","onItemSelected:"+i);
                ipTypeSet(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Also attaches the click listener to the VPN switch, which is why mBtnVpnSwitch is not
        // wired up here.
        refreshVpnStatus();
    }

    /**
     * Position 0 shows the accuracy spinner and then, from its current position, either the
     * country and city lines or the self-IP line. Position 1 hides the accuracy controls, the
     * self-IP line and the city line, but the net effect leaves the country line visible. Each
     * position also swaps the timeout label text and shows or hides the auto-get checkbox. Any
     * other position changes nothing.
     */
    private void ipTypeSet(int position) {
        if(position == 0){
            if(spinner_ip_accurate!=null)spinner_ip_accurate.setVisibility(View.VISIBLE);
            if(tv_ip_accurate!=null)tv_ip_accurate.setVisibility(View.VISIBLE);
            int pos = spinner_ip_accurate.getSelectedItemPosition();
            if(pos == 0){
                if(line_country_code!=null)line_country_code.setVisibility(View.VISIBLE);
                if(line_city_code!=null)line_city_code.setVisibility(View.VISIBLE);
                if(line_selfip!=null)line_selfip.setVisibility(View.GONE);
            }else if(pos == 1){
                if(line_selfip!=null)line_selfip.setVisibility(View.VISIBLE);
                if(line_country_code!=null)line_country_code.setVisibility(View.GONE);
                if(line_city_code!=null)line_city_code.setVisibility(View.GONE);
            }
            if(tv_timeout!=null)tv_timeout.setText(R.string.timeout1);
            if(cb_auto_get_ip!=null)cb_auto_get_ip.setVisibility(View.VISIBLE);
        }else if(position == 1){
            if(spinner_ip_accurate!=null)spinner_ip_accurate.setVisibility(View.GONE);
            if(tv_ip_accurate!=null)tv_ip_accurate.setVisibility(View.GONE);
            if(line_selfip!=null)line_selfip.setVisibility(View.GONE);
            if(line_country_code!=null)line_country_code.setVisibility(View.GONE);
            if(line_city_code!=null)line_city_code.setVisibility(View.GONE);
            if(line_country_code!=null)line_country_code.setVisibility(View.VISIBLE);
            if(tv_timeout!=null)tv_timeout.setText(R.string.timeout2);
            if(cb_auto_get_ip!=null)cb_auto_get_ip.setVisibility(View.GONE);
        }
    }

    /**
     * Accuracy 0 asks for country and city, and accuracy 1 asks for a self IP instead. Other
     * positions leave visibility as it is.
     */
    private void ipAccurateSet(int position) {
        if(position == 0){
            if(line_selfip!=null)line_selfip.setVisibility(View.GONE);
            if(line_country_code!=null)line_country_code.setVisibility(View.VISIBLE);
            if(line_city_code!=null)line_city_code.setVisibility(View.VISIBLE);
        }else if(position == 1){
            if(line_selfip!=null)line_selfip.setVisibility(View.VISIBLE);
            if(line_country_code!=null)line_country_code.setVisibility(View.GONE);
            if(line_city_code!=null)line_city_code.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes what vpnSwitch does (button disabled, listener removed), so the switch can be used
     * again. The label offers the opposite of the current state.
     */
    protected void refreshVpnStatus() {
        mBtnVpnSwitch.setEnabled(true);
        mBtnVpnSwitch.setOnClickListener(this);
        // state 1: VPN running
        if(PosternApp.get().getVpnState() == PosternApp.VPN_S_STARTED){
            mBtnVpnSwitch.setText(getString(R.string.vpn_off));
        }else {
            mBtnVpnSwitch.setText(getString(R.string.vpn_on));
        }
    }

    /**
     * Only one dialog is kept at a time. Both show and hide post to the root view so they run on
     * the UI thread, because hideProgressDialog is also called from OkHttp callback threads.
     */
    protected ProgressDialog pdialog;
    protected void showProgressDialog(final String title, final String message) {
        fragmentRootView.post(new Runnable() {
            @Override
            public void run() {
                if (pdialog != null) {
                    pdialog.dismiss();
                }

                pdialog = new ProgressDialog(getActivity());
                pdialog.setCancelable(false);
                pdialog.setCanceledOnTouchOutside(false);
                if (title != null) {
                    pdialog.setTitle(title);
                }

                if (message != null) {
                    pdialog.setMessage(message);
                }
                pdialog.show();
            }
        });
    }

    protected void hideProgressDialog() {
        fragmentRootView.post(new Runnable() {
            @Override
            public void run() {
                if (pdialog != null) {
                    pdialog.dismiss();
                }
            }
        });
    }

    /**
     * A return of 0 is treated as success by saveProxyConfig; any other value is only logged.
     */
    public static native int addpc(byte[] pcbytes);
    public static native int delpc(String name);

    /**
     * Builds a one-proxy SOCKS5 chain always named "proxy", stored as an IP when validateIp
     * accepts the address and as a domain otherwise. The old chain is removed by name before the
     * new one is added. If the add fails, the save and refresh still run. If the lookup by name
     * finds nothing, the current edit chain is left unchanged.
     */
    public static void saveProxyConfig(String address,int port) {
        ProxyChain pc = new ProxyChain();
        Proxy proxy = new Proxy();
        pc.setName("proxy");
        if (PosternUtils.validateIp(address)) {
            proxy.setIp(address);
        } else {
            proxy.setDomain(address);
        }
        proxy.setPort(port);
        proxy.setType(Proxy.PROXY_TYPE_SOCKS5);
        pc.addProxy(proxy);

        // 清除已存在的pc
        ProxyChain oldpc = PosternApp.get().getCurrEditPC();
        if (oldpc != null) {
            delpc(oldpc.getName());
        }

        // 添加新的pc
        int result = addpc(pc.toBytes());
        if (result == 0) {
            Log.d("Dove", "add succeed");
        } else {
            Log.d("Dove", "add failed");
        }

        // 保存配置
        PosternApp.get().saveConfiguration();

        // 刷新pc
        ProxyChainManager.getProxyChainManager().refreshProxyChain();

        // 设置当前要编辑的代理为新创建的pc
        pc = ProxyChainManager.getProxyChainManager()
                .getProxyChainByName("proxy");
        if (pc != null) {
            PosternApp.get().setCurrEditPC(pc);
        }
    }

    /**
     * ipTimeTotal must be set before this is called. It arms a single wakeup alarm on the
     * elapsed-realtime clock, so wall-clock changes do not move it: a total of 300 fires 300000 ms
     * from now. Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every
     * call.
     */
    public static void setIpTimeAlarm(Context context) {
        if(mAlarmManager!=null&&pendingRepeat!=null)mAlarmManager.cancel(pendingRepeat);
        Intent intent = new Intent();
        intent.setAction(AlarmBroadCastReceiver.AlermActionRepeat);
        pendingRepeat = PendingIntent.getBroadcast(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime()+ipTimeTotal*1000,pendingRepeat);
    }

    /**
     * Checks run in order: credentials, then a non-empty timeout that parses as an int, then the
     * fields required by the selected IP type. The first failure shows a toast and returns before
     * any dialog or network call.
     */
    private void requestProxy() {
        final String uname = mEditUname.getText().toString().trim();
        final String upass = mEditUpass.getText().toString().trim();

        final String country = mEditCountry.getText().toString().trim();
        final String city_code = mEditCityCode.getText().toString().trim();
        final String selfip = mEditSelfip.getText().toString().trim();
        final String timeout = mEditTimeOut.getText().toString().trim();

        if(TextUtils.isEmpty(uname)||TextUtils.isEmpty(upass)){
            Toast.makeText(getActivity(),"please input username or userpass",Toast.LENGTH_LONG).show();
            return;
        }

        if (timeout==null||timeout.equals("")){
            Toast.makeText(getActivity(),"please input time",Toast.LENGTH_LONG).show();
            return;
        }

        final int ip_type_pos = spinner_ip_type.getSelectedItemPosition();
        final int ip_accurate_pos = spinner_ip_accurate.getSelectedItemPosition();

        try {
            Integer.parseInt(timeout);
        }catch (NumberFormatException e){
            Toast.makeText(getActivity(),"time input err",Toast.LENGTH_LONG).show();
            return;
        }

        // Country and city are lowercased both for the query and for what the finally block saves.
        final String country_lower_s = country.toLowerCase();
        final String city_code_lower = city_code.toLowerCase();
        // This default query is used only when the type spinner is at neither 0 nor 1; both of
        // those branches replace it.
        String argus = "&user=" + Uri.encode(uname) + "&psword=" + Uri.encode(upass) +
                "&geo=" + Uri.encode(country_lower_s) +
                "&city=" + Uri.encode(city_code_lower) +
                "&accurate="+ip_accurate_pos +
                "&selfip="+Uri.encode(selfip) +
                "&timeout="+timeout + "&auth=0";

        if(ip_type_pos == 0){
            if(ip_accurate_pos == 0 && TextUtils.isEmpty(country)){
                Toast.makeText(getActivity(),"please input country code",Toast.LENGTH_LONG).show();
                return;
            }
            if(ip_accurate_pos == 1 && TextUtils.isEmpty(selfip)){
                Toast.makeText(getActivity(),"please input selfip",Toast.LENGTH_LONG).show();
                return;
            }
            // Spinner type 0 is sent as ip_type=1, with accuracy, city and self IP. Uri.encode
            // percent-escapes each free-text value, while the timeout is appended as typed once it
            // has parsed.
            argus = "&ip_type=1&user=" + Uri.encode(uname) + "&psword=" + Uri.encode(upass) +
                    "&geo=" + Uri.encode(country_lower_s) +
                    "&city=" + Uri.encode(city_code_lower) +
                    "&accurate=" + ip_accurate_pos +
                    "&selfip=" + Uri.encode(selfip) +
                    "&timeout=" + timeout + "&auth=0";
        }else if(ip_type_pos == 1){
            if(!TextUtils.isEmpty(country)){
                // Spinner type 1 is sent as ip_type=2 and carries only the credentials, country
                // and timeout, so country is its one extra required field.
                argus = "&ip_type=2&user=" + Uri.encode(uname) + "&psword=" + Uri.encode(upass) +
                        "&geo=" + Uri.encode(country_lower_s) +
                        "&timeout=" + timeout + "&auth=0";
            }else {
                Toast.makeText(getActivity(),"please input country code",Toast.LENGTH_LONG).show();
                return;
            }
        }


        // Shown only after every check has passed, so the early returns never leave a dialog open.
        showProgressDialog("Info", "Request ip ....");
        // The answer may come after the fragment has left its activity, so the callback works
        // with the application's context.
        final Context context = getActivity().getApplicationContext();

        final String url = "https://api.proxyvendor.example/cmapi.php?rq=distributeProxy" + argus;
        Request request = new Request.Builder().url(url).build();
        // A new client is built for each request, with 30-second connect, read and write timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        Call call = client.newCall(request);
        // OkHttp runs these callbacks off the UI thread, so every view or toast change below is
        // posted to the root view.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                e.printStackTrace();
                hideProgressDialog();
                fragmentRootView.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context,e.getMessage(),Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The HTTP status is not checked. A body that is not JSON ends in the
                // JSONException branch.
                String msg = response.body().string();
                Log.d("ProfileFragment", "msg = " + msg);

                JSONObject json;
                try {
                    json = new JSONObject(msg);
                    // An errno of 200 in the body means success. data is expected to carry ip,
                    // port and timeout, and the timeout is in seconds.
                    if (json.optInt("errno") == 200) {
                        JSONObject data = json.optJSONObject("data");
                        final String ip = data.optString("ip");
                        final int port = data.optInt("port");

                        // Both statics are set before setIpTimeAlarm, which reads ipTimeTotal to
                        // time the alarm.
                        ipTimeTotal = data.optInt("timeout");
                        ipTimeStart = System.currentTimeMillis();
                        setIpTimeAlarm(context);

                        // The fields are updated and the chain is replaced on the UI thread.
                        fragmentRootView.post(new Runnable() {
                            @Override
                            public void run() {
                                mPort.setText(String.valueOf(port));
                                mAddress.setText(ip);

                                saveProxyConfig(ip, port);
                                Toast.makeText(context, "request ip succeed", Toast.LENGTH_LONG).show();
                            }
                        });


                        AlarmBroadCastReceiver.getManager(context).cancel(10234);
                        // Starts the countdown only if it is not already ticking, so a repeated
                        // success does not double the rate of the per-second updates.
                        if (!mHandler.hasMessages(10235)) {
                            mHandler.sendEmptyMessage(10235);
                        }
                    } else {
                        // On any other errno, the service's own msg text is shown.
                        final String finalMsg = json.optString("msg");
                        fragmentRootView.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, finalMsg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                    fragmentRootView.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }finally {
                    // Runs after success, an error answer or a parse failure alike. It saves the
                    // form, with country and city lowercased, and always hides the dialog.
                    SharedPref.setCountry(context,country_lower_s);
                    SharedPref.setCityCode(context,city_code_lower);
                    SharedPref.setUName(context,uname);
                    SharedPref.setUPass(context,upass);
                    SharedPref.setSelfip(context,selfip);
                    SharedPref.setIpTypePosition(context,ip_type_pos);
                    SharedPref.setIpAccuratePosition(context,ip_accurate_pos);
                    SharedPref.setTimeOut(context,timeout);
                    hideProgressDialog();
                }
            }
        });
    }

    /**
     * Disables the switch and drops its listener, so extra taps do nothing until refreshVpnStatus
     * turns it back on. It starts the VPN through the activity when the VPN is stopped, and
     * reverts the service in any other state.
     */
    private void vpnSwitch() {
        mBtnVpnSwitch.setEnabled(false);
        mBtnVpnSwitch.setOnClickListener(null);

        // state 0: VPN stopped
        if(PosternApp.get().getVpnState() == PosternApp.VPN_S_NONE){
            ((PosternMain) getActivity()).launchVpn();
        }else {
            PosternApp.get().getVpnService().revertPosternVpnService();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the view that onCreateView returns.
        fragmentRootView = inflater.inflate(R.layout.proxy_edit, container,false);

        // initView must come first, because initViewData uses the views it binds.
        initView();
        initViewData();

        return fragmentRootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.request_proxy:
            requestProxy();
            break;
        case R.id.vpn_switch:
            vpnSwitch();
            break;
        case R.id.tv_ccode:
            // Opens the link in whatever app handles ACTION_VIEW for it.
            final String url = "https://www.proxyvendor.example";
            Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            v.getContext().startActivity(intent);
            break;
        default:
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ProfileFragment", "onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ProfileFragment", "onResume");
        // onPause removes the tick messages, so this restarts the countdown at once when a lease
        // is still active and no tick is queued.
        if(ipTimeStart>0&&!mHandler.hasMessages(10235)){
            mHandler.sendEmptyMessageDelayed(10235,0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("ProfileFragment", "onPause");

        // Stops the per-second updates while the fragment is not in the foreground.
        mHandler.removeMessages(10235);

        final String uname = mEditUname.getText().toString().trim();
        final String upass = mEditUpass.getText().toString().trim();

        final String country = mEditCountry.getText().toString().trim();
        final String city_code = mEditCityCode.getText().toString().trim();
        final String selfip = mEditSelfip.getText().toString().trim();


        final int ip_type_pos = spinner_ip_type.getSelectedItemPosition();
        final int ip_accurate_pos = spinner_ip_accurate.getSelectedItemPosition();

        final boolean checked = cb_auto_get_ip.isChecked();

        // Unlike the save after a request, this keeps country and city as typed, leaves the
        // timeout unsaved, and is the only place the auto-get checkbox is saved.
        SharedPref.setCityCode(getActivity(),city_code);
        SharedPref.setCountry(getActivity(),country);
        SharedPref.setUName(getActivity(),uname);
        SharedPref.setUPass(getActivity(),upass);
        SharedPref.setSelfip(getActivity(),selfip);
        SharedPref.setIpTypePosition(getActivity(),ip_type_pos);
        SharedPref.setIpAccuratePosition(getActivity(),ip_accurate_pos);
        SharedPref.setAutoGetIp(getActivity(),checked);
    }
}
