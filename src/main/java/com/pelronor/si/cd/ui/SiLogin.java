/*
 * Runs a social-insurance sign-in screen that is built entirely in code and has three modes, kept
 * in the back field: the plain login form, rebinding the account's phone number, and registering a
 * phone after the server reports the account as unregistered. Each action reads the input fields
 * and checks them. It then builds a JSON body whose yad906 part putLoginInfo fills from siid and
 * sipwd, shows a progress dialog and sends the body through CdSi.callBusiness, and the callback
 * closes the dialog and parses the reply. A successful login or registration hands the reply back
 * as both the activity result and an in-app broadcast and then finishes, while leaving the login
 * form by back reports a failure the same way. A successful SMS-code request starts a 90-second
 * countdown, driven by a Handler that posts one tick per second.
 */
package com.pelronor.si.cd.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.sydadex.hlvideocapture.Utils.HLViewUtils;

import com.pelronor.bcpcs.auth.Callback;
import com.pelronor.bcpcs.auth.CdSi;
import com.pelronor.bcpcs.util.BitmapUtil;
import com.pelronor.bcpcs.util.PhoneVerify;
import com.pelronor.bcpcs.util.SharedPreferenceUtil;
import com.pelronor.bcpcs.util.UIHelper;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("RtlHardcoded")
public class SiLogin extends Activity {
	/**
	 * Values of back: 0 is the login form, 1 is rebind mode and 2 is register mode. The login
	 * button, handleGetSmsCode and handleBack all branch on them.
	 */
	private static final int Flag_Defalult = 0;
	private static final int Flag_Rebinid = Flag_Defalult + 1;
	private static final int Flag_Regis = Flag_Defalult + 2;
	/**
	 * Decides which action the login button runs and how the back key behaves; only showRebind,
	 * hidleRebind and showRegister change it.
	 */
	private int back = Flag_Defalult;
	// 成功code
	private static final String CODE_SUCESS = "1";
	/**
	 * These two codes are only passed to sendLoginBroadcastReciver. The codes actually compared
	 * are CODE_SUCESS, against the string "code" of each form reply, and LOGIN_NO_REGISGER,
	 * against the login reply's yad909 code.
	 */
	private static String CODE_LOGIN_SUCESS = "1";
	private static String CODE_LOGIN_FALID = "-1";
	/**
	 * A login reply whose yad909 code equals this string switches the screen to register mode
	 * instead of showing an error.
	 */
	private static final String LOGIN_NO_REGISGER = "-3";

	/**
	 * Both rows start hidden. hidleRebind shows them, showRebind hides them again, and
	 * showRegister moves layoutSmsCode below the register phone row.
	 */
	protected LinearLayout layoutSmsCode;
	protected LinearLayout layoutPhone;

	// 总的布局
	protected LinearLayout contanier;
	/**
	 * Title text, which the mode switches replace.
	 */
	protected TextView tvTitle;
	// 社会保险卡 号
	protected EditText etUserName;
	// 查询密码
	protected EditText etUserPwd;
	// 手机号码
	protected EditText etPhone;
	// 短信验证码
	protected EditText etSmsCode;
	/**
	 * Runs login or rebind depending on back. In rebind mode it stays disabled until an SMS code
	 * has been sent.
	 */
	protected Button btnLogin;
	/**
	 * Null until showRegister creates it, which is why handleGetSmsCode checks it before enabling
	 * it.
	 */
	private Button btnRegiser;
	/**
	 * Disabled by countDown while a countdown runs, and re-enabled by the handler when the
	 * countdown ends.
	 */
	private Button btnGetSmsCode;
	// 重新绑定
	protected View rebind;
	// 倒计时的总时间
	private int defalutCount = 90;
	/**
	 * Seconds left in the current countdown. It is reset to defalutCount when it reaches 0, so
	 * each new countdown starts again from 90.
	 */
	private int count = defalutCount;
	/**
	 * Replaced by each request. The request's callback dismisses whichever dialog the field holds
	 * when the callback runs.
	 */
	private Dialog loadingDialog;
	/**
	 * Copied from the input fields by handleLogin, handleRebind and handleGetSmsCode.
	 * handleRegister does not reread them, so it sends the values from the login that led to
	 * register mode, or from a later SMS request.
	 */
	private String siid;
	private String sipwd;
	/**
	 * Read from the saved state or the launch extras, and written back in onSaveInstanceState.
	 */
	private String callBackId = "";
	/**
	 * JSON text from the caller that handleLogin uses as the starting login body. An empty value
	 * means the login starts from an empty object.
	 */
	private String loginData = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which follows. Android rejects a window feature request
		// made after content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// contanier is built first because the ScrollView below wraps it. Every form row is added
		// to contanier, not to the root layout.
		contanier = createContanier();
		LinearLayout linearLayout = createViewGroup();
		setContentView(linearLayout);
		linearLayout.addView(createTitle());
		// Only the form scrolls; the title bar, added to the root above the ScrollView, stays
		// fixed.
		ScrollView scrollView = new ScrollView(getApplicationContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		scrollView.setPadding(0, 0, 0, HLViewUtils.dp2px(getApplicationContext(), 10));
		scrollView.setLayoutParams(layoutParams);
		scrollView.addView(contanier);
		linearLayout.addView(scrollView);
		contanier.addView(createCdSiLogo());
		contanier.addView(createLinearLayoutUserName());
		contanier.addView(createLinearLayoutUserPwd());
		layoutPhone = createLinearLayoutPhone();
		contanier.addView(layoutPhone);
		layoutSmsCode = createLinearLayoutPhoneCode();
		contanier.addView(layoutSmsCode);
		btnLogin = createLoginButton();
		contanier.addView(btnLogin);
		rebind = createLinearLayoutForgetPwd();
		contanier.addView(rebind);
		// The phone and SMS rows are built now but kept hidden until rebind mode. Until then the
		// form shows only the ID, the password, the login button and the links row.
		layoutPhone.setVisibility(View.GONE);
		layoutSmsCode.setVisibility(View.GONE);
		// Must run after createLoginButton has set btnLogin, since the listener is attached to
		// that field.
		initListener();

		// A saved state takes priority over the launch extras, so a recreated activity keeps the
		// values it saved instead of rereading the intent.
		if (savedInstanceState != null) {
			getIntentData(savedInstanceState);
		} else if (getIntent() != null && getIntent().getExtras() != null) {
			getIntentData(getIntent().getExtras());
		}
	}

