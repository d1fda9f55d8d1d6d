/*
 * Opens UserInfoActivity through the console for user 1234, clicks a source in its dialog and
 * hands the activity a picker result. It then checks the head file saved at the base path. Every
 * case must end with the activity finishing, whether a photo was saved or not.
 */
package com.peldevik.gplay.texas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class UserInfoActivityTest extends ConsoleTestCase {

	private UserInfoActivity choose(String source) throws Exception {
		console.start();
		console.line("AppActivity.gotoCameraActivity 1234");
		console.line("click " + source);
		return (UserInfoActivity) console.activities.peek().get();
	}

	private static File head() {
		return new File(TexasUtils.getBasePath() + "1234.jpg");
	}

	@Test
	public void galleryPictureIsSavedAsASquareHead() throws Exception {
		UserInfoActivity activity = choose("Gallery");
		File picture = new File(TexasUtils.getBasePath(), "picked.png");
		FileOutputStream out = new FileOutputStream(picture);
		// A 300x200 picture, so a 200x200 centre crop is scaled down.
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(activity).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		Bitmap saved = BitmapFactory.decodeFile(head().getPath());
		// Whatever the source size, the saved head is 120 by 120.
		assertEquals(120, saved.getWidth());
		assertEquals(120, saved.getHeight());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cameraThumbnailIsSaved() throws Exception {
		UserInfoActivity activity = choose("Camera");
		// The camera result is a 160x120 bitmap in the "data" extra, where the activity reads it.
		shadowOf(activity).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		assertTrue(head().isFile());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelSavesNothing() throws Exception {
		UserInfoActivity activity = choose("Camera");
		shadowOf(activity).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);
		// A cancelled result writes no file, yet the activity still finishes.
		assertFalse(head().exists());
		assertTrue(activity.isFinishing());
	}
}
