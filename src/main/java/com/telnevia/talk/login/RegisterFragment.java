/*
 * Runs account registration: the user picks a profile photo through PhotoPicker and enters
 * nickname, phone and password. validateInput and then submitRegister post these as a request to
 * phoneRegUrl, with the password MD5-hashed and the photo file attached. The fragment is its own
 * listener. onResponse deletes the photo file and opens VerifyPhoneFragment with the credentials.
 * onRequestError either shows a toast or, for code 10271, shows a dialog whose left button leads
 * to PhoneLoginFragment with the fields prefilled. Both outcomes re-enable the submit button that
 * submitRegister disabled. Photo results come back through onActivityResult and are shown as a
 * rounded bitmap, which the fragment holds until onDestroy.
 */
package com.telnevia.talk.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.RequestBuilder.RequestListener2;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.profile.PhotoPicker;
import com.telnevia.talk.util.DialogHelper;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.util.PhoneUtil;
import com.telnevia.talk.view.ClearableEditHelper;
import com.telnevia.talk.view.DelayedActionHelper;
import com.talk51.afast.log.Logger;
import app.util.HashUtils;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.utils.StringUtil;

import app.frame.ActivityHost.ActivityLauncher;
import app.frame.ClickGuard;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 类说明 注册页面
 */
public class RegisterFragment extends BaseTitleFragment implements ParamKeys, RequestListener2, ApiCallback {
	public static final int REQUEST_SUBMIT = 1400;
	/**
	 * The same request code is used by showRegisterFailDialog and by both dialog buttons, so each
	 * button click dismisses that same dialog.
	 */
	private static final int REQUEST_DIALOG_CLOSE = 1401;
	private static final String TAG = RegisterFragment.class.getSimpleName();

	private ClearableEditHelper phoneInput = new ClearableEditHelper();
	private ClearableEditHelper passwordInput = new ClearableEditHelper();
    private ClearableEditHelper nameInput = new ClearableEditHelper();// 昵称
	private DelayedActionHelper delayHelper = new DelayedActionHelper();

	private String phoneNum, password, nickName;

    private Button submitButton;// 提交注册按钮

    private ImageView photoView;// 头像控件

    private Bitmap photoBitmap;// 头像bitmap

    private PhotoPicker photoPicker;// 头像拍照

    private ClickGuard clickGuard = new ClickGuard();

