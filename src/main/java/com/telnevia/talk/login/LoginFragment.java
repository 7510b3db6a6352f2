/*
 * Runs a screen that either logs in with phone and password or registers an account with avatar,
 * nickname, phone and password; the mode comes from the login_type argument when the view is first
 * created. It can also start QQ, Sina or WeChat OAuth through UMShareAPI. Phone login and
 * successful third-party auth are both handed on through sendEvent with a two-string array, while
 * registration posts a multipart request and opens VerifyPhoneFragment on success. OAuth progress
 * lives in authState and platformIndex, and platformIndex selects the PLATFORM_MEDIA entry that
 * SDK callbacks are matched against. A static AuthListenerWrapper outlives each instance:
 * onCreateView points it at the current fragment and onDestroyView clears it, so callbacks
 * arriving between those two calls are dropped.
 */
package com.telnevia.talk.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.net.TimeUtil;
import com.telnevia.talk.profile.PhotoPicker;
import com.telnevia.talk.util.DialogHelper;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.util.PhoneUtil;
import com.telnevia.talk.view.ClearableEditHelper;
import com.telnevia.talk.view.DelayedActionHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.talk51.afast.log.Logger;
import app.util.HashUtils;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.utils.StringUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables.ViewHelper;

public class LoginFragment extends BaseTitleFragment implements ParamKeys, RequestBuilder.RequestListener2, ApiCallback, UMAuthListener {
    /**
     * Indexes into PLATFORM_MEDIA. IDX_NONE and IDX_ZERO map to non-SHARE_MEDIA placeholders, so
     * the platformIndex > 1 and instanceof checks pick out only the three real platforms.
     */
    private static final int IDX_NONE = 0;
    private static final int IDX_ZERO = 1;
    private static final int IDX_QQ = 2;
    private static final int IDX_SINA = 3;
    private static final int IDX_WEIXIN = 4;


    /**
     * REQ_AUTH_RESULT is the delayed message posted from onResume. REQ_PHONE_LOGIN and
     * REQ_PHOTO_EDIT are also compared against loginMode, and onEvent handles REQ_REGISTER.
     */
    public static final int REQ_LOGIN = 1200;
    public static final int REQ_AUTH_RESULT = 1201;
    public static final int REQ_PHONE_LOGIN = 1202;
    public static final int REQ_PHOTO_EDIT = 1203;
    public static final int REQ_REGISTER = 1204;
    /** 对话框请求码 */
    public static final int REQ_DIALOG = 1205;

    /** 参数键:登录类型 */
    public static final String KEY_LOGIN_TYPE = "login_type";
    /**
     * Argument keys for a prefilled phone number and password, read by setupLoginView.
     */
    public static final String KEY_PHONE_NUM = "phonenum";
    public static final String KEY_PASSWORD = "password";

    /**
     * Analytics page key passed with every Analytics.onEvent call; setupLoginView and
     * setupRegisterView switch it.
     */
    private String pageTag = "tj_pv_login";

    /** 登录或注册模式 */
    public int loginMode = REQ_PHONE_LOGIN;
    /**
     * Third-party auth progress. 0 means idle, 1 is set by startOAuth before the SDK takes over,
     * and 2 is set by onResume once the delayed REQ_AUTH_RESULT message is queued. clearAuthState
     * resets it to 0.
     */
    private int authState = 0;

    /** 当前的平台	*/
    private int platformIndex = IDX_NONE;
    /** 当前平台名称,用于上报授权结果 */
    private String platformName;

    /**
     * Bound to the login panel's phone and password fields in setupLoginView, and detached in
     * onDestroy when the mode is a login mode.
     */
    private ClearableEditHelper phoneInput = new ClearableEditHelper();
    private ClearableEditHelper passwordInput = new ClearableEditHelper();
    /** 延时操作 */
    private DelayedActionHelper delayedTasks = new DelayedActionHelper();

    /**
     * Register panel inputs, bound in setupRegisterView.
     */
    private ClearableEditHelper regPhoneInput = new ClearableEditHelper();
    private ClearableEditHelper regPasswordInput = new ClearableEditHelper();
    private ClearableEditHelper regNameInput = new ClearableEditHelper();

