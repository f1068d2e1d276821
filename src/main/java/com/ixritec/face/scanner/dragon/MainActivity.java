/*
 * Runs a camera face scanner and result screen, with a second path for photos picked from the
 * gallery. Preview frames are decoded at most about every 100 ms, passed to the platform
 * FaceDetector, and one face is framed with corner brackets on an overlay. A shutter tap crops
 * that face, runs a five-second progress ring, then shows a random result image and text that can
 * be saved or shared. A picked photo is decoded in onActivityResult and searched in a background
 * task that tries four rotations and then four mirrored rotations. The needScan, uploadPhoto and
 * imageUploaded flags decide which path runs, and fpx, fpy, distance and cutface carry detection
 * results to the shutter handler.
 */
package com.ixritec.face.scanner.dragon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.FaceDetector;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKCaptchaDialog;
import com.vk.sdk.dialogs.VKShareDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own preview-surface, preview-frame, autofocus and accelerometer listener, so the
 * camera and sensor deliver straight into the fields below.
 */
public class MainActivity extends ActionBarActivity implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback, SensorEventListener {

    /**
     * Filled from string resources in onCreate, so these stay empty for any code that runs
     * earlier.
     */
    private String TAG = "";
    private String VK_ID = "";
    private String FOLDER = "";
    /**
     * The result appears WAITING + 200 = 5200 ms after the shutter tap, just after the progress
     * ring reaches 100 (100 steps of 50 ms after a 100 ms delay, which ends near 5100 ms).
     */
    private final int WAITING = 5000;
    /**
     * The loading overlay is hidden after this many milliseconds even when no interstitial has
     * loaded.
     */
    private final int AD_WAITING = 5000;
    private final int DIALOG_WAITING = 2000;
    /**
     * Snapshot of the finished result view made by sharePic; shareButtons writes it to disk or
     * hands it to VK.
     */
    private Bitmap bitmap = null;
    private Bitmap bbitmap = null;
    private Camera mCam;
    private SurfaceHolder mCamSH;
    private SurfaceView mCamSV;
    /**
     * Counts every preview frame; the watchdog compares it with old_watchdog to tell whether
     * frames are still arriving.
     */
    private long watchdog = 0;
    private long old_watchdog = 0;
    private boolean camInited = false;
    private String vk_text = "";
    private String vk_title = "";
    private String vk_link = "";
    /**
     * Face midpoints in pixels of cam_bmp or photo_bmp; they hold one entry because MAX_FACES is
     * 1.
     */
    private int[] fpx = null;
    private int[] fpy = null;
    private int[] fpx_eye = null;
    private int[] fpy_eye = null;
    /**
     * Half the side of the bracket square, set to eyesDistance * 1.5; the shutter crop also works
     * from it.
     */
    private float distance = 0;
    private float eyesdist = 0;
    /**
     * Faces found by the last detection, forced to MAX_FACES when positive; the shutter only acts
     * while it is above zero.
     */
    private int count = 0;
    /**
     * Gates frame processing, the tilt hint and the shutter; it is true only while the camera
     * screen is active.
     */
    private boolean needScan = false;
    /**
     * The result view side is the menu width divided by KS, e.g. 1100 / 1.1 = 1000 px.
     */
    private final float KS = 1.1f;
    private final int MAX_FACES = 1;
    private int state = 0;
    private int screen = 0;
    private boolean needStart = false;
    /**
     * Set every 100 ms by findUpdater and cleared by the next preview frame, so detection runs at
     * most about ten times a second.
     */
    private boolean startFlg = true;
    private boolean screenshot = false;
    private boolean checkPhoto = true;
    private RelativeLayout.LayoutParams lp = null;
    /**
     * Last face midpoint, or -1000 on both axes when the last detection found none.
     */
    private float ox = 0;
    private float oy = 0;
    private int DELTA = 20;
    private int w;
    private int h;
    /**
     * Preview JPEGs are decoded as RGB_565 because android.media.FaceDetector only accepts bitmaps
     * in that config.
     */
    BitmapFactory.Options options = new BitmapFactory.Options();
    /**
     * Starts on the back camera; onCreate switches to the front one when the device has more than
     * one camera.
     */
    private int currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Latest preview frame, rotated for portrait and scaled to the preview surface size so face
     * coordinates match the overlay view.
     */
    private Bitmap cam_bmp;
    private Bitmap vk_bitmap;
    private String result_str = "";
    /**
     * Limits the interstitials requested through WAStat after scans to three per activity
     * instance.
     */
    private int news_counter = 0;

    /**
     * Lets the interstitial show by itself only on its first load; later loads just wait for back
     * or repeat.
     */
    private boolean startAD = true;

    boolean previewing = false;
    /**
     * True while a gallery photo, not the camera, is the image source; preview frames and the tilt
     * hint are then ignored.
     */
    boolean uploadPhoto = false;
    /**
     * Set by onActivityResult and read by onResume, which starts the face search once the activity
     * is back in front.
     */
    boolean imageUploaded = false;

    private Sensor senAccelerometer;
    private SensorManager senSensorManager;

    private SharedPreferences sPref;
    private String statUrl = "";
    public InterstitialAd interstitial;
    public SendStat WAStat;
    DonutProgress donutProgress;

    private Handler watchdogHdl = new Handler();
    // Restarts the preview when no frames have arrived since the last check
    private Runnable watchdogRun = new Runnable() {
        @Override
        public void run() {
            // If scanning and no frame arrived since the last check 500 ms ago, surfaceCreated
            // reattaches the preview display and callback.
            if (needScan && old_watchdog == watchdog && mCamSH != null) {
                Log.d(TAG, "watchdog");
                surfaceCreated(mCamSH);
            }
            // The snapshot is only refreshed while scanning, so the first check after scanning
            // resumes compares against the older count.
            if (needScan) {
                old_watchdog = watchdog;
            }
            // Keeps polling every 500 ms until onPause removes the callback; onResume posts it
            // again.
            watchdogHdl.postDelayed(watchdogRun, 500);
        }
    };

    private int statId;

    /**
     * Square crop of the detected face, taken from the camera frame by the shutter handler or from
     * the gallery photo by setFacePhoto.
     */
    Bitmap cutface;
    private MediaPlayer end;

    ImageView start_scan;
    private MediaPlayer camera_click;

    private AlphaAnimation flashAnim;

