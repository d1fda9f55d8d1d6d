/*
 * Opens a dialog offering camera or gallery and starts the matching picker for a result.
 * onActivityResult turns the returned picture into a square 120-pixel JPEG head photo. Cancelling
 * the dialog or the picker, or a failure while reading or saving, simply finishes the activity,
 * with errors only printed.
 */
package com.peldevik.gplay.texas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Takes the player's head photo from the camera or the gallery and saves it as
 * TexasUtils.getBasePath() + userId + ".jpg".
 */
public class UserInfoActivity extends Activity {
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_GALLERY = 2;
	/**
	 * Side in pixels of the saved head photo.
	 */
	private static final int HEAD_SIZE = 120;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
			.setTitle("Head photo")
			.setPositiveButton("Camera", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
				}
			})
			.setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, REQUEST_GALLERY);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			})
			.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result other than RESULT_OK, or one with no data intent, skips saving; the finish()
		// below runs in every case.
		if (resultCode == RESULT_OK && data != null) {
			try {
				Bitmap picture;
				if (requestCode == REQUEST_CAMERA) {
					// The capture intent carries no output URI, so the camera returns only a small
					// thumbnail bitmap in the "data" extra.
					picture = (Bitmap) data.getExtras().get("data");
				} else {
					InputStream in = getContentResolver().openInputStream(data.getData());
					picture = BitmapFactory.decodeStream(in);
					in.close();
				}
				saveHead(picture);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		finish();
	}

	private void saveHead(Bitmap picture) throws Exception {
		int side = Math.min(picture.getWidth(), picture.getHeight());
		// Crops the centred square: for a 300x200 picture the side is 200 and the crop starts at x
		// 50, y 0, before it is scaled to 120x120.
		Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2, side, side);
		Bitmap head = Bitmap.createScaledBitmap(square, HEAD_SIZE, HEAD_SIZE, true);
		String fileName = TexasUtils.getBasePath() + AppActivity.getUserId() + ".jpg";
		// FileOutputStream truncates, so a new photo replaces any earlier one for the same user
		// id.
		FileOutputStream out = new FileOutputStream(fileName);
		head.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		TexasUtils.DebugLog("head photo saved:" + fileName);
	}
}
