/*
 * Builds a centred dialog from one inflated layout: a title, a message, a content area that can be
 * swapped, and up to two bottom buttons. The constructor inflates the layout, looks up its views
 * and sizes the window. onCreate then installs the whole layout, while the public setContentView
 * overloads only refill the inner content area. Both buttons share one click listener, which maps
 * the clicked row to a ButtonType and hands it and the dialog to a single callback. An optional
 * Handler message cancels the dialog after a timeout and finishes the host Activity, and dismiss
 * removes that message.
 */
package com.rh.childcam.common.customview.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnelor.dashcam.R;
import com.rh.childcam.utils.ResourceUtils;
import com.rh.childcam.utils.ScreenUtils;

public class CustomDialog extends Dialog {

	protected Context m_context;
	private Window m_window = null;

	private LinearLayout m_dialogLayout = null;
	private LinearLayout m_switchView = null;
	private TextView dialogTitleText = null;
	private TextView dialogMsgText = null;
	private View mBtnDevider = null;
	private View mTitleBottomLine = null;
	private View mBtnBottomLine = null;
	private IDialogsCallBack m_listener = null;



	private LinearLayout bottomButtonLayout;
	private LinearLayout leftButtonLayout;
	private LinearLayout rightButtonLayout;
	private TextView leftButton;
	private TextView rightButton;

	/**
	 * What identifies the auto-dismiss message, so it can be removed from the Handler's queue.
	 */
	final private int MSG_AUTO_DISMISS = 1111;
	private Handler mHandler;
	/**
	 * Delay in milliseconds passed to sendEmptyMessageDelayed; 1*60*1000 is 60000 ms, one minute.
	 */
	private long mTimeout = 1*60*1000;




	public CustomDialog(Context context) {
		super(context, R.style.mydialog);
		this.m_context = context;
		// The window already exists once the Dialog constructor returns, so setProperty can adjust
		// it before the dialog is shown.
		m_window = getWindow();
		initView();
	}

	private void initView() {
		// Inflated with no parent, so the views exist before onCreate and the setters can be
		// called on a dialog that has not been shown yet.
		m_dialogLayout = (LinearLayout) LayoutInflater.from(m_context).inflate(R.layout.view_custom_dialog, null);
		m_switchView = m_dialogLayout.findViewById(R.id.control_customize_dialog_view_switch);
		dialogMsgText = m_dialogLayout.findViewById(R.id.control_customize_dialog_text);
		dialogTitleText = m_dialogLayout.findViewById(R.id.control_customize_title);
		mBtnDevider = m_dialogLayout.findViewById(R.id.dialog_btn_devider);
		mTitleBottomLine = m_dialogLayout.findViewById(R.id.title_bottom_line);
		mBtnBottomLine = m_dialogLayout.findViewById(R.id.view_bottom_line);

		bottomButtonLayout = m_dialogLayout.findViewById(R.id.ll_bottom_btn);
		leftButtonLayout = m_dialogLayout.findViewById(R.id.dialog_left_button_layout);
		rightButtonLayout = m_dialogLayout.findViewById(R.id.dialog_right_button_layout);
		leftButton = m_dialogLayout.findViewById(R.id.dialog_left_button_text);
		rightButton = m_dialogLayout.findViewById(R.id.dialog_right_button_text);

		// Must run after m_window is assigned in the constructor, since it reads and writes the
		// window attributes.
		setProperty();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Calls the superclass directly because this class's own setContentView overloads put
		// views into m_switchView, which would place the layout inside itself.
		super.setContentView(m_dialogLayout);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Goes through the inflating overload with null params, so the view is added with
		// addView's default layout params.
		setContentView(layoutResID, null);
	}

	public void setContentView(int layoutResID, ViewGroup.LayoutParams params) {
		final View contentView = LayoutInflater.from(m_context).inflate(layoutResID, null);
		setContentView(contentView, params);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		// Every call first clears the content area, so it replaces rather than stacks; a null view
		// just leaves the area empty.
		if (m_switchView == null) {
			return;
		}
		if (m_switchView.getChildCount()>0) {

			m_switchView.removeAllViews();
		}
		if (view == null) {
			return;
		}
		if (params == null) {
			m_switchView.addView(view);
		} else {
			m_switchView.addView(view, params);
		}

	}


	/**
	 * Defaults to full width and wrap-content height inside the content area.
	 */
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setTitle(int title) {
		if (dialogTitleText != null) {

			// Makes the title visible before filling it, with the text resolved from a string
			// resource id.
			dialogTitleText.setVisibility(View.VISIBLE);
			dialogTitleText.setText(ResourceUtils.getResourcesString(title));

		}
	}
	public void setMessage(int messageId) {
		setMessage(ResourceUtils.getResourcesString(messageId));
	}

	public void setMessage(String txt) {
		if (dialogMsgText != null) {
			dialogMsgText.setText(txt);
		}
	}
	public void setMessageAlignLeft() {
		if (m_switchView != null) {
			// Shrinks the content area to wrap its content both ways and aligns the message text
			// left, vertically centred.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			dialogMsgText.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			m_switchView.setLayoutParams(lp);
		}
	}

	public void setButtonText(int leftBtnId, int rightBtnId) {
		// Both ids must be positive, or nothing changes; for example (0, R.string.x) leaves both
		// buttons as they were.
		if (leftBtnId > 0 && rightBtnId > 0) {
			String leftBtn = ResourceUtils.getResourcesString(leftBtnId);
			String rightBtn = ResourceUtils.getResourcesString(rightBtnId);
			setButtonText(leftBtn, rightBtn);
		}
	}

