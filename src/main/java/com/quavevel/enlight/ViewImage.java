/*
 * Plays a video file whose path arrives in the launching intent, and lets the user share that file
 * or jump to two other screens. onCreate reads the extras, starts playback with media controls,
 * then wires seven image buttons to inner click listeners. Five listeners build ACTION_SEND
 * intents carrying the video as a stream, and each of them reads the filePath field, so that field
 * must be set in onCreate before any click is handled. The two navigation listeners start
 * MainActivity or StartScreenActivity through the activity reference they are given.
 */
package com.quavevel.enlight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ViewImage extends Activity {

	/**
	 * Replaced in onCreate by the list under the "bitmap" extra, so this empty list lasts only
	 * until then; getParcelableArrayListExtra yields null when that extra is absent.
	 */
	ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

	ImageView homeButton, topNameButton, googlePlusButton, whatsAppButton,
			facebookButton, moreButton, instagramButton;

	/**
	 * Path of the video being played; every share listener builds its stream URI from this string.
	 */
	String filePath;
	VideoView videoView;
	int position;

	/**
	 * Adds nothing beyond the default behaviour, like onDestroy and onResume at the end of the
	 * class.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_image);

		Intent intent = getIntent();
		// getExtras returns null when the intent carries no extras, so callers must pass at least
		// the position and filepath entries before the reads below can succeed.
		Bundle idExtra = intent.getExtras();
		position = idExtra.getInt("position");
		bitmaps = intent.getParcelableArrayListExtra("bitmap");
		filePath = getIntent().getExtras().getString("filepath");
		// String.valueOf lets a missing path be logged as the text null instead of throwing.
		Log.e("-----vediopath", String.valueOf(filePath));
		videoView = findViewById(R.id.full_video_view);

		videoView.setVideoPath(filePath);

		// The controller supplies the play, pause and seek overlay; playback starts right after
		// the path and controller are attached.
		MediaController mediaController = new MediaController(ViewImage.this);

		videoView.setMediaController(mediaController);

		videoView.start();

		// Buttons are looked up only after setContentView has inflated the layout, since
		// findViewById finds nothing before that; each button gets its own listener holding this
		// activity.
		moreButton = findViewById(R.id.more);
		moreButton.setOnClickListener(new GenericShareListener(this));

		whatsAppButton = findViewById(R.id.whatsup);
		whatsAppButton.setOnClickListener(new WhatsAppShareListener(this));

		googlePlusButton = findViewById(R.id.google);
		googlePlusButton.setOnClickListener(new GooglePlusShareListener(this));

		facebookButton = findViewById(R.id.fb);
		facebookButton.setOnClickListener(new FacebookShareListener(this));

		instagramButton = findViewById(R.id.insta);
		instagramButton.setOnClickListener(new InstagramShareListener(this));

		topNameButton = findViewById(R.id.ivNomeTopo);
		topNameButton.setOnClickListener(new GoToMainListener(this));

		homeButton = findViewById(R.id.ivHome);
		homeButton.setOnClickListener(new GoToStartScreenListener(this));

	}

	class GenericShareListener implements View.OnClickListener {

		ViewImage activity;

		public GenericShareListener(ViewImage activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Wraps the path in a file URI and uses a wildcard MIME type, so the chooser offers
			// any app that accepts an ACTION_SEND stream.
			Uri uri = Uri.fromFile(new File(filePath));
			Intent share = new Intent(Intent.ACTION_SEND);

			share.setType("*/*");
			Log.w("---uri", uri + "");
			share.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(share, "Share Image Tutorial"));

		}
	}

	class WhatsAppShareListener implements View.OnClickListener {

		ViewImage activity;

		public WhatsAppShareListener(ViewImage activity) {
			this.activity = activity;
		}

		@SuppressLint("WrongConstant")
		@Override
		public void onClick(View v) {
			// Sends the stream plus a placeholder text extra to one fixed package through a
			// chooser, then looks that package up; the store page in the catch block opens only if
			// the lookup throws NameNotFoundException.
			PackageManager pkManager = getApplicationContext()
					.getPackageManager();
			try {
				/* share with Whatsapp, then check that it is installed */
				Uri uri = Uri.fromFile(new File(filePath));
				Intent sharingIntent = new Intent();
				sharingIntent.setAction(android.content.Intent.ACTION_SEND);
				sharingIntent.setPackage("com.whatsapp");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						"Text");
				sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
				sharingIntent.setType("*/*");
				sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(sharingIntent, "send"));
				Log.w("-dsfsd-----", uri + "");

				pkManager.getPackageInfo("com.whatsapp",
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				/*
				 * If Whatsapp is not installed, this code will open Google
				 * Play, so the user can download it from there
				 */
				Uri uri = Uri
						.parse("https://play.google.com/store/apps/details?id="
								+ "com.whatsapp" + "&hl=en");
				Intent j = new Intent(Intent.ACTION_VIEW, uri);
				// Starting an activity from the application context instead of an Activity
				// requires NEW_TASK, or the platform throws at startActivity.
				j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(j);
			}
		}

	}

	class GooglePlusShareListener implements View.OnClickListener {

		ViewImage activity;

		public GooglePlusShareListener(ViewImage activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {

			// Same flow as the previous listener, with a different fixed package used for both the
			// send intent and the store fallback.
			PackageManager pkManager = getApplicationContext()
					.getPackageManager();
			try {

				Uri uri = Uri.fromFile(new File(filePath));

				Intent sharingIntent = new Intent();
				sharingIntent.setAction(android.content.Intent.ACTION_SEND);
				sharingIntent.setPackage("com.google.android.apps.plus");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						"Text");
				sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
				sharingIntent.setType("*/*");
				sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(sharingIntent, "send"));
				Log.w("---dsfsd-----", uri + "");

				pkManager.getPackageInfo("com.google.android.apps.plus",
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				/*
				 * If Google Plus is not installed, this code will open Google
				 * Play, so the user can download it from there
				 */
				Uri uri = Uri
						.parse("https://play.google.com/store/apps/details?id="
								+ "com.google.android.apps.plus" + "&hl=en");
				Intent j = new Intent(Intent.ACTION_VIEW, uri);
				j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(j);
			}

		}

	}

	class FacebookShareListener implements View.OnClickListener {

		ViewImage activity;

		public FacebookShareListener(ViewImage activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {

			// Same flow again; only the target package name differs in the send intent and in the
			// store fallback.
			PackageManager pkManager = getApplicationContext()
					.getPackageManager();
			try {

				Uri uri = Uri.fromFile(new File(filePath));

				Intent sharingIntent = new Intent();
				sharingIntent.setAction(android.content.Intent.ACTION_SEND);
				sharingIntent.setPackage("com.facebook.katana");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						"Text");
				sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
				sharingIntent.setType("*/*");
				sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(sharingIntent, "send"));
				Log.w("---dsfsd-----", uri + "");

				pkManager.getPackageInfo("com.facebook.katana",
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				/*
				 * If facebook is not installed, this code will open Google Play,
				 * so the user can download it from there
				 */
				Uri uri = Uri
						.parse("https://play.google.com/store/apps/details?id="
								+ "com.facebook.katana" + "&hl=en");
				Intent j = new Intent(Intent.ACTION_VIEW, uri);
				j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(j);
			}

		}

	}

	class InstagramShareListener implements View.OnClickListener {

		ViewImage activity;

		public InstagramShareListener(ViewImage activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {

			// Unlike the other share listeners, this one declares a video MIME type and parses the
			// path string directly instead of wrapping it with Uri.fromFile.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("video/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(filePath));
			shareIntent.setPackage("com.instagram.android");
			// Only activities that handle the default category are returned. The first whose
			// package name starts with the target prefix becomes the explicit component, is
			// started, and the method returns, so the toast below shows only when nothing matches,
			// including when the list is empty.
			List<ResolveInfo> resInfoList = getPackageManager()
					.queryIntentActivities(shareIntent,
							PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resInfo : resInfoList) {
				if (resInfo.activityInfo.packageName
						.startsWith("com.instagram.android")) {
					shareIntent.setClassName(
							resInfo.activityInfo.packageName,
							resInfo.activityInfo.name);
					startActivity(shareIntent);
					return;
				}
			}
			Toast.makeText(ViewImage.this, "Instagram App is not installed",
					Toast.LENGTH_LONG).show();

		}

	}

	
	class GoToMainListener implements View.OnClickListener {

		ViewImage activity;

		public GoToMainListener(ViewImage activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Uses the stored activity reference rather than the enclosing instance; onCreate
			// passes this, so both are the same object.
			Intent i = new Intent(activity, MainActivity.class);
			activity.startActivity(i);

		}

	}

	class GoToStartScreenListener implements View.OnClickListener {

		ViewImage activity;

		public GoToStartScreenListener(ViewImage activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Launches the start screen on top of this activity, which is not finished here and so
			// remains beneath it.
			Intent i = new Intent(activity, StartScreenActivity.class);
			activity.startActivity(i);

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