    /**
     * Assigned only on the first onCreateView that has arguments. It is used for OAuth calls and
     * the WeChat installed check.
     */
    private FragmentActivity activity;
    /** 共享操作API	*/
    private UMShareAPI shareApi;
    /** 共享监听器包装器	*/
    private static AuthListenerWrapper sharedAuthListener;
    /** 第三方登录目标平台  */
    private static final Object[] PLATFORM_MEDIA = { -1, 0, SHARE_MEDIA.QQ, SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN };

    //------------  form 属性 ---------------

    /** 手机号 */
    private String phoneNum;
    /** 密码 */
    private String password;
    /** 昵称 */
    private String nickname;

    /**
     * Avatar currently shown in the register panel. showCapturedAvatar recycles the previous
     * bitmap when it replaces it, and onDestroy recycles the last one in REQ_PHOTO_EDIT mode.
     */
    private Bitmap avatarBitmap;
    /**
     * Created only by setupRegisterView, so it stays null in a pure login session;
     * onActivityResult then defers to super.
     */
    private PhotoPicker photoPicker;
    /**
     * Image display options created together with the photo picker in setupRegisterView.
     */
    private DisplayImageOptions imageLoader;

    /**
     * Inflates and configures the layout only on the first call, because rootView is kept across
     * view recreation. With no arguments it returns early and skips the panels, the back-button
     * binding and the activity field. Mode 0 or REQ_PHONE_LOGIN builds the login panel; any other
     * value builds the register panel. The wrapper re-pointing at the end runs on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_acc_login, null);

            Bundle params = getArguments();
            if (params == null) {
                return rootView;
            }
            loginMode = params.getInt(KEY_LOGIN_TYPE);
            if (loginMode == 0 || loginMode == REQ_PHONE_LOGIN) {
                setupLoginView(params);
            } else {
                setupRegisterView();
            }
            bindClick(R.id.left, this);

            activity = getActivity();
        }

        // 授权回调重新指向当前对象
        if (sharedAuthListener != null) {
            sharedAuthListener.setDelegate(this);
        }
        return rootView;
    }

    /** 注册界面显示时切回登录界面 */
    @Override
    public boolean onBackPressed() {
        // A hidden login panel means the register panel is showing. This restores the login panel
        // and its titles and consumes the back press. Otherwise it returns false so the caller can
        // close the page.
        if (loginPanel != null && loginPanel.getVisibility() == View.GONE) {
            loginPanel.setVisibility(View.VISIBLE);
            setTitles("返回", "", "注册");
            registerPanel.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // authState 1 here means the app came back from the SDK's auth screen before any callback
        // cleared the flag. The message sent 2000 ms later hides the loading indicator as a
        // fallback, and clearAuthState removes it if a callback arrives first.
        if (authState == 1) {
            authState = 2;
            sendMessage(REQ_AUTH_RESULT, 0, null, 2000);
        }
        Analytics.onEvent(pageTag, "登录页进入");
    }

    @Override
    public void onDestroy() {
        // Resets the platform and auth state first, which also cancels a pending REQ_AUTH_RESULT
        // message. It then frees the resources of the current mode: the receiver, delayed focus
        // tasks and input helpers for login, or the picker and avatar bitmap for REQ_PHOTO_EDIT.
        platformIndex = IDX_NONE;
        clearAuthState();

        if (loginMode == 0 || loginMode == REQ_PHONE_LOGIN) {
            if (pswReceiver != null) {
                getActivity().unregisterReceiver(pswReceiver);
                pswReceiver = null;
            }
            delayedTasks.cancelAll();
            phoneInput.detach();
            passwordInput.detach();
        } else if (loginMode == REQ_PHOTO_EDIT) {
            if (photoPicker != null) {
                photoPicker = null;
            }

            if (avatarBitmap != null) {
                if (!avatarBitmap.isRecycled()) {
                    avatarBitmap.recycle();
                }
                avatarBitmap = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Only indexes 2 to 4 hold a SHARE_MEDIA. If one is still selected, its OAuth is revoked
        // and the index reset, so a later onDestroyView does not revoke it again.
        if (shareApi != null && platformIndex > 1 && PLATFORM_MEDIA[platformIndex] instanceof SHARE_MEDIA) {
            shareApi.deleteOauth(activity, ((SHARE_MEDIA)PLATFORM_MEDIA[platformIndex]), sharedAuthListener);
            platformIndex = 0;
        }

        // Detaches the static wrapper so SDK callbacks that outlive this view reach no fragment
        // until onCreateView re-points it.
        if (sharedAuthListener != null) {
            sharedAuthListener.setDelegate(null);
        }
        super.onDestroyView();
    }

    //-------------------------------- login -------------------------------

    private ViewGroup loginPanel;
    /**
     * Kept so the conflict dialog's right button can clear it; it stays null if the login panel
     * was never built.
     */
    private EditText passwordField;

    /**
     * 切换到登录
     * @param params 上次输入的账号信息
     */
    private void setupLoginView(Bundle params) {
        pageTag = "tj_pv_login";
        Analytics.onEvent(pageTag, "进入");

        setLeftText("登录页面");
        setTitles("返回", "", "注册");
        ViewHelper.setText(rootView, R.id.mTvTips, "还可以选择以下方式登录");

        // The stub is inflated only once, and later calls only change visibility. Saved
        // credentials are read from the arguments only while phoneNum is null, so values copied
        // from the register form in onClick take precedence over the arguments.
        if (loginPanel == null) {
            ViewStub loginPanel = (ViewStub) findView(R.id.mVsLogin);
            this.loginPanel = (ViewGroup) loginPanel.inflate();

            passwordInput.bind(this.loginPanel, R.id.mEtPassword, R.id.mIvPw);
            phoneInput.bind(this.loginPanel, R.id.mEtPhonenum, R.id.mIvPhoneNum);

            passwordField = (EditText) findView(R.id.mEtPassword);

            if (params != null) {
                if (phoneNum == null) {
                    phoneNum = params.getString(KEY_PHONE_NUM);
                    password = params.getString(KEY_PASSWORD);
                }
            }
            if (phoneNum != null) {
                phoneInput.setText(phoneNum);
                if (password != null) {
                    passwordInput.setText(password);
                    // Only mode 0 auto-submits. For example, the dialog path in onClick calls this
                    // while loginMode is still REQ_PHOTO_EDIT, so the fields are filled but not
                    // submitted.
                    if (loginMode == 0) {
                        submitLogin();
                    }
                }
            } else {
                // With no saved phone number, the phone field gets focus after 1000 ms.
                focusPhoneInput();
            }
        }
        if (registerPanel != null) {
            registerPanel.setVisibility(View.GONE);
        }
        loginPanel.setVisibility(View.VISIBLE);
    }

    /** 提交登录表单 */
    private void submitLogin() {
        // Checks run in this order: empty phone, phone format, then a password of at least 6
        // characters. The first failure shows a toast and stops; for example, "abc12" fails the
        // length check at 5.
        phoneNum = phoneInput.getText();
        if (TextUtils.isEmpty(phoneNum)) {
            showToast("手机号不能为空");
            return;
        }
        if (!PhoneUtil.isValidPhone(phoneNum)) {
            showToast("输入的手机号不正确");
            return;
        }
        password = passwordInput.getText();
        if (password.length() < 6) {
            showToast("请输入至少6位密码");
            return;
        }
        showLoading(true);
        requestLogin(0, phoneNum, password);
    }

    /**
     * Hides the keyboard, then sends event 120 with the login type and a two-string array. Phone
     * login passes type 0 with phone and password. sendThirdPartyLogin reuses the same event with
     * type 2 for QQ, 1 for Sina or 3 for WeChat, and id and token in place of phone and password.
     */
    private void requestLogin(int type, String phone, String password) {
        showSoftInput(false, (View) null);

        sendEvent(120, type, new String[]{phone, password});
    }

    /** 聚焦手机输入框显示 */
    private void focusPhoneInput() {
        delayedTasks.focusDelayed(phoneInput.editText, 1000);
    }

    /** 注册找回密码成功的广播并启动手机验证流程 */
    private void startFlow(int type) {
        // The receiver is created and registered at most once per fragment and is unregistered in
        // onDestroy only for login modes. On API 33 and later, RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        if (pswReceiver == null) {
            pswReceiver = new PswReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("psw.success");
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(pswReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(pswReceiver, filter);
            }
        }
        // Opens phone verification without extras, unlike the registration success path, which
        // passes mobile, pwd and type.
        new ActivityHost.ActivityLauncher(this, new VerifyPhoneFragment())
        .start();
    }

    //-------------------------------- register -------------------------------

    private ViewGroup registerPanel;
    private ImageView avatarView;
    private Button registerButton;

    private void setupRegisterView() {
        pageTag = "tj_pv_reg";
        Analytics.onEvent(pageTag, "进入");

        // Inflated once. The photo picker writes to "photo.jpg" from AppCore.getPhotoFile, and the
        // phone field gets focus after 1000 ms.
        if (registerPanel == null) {
            ViewStub register = (ViewStub) findView(R.id.mVsReg);
            registerPanel = (ViewGroup) register.inflate();
            registerButton = (Button) registerPanel.findViewById(R.id.mBtnReg);
            avatarView = (ImageView) registerPanel.findViewById(R.id.mIvRegPhoto);

            // 设置输入
            regPhoneInput.bind(registerPanel, R.id.mEtRegPhonenum, R.id.img_phone_x);
            regPasswordInput.bind(registerPanel, R.id.mEtRegPassword, R.id.img_pwd_x);
            regNameInput.bind(registerPanel, R.id.mEtRegName, R.id.img_name_x);
            delayedTasks.focusDelayed(regPhoneInput.editText, 1000);

            photoPicker = new PhotoPicker(this);
            photoPicker.setPhotoFile(AppCore.getPhotoFile("photo.jpg"));
            imageLoader = ImageLoaderHelper.buildOptions(0, 300);
        }
        ViewHelper.setText(rootView, R.id.mTvTips, "还可以选择以下方式注册");
        setLeftText("注册页面");
        setTitles("返回", "", null);
        if (loginPanel != null) {
            loginPanel.setVisibility(View.GONE);
        }
        registerPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Checks run in this order: avatar file exists, nickname, phone, phone format, then a password
     * of at least 6 characters. The first failure shows a toast and returns without sending.
     */
    private void validateRegistration() {
        if (!photoPicker.photoFile.exists()) {
            showToast("来传一张漂亮的头像吧");
            return;
        }
        nickname = regNameInput.getText();
        if (StringUtil.isEmpty(nickname)) {
            showToast("请输入昵称");
            return;
        }
        phoneNum = regPhoneInput.getText();
        if (StringUtil.isEmpty(phoneNum)) {
            showToast("手机号不能为空");
            return;
        }
        if (!PhoneUtil.isValidPhone(phoneNum)) {
            showToast("输入的手机号不正确");
            return;
        }
        password = regPasswordInput.getText();
        if (password.length() < 6) {
            showToast("请输入至少6位密码");
            return;
        }

        uploadRegistration();
    }

    /** 上传注册信息 */
    private void uploadRegistration() {
        if (!NetUtil.checkNet(getActivity())) {
            showToast("网络连接失败，请稍后再试", Toast.LENGTH_SHORT);
            return;
        }
        // Also rejects a zero-length photo file, which validateRegistration does not check.
        if (!photoPicker.photoFile.exists() || photoPicker.photoFile.length() == 0) {
            showToast("头像照片文件读取异常", Toast.LENGTH_SHORT);
            return;
        }
        // The button stays disabled and loading stays visible until onResponse or onRequestError
        // restores them.
        registerButton.setEnabled(false);
        showLoading(true);
        showSoftInput(false, (View) null);

        RequestBuilder request = new RequestBuilder().setListener(this);
        // The password is sent as an MD5 hash from HashUtils; the phone and nickname are sent as
        // typed.
        request.addParam("nick", nickname)
                .addParam("phoneNo", phoneNum)
                .addParam("pwd", HashUtils.md5(password));
        // If attaching the file throws, the exception is printed and the request is still sent
        // without the file.
        try {
            request.addParam("file", photoPicker.photoFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        request.setUrl(ApiUrls.phoneRegUrl)
                .send((Object) this);
    }

    /**
     * Overload with an explicit duration, used by uploadRegistration's network and file checks.
     */
    public void showToast(String text, int duration){
        Toast.makeText(getActivity(), text, duration).show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Non-OK results, and any result when no picker exists (login-only sessions), go to super
        // unchanged.
        if (resultCode != Activity.RESULT_OK || photoPicker == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // 头像拍照或选取处理
        int result = photoPicker.onActivityResult(requestCode, resultCode, data);
        // Only a picker result of 0 while cropType is 0 refreshes the avatar; every other result
        // is ignored here.
        switch (result) {
            case 0:
                if (photoPicker.cropType == 0) {
                    showCapturedAvatar();
                }
                break;
            default:
                break;
        }
    }

    /** 展示拍摄的头像 */
    private void showCapturedAvatar() {
        try {
            // Decodes the full file at its native size. A null bitmap leaves the current avatar in
            // place, and the new bitmap replaces the old one only after it is displayed, wrapped
            // as a rounded drawable with radius 300.
            Bitmap bitmap = BitmapFactory.decodeFile(photoPicker.photoFile.getAbsolutePath());
            if (bitmap != null) {
                avatarView.setImageDrawable(new RoundedBitmapDisplayer.RoundedDrawable(bitmap, 300, 0));

                if (avatarBitmap != null) {
                    avatarBitmap.recycle();
                }
                avatarBitmap = bitmap;
            }
            log("拍照后设置头像-->");
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Registration success. It deletes the local avatar file and opens phone verification with
     * mobile, the typed (unhashed) pwd and type 1, then re-enables the button and hides loading.
     */
    @Override
    public boolean onResponse(String msg, ResponseData datas) {
        showToast(msg);

        photoPicker.deletePhoto();

        new ActivityHost.ActivityLauncher(this, new VerifyPhoneFragment())
        .put("mobile", phoneNum)
        .put("pwd", password)
        .put("type", 1)
        .start();
        registerButton.setEnabled(true);
        hideLoading();
        return true;
    }

    /** 注册失败 */
    @Override
    public void onRequestError(int reqCode, int state, String msg, Throwable e) {
        // Restores the button and loading first. State 10271 gets a dialog with the server message
        // and two choices; any other state gets a toast text built by ResponseData.errorMessage
        // with a registration-failed default.
        registerButton.setEnabled(true);
        hideLoading();
        if (state == 10271) {
            showRegisterConflict(msg);
        } else {
            showToast(ResponseData.errorMessage(state, msg, "注册失败"));
        }
    }

    /** 显示注册失败对话框 */
    private void showRegisterConflict(String msg) {
        // Shown under REQ_DIALOG, whose buttons come back to onClick as mBtnDlgLeft and
        // mBtnDlgRight.
        showDialog(REQ_DIALOG, DialogHelper.createDialog(getActivity(),
                "注册不成功", "取消", "去登录", msg, 0),
                false, R.style.SpecialDialog);
    }

    //-------------------------------- onclick -------------------------------

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                // Back first tries to switch from register to login, and the page closes only when
                // there is nothing to switch.
                if (!onBackPressed()) {
                    close(false);
                    Analytics.onEvent(pageTag, "返回");
                }
                break;
            case R.id.right:
                Analytics.onEvent(pageTag, "注册");
                setupRegisterView();
                break;
            case R.id.btn_findpwd:
                Analytics.onEvent(pageTag, "忘记密码");
                startFlow(0);
                break;
            case R.id.mTvWX:
                Analytics.onEvent(pageTag, "微信");
                // WeChat is started only if installed, while Weibo and QQ start directly.
                // platformIndex and platformName are set before startOAuth so callbacks can be
                // matched and reported.
                if (Analytics.isWechatInstalled(activity)) {
                    platformIndex = IDX_WEIXIN;
                    platformName = "wx";
                    startOAuth(SHARE_MEDIA.WEIXIN);
                } else {
                    showToast("请先安装微信客户端");
                }
                break;
            case R.id.mTvWB:
                Analytics.onEvent(pageTag, "微博");
                platformIndex = IDX_SINA;
                platformName = "wb";
                startOAuth(SHARE_MEDIA.SINA);
                break;
            case R.id.mTvQQ:
                Analytics.onEvent(pageTag, "QQ");
                platformIndex = IDX_QQ;
                platformName = "qq";
                startOAuth(SHARE_MEDIA.QQ);
                break;
            case R.id.btn_login:
                Analytics.onEvent(pageTag, "登录");
                submitLogin();
                break;

            case R.id.mIvRegPhoto:
                Analytics.onEvent(pageTag, "上传头像");
                showSoftInput(false, (View) null);
                photoPicker.showMenu(false, avatarView);
                break;
            case R.id.mBtnReg:
                Analytics.onEvent(pageTag, "免费注册");
                validateRegistration();
                break;

            case R.id.mBtnDlgRight:
                // 对话框右边按钮
                if (passwordField != null) {
                    passwordField.setText("");
                }
                dismissDialog(REQ_DIALOG);
                break;
            // In login modes, the left button starts the password recovery flow. In REQ_PHOTO_EDIT
            // it copies phone and password from the register form into the login view and then
            // sets loginMode to REQ_PHONE_LOGIN, so onDestroy later does the login cleanup.
            case R.id.mBtnDlgLeft:
                dismissDialog(REQ_DIALOG);
                if (loginMode == 0 || loginMode == REQ_PHONE_LOGIN) {
                    startFlow(1);
                } else if (loginMode == REQ_PHOTO_EDIT) {
                    Bundle params = getArguments();
                    if (params != null) {
                        phoneNum = regPhoneInput.getText();
                        password = regPasswordInput.getText();
                        setupLoginView(params);
                        loginMode = REQ_PHONE_LOGIN;
                    }
                }
                break;
            default:
                break;
        }
    }

    //-------------------------------- third-party login -------------------------------

    /** 启动授权流程	*/
    private void startOAuth(SHARE_MEDIA platform) {
        // Without network it resets platformIndex and shows a toast. With network it shows
        // loading, creates the share API lazily, sets authState to 1, points the wrapper at this
        // fragment and starts the SDK verification.
        if (NetUtil.checkNet(activity)) {
            showLoading(false);
            ensureShareApi();
            authState = 1;

            sharedAuthListener.setDelegate(this);
            shareApi.doOauthVerify(activity , platform, sharedAuthListener);
        } else {
            platformIndex = IDX_NONE;
            showToast(R.string.net_exception2);
        }
    }

    /** 清理授权状态	*/
    private boolean clearAuthState() {
        // Returns true only if an auth was in progress (state 1 or 2), and only state 2 has a
        // queued REQ_AUTH_RESULT message. onComplete reads false as loading possibly already
        // hidden by that message and shows it again.
        if (authState != 0) {
            if (authState == 2) {
                removeMessage(REQ_AUTH_RESULT);
            }
            authState = 0;
            return true;
        }
        return false;
    }

    @Override
    public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
        // Matched by reference against PLATFORM_MEDIA. When platformIndex is IDX_NONE, the entry
        // is the Integer -1, which never equals a SHARE_MEDIA, so callbacks arriving after a reset
        // are ignored.
        if (platform == PLATFORM_MEDIA[platformIndex]) {
            String id = null;
            String token = null;

            if (platformName != null) {
                reportAuthResult(platformName, 1);
            }
            boolean clear = clearAuthState();
            // QQ and WeChat need openid and access_token, and Sina needs uid and access_token.
            // When both are non-empty it sends a third-party login and returns; otherwise it falls
            // through to the failure toast.
            switch (platformIndex) {
                case IDX_QQ:
                    id = data.get("openid");
                    token = data.get("access_token");
                    log("QQ登录成功 >>> id=" + id + ",token=" + token);

                    if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(token)) {
                        if (!clear) {
                            showLoading(false);
                        }
                        sendThirdPartyLogin(2, id, token);
                        return;
                    }
                    break;
                case IDX_SINA:
                    id = data.get("uid");
                    token = data.get("access_token");
                    log("微博登录成功 >>> id=" + id + ",token=" + token);

                    if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(token)) {
                        if (!clear) {
                            showLoading(false);
                        }
                        sendThirdPartyLogin(1, id, token);
                        return;
                    }
                    break;
                case IDX_WEIXIN:
                    Logger.i("LoginFrag", "微信登录成功 >>> ");
                    id = data.get("openid");
                    token = data.get("access_token");
                    log("微信登录成功 >>> id=" + id + ",token=" + token);

                    if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(token)) {
                        if (!clear) {
                            showLoading(false);
                        }
                        sendThirdPartyLogin(3, id, token);
                        return;
                    }
                    break;
                default:
                    break;
            }
            showToast("授权失败");
            hideLoading();
        }
    }

    @Override
    public void onError(SHARE_MEDIA platform, int action, Throwable t) {
        if (platform == PLATFORM_MEDIA[platformIndex]) {
            showToast("授权失败");
            clearAuthState();
            hideLoading();

            if (platformName != null) {
                // Actions 1 and 2 are reported offset by 600, so action 2 is sent as 602; other
                // actions are reported unchanged.
                if (action == 1 || action == 2) {
                    action += 600;
                }
                reportAuthResult(platformName, action);
            }
            platformIndex = IDX_NONE;
        }
        // Runs for every error, including errors for a platform that was not the current one.
        shareApi.deleteOauth(activity , platform, sharedAuthListener);
    }

    @Override
    public void onCancel(SHARE_MEDIA platform, int action) {
        // The toast shows for any cancel, but reporting (result 2), revoking and hiding loading
        // happen only for the current platform.
        showToast("授权取消");
        if (platform == PLATFORM_MEDIA[platformIndex]) {
            if (platformName != null) {
                reportAuthResult(platformName, 2);
            }
            platformIndex = IDX_NONE;
            clearAuthState();

            shareApi.deleteOauth(activity , platform, sharedAuthListener);
            platformIndex = IDX_NONE;
            hideLoading();
        }
    }

    /**
     * The API is created once per fragment, while the static wrapper is created only the first
     * time across all instances and then reused.
     */
    private void ensureShareApi() {
        if (shareApi == null) {
            shareApi = shareBuilder(0).getShareApi();

            if (sharedAuthListener == null) {
                sharedAuthListener = new AuthListenerWrapper(this);
            }
        }
    }

    private void sendThirdPartyLogin(int type, String key, String token) {
        // Resetting the index here makes later callbacks for this platform no-ops and stops
        // onDestroyView from revoking its OAuth.
        platformIndex = IDX_NONE;
        sendEvent(120, type, new String[]{key, token});
    }

    /** 上报第三方授权结果	*/
    public static void reportAuthResult(String platform, int action) {
        // Static fire-and-forget log request with no listener. It sends a formatted timestamp,
        // type 1, and a hand-built JSON string; for example, ("qq", 1) yields
        // {"platform":"qq","result":1}.
        RequestBuilder builder = new RequestBuilder()
                .setUrl(ApiUrls.addLogUrl)
                .addParam("_timestamp", TimeUtil.format(System.currentTimeMillis()));

        StringBuilder buffer = new StringBuilder(64);
        buffer.append("{\"platform\":\"").append(platform).append("\",\"result\":")
                .append(action).append("}");

        builder
                .addParam("type", 1)
                .addParam("data", buffer.toString())
                .send((Object) null);
    }

    @Override
    public void onEvent(int reqCode, int state, Object obj) {
        // REQ_AUTH_RESULT is the fallback queued in onResume and ends the auth wait. REQ_REGISTER
        // opens verification with the same extras as onResponse, and every other code goes to
        // super.
        switch (reqCode) {
            case REQ_AUTH_RESULT:
                // 授权流程结束
                authState = 0;
                hideLoading();
                break;
            case REQ_REGISTER:
                new ActivityHost.ActivityLauncher(this, new VerifyPhoneFragment())
                .put("mobile", phoneNum)
                .put("pwd", password)
                .put("type", 1)
                .start();
                break;

            default:
                super.onEvent(reqCode, state, obj);
                break;
        }
    }

    /** 接收找回密码成功的广播并自动登录 */
    private BroadcastReceiver pswReceiver;
    /**
     * Stores the phone and password extras, then posts itself to rootView so run fills the login
     * fields and calls submitLogin as a separate UI-thread task.
     */
    private class PswReceiver extends BroadcastReceiver implements Runnable {
        private String phoneNum = null;
        private String psw = null;

        @Override
        public void run() {
            phoneInput.editText.setText(phoneNum);
            passwordInput.editText.setText(psw);
            submitLogin();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                phoneNum = intent.getStringExtra("phoneNum");
                psw = intent.getStringExtra("psw");
                rootView.post(this);
            }
        }
    }


    /**
     * 静态持有的授权监听器包装器,把回调转发给当前委托对象,action 为 1 的回调被忽略
     */
    public static class AuthListenerWrapper implements UMAuthListener {
        /**
         * Null between onDestroyView and the next setDelegate; callbacks arriving then are
         * dropped.
         */
        private UMAuthListener delegate;

        public AuthListenerWrapper(UMAuthListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            if (action != 1 && delegate != null) {
                delegate.onComplete(platform, action, data);
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable e) {
            if (action != 1 && delegate != null) {
                delegate.onError(platform, action, e);
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            if (action != 1 && delegate != null) {
                delegate.onCancel(platform, action);
            }
        }

        public void setDelegate(UMAuthListener delegate) {
            this.delegate = delegate;
        }
    }
}
