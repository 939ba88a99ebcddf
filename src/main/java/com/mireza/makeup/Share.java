package com.mireza.makeup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.mireza.makeupphoto.R;

/**
 * Saves the result picture to the device's pictures, or shares it with its post text to
 * Instagram, VK or any app.
 */
public class Share {
	private static final int REQUEST_SHARE = 100;
	private static final int REQUEST_VK = 101;
	private final Activity activity;

	public Share(Activity activity) {
		this.activity = activity;
	}

	/**
	 * @param target "save", "in" (Instagram), "vk" or "share" (the system chooser)
	 */
	public void shareButtons(Bitmap bitmap, String target, String text) {
		String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap,
				activity.getString(R.string.app_name), text);
		if (url == null || target.equals("save")) return;

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (target.equals("in")) intent.setPackage("com.instagram.android");
		else if (target.equals("vk")) intent.setPackage("com.vkontakte.android");
		// Without the app the same intent goes through the system chooser.
		if (intent.getPackage() == null || intent.resolveActivity(activity.getPackageManager()) == null)
			intent = Intent.createChooser(intent.setPackage(null), null);
		activity.startActivityForResult(intent, target.equals("vk") ? REQUEST_VK : REQUEST_SHARE);
	}

	/**
	 * @return 0 for the result of its own VK share, 1 for every other result
	 */
	public int activityResultVK(int requestCode, int resultCode, Intent data) {
		return requestCode == REQUEST_VK ? 0 : 1;
	}
}