    private Bitmap photo_bmp;
    private Bitmap photo_bmp_temp;


    /**
     * Result captions; the shutter picks one at random and uses the same index into rImages.
     */
    private String[] results;

    ArrayList<Integer> degrees;

    private File imageFile;

    /**
     * Drawable ids resolved from the res_images names; names that resolve to no resource are left
     * out.
     */
    private ArrayList<Integer> rImages;
    Timer timer;

    final Handler shotHdl = new Handler();
    /**
     * Runs WAITING + 200 ms after a shutter tap: hides the analysis view, replays the end sound
     * from the start, captures the result with sharePic, then bounces the result controls in with
     * start offsets of 0, 400, 600, 800, 1000 and 1200 ms.
     */
    final Runnable shotUpdater = new Runnable() {
        public void run() {
            findViewById(R.id.anal).setVisibility(View.INVISIBLE);
            timer.cancel();
            if (end.isPlaying()) {
                end.pause();
            }
            end.seekTo(0);
            end.start();
            sharePic();

            Animation animBounce_cutface = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);
            Animation animBounce_re = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);
            Animation animBounce_vk = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);
            Animation animBounce_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);
            Animation animBounce_sv = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);
            Animation animBounce_sh = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);
            animBounce_re.setStartOffset(400);
            animBounce_sv.setStartOffset(600);
            animBounce_vk.setStartOffset(800);
            animBounce_in.setStartOffset(1000);
            animBounce_sh.setStartOffset(1200);

            findViewById(R.id.mask2).startAnimation(animBounce_cutface);
            findViewById(R.id.repeat).startAnimation(animBounce_re);
            findViewById(R.id.gal).startAnimation(animBounce_sv);
            findViewById(R.id.vk).startAnimation(animBounce_vk);
            findViewById(R.id.in).startAnimation(animBounce_in);
            findViewById(R.id.share).startAnimation(animBounce_sh);
            // A missing or unparsable count stays 0. Example: stored "3" is written back as "4",
            // and since 4 is even and fewer than three ads were shown, an ad is requested after
            // DIALOG_WAITING.
            String sscanCnt = getVar("scanCnt");
            int scanCnt = 0;
            try {
                scanCnt = Integer.parseInt(sscanCnt);
            } catch (Exception e) {
            }
            setVar("scanCnt", String.valueOf(scanCnt + 1));
            Log.d(TAG, "scanCnt = " + String.valueOf(scanCnt));
            if ((scanCnt + 1) %2 == 0 && news_counter < 3)
            {
                news_counter++;
                WAStat.showAD(DIALOG_WAITING);
            }
        }
    };

    final Handler findHdl = new Handler();
    /**
     * Raises the screenshot flag every 100 ms for the activity's whole life; onDestroy stops the
     * loop.
     */
    final Runnable findUpdater = new Runnable() {
        public void run() {
            screenshot = true;
            findHdl.postDelayed(findUpdater, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
        setContentView(R.layout.activity_main);
        setTip();
        TAG = getResources().getString(R.string.log_tag);
        VK_ID = getResources().getString(R.string.vk_id);
        FOLDER = getResources().getString(R.string.folder);

        // First watchdog check after 100 ms; from then on it reschedules itself every 500 ms.
        watchdogHdl.postDelayed(watchdogRun, 100);
        senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        VKUIHelper.onCreate(this);
        VKSdk.initialize(sdkListener, VK_ID);
        // Store page link attached to VK posts as the shared link.
        vk_link = "https://play.google.com/store/apps/details?id=" + getPackageName();
        findViewById(R.id.info_anal).setVisibility(View.VISIBLE);

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.banner_inter));

        // Every id in testersId is registered as a test device on both the interstitial and the
        // banner request.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        String[] testers = getResources().getStringArray(R.array.testersId);
        for (int i=0; i<testers.length; i++) {
            adRequestBuilder.addTestDevice(testers[i]);
        }
        final AdRequest adRequest = adRequestBuilder.build();

        // A closed interstitial starts loading the next one at once, so back and repeat usually
        // find one ready.
        interstitial.setAdListener(new AdListener() {
            public void onAdClosed() {
                interstitial.loadAd(adRequest);
            }

            // The first loaded ad both ends the loading screen and is shown right away; startAD
            // stops that from happening again.
            public void onAdLoaded() {
                hideLoad();
                if (startAD == true) {
                    interstitial.show();
                    startAD = false;
                }
            }
        });
        interstitial.loadAd(adRequest);

        AdView adView = (AdView) findViewById(R.id.adVi);
        AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();
        for (int i=0; i<testers.length; i++) {
            adRequestBannerBuilder.addTestDevice(testers[i]);
        }
        final AdRequest adRequestBanner = adRequestBannerBuilder.build();
        adView.loadAd(adRequestBanner);

        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/MYRIADPROCOND.OTF");
        ((TextView)findViewById(R.id.menu_start_button)).setTypeface(tf);
        ((TextView)findViewById(R.id.menu_more_button)).setTypeface(tf);
        ((TextView)findViewById(R.id.topbar_text)).setTypeface(tf);
        ((TextView)findViewById(R.id.tip)).setTypeface(tf);
        ((TextView)findViewById(R.id.portrait_text)).setTypeface(tf);
        ((TextView)findViewById(R.id.tresult1)).setTypeface(tf);
        ((TextView)findViewById(R.id.tresult)).setTypeface(tf);

        // Fallback that ends the loading screen after AD_WAITING ms when no ad loads in time.
        Handler adHdl = new Handler();
        adHdl.postDelayed(new Runnable() {
            public void run() {
                hideLoad();
            }
        }, AD_WAITING);

        WAStat = new SendStat(this);
        WAStat.setDebug(true);
        WAStat.requestData();

        findHdl.post(findUpdater);

        // Both players are released in onDestroy; each replay pauses, rewinds to 0 and starts
        // again.
        end = MediaPlayer.create(this, R.raw.ok);
        camera_click= MediaPlayer.create(this, R.raw.camera_click);

        // Blinking "analyzing" label
        AlphaAnimation aa = new AlphaAnimation(0.5f, 1.0f);
        aa.setRepeatCount(Animation.INFINITE);
        aa.setRepeatMode(Animation.REVERSE);
        aa.setDuration(1000);
        findViewById(R.id.analyzing).startAnimation(aa);


        donutProgress = (DonutProgress) findViewById(R.id.donut_progress);

        // White flash that fades from opaque to clear in 200 ms and is then hidden by the
        // listener.
        flashAnim = new AlphaAnimation(1.0f, 0.0f);
        flashAnim.setDuration(200);
        flashAnim.setFillAfter(true);
        flashAnim.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.flash).setVisibility(View.INVISIBLE);
            }
        });



        results = getResources().getStringArray(R.array.q);

        rImages = new ArrayList<Integer>();
        String[] res_images = getResources().getStringArray(R.array.res_images);
        for(int i=0; i<res_images.length; i++) {
            // getIdentifier returns 0 for a name with no drawable, and such names are skipped.
            int result = getResources().getIdentifier(res_images[i], "drawable", getPackageName());
            if (result != 0)
            {
                rImages.add(result);
            }
        }


        // Order in which the gallery photo is rotated during the face search, first without and
        // then with mirroring.
        degrees = new ArrayList<Integer>();
        degrees.add(0);
        degrees.add(90);
        degrees.add(-90);
        degrees.add(180);

        // An empty listener makes the loading and menu overlays clickable, so taps stop there and
        // do not reach the views below.
        findViewById(R.id.loading).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // Opens the store app by its market scheme and falls back to the web page when no app
        // handles that scheme.
        findViewById(R.id.rate_menu).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });

        // Stops scanning before the picker opens; onActivityResult resumes the camera on cancel or
        // starts the photo path on success.
        findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findViewById(R.id.info_anal).setVisibility(View.INVISIBLE);
                needScan = false;
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), RESULT_LOAD_IMAGE);
            }
        });


        findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The shutter acts only while scanning, with a detected face, and with the button
                // fully opaque, which setFace or SearchFace set when a face is found.
                if (needScan == true && count > 0 && findViewById(R.id.photo).getAlpha() == 1) {
                    needScan = false;
                    // checkPhoto keeps the sound and flash to one per shot; it is set back to true
                    // a few lines below.
                    if (checkPhoto == true) {
                        if (camera_click.isPlaying()) {
                            camera_click.pause();
                        }
                        camera_click.seekTo(0);
                        camera_click.start();
                        checkPhoto = false;
                        View flash = findViewById(R.id.flash);
                        flash.setVisibility(View.VISIBLE);
                        flash.clearAnimation();
                        flash.startAnimation(flashAnim);
                    }

                    // Picks one result; the size checks leave the previous image or text in place
                    // when the index is beyond that list.
                    Random r = new Random();
                    int ind = r.nextInt(results.length);
                    if (rImages.size()>ind) {
                        ((ImageView) findViewById(R.id.catimg)).setImageResource(rImages.get(ind));
                    }
                    if (results.length>ind) {
                        ((TextView) findViewById(R.id.tresult)).setText(results[ind]);
                    }
                    // Camera crop: a square of side 3 * distance centred on the midpoint
                    // horizontally. Example: eyesDistance 60 gives distance 90 and side 270;
                    // midpoint (400, 500) gives left 265 and top 500 - 108 = 392. The box is
                    // clamped to the frame, so near an edge it shrinks instead of shifting.
                    if (uploadPhoto == false) {
                        float k = 3.0f;
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, 1);
                        lp.topMargin = (int) (fpy[0] - distance * 0.8 * k / 2);
                        lp.leftMargin = (int) (fpx[0] - distance * k / 2);
                        lp.height = (int) (distance * k);
                        lp.width = (int) (distance * k);
                        if (lp.topMargin < 0) {
                            lp.topMargin = 0;
                        }
                        if (lp.leftMargin < 0) {
                            lp.leftMargin = 0;
                        }
                        if (lp.topMargin + lp.height > cam_bmp.getHeight()) {
                            lp.height = cam_bmp.getHeight() - lp.topMargin;
                        }
                        if (lp.leftMargin + lp.width > cam_bmp.getWidth()) {
                            lp.width = cam_bmp.getWidth() - lp.leftMargin;
                        }
                        cutface = cam_bmp.createBitmap(cam_bmp, lp.leftMargin, lp.topMargin, lp.width, lp.height);
                    }
                    start_scan = (ImageView) findViewById(R.id.cutface_anal);
                    start_scan.setImageBitmap(cutface);
                    // The analysis container takes the current measured size of the face image, so
                    // the crop shows at the size the layout already gave that view.
                    int ssh = start_scan.getHeight();
                    int ssw = start_scan.getWidth();
                    findViewById(R.id.linear_anal).requestLayout();
                    findViewById(R.id.linear_anal).getLayoutParams().height = ssh;
                    findViewById(R.id.linear_anal).getLayoutParams().width = ssw;

                    findViewById(R.id.adLayout).setBackgroundResource(0);
                    findViewById(R.id.anal).setVisibility(View.VISIBLE);
                    checkPhoto = true;
                    // java.util.Timer runs on its own thread, so each step posts to the UI thread;
                    // progress climbs one unit every 50 ms and the timer stops itself at 100.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    donutProgress.setProgress(donutProgress.getProgress() + 1);
                                    if (donutProgress.getProgress() == 100) {
                                        timer.cancel();
                                    }
                                }

                            });
                        }
                    }, 100, 50);
                    ((ImageView) findViewById(R.id.cutface)).setImageBitmap(cutface);
                    findViewById(R.id.mask).setVisibility(View.VISIBLE);
                    findViewById(R.id.iv).setVisibility(View.INVISIBLE);
                    // The result screen follows 200 ms after the nominal wait, giving the progress
                    // ring time to finish.
                    shotHdl.postDelayed(shotUpdater, WAITING + 200);
                }
            }
        });


        // Starts scanning and sizes the result layout now, while the menu still has its measured
        // width.
        findViewById(R.id.menu_start).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                needScan = true;
                findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                findViewById(R.id.menu_inner).setVisibility(View.INVISIBLE);
                findViewById(R.id.iv).setVisibility(View.VISIBLE);
                screen = 0;
                state = 1;
                findViewById(R.id.adLayout).setBackgroundResource(R.drawable.black_background);
                makeScreen();
            }
        });

        // With a single camera the switch button is hidden and the back camera stays selected.
        View useOtherCamera = findViewById(R.id.useOtherCamera);
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras == 1) {
            Log.d(TAG, "Just one camera :((");
            useOtherCamera.setVisibility(View.INVISIBLE);
        } else {
            currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            useOtherCamera.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // stop the current camera
                    if (mCam != null) {
                        // The open camera is released first, since a second Camera.open would fail
                        // while it is held.
                        mCam.setPreviewCallback(null);
                        mCam.stopPreview();
                        mCam.release();
                        mCam = null;
                    }
                    // switch camera, from the current camera to the next one
                    if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    } else {
                        currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                    }
                    // open the selected camera
                    try {
                        // If opening fails mCam stays null, and surfaceCreated then only records
                        // the holder without starting a preview.
                        mCam = Camera.open(currentCameraId);
                    } catch (Exception e) {
                    }
                    surfaceCreated(mCamSH);
                }
            });
        }

        mCamSV = (SurfaceView) findViewById(R.id.surface_camera);
        mCamSH = mCamSV.getHolder();
        mCamSH.addCallback(this);
        // Push-buffer type is what older Android versions need for a camera preview surface.
        mCamSH.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        options.inPreferredConfig = Bitmap.Config.RGB_565;

        View vk = findViewById(R.id.vk);
        vk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareButtons("vk");
            }
        });

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareButtons("share");
            }
        });

        findViewById(R.id.in).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareButtons("in");
            }
        });

        findViewById(R.id.gal).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareButtons("save");
            }
        });

        findViewById(R.id.anal).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        findViewById(R.id.repeat).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                repeat();
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                repeat();
            }
        });

        findViewById(R.id.back2).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                repeat();
            }
        });

        findViewById(R.id.menu_more).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                moreTests();
            }
        });

    }

    /**
     * Sizes the result view from the menu width: size = width / KS. Example: width 1100 gives size
     * 1000, caption text of 80 px and 70 px, face margins of 130 and 110 px, and mask3 placed 1000
     * + 50 px plus the back2 height below the top.
     */
    private void makeScreen() {
        int size = (int) (findViewById(R.id.menu).getWidth() / KS);
        RelativeLayout.LayoutParams lpmask2 = (RelativeLayout.LayoutParams) findViewById(R.id.mask2).getLayoutParams();
        lpmask2.width = size;
        lpmask2.height = size;
        findViewById(R.id.mask2).setLayoutParams(lpmask2);
        Log.d("sizes",String.valueOf(size));
        ((TextView)findViewById(R.id.tresult1)).setTextSize(TypedValue.COMPLEX_UNIT_PX,((float)(size * 0.08)));
        ((TextView)findViewById(R.id.tresult)).setTextSize(TypedValue.COMPLEX_UNIT_PX,((float)(size * 0.07)));

        // The margins are edited on the face view's layout params and that same params object is
        // then applied to the result image view.
        RelativeLayout.LayoutParams cutfaceMask = ((RelativeLayout.LayoutParams) findViewById(R.id.cutface).getLayoutParams());
        cutfaceMask.topMargin = (int)(size*0.13);
        cutfaceMask.leftMargin = (int)(size*0.11);
        cutfaceMask.rightMargin = (int)(size*0.13);
        cutfaceMask.bottomMargin = (int)(size*0.11);
        findViewById(R.id.catimg).setLayoutParams(cutfaceMask);

        RelativeLayout.LayoutParams topMarginText = ((RelativeLayout.LayoutParams) findViewById(R.id.tresult1).getLayoutParams());
        topMarginText.topMargin = (int)(size*0.1);
        findViewById(R.id.tresult1).setLayoutParams(topMarginText);

        RelativeLayout.LayoutParams bottomMarginText = ((RelativeLayout.LayoutParams) findViewById(R.id.tresult).getLayoutParams());
        bottomMarginText.bottomMargin = (int)(size*0.09);
        findViewById(R.id.tresult).setLayoutParams(bottomMarginText);

        //First mask. Portrait and text on Portrait
        RelativeLayout.LayoutParams lpmask1 = (RelativeLayout.LayoutParams) findViewById(R.id.mask1).getLayoutParams();
        lpmask1.width = size;
        lpmask1.height = size;
        lpmask1.topMargin = 0;
        findViewById(R.id.mask1).setLayoutParams(lpmask1);

        RelativeLayout.LayoutParams lpmask3 = (RelativeLayout.LayoutParams) findViewById(R.id.mask3).getLayoutParams();
        // Puts mask3 below mask1, below half of the extra KS margin, and below the back2 button.
        lpmask3.topMargin = (int) (lpmask1.topMargin + lpmask1.height + ((KS - 1) * size) / 2 + findViewById(R.id.back2).getHeight());
        findViewById(R.id.mask3).setLayoutParams(lpmask3);
    }

    /**
     * Opens a publisher search in the store app, or on the store website if no app handles the
     * market scheme.
     */
    private void moreTests() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://search?q=pub:IxriTec")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/search?q=pub:IxriTec")));
        }
    }

    /**
     * Reads a string from this package's private preferences file; returns an empty string when
     * the key is missing or reading fails.
     */
    private String getVar(String key) {
        String s = "";
        try {
            sPref = getSharedPreferences("var_" + getPackageName(), MODE_PRIVATE);
            s = sPref.getString(key, "");
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Writes one string to the same preferences file; commit saves before returning, so a later
     * getVar sees the value.
     */
    private void setVar(String key, String val) {
        try {
            sPref = getSharedPreferences("var_" + getPackageName(), MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putString(key, val);
            ed.commit();
        } catch (Exception e) {
        }
    }


    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
    }

    /**
     * The camera is stopped and released here and reopened in onResume, so it is not held while
     * the activity is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        watchdogHdl.removeCallbacks(watchdogRun);
        senSensorManager.unregisterListener(this);
        if (mCam != null) {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }
    }

    /**
     * Reopens the camera chosen last; a failed open leaves mCam null and the watchdog cannot
     * restart the preview.
     */
    @Override
    public void onResume() {
        super.onResume();
        VKUIHelper.onResume(this);
        senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        try {
            mCam = Camera.open(currentCameraId);
        } catch (Exception e) {
        }
        // The old callback is removed before posting, so onResume never leaves two watchdog loops
        // running.
        watchdogHdl.removeCallbacks(watchdogRun);
        watchdogHdl.postDelayed(watchdogRun, 500);
        Log.d(TAG, "onResume()");

        // onActivityResult runs before onResume, so a picked photo's flag is already set here and
        // the search starts 500 ms later.
        if (imageUploaded) {
            imageUploadedHdl.postDelayed(imageUploadedRun, 500);
        }
    }

    /**
     * Stops the screenshot loop and frees both sound players; the watchdog was already stopped in
     * onPause.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        VKUIHelper.onDestroy(this);
        findHdl.removeCallbacks(findUpdater);
        end.release();
        camera_click.release();
    }

    /**
     * The hardware menu key is swallowed; all other keys keep their default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Inside the scanner or result screens back returns to the menu; on the menu it closes the
     * activity and shows a loaded interstitial.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.menu).getVisibility() == View.INVISIBLE) {
            repeat();
        } else {
            super.onBackPressed();
            if (interstitial != null && interstitial.isLoaded()) {
                interstitial.show();
            }
        }
    }

    /**
     * Reacts to VK session events: a captcha opens the captcha dialog, an expired token asks for
     * authorization again, and a new token retries the wall post.
     */
    private final VKSdkListener sdkListener = new VKSdkListener() {
        @Override
        public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            VKSdk.authorize(sMyScope);
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            // The 200 ms delay lets the authorization screen finish before the share dialog opens.
            vkHandler.postDelayed(vkRunnable, 200);
        }

        @Override
        public void onAcceptUserToken(VKAccessToken token) {
        }
    };

    /**
     * While scanning with the camera, a sideways reading above 5 m/s² shows the reset hint.
     * Example: x = 7 shows it, x = 2 hides it. Outside scanning the hint is hidden; in photo mode
     * it is left as it is.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        Sensor mySensor = sensorEvent.sensor;
        if (uploadPhoto != true) {
            if (needScan) {
                if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    float x = sensorEvent.values[0];
                    float y = sensorEvent.values[1];
                    float z = sensorEvent.values[2];
                    Log.d(TAG, String.valueOf(x) + "," + String.valueOf(y) + "," + String.valueOf(z));
                    if (Math.abs(x) > 5) {
                        findViewById(R.id.reset).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.reset).setVisibility(View.INVISIBLE);
                    }
                }
            }
            else
            {
                findViewById(R.id.reset).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Returns from any scan or result state to the menu: clears progress, the gallery image and
     * the overlay, dims the shutter, stops scanning and shows a ready interstitial after 500 ms.
     */
    private void repeat()
    {

        donutProgress.setProgress(0);
        findViewById(R.id.adLayout).setBackgroundResource(0);
        findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.image_gallery)).setImageResource(0);
        findViewById(R.id.image_gallery).setVisibility(View.INVISIBLE);

        setTip();


        uploadPhoto = false;
        imageUploaded = false;

        findViewById(R.id.mask).setVisibility(View.INVISIBLE);
        ((ImageView) findViewById(R.id.iv)).setImageBitmap(null);
        findViewById(R.id.photo).setAlpha(0.5f);
        findViewById(R.id.info_anal).setVisibility(View.VISIBLE);
        findViewById(R.id.menu).setVisibility(View.VISIBLE);
        findViewById(R.id.menu_inner).setVisibility(View.VISIBLE);
        needScan=false;

        Handler adHdl = new Handler();
        adHdl.postDelayed(new Runnable() {
            public void run() {
                if (interstitial != null && interstitial.isLoaded()) {
                    interstitial.show();
                }
            }
        }, 500);


        // Scrolling waits 10 ms so the result view has been laid out again before it jumps back to
        // the top.
        findViewById(R.id.mask).postDelayed(new Runnable() {
            public void run() {
                ((ScrollView) findViewById(R.id.mask)).fullScroll(ScrollView.FOCUS_UP);
            }
        }, 10);
    }

    /**
     * Shows a random tip; the tips array must hold at least one entry, since nextInt(0) throws.
     */
    private void setTip()
    {
        Random rnd = new Random();
        String[] tips = getResources().getStringArray(R.array.tips);
        ((TextView)findViewById(R.id.tip)).setText(tips[rnd.nextInt(tips.length)]);
    }

    /**
     * Sends the image and caption with ACTION_SEND. The first installed activity whose lower-cased
     * package name starts with the checked prefix gets the intent directly; with no match the
     * system chooser opens.
     */
    private void createInstagramIntent(Uri uri,String caption){
        final String type = "image/*";
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, caption);

        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> matches = pm.queryIntentActivities(share, 0);
        boolean sel = false;
        for (final ResolveInfo info : matches)
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.instagram.android")){
                share.setPackage(info.activityInfo.packageName);
                sel = true;
                break;
            }
        if (!sel)
            startActivity(Intent.createChooser(share, "Share to"));
        else
            startActivity(share);
    }

    /**
     * Sends the image and caption with ACTION_SEND and no chooser, so the system decides which app
     * handles it.
     */
    private void createShareIntent(Uri uri,String caption){
        final String type = "image/*";
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, caption);
        startActivity(share);
    }

    /**
     * The media scan broadcast makes the newly written file appear in gallery apps; a dialog then
     * confirms the save.
     */
    private void createGalleryIntent(Uri uri){
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        this.sendBroadcast(mediaScanIntent);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.saved));
        builder.setCancelable(true);
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Permissions requested whenever VK authorization is started.
     */
    private static final String[] sMyScope = new String[] {
            "wall",
            "photos",
            "nohttps"
    };

    private Handler vkHandler = new Handler();
    private Runnable vkRunnable = new Runnable() {
        @Override
        public void run() {
            postVKWall();
        }
    };

    /**
     * Opens the VK share dialog when a saved session wakes up; otherwise it starts authorization,
     * and the new-token callback calls this method again.
     */
    private void postVKWall() {
        if (!VKSdk.wakeUpSession()) {
            VKSdk.authorize(sMyScope);
        } else {
            VKShareDialog sh = new VKShareDialog();
            // The image is attached only when one was captured; text and link are posted either
            // way.
            if (vk_bitmap != null) {
                sh.setAttachmentImages(new VKUploadImage[]{ new VKUploadImage(vk_bitmap, VKImageParameters.pngImage())});
            }
            sh.setText(vk_text)
                    .setAttachmentLink(vk_title, vk_link)
                    .setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
                        @Override
                        public void onVkShareComplete(int postId) {
                        }

                        @Override
                        public void onVkShareCancel() {
                        }
                    }).show(getSupportFragmentManager(), "VK_SHARE_DIALOG");

        }
    }

    private static int RESULT_LOAD_IMAGE = 1;

    /**
     * Every result goes to the VK helper first, since its login screen also returns here. A picked
     * image is decoded as RGB_565 for FaceDetector; any other result, including a cancelled pick,
     * restarts the camera and scanning.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        VKUIHelper.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            // Get the cursor
            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            // Move to first row
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            Log.d("selectedImage",String.valueOf(selectedImage));
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            // A file path is used when the media column holds one; otherwise the content URI is
            // read directly.
            if (picturePath != null) {
                photo_bmp_temp = BitmapFactory.decodeFile(picturePath, opts);
            } else {
                // Cloud and document providers give no file path: the image is read from its URI.
                try {
                    InputStream in = getContentResolver().openInputStream(selectedImage);
                    photo_bmp_temp = BitmapFactory.decodeStream(in, null, opts);
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    photo_bmp_temp = null;
                }
            }
            // Only the flag is set here; onResume starts the search once the activity is visible
            // again.
            imageUploaded = true;
        } else {
            surfaceCreated(mCamSH);
            findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);
            uploadPhoto = false;
            imageUploaded = false;
            needScan=true;
        }
        Log.d("imageuploaded","imageuploaded");
    }


    private Handler imageUploadedHdl = new Handler();
    /**
     * Starts the gallery search: a progress dialog that cannot be dismissed, the camera views
     * hidden, and uploadPhoto set so preview frames stop feeding detection while SearchFace runs.
     */
    private Runnable imageUploadedRun = new Runnable() {
        @Override
        public void run() {


            Log.d("imageUploaded", String.valueOf(imageUploaded));

            if (imageUploaded) {

                progressD = new ProgressDialog(MainActivity.this);
                progressD.setMessage(getString(R.string.loading));
                progressD.show();
                progressD.setCancelable(false);


                findViewById(R.id.iv).setVisibility(View.INVISIBLE);
                findViewById(R.id.surface_camera).setVisibility(View.INVISIBLE);
                uploadPhoto = true;
                // false tells SearchFace that no face is known yet, so it must search.
                new SearchFace().execute(false);
            }
        }
    };


    /**
     * Called by the ad-load callback and by the AD_WAITING timer; whichever comes second changes
     * nothing further.
     */
    public void hideLoad() {
        View loading = findViewById(R.id.loading);
        if (loading != null) {
            loading.setVisibility(View.INVISIBLE);
            findViewById(R.id.menu_inner).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    /**
     * Also called by the watchdog, the camera switch and onActivityResult. With no open camera it
     * only records the holder; otherwise it reattaches the preview, sizes the surface and starts
     * the preview.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCam == null) {
            mCamSH = holder;
        }
        else
        {
            try {
                mCam.setPreviewDisplay(holder);
                mCam.setPreviewCallback(this);
            }
            catch(IOException e) {
                e.printStackTrace();
            }
            Camera.Size previewSize = mCam.getParameters().getPreviewSize();
            float aspect = (float)previewSize.width / previewSize.height;
            int previewSurfaceWidth = mCamSV.getWidth();
            int previewSurfaceHeight = mCamSV.getHeight();
            // Preview sizes are landscape, so portrait turns the display by 90 degrees and scales
            // height by the aspect ratio. Example: a 640x480 preview on a 1080 px wide surface
            // gives aspect 1.333 and height 1440.
            if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                try {
                    mCam.setDisplayOrientation(90);
                } catch (Exception e) {
                }
                w = previewSurfaceWidth;
                h = (int) (previewSurfaceWidth * aspect);
            } else {
                try {
                    mCam.setDisplayOrientation(0);
                } catch (Exception e) {
                }
                // In landscape the height is kept and the width scaled, e.g. 720 px high gives 960
                // px wide for a 4:3 preview.
                w = (int) (previewSurfaceHeight * aspect);
                h = previewSurfaceHeight;
            }
            lp = new RelativeLayout.LayoutParams(w, h);
            // The surface starts below the top bar, which must already be laid out for its height
            // to count.
            lp.topMargin = findViewById(R.id.topbar).getHeight();
            findViewById(R.id.surface_camera).setLayoutParams(lp);
            mCam.startPreview();
            camInited = true;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }

    /**
     * Counts every frame for the watchdog and processes one only when scanning with the camera and
     * the 100 ms flag is up. The NV21 frame is turned into a JPEG at quality 90 and decoded as
     * RGB_565.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        watchdog ++;
        if (needScan && screenshot && uploadPhoto != true) {


            screenshot=false;
            Camera.Parameters parameters = camera.getParameters();
            int width = parameters.getPreviewSize().width;
            int height = parameters.getPreviewSize().height;
            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            Rect rect = new Rect(0, 0, width, height);
            YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height, null);
            yuvimage.compressToJpeg(rect, 90, outstr);
            // In portrait the frame is turned 90 degrees to match the display; front camera frames
            // are also mirrored so they look like the on-screen preview.
            if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), 90.0f, false);
                } else {

                    cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), 90.0f, true);
                }
            } else {
                cam_bmp = BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options);
            }

            // Scaling to the surface size puts face coordinates in the overlay's pixels; before
            // the surface is measured the frame is skipped.
            if (mCamSV.getWidth()>0&&mCamSV.getHeight()>0)
            {
                cam_bmp = Bitmap.createScaledBitmap(cam_bmp,mCamSV.getWidth(),mCamSV.getHeight(),false);
                setFace();
            }
        }
    }

    /**
     * Mirroring is applied before rotation because preScale comes before postRotate in the matrix;
     * filtering smooths the result.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle, boolean flip)
    {
        Matrix matrix = new Matrix();
        if (flip) {
            matrix.preScale(-1, 1);
        }
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Detects one face in cam_bmp and draws corner brackets on a transparent overlay of the same
     * size. Each corner has two strokes of length distance / 2; e.g. midpoint (300, 400) with
     * distance 90 puts the top-left strokes from (210, 310) to (255, 310) and to (210, 355).
     */
    public void setFace() {
        if (needScan) {

            FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
            PointF midpoint = new PointF();
            int width = cam_bmp.getWidth(), height = cam_bmp.getHeight();
            count = 0;

            try {
                // A detector failure logs and returns at once, leaving count at 0, so the shutter
                // stays inactive.
                FaceDetector fd = new FaceDetector(width, height, MAX_FACES);
                count = fd.findFaces(cam_bmp, faces);
            }catch(Exception e){
                Log.e("face", "setFace(): " + e.toString());
                return;
            }
            Log.d(TAG, "face cnt " + String.valueOf(count));
            if (count > 0) {
                findViewById(R.id.info_anal).setVisibility(View.INVISIBLE);
                findViewById(R.id.photo).setAlpha(1);
                // count is set to MAX_FACES so the loop below walks the one slot the detector
                // filled.
                count = MAX_FACES;
                fpx = new int[count];
                fpy = new int[count];

                fpx_eye = new int[count * 2];
                fpy_eye = new int[count * 2];

                Bitmap bmOverlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmOverlay);
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);


                for (int i = 0; i < count; i++) {
                    try {
                        faces[i].getMidPoint(midpoint);

                        fpx[i] = (int)midpoint.x;
                        fpy[i] = (int)midpoint.y;
                        ox = fpx[i];
                        oy = fpy[i];
                        distance = faces[i].eyesDistance() * 1.5f;
                        paint.setStrokeWidth(4);
                        // Corner brackets around the detected face
                        canvas.drawLine(fpx[i] - distance, fpy[i] - distance, fpx[i] - distance / 2, fpy[i] - distance, paint);
                        canvas.drawLine(fpx[i] + distance / 2, fpy[i] - distance, fpx[i] + distance, fpy[i] - distance, paint);
                        canvas.drawLine(fpx[i] - distance, fpy[i] - distance, fpx[i] - distance, fpy[i] - distance / 2, paint);
                        canvas.drawLine(fpx[i] - distance, fpy[i] + distance / 2, fpx[i] - distance, fpy[i] + distance, paint);
                        canvas.drawLine(fpx[i] + distance, fpy[i] - distance, fpx[i] + distance, fpy[i] - distance / 2, paint);
                        canvas.drawLine(fpx[i] + distance, fpy[i] + distance / 2, fpx[i] + distance, fpy[i] + distance, paint);
                        canvas.drawLine(fpx[i] - distance, fpy[i] + distance, fpx[i] - distance / 2, fpy[i] + distance, paint);
                        canvas.drawLine(fpx[i] + distance / 2, fpy[i] + distance, fpx[i] + distance, fpy[i] + distance, paint);

                        Log.d(TAG, "face " + String.valueOf(fpx[i]) + ", " + String.valueOf(fpy[i]));
                    } catch (Exception e) {
                        Log.e(TAG, "setFace(): face " + i + ": " + e.toString());
                    }
                }
                ((ImageView) findViewById(R.id.iv)).setImageBitmap(bmOverlay);
                findViewById(R.id.iv).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.info_anal).setVisibility(View.VISIBLE);
                findViewById(R.id.iv).setVisibility(View.INVISIBLE);
                findViewById(R.id.photo).setAlpha(0.5f);
                // No face: the hint returns, the shutter is dimmed to 0.5 so its alpha check
                // fails, and the midpoint is parked off screen.
                ox = -1000;
                oy = -1000;
            }
        }
    }

    /**
     * Runs on SearchFace's background thread and touches only fields, never views. It crops the
     * face from photo_bmp with the same square as the shutter crop and returns true when a face is
     * found, so the shutter keeps this cutface while uploadPhoto is true.
     */
    public boolean setFacePhoto() {


            FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
            PointF midpoint = new PointF();
            int width = photo_bmp.getWidth(), height = photo_bmp.getHeight();
            count = 0;

            try {
                FaceDetector fd = new FaceDetector(width, height, MAX_FACES);
                count = fd.findFaces(photo_bmp, faces);
            }catch(Exception e){
                Log.e("face", "setFace(): " + e.toString());
                return false;
            }
            Log.d(TAG, "face cnt photo " + String.valueOf(count));
            // As in setFace, a positive count makes the loop visit only the first slot.
            if (count > 0) {
                count = MAX_FACES;
                fpx = new int[count];
                fpy = new int[count];

                for (int i = 0; i < count; i++) {
                    try {
                        faces[i].getMidPoint(midpoint);

                        fpx[i] = (int)midpoint.x;
                        fpy[i] = (int)midpoint.y;
                        ox = fpx[i];
                        oy = fpy[i];
                        distance = faces[i].eyesDistance() * 1.5f;


                        // Same box as the camera crop: side 3 * distance, top 0.8 of half a side
                        // above the midpoint, clamped to the photo edges.
                        float k = 3.0f;
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, 1);
                        lp.topMargin = (int) (fpy[0] - distance * 0.8 * k / 2);
                        lp.leftMargin = (int) (fpx[0] - distance * k / 2);
                        lp.height = (int) (distance * k);
                        lp.width = (int) (distance * k);
                        if (lp.topMargin < 0) {
                            lp.topMargin = 0;
                        }
                        if (lp.leftMargin < 0) {
                            lp.leftMargin = 0;
                        }
                        if (lp.topMargin + lp.height > photo_bmp.getHeight()) {
                            lp.height = photo_bmp.getHeight() - lp.topMargin;
                        }
                        if (lp.leftMargin + lp.width > photo_bmp.getWidth()) {
                            lp.width = photo_bmp.getWidth() - lp.leftMargin;
                        }

                        cutface = photo_bmp.createBitmap(photo_bmp, lp.leftMargin, lp.topMargin, lp.width, lp.height);
                        Log.d(TAG, "face " + String.valueOf(fpx[i]) + ", " + String.valueOf(fpy[i]));
                    } catch (Exception e) {
                        Log.e(TAG, "setFace(): face " + i + ": " + e.toString());
                    }
                }
                return true;
            }
            else {
                ox = -1000;
                oy = -1000;
                return false;
            }


    }

    /**
     * Draws two radius-10 circles on a copy of the bitmap at points eyesDistance / 2 left and
     * right of the face midpoint, on the midpoint's row, and shows the copy in the analysis image
     * view.
     */
    public void detectFaceBitmap(Bitmap myBitmap){

        FaceDetector.Face[] myFace = new FaceDetector.Face[MAX_FACES];
        FaceDetector myFaceDetect = new FaceDetector(myBitmap.getWidth(), myBitmap.getHeight(), MAX_FACES);
        int numberOfFaceDetected = myFaceDetect.findFaces(myBitmap, myFace);

        PointF myMidPoint = new PointF();

        Bitmap bmOverlayFace = Bitmap.createBitmap(myBitmap.getWidth(), myBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasFace = new Canvas(bmOverlayFace);
        canvasFace.drawBitmap(myBitmap, 0, 0, null);
        Paint myPaint = new Paint();
        myPaint.setColor(Color.WHITE);
        myPaint.setStrokeWidth(2);

        fpx_eye = new int[count * 2];
        fpy_eye = new int[count * 2];

        Log.d("numberOfFaceDetected",String.valueOf(numberOfFaceDetected));

        for(int i = 0; i < numberOfFaceDetected; i++){
            myFace[i].getMidPoint(myMidPoint);

            eyesdist = myFace[i].eyesDistance();

            // Both eye points share the midpoint's y; e.g. midpoint (200, 150) with eye distance
            // 60 gives (170, 150) and (230, 150).
            fpx_eye[i*2] = (int)(myMidPoint.x - eyesdist / 2.0f);
            fpy_eye[i*2] = (int)(myMidPoint.y);
            fpx_eye[i*2+1] = (int)(myMidPoint.x + eyesdist / 2.0f);
            fpy_eye[i*2+1] = (int)(myMidPoint.y);

            Log.d("eye_x",String.valueOf(fpx_eye[i*2]));
            Log.d("eye_y",String.valueOf(fpy_eye[i*2+1]));

            canvasFace.drawCircle(
                    fpx_eye[i*2],
                    fpy_eye[i*2],
                    10,
                    myPaint);
            canvasFace.drawCircle(
                    fpx_eye[i*2+1],
                    fpy_eye[i*2+1],
                    10,
                    myPaint);
        }

        ((ImageView)findViewById(R.id.cutface_anal)).setImageBitmap(bmOverlayFace);
    }

    /**
     * Captures the result view into bitmap while the sharing frame is shown, then restores the
     * normal frame, so saved and shared images carry the sharing frame.
     */
    public void sharePic(){
        ((ImageView)findViewById(R.id.ramka)).setImageResource(R.drawable.ramka_share);
        findViewById(R.id.mask2).setDrawingCacheEnabled(true);
        bitmap = Bitmap.createBitmap(findViewById(R.id.mask2).getDrawingCache());
        findViewById(R.id.mask2).setDrawingCacheEnabled(false);

        ((ImageView)findViewById(R.id.ramka)).setImageResource(R.drawable.ramka);



    }

    /**
     * The vk choice hands the captured image and texts to postVKWall. Every other choice writes
     * bitmap as a quality-80 JPEG named fs_ plus the current milliseconds into FOLDER under public
     * Pictures, then shares or registers that file; with no captured bitmap nothing happens.
     */
    public void shareButtons(String shareName){
        final String vkText = getString(R.string.post_desc);
        final String vkTitle = getString(R.string.post_title);
        final String sharerText = getString(R.string.post_title) + " " + getString(R.string.post_desc) + " " + getString(R.string.applink);
        // The sh choice shares the launcher icon in place of the captured result.
        if (shareName=="sh")
        {
            bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
        }
        if (shareName=="vk")
        {
            vk_bitmap = bitmap;
            vk_text = vkText;
            vk_title = vkTitle;
            postVKWall();
        }
        else if (bitmap != null) {
                File pictureFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/"+FOLDER+"/");
                // Creates the folder and any missing parents; if it already exists nothing
                // changes.
                pictureFolder.mkdirs();
                String fileName = "fs_"+String.valueOf(System.currentTimeMillis()) + ".jpg";
                imageFile = new File(pictureFolder, fileName);
            try {
                OutputStream fout = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                fout.flush();
                fout.close();
                if (shareName=="sh")
                {
                    createShareIntent(Uri.fromFile(imageFile),sharerText);
                }
                else if (shareName=="share") {
                    createShareIntent(Uri.fromFile(imageFile),sharerText);
                }
                else if (shareName=="in") {
                    createInstagramIntent(Uri.fromFile(imageFile),sharerText);
                }
                else if (shareName=="save") {
                    createGalleryIntent(Uri.fromFile(imageFile));
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created in imageUploadedRun and dismissed in SearchFace.onPostExecute.
     */
    ProgressDialog progressD;

    // Tries every rotation, then every mirrored rotation, until a face is found
    private class SearchFace extends AsyncTask<Boolean, Void, Boolean>
    {
        /**
         * A true argument skips the search. Otherwise up to eight tries run: 0, 90, -90 and 180
         * degrees plain, then the same mirrored, stopping at the first face. Example: a photo
         * stored upside down is found on the fourth try at 180 degrees.
         */
        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean facedetect = params[0];
            // An image that could not be decoded has no face to find.
            if (facedetect == false && photo_bmp_temp == null) {
                return false;
            }
            if (facedetect == false) {
                for (Integer degree: degrees) {
                    // Each try replaces photo_bmp, so after a hit it and cutface belong to the
                    // rotation that matched.
                    photo_bmp = RotateBitmap(photo_bmp_temp, degree, false);
                    facedetect = setFacePhoto();
                    if (facedetect) {
                        break;
                    }
                }
            }
            if (facedetect == false) {
                for (Integer degree: degrees) {
                    photo_bmp = RotateBitmap(photo_bmp_temp, degree, true);
                    facedetect = setFacePhoto();
                    if (facedetect) {
                        break;
                    }
                }
            }
            return facedetect;
        }

        @Override
        protected void onPostExecute(Boolean facedetect) {
            progressD.dismiss();
            imageUploaded = false;
            needScan=true;
            if (facedetect != false)
            {
                findViewById(R.id.image_gallery).setVisibility(View.VISIBLE);

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.found));
                builder.setCancelable(false);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                findViewById(R.id.photo).performClick();
                            }
                        });
                builder.create().show();

                findViewById(R.id.photo).setAlpha(1);

                ImageView imageGallery = (ImageView)findViewById(R.id.image_gallery);
                imageGallery.setImageBitmap(cutface);

            }
            else
            {
                // On a miss the camera view returns and uploadPhoto is cleared, so preview frames
                // feed detection again.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.notfound));
                builder.setCancelable(false);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
                findViewById(R.id.info_anal).setVisibility(View.VISIBLE);
                findViewById(R.id.photo).setAlpha(0.5f);
                ((ImageView)findViewById(R.id.image_gallery)).setImageResource(0);
                findViewById(R.id.image_gallery).setVisibility(View.INVISIBLE);

                findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);
                uploadPhoto = false;
            }

        }
    }


}
