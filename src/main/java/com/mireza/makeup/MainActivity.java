/*
 * Runs a photo flow that moves from a menu to a live camera preview, then into an image editor
 * fragment, and then to a save and share screen. setGameState switches between these screens and
 * records the current one in gameState. The camera is opened in onResume and CloseView, and
 * surfaceCreated attaches it to the SurfaceView, sizes the view and starts the preview.
 * onPreviewFrame turns one frame into a Bitmap each time the shutter is tapped and hands it to the
 * editor. A gallery pick in onActivityResult feeds the editor the same way. Each permission-gated
 * action goes through requestPermission and resultRequest, so it runs either right away or after
 * the grant arrives. showAd counts calls and picks which ad, if any, to show.
 */
package com.mireza.makeup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.mireza.editor.ImageEditor;
import com.mireza.editor.ImageEditorFragment;
import com.mireza.makeupphoto.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.wazzapps.sdk.WazzAdvertising;
import org.wazzapps.sdk.WazzTrackedActivity;

public class MainActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback, ImageEditorFragment.ImageEditorCallback, WazzTrackedActivity, UnityAd.UnityAdCallback {
	/**
	 * Preview surface size computed in surfaceCreated: w is the SurfaceView width and h is derived
	 * from the camera preview aspect ratio.
	 */
	private int w, h;
	private Camera mCam;
	private SurfaceView mCamSV;
	private SurfaceHolder mCamSH;
	private AlphaAnimation flashAnim;
	/**
	 * Last state passed to setGameState. Unknown values are stored as 0, and onBackPressed treats
	 * anything above 0 as "not on the menu".
	 */
	private int gameState = 0;
	/**
	 * Index into bgs.get(category) that is loaded when state 4 is entered with reset. It is set to
	 * -1 when the editor image comes from the gallery instead.
	 */
	private int choosed = 0;
	/**
	 * Per-category lists of image resource ids. onCreate adds one empty list for category 0, and
	 * bgs_small mirrors the same structure.
	 */
	private ArrayList<ArrayList<Integer>> bgs = new ArrayList<ArrayList<Integer>>();
	private ArrayList<ArrayList<Integer>> bgs_small = new ArrayList<ArrayList<Integer>>();
	private SharedPreferences sPref;
	private Bitmap cam_bmp, bitmap;
	/**
	 * Set by the shutter button and cleared by the next onPreviewFrame, so each tap captures
	 * exactly one frame.
	 */
	private boolean screenshot = false;
	private static final int SELECT_PICTURE = 1;
	private Share shareAll;
	public InterstitialAd interstitial;
	Handler adHdl, adShow;
	Runnable adRun, runAd;
	private WazzAdvertising wazzAdvertising;

	@Override
	public String getActivityName() {
		return "MainActivity";
	}

	public static SFun sFun;
	private int category = 0;
	private ImageEditorFragment bg = null;
	public static int choose = 1;
	BitmapFactory.Options options = new BitmapFactory.Options();

	public static UnityAd unityAd;
	/**
	 * Passed to Camera.open as the camera index. The switch button toggles it between the back and
	 * front facing values.
	 */
	private int currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

	/**
	 * Incremented by every showAd call, whether or not an ad is shown; its value decides which ad
	 * is tried.
	 */
	private int countGames = 0;

	/**
	 * Makes CreateChooser run only on the first onWindowFocusChanged call.
	 */
	private boolean catalogCreated = false;
	private int ON_PAGE = 9;
	private int IN_ROW = 3;
	private int currentpage = -1;
	/**
	 * Id to identify a camera permission request.
	 */
	private final int REQUEST_CAMERA = 1;
	/**
	 * Id to identify a write permission request.
	 */
	private final int REQUEST_WRITE = 2;

	/**
	 * The three request codes differ so that onRequestPermissionsResult can route a grant to the
	 * matching case in resultRequest.
	 */
	private final int REQUEST_READ = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		sFun = new SFun(this);

		setContentView(R.layout.activity_main);

		// With more than one camera the app starts on the front camera.
		if (Camera.getNumberOfCameras() > 1) currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

		// Create the interstitial.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getString(R.string.banner_inter));
		// Create ad request.
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		// Add a test device to show Test Ads
		final String[] testers = getResources().getStringArray(R.array.testersId);
		int i;
		// The same tester list is added to both the interstitial request and the banner request
		// below.
		for (i = 0; i < testers.length; i++)
			adRequestBuilder.addTestDevice(testers[i]);

