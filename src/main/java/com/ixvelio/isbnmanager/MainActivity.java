/*
 * Scans book ISBNs with the camera and hands the result back to the activity that started it.
 * CameraX preview and analysis use cases feed frames to a text-recognition processor, which
 * reports recognized strings through onObjectDetected. The first string that looks like an ISBN is
 * normalized to 13 or 10 characters and checked against its check digit. When the launching
 * intent's "cmd" extra equals CMD_PARAM_COMPLETE, an accepted ISBN is returned at once; otherwise
 * it is shown with confirm and reload buttons. The static SharedPreferences sp holds the torch and
 * sound switches, dialog counters, message-check dates and an ad counter, and onCreate uses them
 * to pick a startup dialog and load a banner ad.
 */
package com.ixvelio.isbnmanager;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import androidx.camera.core.impl.utils.futures.FutureCallback;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;

import com.ixvelio.isbnmanager.camera.CameraXViewModel2;
import com.ixvelio.isbnmanager.camera.GraphicOverlay;
import com.ixvelio.isbnmanager.camera.VisionImageProcessor;
import com.ixvelio.isbnmanager.camera.textdetector.TextRecognitionProcessor2;
import com.ixvelio.isbnmanager.preference.PreferenceUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Serves as its own drawer-menu listener, permission-result callback, loader callback for the
 * message list, and detection listener for the text processor.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
