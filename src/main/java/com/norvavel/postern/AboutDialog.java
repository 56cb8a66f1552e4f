/*
 * Builds an about dialog that, once shown, swaps its content for the about layout and makes two of
 * its views open web pages. The link text and the image each start an ACTION_VIEW intent for a URL
 * read from string resources, launched through the context passed to the constructor.
 */
package com.norvavel.postern;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutDialog extends AlertDialog.Builder {
	private Context mContext;
	private AlertDialog mAlertDialog;
	
	public AboutDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	
	public AboutDialog(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public AlertDialog show() {
		// super.show() must run first: it creates the dialog, whose content is then replaced, and
		// the views can only be found after setContentView.
		mAlertDialog = super.show();
		mAlertDialog.setContentView(R.layout.about);

		TextView userguide_txt = (TextView) mAlertDialog.findViewById(R.id.userguide_txt);
		userguide_txt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(mContext.getResources().getString(R.string.userguide_link)));
				mContext.startActivity(intent);
			}
		});

		ImageView official_img = (ImageView) mAlertDialog.findViewById(R.id.official_img);
		official_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(mContext.getResources().getString(R.string.official)));
				mContext.startActivity(intent);
			}
		});

		return mAlertDialog;
	}
}