	/**
	 * Both keys default to empty, so handleLogin's isEmpty check on loginData treats a missing key
	 * the same as no data.
	 */
	private void getIntentData(Bundle savedInstanceState) {
		callBackId = savedInstanceState.getString("callBackId", "");
		loginData = savedInstanceState.getString("loginData", "");
	}

	/**
	 * Saving both keys lets a recreated screen keep the caller's login body.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("callBackId", callBackId);
		outState.putString("loginData", loginData);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		callBackId = savedInstanceState.getString("callBackId");
		loginData = savedInstanceState.getString("loginData");
	}

	private void initListener() {
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only rebind mode sends the rebind form. The login form and register mode, where
				// this button is hidden, both fall through to handleLogin.
				if (back == Flag_Rebinid) {
					handleRebind();
				} else {
					handleLogin();
				}
			}
		});
	}

	/**
	 * 创建最底层的布局集合
	 * 
	 * @return
	 */
	private LinearLayout createViewGroup() {
		LinearLayout viewGroup = new LinearLayout(getApplicationContext());
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		viewGroup.setOrientation(LinearLayout.VERTICAL);
		viewGroup.setLayoutParams(params);
		return viewGroup;
	}

	private LinearLayout createContanier() {
		LinearLayout contanier = new LinearLayout(getApplicationContext());
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		contanier.setOrientation(LinearLayout.VERTICAL);
		int padding = HLViewUtils.dp2px(getApplicationContext(), 16);
		contanier.setPadding(padding, 0, padding, 0);
		contanier.setLayoutParams(params);
		return contanier;
	}

