/*
 * Bridges web calls to BCPCSTool. The constructor loads the shared static config from the "yhbcp"
 * third-party config, once per process, and initializes BCPCSTool when host and key are set.
 * callBusiness and download take the CA path with UI when cakey is set and the custom RSA path
 * otherwise, sending results to the given callback id. callBusiness may register a login broadcast
 * receiver, which clean unregisters.
 */
package com.pelronor.hybird.module.bcpcs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.pelronor.bcpcs.auth.BCPCSTool;
import com.pelronor.bcpcs.auth.Callback;
import com.pelronor.bcpcs.auth.CdSi;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONObject;

public class MDBCPCS extends MDModule {
    /**
     * Static, so the config is decoded and BCPCSTool initialized only once per process, however
     * many module instances are created.
     */
    private static BcdpConfig bcdpConfig = null;
    /**
     * Only the callback id of the latest call that asked for the login is kept, and the receiver
     * answers that one.
     */
    private String loginCallback;
    private LoginBroadcastReceiver mReceiver = null;
    public MDBCPCS(Context context, MDWebview webview) {
        super(context, webview);
        init();


    }

    public void callBusiness(String busData,  final String callback){

        // With no config the call returns silently and the callback is never invoked.
        if(bcdpConfig==null)
        {
            return;
        }

        if(!TextUtils.isEmpty(bcdpConfig.cakey)){
            try {
                JSONObject jo = new JSONObject(busData);
                // Missing or invalid JSON leaves showCDSILogin false; parse errors are swallowed
                // so the business call below still runs.
                boolean showCDSILogin = jo.optBoolean("showCDSILogin",false);

                if(showCDSILogin){
                    loginCallback = callback;
                    registerLoginReceiver(mContext);
                }
            }catch (Exception e){
            }

            // The CA branch gets the module context because it shows UI, while the RSA branch uses
            // the application context; false here marks a business call, where download passes
            // true.
            BCPCSTool.handleBusByCaWithUI(mContext, busData, createCallback(callback),  false);
        }else
        {
            BCPCSTool.handleBusByCusRsa(mContext.getApplicationContext(),busData, createCallback(callback), false);
        }
    }

    public void download(String busData, final String callback)
    {

        if(bcdpConfig==null)
        {
            return;
        }

        if(!TextUtils.isEmpty(bcdpConfig.cakey)){
            BCPCSTool.handleBusByCaWithUI(mContext,busData, createCallback(callback), true);
        }else {
            BCPCSTool.handleBusByCusRsa(mContext.getApplicationContext(),busData, createCallback(callback), true);
        }

    }
    private void registerLoginReceiver(Context context){
        // The receiver is registered only once; later requests just replace loginCallback.
        if(mReceiver==null) {
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(CdSi.CDSILOGIN_ACTION);
            mReceiver = new LoginBroadcastReceiver();
            context.registerReceiver(mReceiver, mIntentFilter, CdSi.CDSILOGIN_PERMISSION, null);
        }
    }
    class LoginBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (CdSi.CDSILOGIN_ACTION.equals(action)) {
                String ret = intent.getStringExtra("result");
                // Reads loginCallback when the broadcast arrives, so a later callBusiness that
                // asked for login redirects the answer.
                excuteCallback(loginCallback, ret, null);
            }
        }
    }

    private Callback createCallback(final String callback)
    {
        return  new Callback() {

            @Override
            public void onSucess(String obj) {
                // Success and error both go to the same callback id with a null error argument, so
                // the web side must tell them apart from the payload.
                excuteCallback(callback, obj,null);
            }

            @Override
            public void onError(String error) {
                excuteCallback(callback, error,null);
            }
        };
    }
    private void init(){

        if(bcdpConfig==null)
        {
            String config = MDModlueUtil.getThirdConfigInfo("yhbcp", mContext.getApplicationContext());
            bcdpConfig = new BcdpConfig().decode(config);
            // bcdpConfig stays set even when host or key is missing, so init is not retried and
            // BCPCSTool stays uninitialized for the rest of the process.
            if(TextUtils.isEmpty(bcdpConfig.host) || TextUtils.isEmpty(bcdpConfig.key)){
                MDModlueUtil.log("请在Config.json中配置host和key信息");

            }else
            {
                BCPCSTool.init(mContext.getApplicationContext(),bcdpConfig.host,bcdpConfig.key);
            }
        }
    }

    @Override
    public void clean() {
        super.clean();
        // Clearing the field lets clean run twice without a second unregister and lets a later
        // registerLoginReceiver register again.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
