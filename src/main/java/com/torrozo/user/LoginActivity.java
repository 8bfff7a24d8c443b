/*
 * Login screen. It takes an account id and password, asks LicenseManager for a hardware id, then
 * posts a logon request carrying those values plus the app id, device id and version code. The
 * activity is its own LoginCallback, so the reply comes back to onSuccess or onError. The login
 * button is disabled while a request is pending, and both callbacks close the progress dialog and
 * re-enable it. A "cid" extra in the starting intent prefills the account field, and the register
 * button opens RegisterActivity.
 */
package com.torrozo.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.license.LicenseManager;
import app.license.LicenseManager.AccountInfo;
import app.license.LicenseManager.LoginCallback;
import app.license.LicenseManager.ProductInfo;

import com.torrozo.BonatvApplication;
import com.torrozo.BonatvVODActivity;
import com.torrozo.R;

import java.net.URLEncoder;

/**
 * 账号登录。
 */
public class LoginActivity extends Activity implements LoginCallback {
    
    public EditText accountInput;
    public EditText passwordInput;
    public Button registerButton;
    public Button loginButton;
    
    public LicenseManager api;
    public BonatvApplication app;
    /**
     * Created once at the end of onCreate and reused for every login attempt.
     */
    public ProgressDialog progressDialog;

    @Override
    public void onError(String status, String data) {
        // Response callback for postAccountRequest. Every error path closes the dialog and re-enables the
        // login button, so the user can try again.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        String msg = status + ":" + data;
        
        // NOTFOUND clears the account field and puts focus back on it. AUTH shows the login auth
        // error. Any other status shows the raw text, so status "X" with data "y" shows "X:y".
        if (status.equals("NOTFOUND")) {
            app.showToastResource(R.string.user_mod_register_sn_nofound_msg, true);
            if (accountInput != null) {
                accountInput.setText("");
                accountInput.requestFocus();
            }
        } else if ("AUTH".equals(status)) {
            app.showToastResource(R.string.user_mod_login_auth_error, true);
        } else
            app.showToast(msg, true);
            
        loginButton.setEnabled(true);
    }

    @Override
    public void onSuccess(AccountInfo acount) {
        // The dialog is closed and the button re-enabled first, so each early return below still
        // leaves the screen usable.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        loginButton.setEnabled(true);
        
        // 是否有有效的云端服务
        if (acount != null && (acount.hasCid() && !acount.hasCidTokens())) {
            ProductInfo prod = acount.findProductByCid();
            if (prod != null) {
                if (!prod.enabled) {
                    app.showToastResource(R.string.user_login_activity_login_disable, true);
                    return;
                }
                if (prod.leftTime > 0) {
                    return;
                }
                app.showToastResource(R.string.user_login_activity_login_expire, true);
                return;
            } else {
                app.showToastResource(R.string.user_mod_status_check_notfoud_msg, true);
                return;
            }
        }
        
        // Only accounts outside the branch above get here. If saving returns false, the screen
        // stays open with no message.
        if (api.saveAccountInfo(acount)) {
            app.startActivityWithExtras(BonatvVODActivity.class, null);
            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        
        // ResetPasswdActivity passes the changed account's cid in this extra.
        Bundle bundle = this.getIntent().getExtras();
        String cid = null;
        if (bundle != null) {
            cid = bundle.getString("cid");
        }
        
        app = (BonatvApplication) this.getApplication();
        api = app.authManager;

        accountInput = (EditText) this.findViewById(R.id.et_userid);
        passwordInput = (EditText) this.findViewById(R.id.et_loginpassword);
        registerButton = (Button) this.findViewById(R.id.btn_reg);
        loginButton = (Button) this.findViewById(R.id.btn_login);
        
        // With the account already known, focus goes straight to the password field.
        if (cid != null) {
            accountInput.setText(cid);
            passwordInput.requestFocus();
        }
        
        accountInput.setTypeface(app.getTypeface(false));
        passwordInput.setTypeface(app.getTypeface(false));
        registerButton.setTypeface(app.getTypeface(false));
        loginButton.setTypeface(app.getTypeface(false));
        
        registerButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getApplicationContext(), RegisterActivity.class);
                startActivity(it);
            }
        });
        
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Validation and the request both run inside the hardware id callback, so the
                // fields are read when the id arrives, not at click time.
                api.requestHardwareId(new LicenseManager.HardwareIdCallback() {
                    @Override
                    public void onHardwareId(String hardwareId) {
                        // The account id is trimmed, but the password is sent exactly as typed,
                        // spaces included. An empty field returns before the button is disabled,
                        // so the user can retry at once.
                        String cid = accountInput.getText().toString().trim();
                        if (cid.equals("")) {
                            app.showToastResource(R.string.user_mod_register_cid_value_msg, true);
                            return;
                        }
                        
                        String passwd = passwordInput.getText().toString();
                        if (passwd.equals("")) {
                            app.showToastResource(R.string.user_mod_register_passwd_value_msg, true);
                            return;
                        }
                        
                        // The dialog exists after onCreate. Its title and message both use
                        // user_login_loading_msg.
                        if (progressDialog != null) {
                            if (!progressDialog.isShowing())
                                progressDialog.show();
                            
                            progressDialog.setTitle(R.string.user_login_loading_msg);
                            
                            String message;
                            try {
                                message = getResources().getString(R.string.user_login_loading_msg);
                            } catch(Resources.NotFoundException e) {
                                message = getResources().getString(R.string.user_login_loading_msg);
                            }
                            progressDialog.setMessage(message);
                        }
                        
                        // Disabling the button blocks a second submit until a callback re-enables
                        // it. clearAccount drops the stored account before the new request.
                        loginButton.setEnabled(false);
                        api.clearAccount();
                        // A null hardware id is sent as an empty parameter rather than the text
                        // "null".
                        String hardware = hardwareId == null ? "" : hardwareId;
                        // The user values go through the one-argument URLEncoder.encode, which
                        // uses the platform default charset, so an account "a b" becomes "a+b".
                        // appId, deviceId and versionCode are appended unencoded.
                        api.postAccountRequest("/logon.sjs?from_app=1&cid=" + URLEncoder.encode(cid)
                                + "&password=" + URLEncoder.encode(passwd)
                                + "&hardware=" + URLEncoder.encode(hardware)
                                + "&app_id=" + api.appId
                                + "&device_id=" + api.deviceId
                                + "&ver=" + api.versionCode, LoginActivity.this);
                    }
                });
            }
        });
        
        // Created after the listeners are attached, but before any click can run them.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
    }

}