		final AdRequest adRequest = adRequestBuilder.build();
		interstitial.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdClosed() {
				// Loads a fresh interstitial once the shown one closes, so a later showAd can find
				// one ready.
				interstitial.loadAd(adRequest);
			}
		});
		// Begin loading your interstitial.
		interstitial.loadAd(adRequest);

		wazzAdvertising = new WazzAdvertising(this);
		wazzAdvertising.loadAd();

		shareAll = new Share(this);

		// init and set listener
		unityAd = new UnityAd(this);
		// Registers this activity so that onOpenLock is called back.
		unityAd.setCallback(this);

		AdView adView = (AdView) this.findViewById(R.id.adVi);
		AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();

		for (i = 0; i < testers.length; i++)
			adRequestBannerBuilder.addTestDevice(testers[i]);

		AdRequest adRequestBanner = adRequestBannerBuilder.build();
		adView.loadAd(adRequestBanner);

		// Creates category 0, the index used as bgs.get(category) while category keeps its initial
		// value.
		bgs.add(new ArrayList<Integer>());
		bgs_small.add(new ArrayList<Integer>());

		// The flash overlay fades from opaque to transparent in 200 ms. fillAfter holds it at
		// alpha 0, and the listener then hides the view.
		flashAnim = new AlphaAnimation(1f, 0f);
		flashAnim.setDuration(200); // You can manage the blinking time with this parameter
		flashAnim.setFillAfter(true);
		flashAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.flash).setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		findViewById(R.id.shot).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only raises the flag; the capture happens in the next onPreviewFrame call.
				screenshot = true;
			}
		});

		findViewById(R.id.start_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setGameState(1);
			}
		});

		findViewById(R.id.menu).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Consumes every touch on the menu so it never reaches the views beneath it.
				return true;
			}
		});

		ImageView repeat = (ImageView) findViewById(R.id.repeat);
		repeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				setGameState(0);
				showAd();
			}
		});

		bg = (ImageEditorFragment) getSupportFragmentManager().findFragmentById(R.id.editor);
		bg.setCallback(this);

		// Save button
		ImageView save = (ImageView) findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// If the permission is already granted, the save runs at once. Otherwise
				// onRequestPermissionsResult runs it after the user grants it.
				if (requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE)) {
					resultRequest(REQUEST_WRITE);
				}
			}
		});

		// Instagram
		findViewById(R.id.instagram).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares the field bitmap, which is filled from the editor result when state 5 is
				// entered.
				shareAll.shareButtons(bitmap, "in", getString(R.string.post_title) + " " + getString(R.string.post_desc) + " " + getString(R.string.hash) + " " + getString(R.string.url));

			}
		});

		// VK
		ImageView vk = (ImageView) findViewById(R.id.vk);
		vk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareAll.shareButtons(bitmap, "vk", getString(R.string.post_desc) + " " + getString(R.string.hash) + " " + getString(R.string.url));
			}
		});

		// Share
		findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				shareAll.shareButtons(bitmap, "share", getString(R.string.post_title) + " " + getString(R.string.post_desc) + " " + getString(R.string.hash) + " " + getString(R.string.url));

			}
		});

		// More games
		findViewById(R.id.other).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				moreApps();
			}
		});

		// Choose from gallery
		findViewById(R.id.more_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (requestPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ)) {
					resultRequest(REQUEST_READ);
				}
			}
		});

		// Back to catalog
		findViewById(R.id.back2cat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing false returns to the editor with its current image instead of reloading
				// the catalog resource.
				setGameState(4, false);
				showAd();
			}
		});

		ImageView useOtherCamera = (ImageView) findViewById(R.id.useOtherCamera);

		// With a single camera the switch button is hidden and gets no listener.
		if (Camera.getNumberOfCameras() == 1) {
			Log.d("", "Just one camera :((");
			useOtherCamera.setVisibility(View.INVISIBLE);
		} else {
			useOtherCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The preview callback is cleared and the held camera released before the
					// other one is opened.
					if (mCam != null) {
						mCam.setPreviewCallback(null);
						mCam.stopPreview();
						mCam.release();
						mCam = null;
					}
					if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK)
						currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
					else
						currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
					// An open failure is swallowed, leaving mCam null, so surfaceCreated then
					// skips the preview setup.
					try {
						mCam = Camera.open(currentCameraId);
					} catch (Exception exception) {
					}

					// Reuses surfaceCreated on the existing holder to attach, size and start the
					// newly opened camera.
					surfaceCreated(mCamSH);

				}
			});
		}

		mCamSV = (SurfaceView) findViewById(R.id.surface_camera);
		mCamSH = mCamSV.getHolder();

		mCamSH.addCallback(this);
		mCamSH.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		findViewById(R.id.catlist).setKeepScreenOn(true);

		// Starts on the menu screen, which also resets the editor.
		setGameState(0);
	}

	private void showAd() {

		// Traced from countGames 0: even counts 0, 2, 6 and 10 try the interstitial, while 4, 8
		// and 12 try the WazzAdvertising ad. Odd counts show nothing, and an ad that is not ready
		// is simply skipped.
		if ((countGames % 4 == 0) && (countGames > 1)) {
			if (wazzAdvertising.isAdReady()) {
				wazzAdvertising.showAd();
			}
		} else {
			if ((countGames % 2 == 0) && interstitial != null && interstitial.isLoaded())
				interstitial.show();
		}
		countGames++;
	}

	/**
	 * Show application from Google Play
	 */
	private void moreApps() {

		// Tries the store app's market scheme first and falls back to the web store page if no
		// activity handles it.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://search?q=pub:ExamplePublisher")));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/search?q=pub:ExamplePublisher")));
		}
	}

	/**
	 * switch game state
	 *
	 * @param m - menu, game...
	 */
	private void setGameState(int m) {
		setGameState(m, true);

	}


	/**
	 * State 1 is the camera, 2 and 3 show and hide the catalog overlay, 4 is the editor and 5 is
	 * the final save screen. Any other value becomes 0, the menu. reset matters only for state 4.
	 */
	private void setGameState(int m, boolean reset) {
		switch (m) {
			case 1:
				// When the permission is already granted, resultRequest posts surfaceCreated 50 ms
				// later. That lets CloseView, called just below, open the camera first.
				if (requestPermission(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA)) {
					resultRequest(REQUEST_CAMERA);
				}
				findViewById(R.id.menu).setVisibility(View.INVISIBLE);
				findViewById(R.id.catlist).setVisibility(View.INVISIBLE);
				findViewById(R.id.editor_layout).setVisibility(View.INVISIBLE);
				findViewById(R.id.bbg).setVisibility(View.VISIBLE);
				if (Camera.getNumberOfCameras() > 1)
					findViewById(R.id.useOtherCamera).setVisibility(View.VISIBLE);
				else findViewById(R.id.useOtherCamera).setVisibility(View.INVISIBLE);
				CloseView();
				break;

			// States 2 and 3 only toggle the catalog over whatever screen is showing and change
			// nothing else.
			case 2:
				findViewById(R.id.catlist).setVisibility(View.VISIBLE);
				break;

			case 3:
				findViewById(R.id.catlist).setVisibility(View.INVISIBLE);
				break;
			case 4:
				if (reset) {
					// With reset, the editor loads resource bgs[category][choosed]. Category 5
					// passes false as the extra argument.
					if (category == 5)
						bg.addImageResource(bgs.get(category).get(choosed), false);
					else bg.addImageResource(bgs.get(category).get(choosed));
				}
				findViewById(R.id.editor_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.bbg).setVisibility(View.INVISIBLE);
				findViewById(R.id.menu).setVisibility(View.INVISIBLE);
				findViewById(R.id.catlist).setVisibility(View.INVISIBLE);
				findViewById(R.id.saveMenu).setVisibility(View.INVISIBLE);
				bg.setEditorMode(ImageEditor.Mode.EDIT);
				break;
			case 5:
				findViewById(R.id.bbg).setVisibility(View.INVISIBLE);
				findViewById(R.id.saveMenu).setVisibility(View.VISIBLE);
				bg.setEditorMode(ImageEditor.Mode.FINAL);
				// Captures the editor's final image, which the save and share buttons use.
				bitmap = bg.getResult();
				showAd();
				break;
			default:
				findViewById(R.id.editor_layout).setVisibility(View.INVISIBLE);
				findViewById(R.id.catlist).setVisibility(View.VISIBLE);
				findViewById(R.id.menu).setVisibility(View.VISIBLE);
				// Normalizes unknown states so gameState never holds a value outside 0 to 5.
				m = 0;
				bg.reset();
		}
		this.gameState = m;

	}

	/**
	 * The editor's callbacks map to states: add shows the catalog (2), done goes to the save
	 * screen (5), and undone goes back to the editor without reloading (4).
	 */
	@Override
	public void ImageEditorAdd() {
		setGameState(2);
	}

	@Override
	public void ImageEditorDone() {
		setGameState(5);
	}

	@Override
	public void ImageEditorUnDone() {
		setGameState(4, false);
	}

	@Override
	public void ImageEditorBack() {
		// Returns to the menu only if the user confirms with yes; no just dismisses the dialog.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("")
				.setMessage(R.string.really_quit)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								setGameState(0);
								showAd();
							}

						})
				.setNegativeButton(R.string.no, null).show();
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		if (!catalogCreated) {
			catalogCreated = true;
			CreateChooser(bgs, bgs_small, (RelativeLayout) findViewById(R.id.tlist));
		}
	}

	private void CreateChooser(ArrayList<ArrayList<Integer>> items, ArrayList<ArrayList<Integer>> sitems, RelativeLayout v) {
	}

	// Called when an image is picked from the gallery or another activity returns.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Share sees the result first, and only when it returns 1 is the result passed to the
		// superclass.
		if (shareAll.activityResultVK(requestCode, resultCode, data) == 1)
			super.onActivityResult(requestCode, resultCode, data);

		// A result other than RESULT_OK from anything but the gallery picker (a share coming back)
		// reopens the camera and goes to the save menu; a cancelled picker leaves the screen as it is.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == SELECT_PICTURE) {
				Uri selectedImage = data.getData();
				String picturePath = SFun.getPath(this, selectedImage);

				// Reads the picked image's orientation in degrees, which the matrix then applies.
				int rotateImage = SFun.getCameraPhotoOrientation(this, selectedImage, picturePath);

				Matrix matrix = new Matrix();
				matrix.postRotate(rotateImage);
				findViewById(R.id.menu).setVisibility(View.INVISIBLE);
				findViewById(R.id.catlist).setVisibility(View.VISIBLE);
				Bitmap picture = BitmapFactory.decodeFile(picturePath);
				// createBitmap with the rotation matrix and filtering gives an upright copy. For
				// example, a 90 degree turn makes 4000x3000 into 3000x4000.
				bg.addImageBitmap(Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true), false);
				// -1 marks the editor image as not coming from the catalog.
				choosed = -1;
				// reset false keeps the gallery bitmap just added instead of loading a catalog
				// resource.
				setGameState(4, false);

			}
		} else if (requestCode != SELECT_PICTURE) {
			CloseView();
			surfaceCreated(mCamSH);
			setGameState(5);
		}
	}


	/**
	 * Hides the save menu, shows the shutter and opens the current camera with the preview display
	 * and callback attached. The preview itself is started later by surfaceCreated, and open
	 * failures are swallowed.
	 */
	private void CloseView() {
		findViewById(R.id.saveMenu).setVisibility(View.INVISIBLE);
		findViewById(R.id.shot).setVisibility(View.VISIBLE);
		if (Camera.getNumberOfCameras() > 1)
			findViewById(R.id.useOtherCamera).setVisibility(View.VISIBLE);
		try {
			mCam = Camera.open(currentCameraId);
			if (mCam != null) {
				mCam.setPreviewDisplay(mCamSH);
				mCam.setPreviewCallback(this);
			}
		} catch (Exception exception) {

		}
	}

	@Override
	public void onBackPressed() {

		// Back from any non-menu state returns to the menu and may show an ad; on the menu it does
		// the default back action.
		if (gameState > 0) {
			setGameState(0);
			showAd();
		} else super.onBackPressed();

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("state", "OnPause");

		// Clearing the callback before stopping and releasing means no frame is delivered to a
		// released camera; mCam is then nulled for later checks.
		if (mCam != null) {
			mCam.setPreviewCallback(null);
			mCam.stopPreview();
			mCam.release();
			mCam = null;
		}

		// Removes any pending ad runnables if their handlers were created.
		if (adShow != null) adShow.removeCallbacks(runAd);
		if (adHdl != null) adHdl.removeCallbacks(adRun);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("state", "onResume");

		unityAd.onResume();

		// Reopens the camera; the preview is attached later by surfaceCreated when the surface is
		// created.
		try {
			mCam = Camera.open(currentCameraId);
		} catch (Exception exception) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the menu key and passes all other keys on.
		if (keyCode == KeyEvent.KEYCODE_MENU) return true;
		else return super.onKeyDown(keyCode, event);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {

	}

	/**
	 * Also called directly after a camera switch, a permission grant and a returning share intent.
	 * An IOException is only printed, and sizing and startPreview still run.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (mCam != null) {
				mCam.setPreviewDisplay(holder);
				mCam.setPreviewCallback(this);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (mCam != null) {
			Camera.Parameters parameters = mCam.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			// Preview sizes are usually wider than tall. With 640x480 the ratio is 1.333, so in
			// portrait a 720 px wide view gets h = 960. In landscape it gets 720 / 1.333 = 540.
			float aspectRatio = (float) size.width / size.height;

			w = mCamSV.getWidth();
			h = mCamSV.getHeight();
			if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				mCam.setDisplayOrientation(90);
				w = mCamSV.getWidth();
				h = (int) (w * aspectRatio);
			} else {
				mCam.setDisplayOrientation(0);
				w = mCamSV.getWidth();
				h = (int) (w / aspectRatio);
			}

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
			// Sets both the buffer size and the layout size so the view takes the computed height.
			mCamSV.getHolder().setFixedSize(w, h);
			mCamSV.setLayoutParams(lp);

			mCam.startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * The frame bytes are decoded as NV21 and compressed to JPEG at quality 100, which
	 * BitmapFactory then decodes.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (screenshot) {
			screenshot = false;
			Camera.Parameters parameters = camera.getParameters();
			int width = parameters.getPreviewSize().width;
			int height = parameters.getPreviewSize().height;

			ByteArrayOutputStream outstr = new ByteArrayOutputStream();
			Rect rect = new Rect(0, 0, width, height);
			YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height, null);
			yuvimage.compressToJpeg(rect, 100, outstr);

			if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				// In portrait the frame is rotated 90 degrees. The front camera is also mirrored,
				// so the capture matches what the preview showed.
				if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK)
					cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), 90f, false);
				else
					cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), 90f, true);

			} else {
				cam_bmp = BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size());
			}

			// Scales to the SurfaceView only when it has been measured, with no filtering;
			// otherwise the decoded size is kept.
			if (mCamSV.getWidth() > 0 && mCamSV.getHeight() > 0)
				cam_bmp = Bitmap.createScaledBitmap(cam_bmp, mCamSV.getWidth(), mCamSV.getHeight(), false);

			bg.addImageBitmap(cam_bmp, false);
			// reset false keeps the captured frame in the editor rather than loading a catalog
			// resource.
			setGameState(4, false);
			showAd();

			ImageView flash = (ImageView) findViewById(R.id.flash);
			flash.setVisibility(View.VISIBLE);
			flash.clearAnimation();
			flash.startAnimation(flashAnim);
		}
	}


	/**
	 * preScale mirrors horizontally before postRotate turns the image. createBitmap returns a new
	 * bitmap with the rotated bounds, so 640x480 turned 90 degrees becomes 480x640.
	 */
	public static Bitmap RotateBitmap(Bitmap source, float angle, boolean flip) {
		Matrix matrix = new Matrix();
		if (flip) matrix.preScale(-1, 1);
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	@Override
	public void onOpenLock() {
		// Stores "1" under "choose" plus the static choose, for example the key "choose1", and
		// then reinitializes the editor views.
		sFun.setVar("choose" + choose, "1");
		if (bg != null) bg.initViews();
	}

	/**
	 * Checks the first of the given permissions and requests them if it is not granted.
	 *
	 * @return true if the permission is already granted
	 */
	private boolean requestPermission(String[] permission, int permissionId) {

		// Only permission[0] is checked, but the whole array is requested. A false return means
		// the answer arrives later in onRequestPermissionsResult.
		boolean goodPermission = false;

		if (ActivityCompat.checkSelfPermission(this, permission[0])
				== PackageManager.PERMISSION_GRANTED) {
			goodPermission = true;
		} else {
			// Permission has not been granted yet. Request it directly.
			ActivityCompat.requestPermissions(this, permission, permissionId);
		}

		return goodPermission;

	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {

		// Only the three codes here are handled. A grant runs the pending action and then shows a
		// toast, while a denial only shows a toast.
		if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_WRITE || requestCode == REQUEST_READ) {
			// Check if the only required permission has been granted
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				resultRequest(requestCode);
				// Permission has been granted, the requested action has been run
				Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.permission_notgranted, Toast.LENGTH_SHORT).show();
			}

		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	/**
	 * Start the camera preview, save the result or open the file chooser.
	 *
	 * @param requestCode - code of action
	 */
	private void resultRequest(int requestCode) {
		switch (requestCode) {
			case REQUEST_CAMERA:
				// permission has been granted, continue as usual
				final Handler handler = new Handler();
				// The 50 ms delay lets CloseView, which setGameState calls right after this, open
				// and attach the camera before surfaceCreated starts the preview.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						surfaceCreated(mCamSH);
					}
				}, 50);
				break;
			case REQUEST_WRITE:
				// Saves the current bitmap through Share with empty text.
				shareAll.shareButtons(bitmap, "save", "");
				break;
			case REQUEST_READ:
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// The chooser's result returns to onActivityResult with SELECT_PICTURE, where the
				// picked image goes to the editor.
				startActivityForResult(Intent.createChooser(intent, "Select Picture"),
						SELECT_PICTURE);
				break;
		}
	}

}
