/*
 * Reuses SiLogin's screen and flow and changes only the title, which rows show, the row order, the
 * button's action, the business call and the back behaviour. The button runs handleReset, which
 * validates the form locally and hands the reset body to SiLogin's submit.
 */
package com.pelronor.si.cd.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.pelronor.bcpcs.auth.BCPCSTool;
import com.pelronor.bcpcs.auth.Callback;
import com.pelronor.bcpcs.util.PhoneVerify;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记查询密码: resets the query password with an SMS code. The form is SiLogin's, built in code the
 * same way: the ID row (prefilled with the stored user name), the phone row, the SMS row whose
 * 获取验证码 and countdown are SiLogin's, the password row taking the new password, and 提 交.
 * The back button and the back key only close the screen. Its two requests (the SMS code and the
 * reset) go on the plain channel, so a user with no CA certificate on this phone can reset.
 */
public class SiForgetPwd extends SiLogin {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tvTitle.setText("忘记查询密码");
		// Hides rebind and forces the phone and SMS rows visible, whatever state SiLogin's setup
		// left them in.
		rebind.setVisibility(View.GONE);
		layoutPhone.setVisibility(View.VISIBLE);
		layoutSmsCode.setVisibility(View.VISIBLE);
		etPhone.setHint("请输入手机号码");
		// The new password comes last, below the SMS row.
		View pwdRow = (View) etUserPwd.getParent();
		// The password field's parent must be a direct child of contanier. The button's index is
		// taken after the removal, so the row lands just before the button: for example, [id, pwd,
		// phone, sms, button] becomes [id, phone, sms, pwd, button].
		contanier.removeView(pwdRow);
		contanier.addView(pwdRow, contanier.indexOfChild(btnLogin));
		etUserPwd.setHint("请输入新查询密码");
		btnLogin.setText("提  交");
		// Replacing the listener drops whatever action SiLogin had attached to the button.
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleReset();
			}
		});
	}

	@Override
	protected void callBusiness(JSONObject bodyObject, Callback callback) {
		BCPCSTool.handleBusByCusRsa(getApplicationContext(), bodyObject.toString(), callback, false);
	}

	@Override
	protected void handleBack() {
		finish();
	}

	private void handleReset() {
		String id = etUserName.getText().toString();
		String phone = etPhone.getText().toString();
		String phoneCode = etSmsCode.getText().toString();
		String password = etUserPwd.getText().toString();
		// Checks run in this order and only the first failure is shown. The SMS code must be
		// exactly six characters, and PhoneVerify decides whether the phone format is valid.
		String error = TextUtils.isEmpty(id) ? "请输入社保卡编号"
				: TextUtils.isEmpty(phone) ? "请输入手机号码"
				: !PhoneVerify.verify(phone) ? "您输入的手机号码有误"
				: phoneCode.length() != 6 ? "您输入的验证码有误"
				: TextUtils.isEmpty(password) ? "请输入新查询密码" : null;
		if (error != null) {
			showToast(error);
			return;
		}
		JSONObject bodyObject = new JSONObject();
		try {
			bodyObject.put("aac001", id).put("tel", phone).put("checkcode", phoneCode).put("password", password)
					.put("jybh", "sdkresetpwd").put("yad906", new JSONObject().put("currentUser", id));
		} catch (JSONException e) {
		}
		submit(bodyObject, "查询密码重置成功");
	}
}
