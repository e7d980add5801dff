/*
 * Wraps a full-screen, non-cancelable dialog showing a spinning image and optional tip text. The
 * constructor builds and shows it at once. hide stops the animation and dismisses the dialog, and
 * show reopens it and restarts the same animation, so one instance can be shown and hidden
 * repeatedly.
 */
package com.meldavex.WeBrowser.core;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 加载中对话框
 */    
public final class LoadingDialog {
	private ImageView spinner; 
	private TextView tipText; 
	private Context context;
	private Dialog dialog;
	private Animation animation; 

	public LoadingDialog(Context context,String text) {
		this.context = context;
		View view = LayoutInflater.from(this.context).inflate(R.layout.loading_dialog, null);
		LinearLayout layout = view.findViewById(R.id.dialog_view);
		spinner = view.findViewById(R.id.img);
		tipText = view.findViewById(R.id.tipTextView); //. 提示文本
		// A null or empty text keeps the layout's default tip.
		if (text!=null&&!"".equals(text)) tipText.setText(text);
		// 加载动画
		animation = AnimationUtils.loadAnimation(this.context, R.anim.loading_animation); 
		// 使用ImageView显示动画
		spinner.startAnimation(animation);

		dialog = new Dialog(this.context, R.style.loading_dialog);//. 全屏
		dialog.setCancelable(false);//. 不可返回
		// Only the inner dialog_view layout is used as content, filling the dialog in both
		// directions.
		dialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		dialog.show(); 
	} 
	/**
	 * 隐藏对话框
	 */
	public void hide(){
		// cancel动画
		spinner.clearAnimation();
		dialog.dismiss();
	}
	/**
	 * 显示对话框
	 */
	public void show(){
		dialog.show();
		// 使用ImageView显示动画
		spinner.startAnimation(animation);
	}
}
