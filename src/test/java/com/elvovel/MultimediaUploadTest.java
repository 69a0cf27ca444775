/*
 * Drives UploadActivity from Home's camera button: choosing a source, receiving the picture,
 * picking team and album, and confirming. The content providers registered under the media
 * authority act as the device's media store, and picture() writes the small file the activity
 * uploads. The upload helper ends each successful path by awaiting the result dialog, tapping its
 * positive button and checking that the activity finished with result code 1. Two tests cover
 * refusals: a picture with no file path, and a user who follows no team.
 */
package com.elvovel;

import static com.elvovel.MultimediaSteps.click;
import static com.elvovel.MultimediaSteps.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 9 job 9: uploading a photo from the camera or the gallery into an album of a followed team. */
@RunWith(RobolectricTestRunner.class)
public class MultimediaUploadTest {
	@Rule
	public StandIn standIn = new StandIn();

	/** The device's media store: one picture, its file path in the DATA column; scanned files get a content URI. */
	public static class DeviceGallery extends ContentProvider {
		/**
		 * Static so a test can set the path before Robolectric creates the provider. query returns
		 * it as the only row.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// The row has one value, and MatrixCursor.addRow throws unless the column count
			// matches. The caller must therefore ask for exactly one column, which receives the
			// path.
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// insert returns null and delete and update report zero rows, so writes to this media
			// store have no effect.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A gallery whose pictures have a name but no file path, as a cloud gallery's have. */
	public static class PathlessGallery extends DeviceGallery {
		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Only DISPLAY_NAME is returned, whatever columns were asked for, so a lookup of the
			// file path column finds none.
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { "stand.jpg" });
			return cursor;
		}
	}

	private static void picture(File file) throws Exception {
		// Parent directories are created first because FileOutputStream fails when the folder does
		// not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 });
		}
	}

	/** A logged-in fan taps the camera button and picks the source at the position of the choice. */
	private static ActivityController<UploadActivity> chooseSource(HomeActivity home, int choice) {
		// The camera button opens a dialog listing the sources. In these tests choice 0 leads to
		// the camera intent and choice 1 to the gallery pick.
		home.findViewById(R.id.action_button_camera).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		click((ListView) dialog.findViewById(R.id.list_multimedia), choice);
		return MultimediaSteps.followed(home, UploadActivity.class);
	}

	private static String upload(UploadActivity upload, String title) {
		((EditText) upload.findViewById(R.id.title)).setText(title);
		upload.findViewById(R.id.upload_button).performClick();
		// ProgressDialog extends AlertDialog, so the await skips the progress dialog shown during
		// the upload and waits for the shown result dialog.
		StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(done).getMessage().toString();
		// Confirming the result dialog finishes the screen with result code 1, the value of
		// Activity.RESULT_FIRST_USER.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.idle(50);
		assertTrue(upload.isFinishing());
		assertEquals(1, shadowOf(upload).getResultCode());
		return message;
	}

	@Test
	public void aCameraPhotoIsUploadedIntoTheChosenAlbumAndShowsThere() throws Exception {
		// The camera path needs mounted external storage. The activity reads the capture from
		// last_upload.jpg in a folder named after the package, and picture() writes that file
		// before the result arrives.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(DeviceGallery.class, "media");
		HomeActivity home = MultimediaSteps.launch();
		MultimediaSteps.logIn("demo", "demo123");
		UploadActivity upload = chooseSource(home, 0).get();
		Intent camera = MultimediaSteps.started(upload, MediaStore.ACTION_IMAGE_CAPTURE);
		picture(new File(Environment.getExternalStorageDirectory(), upload.getPackageName() + "/last_upload.jpg"));
		// The result carries null data, so the activity must find the picture through its file
		// path.
		shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, null);

		Spinner albums = (Spinner) upload.findViewById(R.id.spinnerAlbum);
		// The logged-in user's team, Rojo FC, has two albums. The sub-album row stays visible
		// until the second album is selected, which hides it.
		StandIn.await(() -> albums.getCount() == 2 && upload.findViewById(R.id.layoutSubAlums).getVisibility() == View.VISIBLE);
		assertEquals("Rojo FC", ((android.widget.TextView) ((Spinner) upload.findViewById(R.id.spinnerTeam)).getSelectedView()).getText().toString());
		albums.setSelection(1);
		StandIn.await(() -> upload.findViewById(R.id.layoutSubAlums).getVisibility() == View.GONE);

		// A first tap without a title only shows the provide-a-title toast. The upload helper then
		// sets the title and uploads.
		upload.findViewById(R.id.upload_button).performClick();
		assertEquals(upload.getString(R.string.provide_a_title), ShadowToast.getTextOfLatestToast());
		// The success message names the album chosen, Fans.
		assertEquals(String.format(upload.getString(R.string.photo_uploaded_string), "Fans"), upload(upload, "Our flags"));

		View album = page(home, 2).getView();
		GridView grid = (GridView) album.findViewById(R.id.grid);
		// Gallery position 1 lists the album uploaded to. Three items with "Our flags" at position
		// 0 show that the upload arrived and sorts first.
		click((Gallery) album.findViewById(R.id.gallery), 1);
		StandIn.await(() -> grid.getCount() == 3);
		assertEquals("Our flags", ((JSONObject) grid.getAdapter().getItem(0)).getString("photo_title"));
	}

	@Test
	public void aGalleryPhotoGoesIntoTheChosenSubAlbum() throws Exception {
		HomeActivity home = MultimediaSteps.launch();
		MultimediaSteps.logIn("demo", "demo123");
		UploadActivity upload = chooseSource(home, 1).get();
		Intent pick = MultimediaSteps.started(upload, Intent.ACTION_PICK);
		// The picture goes into the cache directory, and the provider is registered only after the
		// path is set, so its query returns that path.
		DeviceGallery.path = new File(upload.getCacheDir(), "DCIM/stand.jpg").getPath();
		picture(new File(DeviceGallery.path));
		Robolectric.setupContentProvider(DeviceGallery.class, "media");
		// query ignores the URI, so the picked id 9 still resolves to the stored path.
		shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));

		Spinner subAlbums = (Spinner) upload.findViewById(R.id.spinnerSubAlbum);
		// Here the sub-album row stays visible with two sub-albums, and choosing position 1 puts
		// the photo into Match day 2.
		StandIn.await(() -> subAlbums.getCount() == 2 && upload.findViewById(R.id.layoutSubAlums).getVisibility() == View.VISIBLE);
		subAlbums.setSelection(1);
		StandIn.idle(100);
		assertEquals(String.format(upload.getString(R.string.photo_uploaded_string), "Match day 2"), upload(upload, "From the stand"));
	}

	@Test
	public void aGalleryPhotoWithoutAFilePathEndsTheUploadWithAMessage() {
		HomeActivity home = MultimediaSteps.launch();
		MultimediaSteps.logIn("demo", "demo123");
		UploadActivity upload = chooseSource(home, 1).get();
		Intent pick = MultimediaSteps.started(upload, Intent.ACTION_PICK);
		Robolectric.setupContentProvider(PathlessGallery.class, "media");
		// With no path column in the cursor, the activity stops right after the result. It
		// finishes and shows the internal-error toast.
		shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));
		assertTrue(upload.isFinishing());
		assertEquals(upload.getString(R.string.api_status_code_internal), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aUserWhoFollowsNoTeamIsToldToFollowOneFirst() {
		HomeActivity home = MultimediaSteps.launch();
		// Logging out after launch leaves a user who follows no team. UploadActivity then finishes
		// at once with the should-follow-team toast.
		Session.getInstance().logout(home);
		home.startUploadActivity(2);
		UploadActivity upload = MultimediaSteps.follow(home, UploadActivity.class);
		assertTrue(upload.isFinishing());
		assertEquals(upload.getString(R.string.should_follow_team), ShadowToast.getTextOfLatestToast());
	}
}