	public void setButtonText(String leftBtn, String rightBtn) {
		// A null left label leaves the left button untouched. A null right label hides the right
		// button and the divider, so ("OK", null) gives one left button with no divider.
		if(leftBtn != null) {
			leftButton.setText(leftBtn);
			leftButtonLayout.setVisibility(View.VISIBLE);
		}
		if(rightBtn != null) {
			rightButton.setText(rightBtn);
			rightButtonLayout.setVisibility(View.VISIBLE);
			showBtnDevider(true);
		}else{
			rightButtonLayout.setVisibility(View.GONE);
			showBtnDevider(false);
		}
	}

	/**
	 * set the properties of button
	 */
	public void setButtonProperty(IDialogsCallBack lis) {
		// Replaces any earlier callback. A click never closes the dialog by itself, so the
		// callback must dismiss it.
		m_listener = lis;

		leftButtonLayout.setOnClickListener(m_buttonOnClick);
		rightButtonLayout.setOnClickListener(m_buttonOnClick);

	}

	private View.OnClickListener m_buttonOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// With no callback registered, clicks do nothing. Otherwise the clicked row's id picks
			// the ButtonType.
			if (m_listener != null) {
				switch (view.getId()) {
					case R.id.dialog_left_button_layout:
						m_listener.DialogsCallBack(ButtonType.leftButton, CustomDialog.this);
						break;
					case R.id.dialog_right_button_layout:
						m_listener.DialogsCallBack(ButtonType.rightButton, CustomDialog.this);
						break;

					default:
						break;
				}
			}
		}
	};

	/**
	 * set the properties of dialog
	 */
	public void setProperty() {
		WindowManager.LayoutParams lp = m_window.getAttributes();
		lp.alpha = 1.0f;
		lp.gravity = Gravity.CENTER;
		// The width comes from ScreenUtils scaling 280; alpha 1.0 keeps the window fully opaque.
		lp.width = ScreenUtils.GetScreenScaleSize(280);
		m_window.setAttributes(lp);
	}

	public interface IDialogsCallBack {
		void DialogsCallBack(ButtonType bt, CustomDialog diag);
	}

	public enum ButtonType {
		leftButton, rightButton
	}

	public void showBtnDevider(boolean isShow){
		if(isShow) {
			mBtnDevider.setVisibility(View.VISIBLE);
		}else{
			mBtnDevider.setVisibility(View.GONE);
		}
	}

	public void setTitleCenter(){
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)dialogTitleText.getLayoutParams();
		lp.gravity = Gravity.CENTER;
		dialogTitleText.setGravity(Gravity.CENTER);

	}
	public void showTitleBottomLine(boolean show){
		if(show){
			mTitleBottomLine.setVisibility(View.VISIBLE);
		}else{
			mTitleBottomLine.setVisibility(View.GONE);
		}
	}
	public void setTitleColor(int colorId){

		dialogTitleText.setTextColor(ResourceUtils.getResourcesColor(colorId));
	}
	public void setBottomVisiable(boolean show){
		if(show){
			bottomButtonLayout.setVisibility(View.VISIBLE);
		}else{
			bottomButtonLayout.setVisibility(View.GONE);
		}
	}
	public void setBottomLineVisiable(boolean show){
		if(show){
			mBtnBottomLine.setVisibility(View.VISIBLE);

		}else{

			// When hidden, this line uses INVISIBLE and so keeps its space, while the other hide
			// methods use GONE.
			mBtnBottomLine.setVisibility(View.INVISIBLE);
		}
	}
	public void setBottomBackground(int resourseId){
		bottomButtonLayout.setBackgroundResource(resourseId);
	}



	public void enableSingleBtnMode(){
		// Hides only the left button. The divider keeps whatever visibility setButtonText last
		// gave it.
		leftButtonLayout.setVisibility(View.GONE);
	}

	public void setLeftButtonTextColor(int colorId){
		// The value goes straight to setTextColor as a colour int, while setTitleColor resolves a
		// resource through ResourceUtils.
		leftButton.setTextColor(colorId);
	}

	public void setRightButtonTextColor(int colorId){
		rightButton.setTextColor(colorId);
	}

	/**
	 * Each call drops the message an earlier call queued, creates a new Handler on the calling
	 * thread and posts a fresh delayed message. The Handler(Callback) constructor needs that thread
	 * to have a Looper.
	 */
	public void enbaleAutoDismissOnTimeOut(long timeout){
		mTimeout = timeout;
		if (mHandler != null) {
			mHandler.removeMessages(MSG_AUTO_DISMISS);
		}
		initHandler();
	}

	/**
	 * A dialog dismissed before its timeout drops the queued message, so it no longer finishes the
	 * Activity later.
	 */
	@Override
	public void dismiss() {
		if (mHandler != null) {
			mHandler.removeMessages(MSG_AUTO_DISMISS);
		}
		super.dismiss();
	}

	private void initHandler(){
		// The Handler binds to the Looper of the thread that calls enbaleAutoDismissOnTimeOut.
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if(msg == null){
					return true;
				}
				if(msg.what == MSG_AUTO_DISMISS){
					// cancel closes the dialog through the overridden dismiss. The Activity is
					// finished only when the dialog was built with an Activity context.
					cancel();
					if(m_context != null && m_context instanceof Activity){
						((Activity) m_context).finish();
					}
				}
				return false;
			}
		});
		mHandler.sendEmptyMessageDelayed(MSG_AUTO_DISMISS, mTimeout);
	}
}
