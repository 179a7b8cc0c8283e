/*
 * Builds one MDWebview, registers three modules on it, shows it and loads the bundled page. Every
 * activity result, and the teardown on destroy, is passed to each registered module in the order
 * the modules were added.
 */
package com.pelronor.cdzzt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.bcpcs.MDBCPCS;
import com.pelronor.hybird.module.filemanager.ModuleFileManager;
import com.pelronor.hybird.module.mdHLVideoCapture.MDHLVideoCapture;

/**
 * 启动页：MDWebview 加载 assets/index.html，注册页面可调用的模块
 */
public class MainActivity extends Activity {
    private MDWebview mdWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mdWebview = new MDWebview(this);
        // Modules are added before loadUrl, so bridge calls made while the page is loading already
        // find them. Each module is keyed by its simple class name.
        mdWebview.addModule(new MDBCPCS(this, mdWebview));
        mdWebview.addModule(new MDHLVideoCapture(this, mdWebview));
        mdWebview.addModule(new ModuleFileManager(this, mdWebview));
        setContentView(mdWebview);
        mdWebview.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every module receives every result, so each module must pick out its own requestCode.
        for (MDModule module : mdWebview.getModules().values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Modules are cleaned while the WebView still exists. The WebView is then destroyed before
        // the activity's own teardown runs.
        for (MDModule module : mdWebview.getModules().values()) {
            module.clean();
        }
        mdWebview.destroy();
        super.onDestroy();
    }
}
