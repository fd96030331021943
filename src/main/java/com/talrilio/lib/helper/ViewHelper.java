/*
 * Static UI helpers for this app: a fixed, ordered list of home-grid icon drawables;
 * non-cancelable MaterialDialog alerts that each pair a title, a message and an icon with an
 * OK-style button; and a Snackbar shown inside the activity's coordinator view. Each dialog method
 * builds and shows its dialog in one chained call and returns nothing. Callers must therefore be
 * on the UI thread and pass a Context that can show dialogs.
 */
package com.talrilio.lib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talrilio.wlp.lgv30.R;

public class ViewHelper {

	/**
	 * Order matters: entry i is the icon for home-grid cell i, as the inline numbers mark. A new
	 * array is built on every call.
	 */
	public static int[] getGridIcons() {
		return new int[] { 
				// 0
				R.drawable.home_view_wallpapers, 
				// 1
				R.drawable.home_download_lock_screen, 
				// 2
				R.drawable.home_rate_this,
				// 3
				R.drawable.home_view_other, 
				// 4
				R.drawable.home_join_facebook,
				// 5
				R.drawable.home_email_dev, 
				// 6
				R.drawable.home_exit };
	}

	/**
	 * The dialog cannot be dismissed by back or outside taps, so only its buttons close it. The
	 * neutral button starts an email addressed to the dev_email string resource.
	 */
	public static void displayErrorDialog(final Context context, int title,
			int content) {
		new MaterialDialog.Builder(context).title(title).content(content)
				.iconRes(R.drawable.dialog_status_error).cancelable(false)
				.positiveText(R.string.dialog_button_ok)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					public void onClick(@NonNull MaterialDialog dialog,
							@NonNull DialogAction which) {
					}
				}).neutralText(R.string.dialog_button_contact_dev)
				.onNeutral(new MaterialDialog.SingleButtonCallback() {
					public void onClick(@NonNull MaterialDialog dialog,
							@NonNull DialogAction which) {
						// Setting ACTION_SEND with type message/rfc822 narrows the targets to mail
						// apps. The subject is the error-subject format string with app_name
						// substituted for its placeholder.
						Intent emailActivity = new Intent(Intent.ACTION_SEND);
						emailActivity.putExtra(Intent.EXTRA_EMAIL,
								new String[] { context
										.getString(R.string.dev_email) });
						emailActivity
								.putExtra(
										Intent.EXTRA_SUBJECT,
										String.format(
												context.getString(R.string.app_email_subject_error),
												context.getString(R.string.app_name)));
						emailActivity
								.putExtra(
										Intent.EXTRA_TEXT,
										context.getString(R.string.app_email_body_error));
						emailActivity.setType("message/rfc822");
						// Wrapping the intent in a chooser makes the user pick a mail app each
						// time instead of using a saved default.
						context.startActivity(Intent.createChooser(
								emailActivity,
								context.getString(R.string.app_complete_action)));
					}
				}).show();
	}

	/**
	 * These overloads share one non-cancelable layout. They differ only in whether the content is
	 * a string resource or a literal String, and in whether the button label is fixed to OK or
	 * comes from the caller.
	 */
	public static void displayAlertDialog(Context context, int title,
			int content, int icon) {
		new MaterialDialog.Builder(context).title(title).content(content)
				.iconRes(icon).cancelable(false)
				.positiveText(R.string.dialog_button_ok)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					public void onClick(@NonNull MaterialDialog dialog,
							@NonNull DialogAction which) {
						dialog.dismiss();
					}
				}).show();
	}

	public static void displayAlertDialog(Context context, int title,
			String content, int icon) {
		new MaterialDialog.Builder(context).title(title).content(content)
				.iconRes(icon).cancelable(false)
				.positiveText(R.string.dialog_button_ok)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					public void onClick(@NonNull MaterialDialog dialog,
							@NonNull DialogAction which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * positiveBtnId is the string resource used as the positive button's label.
	 */
	public static void displayAlertDialog(Context context, int title,
			int content, int icon, int positiveBtnId) {
		new MaterialDialog.Builder(context).title(title).content(content)
				.iconRes(icon).cancelable(false)
				.positiveText(positiveBtnId)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					public void onClick(@NonNull MaterialDialog dialog,
							@NonNull DialogAction which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * The activity's layout must contain a CoordinatorLayout with id viewCoordinator. The length
	 * value is passed straight to Snackbar, for example Snackbar.LENGTH_LONG. With a null action
	 * the bar has no button. With any other text, the button opens the home screen and finishes
	 * this activity.
	 */
	public static void displaySnack(final Activity activity, int message,
			String action, int length) {
		CoordinatorLayout coordinatorLayout = (CoordinatorLayout) activity
				.findViewById(R.id.viewCoordinator);
		Snackbar snackbar = Snackbar.make(coordinatorLayout, activity.getString(message), length);
		snackbar.setActionTextColor(Color.YELLOW);
		if (action != null) {
			snackbar.setAction(action, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivity(new Intent(Intent.ACTION_MAIN)
							.addCategory(Intent.CATEGORY_HOME));
					activity.finish();
				}
			});
		}
		View sbView = snackbar.getView();
		// The message TextView is looked up by the design library's snackbar_text id so its color
		// can be forced to white against the bar.
		TextView tv = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
		tv.setTextColor(Color.WHITE);
		snackbar.show();
	}
}
