/*
 * Changes the password of the saved account. The screen needs both an authManager and a loaded
 * account; without either it opens LoginActivity and finishes. Reset validates the three fields,
 * builds a chpwd URL from the saved cid and the old and new passwords, and passes it with a
 * LoginCallback to HardwareLicenseCallback. On success, LoginActivity opens with the cid extra so
 * the account field is prefilled. An AUTH error means the old password was wrong.
 */
package com.torrozo.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.license.HardwareLicenseCallback;
import app.license.LicenseManager;
import app.license.LicenseManager.AccountInfo;
import app.license.LicenseManager.LoginCallback;

import com.torrozo.BonatvApplication;
import com.torrozo.R;

import java.net.URLEncoder;
import java.util.HashMap;

public class ResetPasswdActivity extends Activity {
    
    public EditText oldPasswordInput;
    public EditText newPasswordInput;
    public EditText confirmInput;
    public Button resetButton;
    public Button cancelButton;
    
    public BonatvApplication app;
    public LicenseManager api;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);
        
        oldPasswordInput = (EditText) this.findViewById(R.id.et_oldpwd);
        newPasswordInput = (EditText) this.findViewById(R.id.et_newpwd);
        confirmInput = (EditText) this.findViewById(R.id.et_newpwdconfirm);
        resetButton = (Button) this.findViewById(R.id.reset_ok);
        cancelButton = (Button) this.findViewById(R.id.reset_cancel);
        
        app = (BonatvApplication) this.getApplication();
        api = app.authManager;
        
        // The return skips attaching listeners, so a screen that is finishing has no active
        // buttons.
        if (api == null) {
            app.startActivityWithExtras(LoginActivity.class, null);  
            finish();
            return;
        }
        if (api.loadAccountInfo() == null) {
            app.startActivityWithExtras(LoginActivity.class, null);
            finish();
            return;
        }
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checks run in order: old password, new password, confirmation. Only the
                // first failure shows a toast. For example, empty old and new passwords report
                // only the old one.
                boolean is_continue = true;
                
                String oldPswd = oldPasswordInput.getText().toString();
                if (oldPswd.equals("")) {
                    is_continue = false;
                    app.showToastResource(R.string.user_mod_reset_orgin_pwd_is_null, true);
                } else {
                    String newPswd = newPasswordInput.getText().toString();
                    if (newPswd.equals("")) {
                        is_continue = false;
                        app.showToastResource(R.string.user_mod_reset_new_pwd_is_null, true); 
                    } else {  
                        String confirmPswd = confirmInput.getText().toString();
                        if (!newPswd.equals(confirmPswd)) {
                            is_continue = false;
                            app.showToastResource(R.string.user_mod_reset_new_pwd_confirm_diff_msg, true);    
                        }
                    }
                }
                
                if (is_continue) {
                    // The account is loaded again at click time, and a null cid is sent as an
                    // empty value.
                    String cid = api.loadAccountInfo().cid;
                    String oldPassword = oldPasswordInput.getText().toString();
                    String newPassword = newPasswordInput.getText().toString();
                    LoginCallback callback = new LoginCallback() {
                        
                        @Override
                        public void onSuccess(AccountInfo acount) {
                            app.showToastResource(R.string.user_mod_reset_new_pwd_succes, true);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("cid", api.getCid());
                            app.startActivityWithExtras(LoginActivity.class, params);
                        }
                        
                        @Override
                        public void onError(String status, String data) {
                            String msg = status + ":" + data;
                            
                            if ("AUTH".equals(status)) {
                                app.showToastResource(R.string.user_mod_reset_orgin_pwd_is_incorrect, true);
                            } else
                                app.showToast(msg, true); 
                        }
                    };
                    // With cid "a b", old "x" and new "y", the URL is
                    // /chpwd.sjs?cid=a+b&password=x&new_password=y.
                    String url = "/chpwd.sjs?cid=" + URLEncoder.encode(cid != null ? cid : "");
                    if (oldPassword != null) {
                        url = url + "&password=" + URLEncoder.encode(oldPassword);
                    }
                    if (newPassword != null) {
                        url = url + "&new_password=" + URLEncoder.encode(newPassword);
                    }
                    // Sent through HardwareLicenseCallback once a hardware id is requested, in the
                    // same way login waits for the hardware id before sending.
                    api.requestHardwareId(new HardwareLicenseCallback(api, url, callback));
                }
            }
        });
    }
}
