/*
 * Registration screen. It validates a serial number, a password and its confirmation, then posts a
 * regsn request with the app and device ids. The activity is its own LoginCallback. On success it
 * saves the returned account, opens the VOD screen and finishes. Unlike login, it does not request
 * a hardware id and does not check products on the reply.
 */
package com.torrozo.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.license.LicenseManager;
import app.license.LicenseManager.AccountInfo;
import app.license.LicenseManager.LoginCallback;

import com.torrozo.BonatvApplication;
import com.torrozo.BonatvVODActivity;
import com.torrozo.R;

import java.net.URLEncoder;

/**
 * 账号注册。
 */
public class RegisterActivity extends Activity implements LoginCallback {
    
    public EditText snInput;
    public Button cancelButton;
    public Button okButton;
    public EditText passwordInput;
    public EditText confirmInput;
    
    public BonatvApplication app;
    public LicenseManager api;
    public ProgressDialog progressDialog;
    /**
     * Fetched once in onCreate and applied to all five input and button views.
     */
    public Typeface typeface;

    @Override
    public void onError(String status, String data) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        String msg = status + ":" + data;
        
        // NOTFOUND gets a dedicated toast. Any other status shows "status:data" as sent.
        if ("NOTFOUND".equals(status)) {
            app.showToastResource(R.string.user_register_sn_not_found, true);
        } else {
            app.showToast(msg, true);
        }
            
        okButton.setEnabled(true);
    }

    @Override
    public void onSuccess(AccountInfo acount) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Re-enabled before saving, so the button works again if saving fails and the screen stays
        // open.
        okButton.setEnabled(true);
        
        if (api.saveAccountInfo(acount)) {
            app.startActivityWithExtras(BonatvVODActivity.class, null);
            this.finish();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        
        snInput = (EditText) this.findViewById(R.id.et_snid);
        cancelButton = (Button) this.findViewById(R.id.btn_cancel);
        okButton = (Button) this.findViewById(R.id.btn_ok);
        passwordInput = (EditText) this.findViewById(R.id.et_loginpwd);
        confirmInput = (EditText) this.findViewById(R.id.et_loginpwdconfirm);
        
        app = (BonatvApplication) this.getApplication();
        typeface = app.getTypeface(false);
        api = app.authManager;
        
        // Opens ResetPasswdActivity without finishing this screen, so Back returns here.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getApplicationContext(), ResetPasswdActivity.class);
                startActivity(it);
            }
        });
        
        okButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The serial is trimmed, while the password and confirmation are compared exactly
                // as typed. Any failed check returns before the button is disabled.
                String sn = snInput.getText().toString().trim();
                if (sn.equals("")) {
                    app.showToastResource(R.string.user_mod_register_sn_value_msg, true);
                    return;
                }
                
                String passwd = passwordInput.getText().toString();
                if (passwd.equals("")) {
                    app.showToastResource(R.string.user_mod_register_passwd_value_msg, true);
                    return;
                }
                
                String confirm = confirmInput.getText().toString();
                if (!confirm.equals(passwd)) {
                    app.showToastResource(R.string.user_mod_register_passwd_diff_msg, true);
                    return;
                }
                
                if (progressDialog != null) {
                    if (!progressDialog.isShowing())
                        progressDialog.show();
                    
                    progressDialog.setTitle(R.string.user_register_loading_msg);
                    
                    String message;
                    try {
                        // Uses the register message, falling back to the login message if the
                        // register resource is missing.
                        message = getResources().getString(R.string.user_register_loading_msg);
                    } catch(Resources.NotFoundException e) {
                        message = getResources().getString(R.string.user_login_loading_msg);
                    }
                    progressDialog.setMessage(message);
                }
                
                // Stays disabled until onSuccess or onError runs.
                okButton.setEnabled(false);
                api.clearAccount();
                // The serial and password are URL-encoded, and appId and deviceId are appended as
                // they are. Unlike login, no hardware id or version is sent.
                api.postAccountRequest("/regsn.sjs?no=" + URLEncoder.encode(sn)
                        + "&password=" + URLEncoder.encode(passwd)
                        + "&app_id=" + api.appId
                        + "&device_id=" + api.deviceId, RegisterActivity.this);
            }
        });
        
        snInput.setTypeface(typeface);
        cancelButton.setTypeface(typeface);
        okButton.setTypeface(typeface);
        passwordInput.setTypeface(typeface);
        confirmInput.setTypeface(typeface);
        
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
    }
}