ActivityCompat.OnRequestPermissionsResultCallback, LoaderManager.LoaderCallbacks<ArrayList<LinkedHashMap<String,Object>>>
        , TextRecognitionProcessor2.BarcodeDetectorListener{
    private static final String TAG = "MainActivity";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not check it.
     */
    private static final int PERMISSION_REQUESTS = 1;

    /**
     * The only model name bindAnalysisUseCase accepts; any other selectedModel makes processor
     * creation fail and the activity finish as cancelled.
     */
    private static final String TEXT_RECOGNITION = "Text Recognition";

    /**
     * Assigned in onCreate before setPreferenceDefault, initEtc and every handler that reads it;
     * being static, it outlives this activity instance.
     */
    static SharedPreferences sp;
    /**
     * Loader id; onCreateLoader and onLoadFinished ignore any other id.
     */
    private final int LOADER_ID_MESSAGE = 2;

    /**
     * The torch and sound switches are stored as strings using the three values below, not as
     * booleans.
     */
    private final String PREF_FLASHLIGHT_SW = "ini_value_flashlight";
    private final String PREF_SOUND_SW = "ini_value_sound";
    private final String PREF_EVALUATE_SHOW = "EVALUATE_SHOW";
    private final String PREF_HELP_SHOW = "HELP_VIEW";
    private final String PREF_MSG_DATE_CHK = "MSG_DATE_CHK";
    private final String PREF_MSG_DATE_SAVE = "MSG_DATE_SAVE";

    /**
     * "0" means the key was never written; setPreferenceDefault replaces it, so the torch starts
     * off and sound starts on.
     */
    private final String PREF_NOSET = "0";
    private final String PREF_OFF = "1";
    private final String PREF_ON = "2";

    /**
     * Value of the "cmd" extra that makes setOcrResult finish with the ISBN immediately, skipping
     * the confirm screen.
     */
    private final String CMD_PARAM_COMPLETE = "1";

    private PreviewView previewView;
    private GraphicOverlay graphicOverlay;

    private ProcessCameraProvider cameraProvider;
    private Preview previewUseCase;
    private ImageAnalysis analysisUseCase;
    private VisionImageProcessor imageProcessor;
    /**
     * Set when the analysis use case is rebuilt, so the first frame after it updates the overlay's
     * source size and flip; cleared after that frame.
     */
    private boolean needUpdateGraphicOverlayImageSourceInfo;

    /**
     * Camera returned by binding the analysis use case; while it is null, hasFlashUnit returns
     * false and setFlash does nothing.
     */
    private Camera mCamera;

    private LoaderManager manager = null;

    private CameraSelector cameraSelector;
    private String selectedModel = TEXT_RECOGNITION;
    private int lensFacing = CameraSelector.LENS_FACING_BACK ;
    static Handler settingChangedHandler = new Handler();
    static Runnable runable = new Runnable() {
        @Override
        public void run() {
        }
    };

    private ImageButton mBtnReload;
    private ImageButton mBtnConfirm;
    private ImageButton mBtnLight;
    private ImageButton mBtnGoback;
    private TextView mTvTop;
    private TextView mTvIsbn;

    private Sound sound;

    /**
     * Holds the "cmd" extra from the launching intent; onCreate turns a missing extra into "", so
     * it is never null afterwards.
     */
    private String mCmd = "";
    /**
     * Last accepted ISBN; initDisplay clears it and complete sends it as SCAN_RESULT.
     */
    private String mResultISBN = "";

    /**
     * Request code for SettingActivity; onActivityResult only forwards to super.
     */
    private static final int REQUEST_SETTING = 3;

    private static final String STATE_SELECTED_MODEL = "selected_model";
    private static final String STATE_LENS_FACING = "lens_facing";

    /**
     * Amount added to the stored ad counter for each accepted ISBN.
     */
    public static final int ADV_INC_SUCCESS = 1;
    private static final int ADV_SHOW_COUNT = 50;

    /**
     * Number of counted launches before showEveluatePlease shows its dialog and resets the count.
     */
    private final int EVALUATE_NEXT = 500;

    private AdView mAdView;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Bundle.getString returns null when the key is absent, so the next check normalizes that
        // case to "" as well.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCmd = extras.getString("cmd");
        }else{
            mCmd = "";
        }
        if (mCmd == null){mCmd = "";}

        // Must run before setPreferenceDefault, initEtc and any click handler, all of which read
        // sp.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        settingChangedHandler.post(runable);

        manager = getLoaderManager();
        setPreferenceDefault();

        // Views are looked up before camera setup because binding the analysis use case calls
        // initDisplay, which uses them.
        getDisplayItemId();

        initCamera(savedInstanceState);

        // Only the permissions still missing are requested; onRequestPermissionsResult binds the
        // camera once all are granted.
        if (!allPermissionsGranted()) {
            getRuntimePermissions();
        }

        sound = new Sound(this, 1, AudioManager.STREAM_MUSIC, 0);

        // initEtc picks which startup dialog, if any, appears; initAdView then loads the banner.
        initEtc();
        initAdView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds on every resume; it does nothing until the camera provider has been delivered to
        // initCamera's observer.
        bindAllCameraUseCases();
        if (mAdView != null) {
            mAdView.resume();
        }
    }
    @Override
    protected void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
        // The processor is stopped after super.onPause; bindAnalysisUseCase creates a new one on
        // the next resume.
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
    }
    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // initCamera reads these two values back when the activity is recreated.
        bundle.putString(STATE_SELECTED_MODEL, selectedModel);
        bundle.putInt(STATE_LENS_FACING, lensFacing);
    }
    @Override
    public void onObjectDetected(final ArrayList<String> data) {
        // Detection and the torch are paused while the candidate is examined, so overlapping
        // results are not handled.
        imageProcessor.detectStop();
        setFlash(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean ret = false;
                String cmpStr = "";

                // Takes the first string that starts with 978 or 491 and has at least 10
                // characters, or starts with ISBN and has at least 10 characters after the prefix
                // once hyphens and spaces are removed. For example, "ISBN 4-06-12" leaves "40612",
                // only 5 characters, so it is skipped.
                for (String str : data) {
                    if ((str.startsWith("978") || str.startsWith("491")) && str.length() >= 10){
                        cmpStr = str;
                        break;
                    }else if(str.startsWith("ISBN") &&
                            str.substring(4).replace("-","").replace(" ","").length()
                                    >= 10){
                        cmpStr = str;
                        break;
                    }
                }
                if (cmpStr.length() > 0) {
                    ret = setOcrResult(cmpStr);
                }

                // On success the processor stops for good until reload rebinds it; otherwise
                // detection resumes and the torch goes back to the saved switch.
                if (ret){
                    imageProcessor.stop();
                }else{
                    imageProcessor.detectStart();
                    Boolean windSw = sp.getString(PREF_FLASHLIGHT_SW,PREF_OFF).equals(PREF_ON);
                    setFlash(windSw);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Only settings is started for a result; the drawer is closed and true returned for every
        // item, including unknown ones.
        switch (item.getItemId()) {
            case R.id.nav_settings:
                Intent i = new Intent(this, SettingActivity.class);
                startActivityForResult(i,REQUEST_SETTING);
                break;
            case R.id.nav_faq:
                Intent f = new Intent(this, FaqActivity.class);
                startActivity(f);
                break;
            case R.id.nav_privacypolicy:
                Intent p = new Intent(this, PrivacyPolicyActivity.class);
                startActivity(p);
                break;
            case R.id.nav_about_app:
                createAboutApp();
                break;
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the permissions declared in the package manifest; none declared, or any lookup
     * failure, yields an empty array, and allPermissionsGranted then returns true.
     */
    private String[] getRequiredPermissions() {
        try {
            PackageInfo info =
                    this.getPackageManager()
                            .getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] ps = info.requestedPermissions;
            if (ps != null && ps.length > 0) {
                return ps;
            } else {
                return new String[0];
            }
        } catch (Exception e) {
            return new String[0];
        }
    }

    private boolean allPermissionsGranted() {
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }

    private void getRuntimePermissions() {
        List<String> allNeededPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                allNeededPermissions.add(permission);
            }
        }

        // Nothing is requested when every declared permission is already granted.
        if (!allNeededPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
        }
    }
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "Permission granted!");
        if (allPermissionsGranted()) {
            bindAllCameraUseCases();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    private static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission granted: " + permission);
            return true;
        }
        Log.i(TAG, "Permission NOT granted: " + permission);
        return false;
    }

    @Override
    public Loader<ArrayList<LinkedHashMap<String, Object>>> onCreateLoader(int i, @Nullable Bundle bundle) {
        if(i != LOADER_ID_MESSAGE){
            return null;
        }
        String param = bundle.getString("url") + "&key=0";
        //Loaderでデータを取得する場合
        MsgHttpAsyncLoader loader = new MsgHttpAsyncLoader(this,param);
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ArrayList<LinkedHashMap<String, Object>>> loader, ArrayList<LinkedHashMap<String, Object>> data) {
        if (loader.getId() != LOADER_ID_MESSAGE) {return;}
        if (data == null || !(data.size() > 0)){return;}
        for (LinkedHashMap<String, Object> s: data) {
            if (s.size() == 1){continue;}

            // 未表示のメッセージがあれば表示する
            String curMsgDate = sp.getString(PREF_MSG_DATE_SAVE,"");
            String newMsgDate = (String) s.get("date");
            if (convertDateToInt(curMsgDate) < convertDateToInt(newMsgDate)){

                SharedPreferences.Editor editor = sp.edit();
                editor.putString(PREF_MSG_DATE_SAVE, newMsgDate);
                editor.apply();

                Intent i = new Intent(this, InterMessageActivity.class);
                i.putExtra("url", (String) s.get("url"));
                startActivity(i);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ArrayList<LinkedHashMap<String, Object>>> loader) {

    }

    /**
     * Writes a default only for a switch still at PREF_NOSET, so a user's earlier choice is kept.
     */
    private void setPreferenceDefault(){
        if (sp.getString(PREF_FLASHLIGHT_SW,PREF_NOSET).equals(PREF_NOSET)){
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(PREF_FLASHLIGHT_SW, PREF_OFF);
            editor.apply();
        }
        if (sp.getString(PREF_SOUND_SW,PREF_NOSET).equals(PREF_NOSET)){
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(PREF_SOUND_SW,PREF_ON);
            editor.apply();
        }
    }

    /**
     * A missing preview or overlay is only logged; later code uses these views without null
     * checks.
     */
    private void getDisplayItemId(){
        previewView = findViewById(R.id.preview_view);
        if (previewView == null) {
            Log.d(TAG, "previewView is null");
        }
        graphicOverlay = findViewById(R.id.graphic_overlay);
        if (graphicOverlay == null) {
            Log.d(TAG, "graphicOverlay is null");
        }

        mBtnReload = findViewById(R.id.btnReload);
        mBtnConfirm= findViewById(R.id.btnConfirm);
        mBtnLight= findViewById(R.id.btnLight);
        mBtnGoback= findViewById(R.id.btnReturn);
        mTvTop= findViewById(R.id.tv_top);
        mTvIsbn= findViewById(R.id.tv_isbn);
    }

    /**
     * On the first launch only the help flag is set. On later launches, a saved new-function date
     * older than the ver_new_function resource shows the new-function dialog and suppresses the
     * review prompt; otherwise the daily message check runs. The saved date (default "19900101")
     * is compared with compareTo character by character, so it orders correctly only when both
     * values share that fixed-width digit form. It is updated whenever it is older, including on
     * the first launch, so the dialog is not shown later for the same version.
     */
    private void initEtc(){
        boolean showEve = false;
        String curNewFunctionDate = getResources().getString(R.string.ver_new_function);
        String saveNewFunctionDate = sp.getString("ini_value_new_function","19900101");

        Boolean notShowHelp = sp.getBoolean(PREF_HELP_SHOW, false);
        if (!notShowHelp) {
            SharedPreferences.Editor editor = MainActivity.sp.edit();
            editor.putBoolean(PREF_HELP_SHOW, true);
            editor.apply();

        }else{
            //評価依頼に優先、新機能お知らせを行う
            if (saveNewFunctionDate.compareTo(curNewFunctionDate) < 0){
                createNewFunction();
                showEve = true;
            }else {
                showInterMessge();
                showEve = false;
            }
        }
        if (saveNewFunctionDate.compareTo(curNewFunctionDate) < 0){
            SharedPreferences.Editor editor = MainActivity.sp.edit();
            editor.putString("ini_value_new_function", curNewFunctionDate);
            editor.apply();
        }
        // Runs on every launch that did not show the new-function dialog, first launch included,
        // which is how showEveluatePlease counts launches.
        if (!showEve) {
            showEveluatePlease();
        }
    }

    /**
     * Toggles relative to the saved switch rather than the camera's torch state; nothing happens
     * when no flash unit exists or the camera is not bound yet.
     */
    public void onClickTorch (View view) {
        if (hasFlashUnit()){
            Boolean windSw = !sp.getString(PREF_FLASHLIGHT_SW,PREF_OFF).equals(PREF_ON);
            setLightImage(windSw);
            setFlash(windSw);
            if (sp.getString(PREF_SOUND_SW,PREF_NOSET).equals(PREF_ON)){
                sound.playLight();
            }

            SharedPreferences.Editor editor = MainActivity.sp.edit();
            editor.putString(PREF_FLASHLIGHT_SW, windSw ? PREF_ON : PREF_OFF);
            editor.apply();
        }
    }

    public void onClickReload (View view) {
        if (sp.getString(PREF_SOUND_SW,PREF_NOSET).equals(PREF_ON)){
            sound.playReload();
        }
        // Rebinding builds a fresh processor, which is needed after a success because
        // setOcrResult's caller stopped the old one; initDisplay then restores the scanning
        // screen.
        bindAnalysisUseCase();
        initDisplay();
    }

    public void onClickConfirm (View view) {
        if (sp.getString(PREF_SOUND_SW,PREF_NOSET).equals(PREF_ON)){
            sound.playComplete();
        }
        complete();
    }

    /**
     * Finishes without setResult, so the caller receives the default RESULT_CANCELED.
     */
    public void onClickReturn (View view) {
        if (sp.getString(PREF_SOUND_SW,PREF_NOSET).equals(PREF_ON)){
            sound.playComplete();
        }
        finish();
    }

    /**
     * Puts the screen back into scanning mode: prompt and back button shown, result, reload and
     * confirm hidden, torch restored from the saved switch.
     */
    private void initDisplay(){
        mResultISBN = "";
        mTvTop.setText( getResources().getString(R.string.msg_prepare_analysys));
        mTvIsbn.setText("");
        mBtnReload.setVisibility(View.GONE);
        mBtnConfirm.setVisibility(View.GONE);
        mTvIsbn.setVisibility(View.GONE);
        mBtnGoback.setVisibility(View.VISIBLE);
        setBtnLightVisible(View.VISIBLE);
        mTvTop.setVisibility(View.VISIBLE);
        setFlash(sp.getString(PREF_FLASHLIGHT_SW,PREF_OFF).equals(PREF_ON));
    }

    /**
     * The caller reads the ISBN from the "SCAN_RESULT" extra with RESULT_OK.
     */
    private void complete(){
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT",mResultISBN);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Restored state must be read before the CameraSelector is built, since the selector fixes the
     * lens. The ViewModel's LiveData delivers the provider later; its observer binds only when
     * permissions are granted, otherwise onRequestPermissionsResult does.
     */
    private void initCamera(Bundle savedInstanceState){
        if (savedInstanceState != null) {
            // Restore instance state
            selectedModel = savedInstanceState.getString(STATE_SELECTED_MODEL, TEXT_RECOGNITION);
            lensFacing = savedInstanceState.getInt(STATE_LENS_FACING, CameraSelector.LENS_FACING_BACK);
        }
        cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();

        new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
                .get(CameraXViewModel2.class)
                .getProcessCameraProvider()
                .observe(
                        this,
                        provider -> {
                            cameraProvider = provider;
                            if (allPermissionsGranted()) {
                                bindAllCameraUseCases();
                            }
                        });

    }

    /**
     * Does nothing until the provider exists. unbindAll runs first, so repeated calls from
     * onResume, the observer and the permission callback replace bindings rather than add to them.
     * If the analysis use case cannot be built or bound, the activity finishes as cancelled.
     */
    private void bindAllCameraUseCases() {
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
            bindPreviewUseCase();
            if (! bindAnalysisUseCase()){
                setResult(RESULT_CANCELED,new Intent()); // キャンセル扱い
                finish();
            }else{
                // The torch is set after analysis binding because mCamera only exists once that
                // use case is bound.
                Boolean windSw = sp.getString(PREF_FLASHLIGHT_SW,PREF_OFF).equals(PREF_ON);
                setLightImage(windSw);
                setFlash(windSw);
            }
        }

    }

    private void bindPreviewUseCase() {
        // The preview is skipped entirely when the live-viewport preference is off; analysis still
        // runs.
        if (!PreferenceUtils.isCameraLiveViewportEnabled(this)) {
            return;
        }
        if (cameraProvider == null) {
            return;
        }
        if (previewUseCase != null) {
            cameraProvider.unbind(previewUseCase);
        }

        Preview.Builder builder = new Preview.Builder();
        // A null target resolution leaves CameraX to choose its default.
        Size targetResolution = PreferenceUtils.getCameraXTargetResolution(this, lensFacing);
        if (targetResolution != null) {
            builder.setTargetResolution(targetResolution);
        }

        previewUseCase = builder.build();
        previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());
        cameraProvider.bindToLifecycle(/* lifecycleOwner= */ this, cameraSelector, previewUseCase);
    }

    private boolean bindAnalysisUseCase() {
        // Returns true when there is no provider yet, so bindAllCameraUseCases does not treat an
        // early call as failure.
        if (cameraProvider == null) {
            return true;
        }
        if (analysisUseCase != null) {
            cameraProvider.unbind(analysisUseCase);
        }
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
        try {
            if (selectedModel.equals(TEXT_RECOGNITION)) {
                Log.i(TAG, "Using on-device Text recognition Processor");
                // Any failure to build the processor is logged and reported as false, which makes
                // bindAllCameraUseCases finish the activity.
                imageProcessor =
                        new TextRecognitionProcessor2(
                                this, new TextRecognizerOptions.Builder().build());

            } else {
                throw new IllegalStateException("Invalid model name");
            }
        } catch (Exception e) {
            Log.e(TAG, "Can not create image processor: " + selectedModel, e);
            return false;
        }

        ImageAnalysis.Builder builder = new ImageAnalysis.Builder();
        Size targetResolution = PreferenceUtils.getCameraXTargetResolution(this, lensFacing);
        if (targetResolution != null) {
            builder.setTargetResolution(targetResolution);
        }
        analysisUseCase = builder.build();

        needUpdateGraphicOverlayImageSourceInfo = true;
        analysisUseCase.setAnalyzer(
                // imageProcessor.processImageProxy will use another thread to run the detection underneath,
                // thus we can just runs the analyzer itself on main thread.
                ContextCompat.getMainExecutor(this),
                imageProxy -> {
                    // For 90 or 270 degree rotation the width and height are swapped, so the
                    // overlay matches the upright image: a 640x480 frame rotated 90 degrees is set
                    // as 480x640. Only the front lens is marked as flipped.
                    if (needUpdateGraphicOverlayImageSourceInfo) {
                        boolean isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT;
                        int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
                        if (rotationDegrees == 0 || rotationDegrees == 180) {
                            graphicOverlay.setImageSourceInfo(
                                    imageProxy.getWidth(), imageProxy.getHeight(), isImageFlipped);
                        } else {
                            graphicOverlay.setImageSourceInfo(
                                    imageProxy.getHeight(), imageProxy.getWidth(), isImageFlipped);
                        }
                        needUpdateGraphicOverlayImageSourceInfo = false;
                    }
                    try {
                        // Recognition errors are logged per frame; the analyzer keeps receiving
                        // frames.
                        imageProcessor.processImageProxy(imageProxy, graphicOverlay);
                    } catch (MlKitException e) {
                        Log.e(TAG, "Failed to process image. Error: " + e.getLocalizedMessage());
                    }
                });

        try{
            // bindToLifecycle returns the Camera used for the torch; initDisplay runs after it so
            // hasFlashUnit sees the bound camera.
            mCamera = cameraProvider.bindToLifecycle(this, cameraSelector, analysisUseCase);
            initDisplay();
        } catch (Exception e){
            Log.d(TAG, e.toString());
            return false;
        }

        return true;
    }

    /**
     * Without a flash unit the button stays hidden whatever mode is requested.
     */
    private void setBtnLightVisible(int mode){
        if(! hasFlashUnit()){
            mBtnLight.setVisibility(View.GONE);
        }else{
            mBtnLight.setVisibility(mode);
        }
    }
    private void setLightImage(Boolean windSw){
        // true shows the light_off image and false shows light_on.
        if (windSw){
            mBtnLight.setImageResource(R.mipmap.light_off);
        }else{
            mBtnLight.setImageResource(R.mipmap.light_on);
        }
        mBtnLight.invalidate();
    }
    private boolean hasFlashUnit(){
        if(mCamera == null){
            return false;
        }
        return mCamera.getCameraInfo().hasFlashUnit();
    }
    /**
     * enableTorch completes asynchronously; the callback runs on whichever thread completes the
     * future because of the direct executor.
     */
    private void setFlash(Boolean onOff){
        if(mCamera == null){
            return;
        }
        if(hasFlashUnit()){
            ListenableFuture<Void> fr =mCamera.getCameraControl().enableTorch(onOff);//On(true) or Off(false)
            Futures.addCallback(fr, new FutureCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.d(TAG, String.valueOf(result));
                }
                @Override
                public void onFailure(Throwable t) {
                    throw new RuntimeException(t);
                }
            }, CameraXExecutors.directExecutor());
        }
    }
    private void systemRestart(){
        System.exit(0);
    }
    /**
     * Runs at most once per calendar day: the stored check date and today are compared as yyyymmdd
     * numbers. Today's date is saved before the request, and the previous check date is sent as
     * chkdate.
     */
    private void showInterMessge(){
        String curMsgDate = sp.getString(PREF_MSG_DATE_CHK,"");
        String newMsgDate = getToday();
        if (convertDateToInt(curMsgDate) < convertDateToInt(newMsgDate)) {

            SharedPreferences.Editor editor = sp.edit();
            editor.putString(PREF_MSG_DATE_CHK, newMsgDate);
            editor.apply();

            String param = getResources().getString(R.string.msg_url)
                    + "&chkdate=" + curMsgDate;
            Bundle bundle = new Bundle();
            bundle.putString("url",param);

            // An existing loader is destroyed first because initLoader would otherwise reuse it
            // along with its old bundle and data.
            Loader<?> loader = manager.getLoader(LOADER_ID_MESSAGE);
            if(loader != null){
                manager.destroyLoader(LOADER_ID_MESSAGE);
            }
            manager.initLoader(LOADER_ID_MESSAGE,bundle, this);
        }
    }
    /**
     * Strips the slashes and parses the digits; an empty or unparseable string gives 0, so a
     * missing saved date counts as older than any real date.
     */
    private int convertDateToInt(String str){
        String s = str.replace("/", "");
        int rt = 0;
        if (!s.equals("")) {
            try {
                rt = Integer.parseInt((s));
            } catch (Exception e) {
                rt = 0;
            }
        }
        return rt;
    }
    private String getToday() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1.
        return createDateString(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
    }
    /**
     * Zero-padded fields give a fixed-width yyyy/MM/dd string, so convertDateToInt keeps the
     * order; the fixed locale keeps the digits ASCII so they parse.
     */
    private String createDateString(int year, int month, int day) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.JAPAN, "%1$04d", year));
        sb.append("/");
        sb.append(String.format(Locale.JAPAN, "%1$02d", month));
        sb.append("/");
        sb.append(String.format(Locale.JAPAN, "%1$02d", day));
        return sb.toString();
    }
    /**
     * Tries a 13-character ISBN first and falls back to 10. A result is returned only when the
     * check digit holds, except for results containing X; otherwise the result is "".
     */
    private String isbnAnalysis(String string){
        String rt = getIsbn13(string);
        if(rt.equals("")){
            rt = getIsbn10(string);
        }
        if (rt.equals(""))
        {
        }else{
            //Xを含むＩＳＢＮはチェックデジットを検証しないで戻す
            if (rt.indexOf('X') != -1){

            }else {
                if (!confirmIsbnCheckDigit(rt)){rt = "";}
            }
        }

        return rt;
    }
    /**
     * Spaces and hyphens are removed from the whole text first, then each line is searched; "978"
     * is preferred over "491" even when "491" appears earlier. For example,
     * "ISBN978-4-06-123456-7" becomes "ISBN9784061234567", and the 13 characters from "978" give
     * "9784061234567". Lines with fewer than 13 characters after the prefix are skipped.
     */
    private String getIsbn13 (String t) {
        String rtStr = "";
        String wStr = t.replace(" ", "").replace("-", "");
        String[] arr = wStr.split("\n");
        for (int i = 0; i < arr.length; i++) {
            int ii9 = arr[i].indexOf("978");
            int ii4 = arr[i].indexOf("491");
            if (ii9 != -1 || ii4 != -1) {
                int ii = ii9 != -1 ? ii9 : ii4;
                wStr = arr[i].substring(ii);
                if (wStr.length() >= 13) {
                    rtStr = extractNumbersOrX(wStr, 13);
                    if (rtStr.length() >= 13) {
                        break;
                    }
                }
            }
        }
        return rtStr;
    }
    /**
     * Takes the first 10 digits or X after "ISBN" on the first line that yields them. For example,
     * "ISBN 4-06-123456-0" becomes "ISBN4061234560", which gives "4061234560".
     */
    private String getIsbn10(String t){
        String rtStr = "";
        String wStr = t.replace(" ", "").replace("-", "");
        String[] arr = wStr.split("\n");
        for (int i = 0; i < arr.length; i++) {
            int ii = arr[i].indexOf("ISBN");
            if (ii != -1){
                wStr =arr[i].substring(ii);
                if (wStr.length() >= 10){
                    rtStr = extractNumbersOrX(wStr,10);
                    if (rtStr.length() >= 10){
                        break;
                    }
                }
            }
        }
        return rtStr;
    }
    /**
     * Keeps digits and x or X, with x turned into X, and drops everything else. It returns the
     * first `length` kept characters, or "" when there are fewer; callers therefore get either ""
     * or exactly `length` characters.
     */
    private String extractNumbersOrX(String str, int length) {
        StringBuilder sb = new StringBuilder();
        if(str.length() <= 0){return "";}
        for (int i = 0; i < str.length(); i++) {
            char ca = str.charAt(i);
            String m;
            if (Character.isDigit(ca)) {
                m = str.substring(i, i + 1);
            } else {
                if (Character.compare(ca, 'x') == 0 || Character.compare(ca, 'X') == 0) {
                    m = "X";
                } else {
                    m = "";
                }
            }
            if (!m.equals("")) {
                sb.append(m);
                if (sb.length() >= length){return sb.toString();}
            }
        }
        return "";
    }
    /**
     * For 13 characters, the first 12 digits are weighted 1 and 3 in turn and the check is (10 -
     * sum % 10) % 10. For "9784061234567", 9+8+0+1+3+5 = 26 and 3×(7+4+6+2+4+6) = 87 give 113, and
     * 10-3 = 7 matches the last digit.
     */
    private Boolean confirmIsbnCheckDigit (String isbnStr){
        //コンフォームチェックデジット
        Boolean ret = false;
        if (isbnStr.length() == 13) {
            long iMaxDigit = 6;
            String s12 = isbnStr.substring(0,12);
            String s1 = isbnStr.substring(12, 13);
            int v2 = 0;
            int v3=0;
            for(int i=0;i<iMaxDigit;i++){
                v2 = v2 + Integer.parseInt(s12.substring(i*2,i*2+1));
                v3 = v3 + Integer.parseInt(s12.substring(i*2+1,i*2+2));
            }
            int v4 = v2 + v3 * 3;
            int wk = 10 - (v4%10);
            String s5 = String.valueOf(wk % 10);
            if (s5.equals(s1)){
                ret = true;
            }
        }else if(isbnStr.length() == 10){
            long iMaxDigit = 9;
            String s12 = isbnStr.substring(0,9);
            String s1 = isbnStr.substring(9, 10);
            int v2 = 0;
            for(int i=0;i<iMaxDigit;i++){
                v2 = v2 + (Integer.parseInt(s12.substring(i,i+1))*(10-i));
            }
            int v4 = v2%11;
            int wk = 11 - v4;
            String s5 = String.valueOf(wk % 11);
            if (s5.equals(s1)){
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Has three outcomes. In complete mode a valid ISBN finishes the activity; no valid ISBN
     * returns false so detection resumes; otherwise the result screen with reload and confirm is
     * shown. Both success paths add to the ad counter.
     */
    private boolean setOcrResult(String str){
        String  s= isbnAnalysis(str);

        if (! s.equals("") && mCmd.equals(CMD_PARAM_COMPLETE)){
            mResultISBN = s;
            if (MainActivity.sp.getString(PREF_SOUND_SW,PREF_NOSET).equals(PREF_ON)){
                sound.playSuccess();
            }
            addAdvCounter();
            complete();
            return true;
        }else if(s.equals("")){
            return false;
        }

        if (MainActivity.sp.getString(PREF_SOUND_SW,PREF_NOSET).equals(PREF_ON)){
            sound.playSuccess();
        }

        mResultISBN = s;
        String msg = getResources().getString(R.string.msg_ok_isbn) + "\n" + s;

        addAdvCounter();
        mTvIsbn.setText(msg);
        mBtnReload.setVisibility(View.VISIBLE);
        mBtnConfirm.setVisibility(s.equals("") ? View.GONE : View.VISIBLE);
        mBtnGoback.setVisibility(View.GONE);
        setBtnLightVisible(View.GONE);
        mTvTop.setVisibility(View.GONE);
        mTvIsbn.setVisibility(View.VISIBLE);
        return true;
    }

    private void createAboutApp(){
        String pck = getPackageName();

        //ダイアログに表示する画面部品としてレイアウトを設定する
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.about_app, null, false);

        StringBuilder txt = new StringBuilder();
        String msgVup = getResources().getString(R.string.msg_new_function_detail);
        txt.append(getResources().getString(R.string.msg_about_ver));
        txt.append(getVersionName(this));
        txt.append("    ");
        txt.append(getResources().getString(R.string.copyright));
        if (!msgVup.equals("")) {
            txt.append("\n\n");
            txt.append(getResources().getString(R.string.msg_new_function_ver));
            txt.append("\n");
            txt.append(getResources().getString(R.string.msg_new_function_detail));

        }

        TextView txtView = layout.findViewById(R.id.txtNewFunction);
        txtView.setText(txt.toString());

        String m = getResources().getString(R.string.msg_new_function_alert);
        txtView = layout.findViewById(R.id.txtNewAlert);
        txtView.setText(m);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setView(layout);
        builder.setPositiveButton(getResources().getString(R.string.msg_about_ok), null);
        builder.setNegativeButton(getResources().getString(R.string.msg_about_evaluate),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse(getResources().getString(R.string.evaluate_http) + pck);
                Intent i = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(i);
            }
        });

        builder.show();
    }
    private void createNewFunction(){
        //ダイアログに表示する画面部品としてレイアウトを設定する
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.new_function, null, false);
        // インフレートさせたものを設定
        StringBuilder txt = new StringBuilder();
        String msgVup = getResources().getString(R.string.msg_new_function_detail);
        txt.append(getResources().getString(R.string.msg_about_ver));
        txt.append(getVersionName(this));

        if (!msgVup.equals("")) {
            txt.append("\n\n");
            txt.append(getResources().getString(R.string.msg_new_function_vup));
            txt.append("\n");
            txt.append(getResources().getString(R.string.msg_new_function_ver));
            txt.append("\n");
            txt.append(msgVup);
        }

        TextView txtView = layout.findViewById(R.id.txtNewFunction);
        txtView.setText(txt.toString());

        String m = getResources().getString(R.string.msg_new_function_alert);
        txtView = layout.findViewById(R.id.txtNewAlert);
        txtView.setText(m);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setView(layout);
        builder.setPositiveButton(getResources().getString(R.string.msg_new_function_ok), null);
        builder.show();
    }
    /**
     * Returns "" when the package cannot be found; it is static so it needs only a Context.
     */
    public static String getVersionName(Context context){
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Every call increments the stored count; the dialog appears only when the count reaches
     * EVALUATE_NEXT, and the count then resets to 0. For example, a stored 499 becomes 500, so the
     * dialog shows and 0 is saved. Returns whether it was shown.
     */
    private boolean showEveluatePlease(){
        int showCounter = sp.getInt(PREF_EVALUATE_SHOW,0);
        ++showCounter;
        SharedPreferences.Editor editor = MainActivity.sp.edit();
        editor.putInt(PREF_EVALUATE_SHOW, showCounter);
        editor.apply();

        if (showCounter < EVALUATE_NEXT){
            return false;
        }else {
            SharedPreferences.Editor editor2 = MainActivity.sp.edit();
            editor2.putInt(PREF_EVALUATE_SHOW, 0);
            editor2.apply();
        }

        String pck = getPackageName();

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.evaluate_please, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setPositiveButton(getResources().getString(R.string.msg_evaluate_ok), null);
        builder.setNegativeButton(getResources().getString(R.string.msg_evaluate_evaluate),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse(getResources().getString(R.string.evaluate_http) + pck);
                Intent i = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(i);
            }
        });

        builder.show();

        return true;
    }

    private void initAdView(){
        showAdvBanner();
    }

    /**
     * The banner is created only when the container is empty, so repeated calls do not add a
     * second AdView.
     */
    private void showAdvBanner(){
        LinearLayout layout = findViewById(R.id.lay_adv);
        int viewCount = layout.getChildCount();
        if( viewCount == 0) {
            layout.removeAllViews();

            mAdView = new AdView(this);
            mAdView.setAdSize(getAdSize());
            String adUnitId = getResources().getString(R.string.admob_unit_id);
            mAdView.setAdUnitId(adUnitId);

            layout.addView(mAdView);

            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            if (layout.getVisibility() != View.VISIBLE) {
                layout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Converts the screen width from pixels to density-independent units, as the adaptive banner
     * size needs: 1080 px at density 3.0 gives 360.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * The interstitial is shown as soon as it loads. Showing it resets the ad counter, and
     * dismissing it drops the reference.
     */
    private void createAdvInterstitial(){
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback(){
            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                clearAdvCounter();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                interstitialAd = null;
            }
        };
        InterstitialAdLoadCallback interstitialAdLoadCallback = new InterstitialAdLoadCallback(){
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                interstitialAd = ad;
                interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                interstitialAd.show(MainActivity.this);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            }
        };
        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
        String adId = getString(R.string.admob_interstitial_unit_id);
        InterstitialAd.load(this,adId,interstitialAdRequest,interstitialAdLoadCallback);
    }

    private void addAdvCounter(){
        addAdvCounter(ADV_INC_SUCCESS);
    }
    /**
     * The preference key comes from a string resource, so this method and clearAdvCounter must
     * read the same resource for the counter and the reset to match.
     */
    private void addAdvCounter(int n){
        String prefName = getResources().getString(R.string.advPrefereceKey);
        int cnt = sp.getInt(prefName,0);
        cnt = cnt + n;
        SharedPreferences.Editor edt = sp.edit();
        edt.putInt(prefName, cnt);
        edt.apply();
    }
    private void clearAdvCounter(){
        String prefName = getResources().getString(R.string.advPrefereceKey);
        SharedPreferences.Editor edt = sp.edit();
        edt.putInt(prefName, 0);
        edt.apply();
    }
}