	/**
	 * Si logo
	 * 
	 * @return
	 */
	private LinearLayout createCdSiLogo() {
		LinearLayout linearLayout = new LinearLayout(getApplicationContext());
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		linearLayout.setLayoutParams(linearLayoutParams);

		int siLogoWidth = HLViewUtils.dp2px(getApplicationContext(), 89);
		int siLogoHeight = HLViewUtils.dp2px(getApplicationContext(), 113);

		ImageView imageView = new ImageView(getApplicationContext());
		LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(siLogoWidth, siLogoHeight);
		imageViewParams.topMargin = HLViewUtils.dp2px(getApplicationContext(), 15);
		imageView.setLayoutParams(imageViewParams);
		imageView.setBackgroundDrawable(createDrawable("ic_si_logo.png"));
		linearLayout.addView(imageView);

		TextView textView = new TextView(getApplicationContext());
		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textViewParams.bottomMargin = HLViewUtils.dp2px(getApplicationContext(), 5);
		textView.setLayoutParams(textViewParams);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.parseColor("#333333"));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textView.setText("成都市人力资源和社会保障局");
		linearLayout.addView(textView);
		return linearLayout;
	}

	/**
	 * 输入框
	 * 
	 * @return
	 */
	private EditText createDefaultEditText() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		EditText editText = new EditText(getApplicationContext());
		editText.setLayoutParams(params);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		editText.setTextColor(Color.parseColor("#333333"));
		editText.setHintTextColor(Color.parseColor("#A7A7A7"));
		// No background of its own; the row built by createInputLinearLayout supplies the boxed
		// look.
		editText.setBackgroundDrawable(null);
		editText.setSingleLine(true);
		return editText;
	}

	/**
	 * 创建用户名输入框
	 * 
	 * @return
	 */
	private EditText createIdEditText() {
		EditText editText = createDefaultEditText();
		editText.setHint("请输入身份证号");
		// The visible-password variation on a text class shows characters as they are typed and
		// still allows letters. The length filter caps the ID at 18 characters.
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(18) });
		return editText;
	}

	/**
	 * 创建用户密码输入框
	 * 
	 * @return
	 */
	private EditText createPwdEditText() {
		EditText editText = createDefaultEditText();
		editText.setHint("请输入网站查询密码");
		// Numeric keypad with masked input, at most 10 digits.
		editText.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
		return editText;
	}

	/**
	 * 创建登陆手机号码输入框
	 * 
	 * @return
	 */
	private EditText createPhoneEditText() {
		EditText editText = createDefaultEditText();
		editText.setHint("请输入手机号码");
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
		return editText;
	}

	/**
	 * 创建登陆手机验证码
	 * 
	 * @return
	 */
	private EditText createPhoneCode() {
		EditText editText = createDefaultEditText();
		// Reuses the MATCH_PARENT params set in createDefaultEditText. Weight 1 is set on that
		// same object after setLayoutParams, so it still applies when the row is laid out.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) editText.getLayoutParams();
		editText.setLayoutParams(params);
		params.weight = 1.0f;
		editText.setHint("请输入短信验证码");
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
		return editText;
	}

	/**
	 * 创建验证码按钮
	 * 
	 * @return
	 */
	private Button createPhoneCodeButton() {
		Button button = new Button(getApplicationContext());
		button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// The 100dp minimum width stops the button from shrinking when its label becomes the short
		// countdown text, such as "89s".
		button.setMinWidth(HLViewUtils.dp2px(getApplicationContext(), 100));
		button.setMinHeight(HLViewUtils.dp2px(getApplicationContext(), 48));
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		button.setTextColor(Color.WHITE);
		button.setText("获取验证码");
		button.setBackgroundDrawable(BitmapUtil.createRoundCornerShapeDrawable());
		return button;
	}

	/**
	 * 创建登录按钮
	 * 
	 * @return
	 */
	private Button createLoginButton() {
		Button button = new Button(getApplicationContext());
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.topMargin = HLViewUtils.dp2px(getApplicationContext(), 10);
		button.setLayoutParams(buttonParams);
		button.setMinHeight(HLViewUtils.dp2px(getApplicationContext(), 48));
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		button.setTextColor(Color.WHITE);
		button.setText("登  录");
		button.setBackgroundDrawable(BitmapUtil.createRoundCornerShapeDrawable());
		return button;
	}

	/**
	 * 创建注册按钮
	 * 
	 * @return
	 */
	private Button createRegisterButton() {
		Button btnRegister = new Button(getApplicationContext());
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.topMargin = HLViewUtils.dp2px(getApplicationContext(), 30);
		btnRegister.setLayoutParams(buttonParams);
		btnRegister.setMinHeight(HLViewUtils.dp2px(getApplicationContext(), 48));
		btnRegister.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		btnRegister.setTextColor(Color.WHITE);
		btnRegister.setText("提 交");
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleRegister();
			}
		});
		// Starts disabled and grey. handleGetSmsCode enables it only after an SMS code has been
		// sent, so a registration cannot be submitted before a code request succeeds.
		btnRegister.setBackgroundDrawable(BitmapUtil.createRoundDisableDrawable());
		btnRegister.setEnabled(false);
		return btnRegister;
	}

	private LinearLayout createLinearLayoutUserName() {
		// 生成根节点
		LinearLayout linearLayout = createInputLinearLayout();
		int padding = HLViewUtils.dp2px(getApplicationContext(), 15);

		// 输入框左侧图标
		ImageView ivIcon = createImageView("ic_login_user.png", padding, padding);
		linearLayout.addView(ivIcon);
		// 输入框与图标之间的分隔线
		linearLayout.addView(createDividerView());
		etUserName = createIdEditText();
		// An ID saved by an earlier successful login prefills this field.
		String siid = SharedPreferenceUtil.getUserName(getApplicationContext());
		if (!TextUtils.isEmpty(siid)) {
			etUserName.setText(siid);
		}
		linearLayout.addView(etUserName);
		return linearLayout;
	}

	private LinearLayout createLinearLayoutUserPwd() {
		// 生成根节点
		LinearLayout linearLayout = createInputLinearLayout();

		int padding = HLViewUtils.dp2px(getApplicationContext(), 15);

		// 输入框左侧图标
		ImageView ivIcon = createImageView("ic_login_pwd.png", padding, padding);
		linearLayout.addView(ivIcon);
		// 输入框与图标之间的分隔线
		linearLayout.addView(createDividerView());
		etUserPwd = createPwdEditText();
		linearLayout.addView(etUserPwd);
		return linearLayout;
	}

	private LinearLayout createLinearLayoutPhone() {
		// 生成根节点
		LinearLayout linearLayout = createInputLinearLayout();
		int padding = HLViewUtils.dp2px(getApplicationContext(), 15);
		// 输入框左侧图标
		ImageView ivIcon = createImageView("ic_login_phone.png", padding, padding);
		linearLayout.addView(ivIcon);
		// 输入框与图标之间的分隔线
		linearLayout.addView(createDividerView());
		etPhone = createPhoneEditText();
		// This row serves rebind mode, so its hint replaces the default one and asks for the new
		// number.
		etPhone.setHint("请输入新手机号码");
		linearLayout.addView(etPhone);
		return linearLayout;
	}

	private LinearLayout createLinearLayoutRegisterPhone() {
		// 生成根节点
		LinearLayout linearLayout = createInputLinearLayout();
		// createInputLinearLayout already set LinearLayout params, so this cast holds. The larger
		// 40dp margin sets the register row apart from the fields above it.
		LinearLayout.LayoutParams layoutParams = (LayoutParams) linearLayout.getLayoutParams();
		layoutParams.topMargin = HLViewUtils.dp2px(getApplicationContext(), 40);

		int padding = HLViewUtils.dp2px(getApplicationContext(), 15);
		// 输入框左侧图标
		ImageView ivIcon = createImageView("ic_login_phone.png", padding, padding);
		linearLayout.addView(ivIcon);
		// 输入框与图标之间的分隔线
		linearLayout.addView(createDividerView());
		// Reassigns etPhone to this new field. From then on, handleRegister and handleGetSmsCode
		// read the register row, not the hidden rebind row.
		etPhone = createPhoneEditText();
		linearLayout.addView(etPhone);
		return linearLayout;
	}

	/**
	 * 创建忘记密码按钮
	 * 
	 * @return
	 */
	private LinearLayout createLinearLayoutForgetPwd() {
		LinearLayout linearLayout = new LinearLayout(getApplicationContext());
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		linearLayoutParams.topMargin = HLViewUtils.dp2px(getApplicationContext(), 10);
		linearLayout.setLayoutParams(linearLayoutParams);

		TextView textView = new TextView(getApplicationContext());
		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				HLViewUtils.dp2px(getApplicationContext(), 40));
		textView.setGravity(Gravity.LEFT);
		textView.setLayoutParams(textViewParams);
		textView.setText("忘记查询密码?");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		textView.setTextColor(Color.parseColor("#333333"));
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SiLogin.this, SiForgetPwd.class);
				startActivity(intent);
			}
		});
		linearLayout.addView(textView);
		// The forgot-password link on the left and the rebind link on the right share one row, and
		// hidleRebind hides that row as a whole.
		linearLayout.addView(createRebindPhone());
		return linearLayout;
	}

	private LinearLayout createLinearLayoutPhoneCode() {
		LinearLayout linearLayout = new LinearLayout(getApplicationContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		layoutParams.topMargin = HLViewUtils.dp2px(getApplicationContext(), 10);
		linearLayout.setLayoutParams(layoutParams);

		LinearLayout inputLinearLayout = createInputLinearLayout();
		int padding = HLViewUtils.dp2px(getApplicationContext(), 15);
		// 输入框左侧图标
		ImageView ivIcon = createImageView("ic_login_phone.png", padding, padding);
		inputLinearLayout.addView(ivIcon);
		inputLinearLayout.addView(createDividerView());
		// The boxed input takes the width left beside the SMS button through weight 1. It drops
		// its own top margin because the outer row already has one, and its right margin keeps it
		// apart from the button.
		LinearLayout.LayoutParams inputLayoutParams = (LayoutParams) inputLinearLayout.getLayoutParams();
		inputLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		inputLayoutParams.weight = 1.0f;
		inputLayoutParams.topMargin = 0;
		inputLayoutParams.rightMargin = HLViewUtils.dp2px(getApplicationContext(), 10);
		inputLinearLayout.setLayoutParams(inputLayoutParams);
		etSmsCode = createPhoneCode();
		inputLinearLayout.addView(etSmsCode);
		btnGetSmsCode = createPhoneCodeButton();
		btnGetSmsCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleGetSmsCode();
			}
		});
		linearLayout.addView(inputLinearLayout);
		linearLayout.addView(btnGetSmsCode);
		return linearLayout;
	}

	/**
	 * 输入框外层添加直线
	 * 
	 * @return
	 */
	private LinearLayout createInputLinearLayout() {
		// Shared by every input row: a fixed 48dp height, the editext_bg.png background and a 10dp
		// top margin. Callers change the params afterwards where they need different ones.
		LinearLayout linearLayout = new LinearLayout(getApplicationContext());
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				HLViewUtils.dp2px(getApplicationContext(), 48));
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		int padding = HLViewUtils.dp2px(getApplicationContext(), 2);
		linearLayout.setPadding(0, padding, 0, padding);
		linearLayoutParams.topMargin = HLViewUtils.dp2px(getApplicationContext(), 10);
		linearLayout.setLayoutParams(linearLayoutParams);
		linearLayout.setBackgroundDrawable(createDrawable("editext_bg.png"));
		return linearLayout;
	}

	/**
	 * 创建标题栏
	 * 
	 * @return
	 */
	private RelativeLayout createTitle() {
		RelativeLayout relativeLayout = new RelativeLayout(getApplicationContext());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, HLViewUtils.dp2px(getApplicationContext(), 48));
		relativeLayout.setBackgroundColor(Color.parseColor("#003f98"));
		relativeLayout.setLayoutParams(layoutParams);

		Button button = new Button(getApplicationContext());
		button.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		button.setTextColor(Color.WHITE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		button.setText("返回");
		button.setBackgroundDrawable(null);
		button.setMinWidth(HLViewUtils.dp2px(getApplicationContext(), 80));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBack();
			}
		});
		relativeLayout.addView(button);

		tvTitle = new TextView(getApplicationContext());
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		tvTitle.setLayoutParams(titleParams);
		tvTitle.setGravity(Gravity.CENTER);
		tvTitle.setTextColor(Color.WHITE);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tvTitle.setText("社保账户登录");
		relativeLayout.addView(tvTitle);
		return relativeLayout;
	}

	private TextView createRebindPhone() {
		TextView textView = new TextView(getApplicationContext());
		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				HLViewUtils.dp2px(getApplicationContext(), 40));
		textView.setGravity(Gravity.RIGHT);
		textView.setLayoutParams(textViewParams);
		textView.setText("重新绑定手机号");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		textView.setTextColor(Color.parseColor("#333333"));
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the rebind link enters rebind mode.
				hidleRebind();
			}
		});
		return textView;
	}

	/**
	 * Checks the ID and password, merges them into the caller's loginData body and sends it. A
	 * reply with yad907 equal to 1 carries the login result in yad909; any other yad907 value
	 * means yad908 holds the message to show.
	 */
	private void handleLogin() {
		siid = etUserName.getText().toString();
		sipwd = etUserPwd.getText().toString();
		if (TextUtils.isEmpty(siid)) {
			showToast("请输入社保卡编号");
			return;
		}
		if (TextUtils.isEmpty(sipwd)) {
			showToast("请输入社保卡查询密码");
			return;
		}

		JSONObject bodyObject = null;
		try {
			// The caller's loginData becomes the body, so its fields travel with the login.
			// putLoginInfo then adds or overwrites the yad906 credentials.
			if (!TextUtils.isEmpty(loginData)) {
				bodyObject = new JSONObject(loginData);
			} else {
				bodyObject = new JSONObject();
			}
			putLoginInfo(bodyObject);
		} catch (JSONException e) {
		}

		// Each request shows a new modal dialog. Both callback paths dismiss it, including an
		// empty success reply, which then shows nothing.
		loadingDialog = createLoadingDialog();
		loadingDialog.show();
		CdSi.callBusiness(getApplicationContext(), bodyObject, new Callback() {
			@Override
			public void onSucess(String value) {
				loadingDialog.dismiss();
				if (TextUtils.isEmpty(value)) {
					return;
				}
				try {
					JSONObject resultObject = new JSONObject(value);
					// For example, {yad907:1, yad909:{code:1}} signs the user in, and {yad907:1,
					// yad909:{code:-3}} opens register mode. A yad907 of 1 with no yad909 object
					// leaves the screen unchanged, with no message.
					if (resultObject.optInt("yad907") == 1) {
						JSONObject returnObject = resultObject.optJSONObject("yad909");
						if (returnObject != null) {
							// optInt also accepts the code as a string, so both "1" and 1 count as
							// success, and a missing code reads as -1. optString turns a numeric
							// -3 into "-3", so the register check matches either form as well.
							int returnCode = returnObject.optInt("code", -1);
							if (returnCode == 1) {
								// Saving the ID here is what prefills etUserName on the next
								// launch.
								SharedPreferenceUtil.saveUserName(siid, getApplicationContext());
								sendLoginBroadcastReciver(CODE_LOGIN_SUCESS, value);
								finish();
							} else if (LOGIN_NO_REGISGER.equals(returnObject.optString("code"))) {
								showRegister();
							} else {
								String returnMsg = returnObject.optString("msg");
								// An empty msg falls back to a generic login-failure text.
								returnMsg = TextUtils.isEmpty(returnMsg) ? "登录失败" : returnMsg;
								showToast(returnMsg);
							}
						}
					} else {
						String returnMsg = resultObject.optString("yad908");
						showToast(returnMsg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String value) {
				// The error text is read from yad908. A reply that is not JSON, or that lacks that
				// key, only prints a stack trace and shows no toast.
				loadingDialog.dismiss();
				try {
					JSONObject resultObject = new JSONObject(value);
					String returnMsg = resultObject.getString("yad908");
					showToast(returnMsg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The yad906 login object of every body SiLogin sends (CdSi.valiteCert reads its currentUser),
	 * made from siid and sipwd in the body's own yad906, which is created only if the body lacks it.
	 */
	private void putLoginInfo(JSONObject bodyObject) throws JSONException {
		JSONObject dataObject;
		if (bodyObject.optJSONObject("yad906") != null) {
			dataObject = bodyObject.optJSONObject("yad906");
		} else {
			dataObject = new JSONObject();
			bodyObject.put("yad906", dataObject);
		}
		// caToken and currentUser both carry the ID. Keys already present in yad906 are
		// overwritten.
		dataObject.put("caToken", siid);
		dataObject.put("queryPass", sipwd);
		dataObject.put("currentUser", siid);
	}

	private void handleRegister() {
		// etPhone is the field that createLinearLayoutRegisterPhone added when showRegister ran.
		String phone = etPhone.getText().toString();
		String phoneCode = etSmsCode.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			showToast("请输入手机号码");
			return;
		} else if (!PhoneVerify.verify(phone)) {
			showToast("您输入的手机号码有误");
			return;
		}
		// The code must be exactly 6 characters long, which is also the field's length filter.
		if (TextUtils.isEmpty(phoneCode) || phoneCode.length() != 6) {
			showToast("您输入的验证码有误");
			return;
		}
		JSONObject bodyObject = new JSONObject();
		try {
			// siid and sipwd still hold what handleLogin or the last SMS request read from the
			// fields.
			bodyObject.put("aac001", siid);
			bodyObject.put("password", sipwd);
			bodyObject.put("tel", phone);
			bodyObject.put("checkcode", phoneCode);
			// jybh names the operation for the server: sdkreg here, sdkchangetel for rebind and
			// sdkcheckcode for the SMS request.
			bodyObject.put("jybh", "sdkreg");
			putLoginInfo(bodyObject);
		} catch (JSONException e) {
		}
		loadingDialog = createLoadingDialog();
		loadingDialog.show();
		callBusiness(bodyObject, new Callback() {
			@Override
			public void onSucess(String value) {
				loadingDialog.dismiss();
				if (TextUtils.isEmpty(value)) {
					return;
				}
				try {
					JSONObject valueObject = new JSONObject(value);
					// getString throws if "code" is missing. The catch below then only prints the
					// error, so the user sees nothing.
					if (valueObject.getString("code").equals(CODE_SUCESS)) {
						// The token is stored locally and removed from the reply first, so the
						// result and broadcast carry the rest of the reply without it.
						SharedPreferenceUtil.saveSiToken(valueObject.getString("token"), getApplicationContext());
						valueObject.remove("token");
						sendLoginBroadcastReciver(CODE_LOGIN_SUCESS, valueObject.toString());
						finish();
					} else {
						showToast(valueObject.getString("yad908"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String value) {
				loadingDialog.dismiss();
				try {
					JSONObject valueObject = new JSONObject(value);
					showToast(valueObject.getString("yad908"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 更换手机号
	 */
	private void handleRebind() {
		// Rebind reads and requires the ID and password as well, because the form sends them along
		// with the new number and the code.
		siid = etUserName.getText().toString();
		sipwd = etUserPwd.getText().toString();
		String phone = etPhone.getText().toString();
		String phoneCode = etSmsCode.getText().toString();

		if (TextUtils.isEmpty(siid)) {
			showToast("请输入社保卡编号");
			return;
		}
		if (TextUtils.isEmpty(sipwd)) {
			showToast("请输入社保卡查询密码");
			return;
		}
		if (TextUtils.isEmpty(phone)) {
			showToast("请输入手机号码");
			return;
		} else if (!PhoneVerify.verify(phone)) {
			showToast("您输入的手机号码有误");
			return;
		}
		if (TextUtils.isEmpty(phoneCode) || phoneCode.length() != 6) {
			showToast("您输入的验证码有误");
			return;
		}
		JSONObject bodyObject = new JSONObject();
		try {
			bodyObject.put("aac001", siid);
			bodyObject.put("password", sipwd);
			bodyObject.put("tel", phone);
			bodyObject.put("checkcode", phoneCode);
			bodyObject.put("jybh", "sdkchangetel");
			putLoginInfo(bodyObject);
		} catch (JSONException e) {
		}
		// On success, submit steps back from rebind mode to the login form.
		submit(bodyObject, "更换手机号码成功");
	}

	/**
	 * Sends a form whose reply carries "code" (rebind here, the password reset in SiForgetPwd):
	 * success shows sucessMsg and goes back one step, from rebind mode to the login form; anything
	 * else shows the reply's yad908.
	 */
	protected void submit(JSONObject bodyObject, final String sucessMsg) {
		loadingDialog = createLoadingDialog();
		loadingDialog.show();
		callBusiness(bodyObject, new Callback() {
			@Override
			public void onSucess(String value) {
				loadingDialog.dismiss();
				if (TextUtils.isEmpty(value)) {
					return;
				}
				try {
					JSONObject valueObject = new JSONObject(value);
					if (valueObject.getString("code").equals(CODE_SUCESS)) {
						showToast(sucessMsg);
						// As defined here, handleBack in rebind mode calls showRebind. In the
						// default mode it would instead report a failed login and finish.
						handleBack();
					} else {
						showToast(valueObject.getString("yad908"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String value) {
				loadingDialog.dismiss();
				try {
					JSONObject valueObject = new JSONObject(value);
					showToast(valueObject.getString("yad908"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Sends the SMS-code, register and submit forms; SiForgetPwd sends its own on the plain channel. */
	protected void callBusiness(JSONObject bodyObject, Callback callback) {
		// handleLogin calls CdSi.callBusiness directly, so overriding this method does not change
		// how login is sent.
		CdSi.callBusiness(getApplicationContext(), bodyObject, callback);
	}

	private void handleGetSmsCode() {
		siid = etUserName.getText().toString();
		sipwd = etUserPwd.getText().toString();
		String phone = etPhone.getText().toString();
		
		// The ID and password are required only in rebind mode. In register mode, siid and sipwd
		// are reread from the login fields, which stay on screen.
		if (back == Flag_Rebinid) {
			if (TextUtils.isEmpty(siid)) {
				showToast("请输入社保卡编号");
				return;
			}
			if (TextUtils.isEmpty(sipwd)) {
				showToast("请输入社保卡查询密码");
				return;
			}
		}
		
		if (TextUtils.isEmpty(phone)) {
			showToast("请输入手机号码");
			return;
		} else if (!PhoneVerify.verify(phone)) {
			showToast("您输入的手机号码有误");
			return;
		}
		JSONObject bodyObject = new JSONObject();
		try {
			bodyObject.put("aac001", siid);
			bodyObject.put("tel", phone);
			bodyObject.put("password", sipwd);
			bodyObject.put("jybh", "sdkcheckcode");
			putLoginInfo(bodyObject);
		} catch (JSONException e) {

		}

		loadingDialog = createLoadingDialog("验证码获取中...");
		loadingDialog.show();
		callBusiness(bodyObject, new Callback() {
			@Override
			public void onSucess(String value) {
				loadingDialog.dismiss();
				if (TextUtils.isEmpty(value)) {
					return;
				}
				try {
					JSONObject valueObject = new JSONObject(value);
					if (valueObject.getString("code").equals(CODE_SUCESS)) {
						// countDown disables the SMS button. Enabling the login and register
						// buttons here is what unlocks submitting in rebind and register modes.
						countDown();
						showToast("验证码发送成功");
						if (btnLogin != null) {
							btnLogin.setEnabled(true);
							btnLogin.setBackgroundDrawable(BitmapUtil.createRoundCornerShapeDrawable());
						}
						if (btnRegiser != null) {
							btnRegiser.setEnabled(true);
							btnRegiser.setBackgroundDrawable(BitmapUtil.createRoundCornerShapeDrawable());
						}
					} else {
						showToast(valueObject.getString("yad908"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String value) {
				loadingDialog.dismiss();
				try {
					JSONObject valueObject = new JSONObject(value);
					showToast(valueObject.getString("yad908"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Rebind mode steps back to the login form. Register mode ignores back, so neither the title
	 * button nor the back key leaves it. The login form reports a failure and closes.
	 */
	protected void handleBack() {
		if (back == Flag_Rebinid) {
			showRebind();
		} else if (back != Flag_Regis) {
			sendLoginBroadcastReciver(CODE_LOGIN_FALID, UIHelper.crateErrorInfo(-1, "登录失败"));
			finish();
		}
	}

	/**
	 * Leaves rebind mode and restores the login form. The login button is re-enabled because
	 * hidleRebind disabled it, and the title set here differs from the one onCreate sets.
	 */
	private void showRebind() {
		back = Flag_Defalult;
		rebind.setVisibility(View.VISIBLE);
		layoutPhone.setVisibility(View.GONE);
		layoutSmsCode.setVisibility(View.GONE);
		btnLogin.setBackgroundDrawable(BitmapUtil.createRoundCornerShapeDrawable());
		btnLogin.setEnabled(true);
		btnLogin.setText("登  录");
		tvTitle.setText("用户登录");
	}

	/**
	 * Enters rebind mode. The links row hides and the phone and SMS rows show, and the login
	 * button becomes a disabled submit button until an SMS code is sent.
	 */
	private void hidleRebind() {
		back = Flag_Rebinid;
		rebind.setVisibility(View.GONE);
		layoutPhone.setVisibility(View.VISIBLE);
		layoutSmsCode.setVisibility(View.VISIBLE);
		btnLogin.setText("提  交");
		btnLogin.setBackgroundDrawable(BitmapUtil.createRoundDisableDrawable());
		btnLogin.setEnabled(false);
		tvTitle.setText("重新绑定手机号");
	}

	/**
	 * Enters register mode after a login answered LOGIN_NO_REGISGER: the login button and the rebind
	 * row give way to the register phone row, the SMS row and the register button.
	 */
	private void showRegister() {
		back = Flag_Regis;
		btnLogin.setVisibility(View.GONE);
		rebind.setVisibility(View.GONE);
		// Removing and re-adding layoutSmsCode moves it below the newly added phone row. The end
		// of contanier then reads: phone, SMS code, register button.
		contanier.removeView(layoutSmsCode);
		contanier.addView(createLinearLayoutRegisterPhone());
		contanier.addView(layoutSmsCode);
		layoutSmsCode.setVisibility(View.VISIBLE);
		btnRegiser = createRegisterButton();
		contanier.addView(btnRegiser);
	}

	// 创建imageView
	private ImageView createImageView(String drawableName, int width, int height) {
		ImageView imageView = new ImageView(getApplicationContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
		imageView.setLayoutParams(layoutParams);
		// The margin is set after setLayoutParams but on the same params object, so it still
		// applies.
		layoutParams.leftMargin = HLViewUtils.dp2px(getApplicationContext(), 17);
		imageView.setBackgroundDrawable(createDrawable(drawableName));
		return imageView;
	}

	// 分割线
	private View createDividerView() {
		// A divider 1dp wide and 21dp tall, with 17dp of space on each side, between the icon and
		// the field.
		int height = HLViewUtils.dp2px(getApplicationContext(), 21);
		View dividerView = new View(getApplicationContext());
		LinearLayout.LayoutParams layoutParams = new LayoutParams(HLViewUtils.dp2px(getApplicationContext(), 1),
				height);
		layoutParams.leftMargin = HLViewUtils.dp2px(getApplicationContext(), 17);
		layoutParams.rightMargin = HLViewUtils.dp2px(getApplicationContext(), 17);
		dividerView.setLayoutParams(layoutParams);
		dividerView.setBackgroundDrawable(new ColorDrawable(0xFFA6A6A6));
		return dividerView;
	}

	// 创建Drawable
	private Drawable createDrawable(String name) {
		// Images are read as classpath resources under /com/pelronor/si/cd/drawable/, not from
		// Android res.
		try (InputStream in = getClass().getResourceAsStream("/com/pelronor/si/cd/drawable/" + name)) {
			return Drawable.createFromStream(in, null);
		} catch (IOException e) {
			// The IOException can only come from closing the stream here, and it yields a null
			// drawable, so the view gets no background.
			return null;
		}
	}

	protected void showToast(String info) {
		Toast toast = Toast.makeText(getApplicationContext(), info, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private Dialog createLoadingDialog() {
		// Built on the activity rather than the application context, because a dialog needs an
		// activity window.
		ProgressDialog dialog = new ProgressDialog(this);
		// Touching outside does not close the dialog.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage("验证中...");
		return dialog;
	}

	private Dialog createLoadingDialog(String message) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage(message);
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key routes it through handleBack. The system never finishes the
		// activity by itself, so leaving from the login form always sends the failure result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// A countdown still running must not keep the closed screen.
		handler.removeMessages(1);
		super.onDestroy();
	}

	/**
	 * The same intent is used as the activity result and as a broadcast. The package restriction
	 * and the permission keep the broadcast inside this app. The code argument is not put into the
	 * intent.
	 */
	private void sendLoginBroadcastReciver(String code, String value) {
		// Every caller calls finish right after this. setResult only takes effect if it is made
		// before finish.
		Intent intent = new Intent(CdSi.CDSILOGIN_ACTION);
		intent.putExtra("result", value);
		setResult(Activity.RESULT_OK, intent);
		intent.setPackage(getPackageName());
		sendBroadcast(intent, CdSi.CDSILOGIN_PERMISSION);
	}

	/**
	 * Created on the thread that constructs the activity, the main thread, so its messages may
	 * update the SMS button. Only what 1 is handled.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// With defalutCount 90, each tick decrements first. The tick one second after
			// countDown shows "89s", and the tick that takes count from 1 to 0, 90 seconds in,
			// restores the button as 重新获取 and resets count for the next request.
			if (msg.what == 1) {
				count--;
				if (count == 0) {
					count = defalutCount;
					btnGetSmsCode.setText("重新获取");
					btnGetSmsCode.setEnabled(true);
					btnGetSmsCode.setBackgroundDrawable(BitmapUtil.createRoundCornerShapeDrawable());
				} else {
					// The next tick is posted before the label updates, so only one tick is
					// pending at a time; that is the message onDestroy removes.
					countDown();
					btnGetSmsCode.setText(count + "s");
				}
			}
		}
	};

	/**
	 * Each call schedules one tick. handleMessage calls it again for every tick but the last,
	 * which re-disables the already disabled button.
	 */
	private void countDown() {
		// Posts only the first tick; each later tick is posted from handleMessage until count
		// reaches 0. The button stays disabled and grey meanwhile: a second tap would start a
		// second chain of ticks.
		btnGetSmsCode.setEnabled(false);
		btnGetSmsCode.setBackgroundDrawable(BitmapUtil.createRoundDisableDrawable());
		handler.sendEmptyMessageDelayed(1, 1000);
	}
}