    private DisplayImageOptions imageOptions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated only once; the input helpers, the photo picker and its target file
		// photo.jpg are set up on that first call.
		if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_acc_register, null);
            setLeftText("注册页面");
            submitButton = (Button) rootView.findViewById(R.id.mBtnReg);
            photoView = (ImageView) rootView.findViewById(R.id.mIvRegPhoto);
			phoneInput.bind(rootView, R.id.mEtRegPhonenum, R.id.img_phone_x);
			passwordInput.bind(rootView, R.id.mEtRegPassword, R.id.img_pwd_x);
            nameInput.bind(rootView, R.id.mEtRegName, R.id.img_name_x);

			phoneInput.editText.requestFocus();

            bindClick(R.id.mIvRegPhoto, this);
			bindClick(R.id.btn_reg, this);
			setTitles("返回", "注册", null);
			// The phone field gets focus at once and again after 1000 ms through delayHelper.
			delayHelper.focusDelayed(phoneInput.editText, 1000);
            photoPicker = new PhotoPicker(this);
            photoPicker.setPhotoFile(AppCore.getFile("photo.jpg"));
            imageOptions = ImageLoaderHelper.buildOptions(0, 300);

        }
		return rootView;
	}

	@Override
	public void onClick(View v) {
        if (!clickGuard.isFastClick()) {
            switch (v.getId()) {
                // Hides the keyboard, then opens the picker's menu for photoView.
                case R.id.mIvRegPhoto:// 上传头像
                    showSoftInput(false, null);
                    photoPicker.showMenu(false, photoView);
                    break;
                case R.id.btn_reg:// 提交注册
                    validateInput();
                    break;
                // Closes this fragment and opens PhoneLoginFragment with TYPE_KEY 1, so that
                // screen prefills phone and password but does not log in automatically.
                case R.id.mBtnDlgLeft:// 登录
                    close(true);
                    startLoginFragment();
                    dismissDialog(REQUEST_DIALOG_CLOSE);
                    break;

                case R.id.mBtnDlgRight:
                    dismissDialog(REQUEST_DIALOG_CLOSE);
                    break;
                default:
                    super.onClick(v);
                    break;
            }
        }
	}

    private void startLoginFragment() {
        new ActivityLauncher(this, new PhoneLoginFragment())
                .put(PhoneLoginFragment.PHONE_KEY, phoneNum)
                .put(PhoneLoginFragment.PASSWORD_KEY, password)
                .put(PhoneLoginFragment.TYPE_KEY, 1).start();
    }

	/** 检测输入,并发送请求 */
	private void validateInput() {
        // The checks run in this order and stop at the first failure: photo file present,
        // nickname, phone non-empty and valid, password of at least 6 characters. For example,
        // with no photo taken only the photo toast appears, even if every field is empty.
        if (!photoPicker.photoFile.exists()) {
            showToast("来传一张漂亮的头像吧");
            return;
        }
        nickName = nameInput.getText();
        if (StringUtil.isEmpty(nickName)) {
            showToast("请输入昵称");
            return;
        }
		phoneNum = phoneInput.getText();
        if (StringUtil.isEmpty(phoneNum)) {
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
        submitRegister();
	}

	/** 提交注册 */
    private void submitRegister() {
        // Checks the photo again, this time also rejecting a zero-length file, because the request
        // uploads that file directly.
        if (!NetUtil.checkNet(getActivity())) {
            showToast("网络连接失败，请稍后再试", Toast.LENGTH_SHORT);
            return;
        }
        if (!photoPicker.photoFile.exists() || photoPicker.photoFile.length() == 0l) {
            showToast("头像照片文件读取异常", Toast.LENGTH_SHORT);
            return;
        }
        // The button stays disabled until onResponse or onRequestError enables it again, which
        // blocks a second submit through this button while the request is pending.
        submitButton.setEnabled(false);
        showLoading(true);
        showSoftInput(false, null);
        RequestBuilder request = new RequestBuilder().setListener(this);
        request.addParam("nick", nickName)
                .addParam("phoneNo", phoneNum)
                .addParam("pwd", HashUtils.md5(password));
        // If adding the file throws, the error is only printed and the request is still sent.
        try {
            request.addParam("file", photoPicker.photoFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        request.setUrl(ApiUrls.phoneRegUrl)
                .send((Object) this);
    }

    /**
     * An overload that shows a Toast with the given duration directly, unlike the one-argument
     * showToast used elsewhere.
     */
    public void showToast(String text, int duration) {
        Toast.makeText(getActivity(), text, duration).show();
    }


    @Override
	public boolean onResponse(String msg, ResponseData rspObj) {
        // The local photo is deleted once the server reply arrives; VerifyPhoneFragment then
        // receives the phone, the unhashed password and type 1.
        photoPicker.deletePhoto();
        showToast(msg);
        new ActivityLauncher(this, new VerifyPhoneFragment())
                .put("mobile", phoneNum)
                .put("pwd", password)
                .put("type", 1).start();
        submitButton.setEnabled(true);
        hideLoading();
		return true;
	}
    @Override
    public void onRequestError(int requestId,int rspCode, String rspMsg, Throwable throwable) {
        submitButton.setEnabled(true);
        hideLoading();
        // Code 10271 shows a dialog with the server's message; any other failure shows a toast
        // from ResponseData.errorMessage, with "注册失败" as the fallback text.
        if (rspCode == 10271)
            showRegisterFailDialog(rspMsg);
        else
            showToast(ResponseData.errorMessage(rspCode, rspMsg, "注册失败"));

    }

    private void showRegisterFailDialog(String msg) {
        showDialog(REQUEST_DIALOG_CLOSE, DialogHelper.createDialog(getActivity(), "注册不成功", "取消", "去登录", msg, 0),
                false, R.style.SpecialDialog);
    }

    @Override
	public void onDestroy() {
        // Drops the picker reference and recycles the held bitmap if it is not already recycled.
        if (photoPicker != null)
            photoPicker = null;
        if (photoBitmap != null) {
            if (!photoBitmap.isRecycled())
                photoBitmap.recycle();
            photoBitmap = null;
        }
		super.onDestroy();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results reach the picker. The preview is refreshed when the picker
        // returns 0 and cropType is 0; any other outcome leaves photoView unchanged.
        if (resultCode == Activity.RESULT_OK) {
            int act = photoPicker.onActivityResult(requestCode, resultCode, data);
            switch (act) {
                case 0:
                    if (photoPicker.cropType == 0)
                        showPickedPhoto();
                    break;
                default:
                    break;
            }
        }
    }

    /** 显示选取后的头像 */
    private void showPickedPhoto(){
        try {
            Bitmap bm = BitmapFactory.decodeFile(photoPicker.photoFile.getAbsolutePath());
            if (bm != null) {
                // Shows bm as a RoundedDrawable with corner radius 300, then recycles the previous
                // bitmap and keeps bm so that onDestroy can recycle it.
                photoView.setImageDrawable(new RoundedBitmapDisplayer.RoundedDrawable(bm, 300, 0));// 将图片显示成圆角形式
                if (photoBitmap != null) photoBitmap.recycle();
                photoBitmap = bm;// 将bitmap保存下来
            }
            Logger.i(TAG, "拍照后设置头像-->");
        } catch (Exception e) {
            Logger.i(TAG, e.toString());
            e.getStackTrace();
        }
    }

}
