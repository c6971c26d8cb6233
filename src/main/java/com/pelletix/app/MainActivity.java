/*
 * Logs in against a configurable HTTP endpoint, looks up a product by a scanned or typed code,
 * collects up to nine camera or gallery photos and uploads them one at a time to that product.
 * Screens are switched by view visibility: loginScreen or mainScreen follows the saved token, and
 * inside mainScreen one section is shown at a time, with warehouse-role users sent to the photo
 * section. Every network call goes through apiClient on one background thread. Each result is
 * posted back with runOnUiThread, where the shared fields currentUser, currentProduct,
 * selectedPhotos and authToken are changed. A forced-update reply from the version check blocks
 * scanning, searching, photo, upload and login actions until the update link is opened.
 */
package com.pelletix.app;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    /**
     * Keys and defaults for the "pelletix" preferences file; the token and username survive
     * restarts, and the base URL is rewritten each time saveBaseUrl runs.
     */
    private static final String PREFS = "pelletix";
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USERNAME = "username";
    private static final String DEFAULT_BASE_URL = "https://www.api-host.example/index.php";
    /**
     * Request codes tell onActivityResult and onRequestPermissionsResult which flow a callback
     * belongs to; the two permission codes let a granted camera permission resume either scanning
     * or photo taking.
     */
    private static final int REQ_CAMERA_PHOTO = 1001;
    private static final int REQ_ALBUM = 1002;
    private static final int REQ_SCAN_PERMISSION = 1003;
    private static final int REQ_PHOTO_PERMISSION = 1004;
    private static final int REQ_BARCODE_SCAN = 1005;
    /**
     * Upper bound on the upload queue, enforced by trimSelectedPhotos after every camera or album
     * result and also passed to the system photo picker.
     */
    private static final int MAX_SELECTED_PHOTOS = 9;

    /**
     * One worker thread runs every network call in submission order, so the version check queued
     * in onCreate runs before the saved-login check, and a long upload delays any later search or
     * login until it finishes.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private EditText serverInput;
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText keywordInput;
    private TextView userText;
    private TextView mainUserText;
    private TextView screenTitle;
    private TextView mineInfoText;
    private TextView statusText;
    private LinearLayout loginScreen;
    private LinearLayout mainScreen;
    private LinearLayout menuPanel;
    private LinearLayout demandSection;
    private LinearLayout functionSection;
    private LinearLayout photoSection;
    private LinearLayout mineSection;
    private LinearLayout bottomNav;
    private LinearLayout productPanel;
    private TextView productName;
    private TextView productMeta;
    private TextView photoCount;
    private LinearLayout photoPreviewPanel;
    private LinearLayout photoPreviewList;
    private LinearLayout candidatePanel;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private Button uploadButton;

    private ApiClient apiClient;
    /**
     * Fallback source for a camera result that arrives with no Intent; openCamera resets it to
     * null before launching the camera.
     */
    private Uri pendingCameraUri;
    /**
     * Product that uploads attach to; set by showProduct and by each upload reply, cleared on
     * logout. Camera, album and upload all refuse to run while it is null.
     */
    private Product currentProduct;
    /**
     * Upload queue shown as thumbnails; it is cleared when a product is chosen and on logout, and
     * is only changed on the UI thread.
     */
    private final List<Uri> selectedPhotos = new ArrayList<>();
    private User currentUser;
    /**
     * Login state is judged from this token alone (see isLoggedIn), so it can be non-empty while
     * currentUser is still null during the saved-login check.
     */
    private String authToken = "";
    /**
     * Set only by checkAppVersion when the server demands an update; nothing resets it, so it
     * lasts for the life of this activity.
     */
    private boolean forceUpdateRequired = false;
    private String updateUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        serverInput = findViewById(R.id.serverInput);
        usernameInput = findViewById(R.id.usernameInput);
        passwordInput = findViewById(R.id.passwordInput);
        keywordInput = findViewById(R.id.keywordInput);
        userText = findViewById(R.id.userText);
        mainUserText = findViewById(R.id.mainUserText);
        screenTitle = findViewById(R.id.screenTitle);
        mineInfoText = findViewById(R.id.mineInfoText);
        statusText = findViewById(R.id.statusText);
        loginScreen = findViewById(R.id.loginScreen);
        mainScreen = findViewById(R.id.mainScreen);
        menuPanel = findViewById(R.id.menuPanel);
        demandSection = findViewById(R.id.demandSection);
        functionSection = findViewById(R.id.functionSection);
        photoSection = findViewById(R.id.photoSection);
        mineSection = findViewById(R.id.mineSection);
        bottomNav = findViewById(R.id.bottomNav);
        productPanel = findViewById(R.id.productPanel);
        productName = findViewById(R.id.productName);
        productMeta = findViewById(R.id.productMeta);
        photoCount = findViewById(R.id.photoCount);
        photoPreviewPanel = findViewById(R.id.photoPreviewPanel);
        photoPreviewList = findViewById(R.id.photoPreviewList);
        candidatePanel = findViewById(R.id.candidatePanel);
        oldPasswordInput = findViewById(R.id.oldPasswordInput);
        newPasswordInput = findViewById(R.id.newPasswordInput);
        uploadButton = findViewById(R.id.uploadButton);

        // The base URL comes from preferences, but a stored value containing the host text
        // "your-domain.example.com" is replaced by DEFAULT_BASE_URL before it is shown or handed
        // to the client.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String savedBaseUrl = prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL);
        if (savedBaseUrl.contains("your-domain.example.com")) {
            savedBaseUrl = DEFAULT_BASE_URL;
        }
        authToken = prefs.getString(KEY_TOKEN, "");
        serverInput.setText(savedBaseUrl);
        usernameInput.setText(prefs.getString(KEY_USERNAME, ""));
        // The client is built with the saved token so requests made before a new login, such as
        // the saved-login check, carry it.
        apiClient = new ApiClient(this, savedBaseUrl);
        apiClient.setToken(authToken);

        // Several menu, function and bottom-bar buttons share the same handlers; entries without a
        // screen of their own go to showPlaceholder with a title.
        findViewById(R.id.loginButton).setOnClickListener(v -> login());
        findViewById(R.id.logoutButton).setOnClickListener(v -> logout());
        findViewById(R.id.menuPhotoButton).setOnClickListener(v -> showPhotoSection());
        findViewById(R.id.changePasswordButton).setOnClickListener(v -> changePassword());
        findViewById(R.id.menuDemandButton).setOnClickListener(v -> showDemandSection());
        findViewById(R.id.functionDemandButton).setOnClickListener(v -> showDemandSection());
        findViewById(R.id.functionDemandListButton).setOnClickListener(v -> showDemandSection());
        findViewById(R.id.functionPhotoButton).setOnClickListener(v -> showPhotoSection());
        findViewById(R.id.functionPhotoUploadButton).setOnClickListener(v -> showPhotoSection());
        findViewById(R.id.allFunctionButton).setOnClickListener(v -> showFunctionSection());
        findViewById(R.id.bottomHomeButton).setOnClickListener(v -> showMenu());
        findViewById(R.id.bottomDemandButton).setOnClickListener(v -> showDemandSection());
        findViewById(R.id.bottomScanButton).setOnClickListener(v -> showPhotoSection());
        findViewById(R.id.bottomFunctionButton).setOnClickListener(v -> showFunctionSection());
        findViewById(R.id.bottomMineButton).setOnClickListener(v -> showMineSection());
        findViewById(R.id.menuPurchaseButton).setOnClickListener(v -> showPlaceholder("采购回复"));
        findViewById(R.id.functionPurchaseReplyButton).setOnClickListener(v -> showPlaceholder("采购回复"));
        findViewById(R.id.menuPurchaseOrderButton).setOnClickListener(v -> showPlaceholder("采购订单"));
        findViewById(R.id.functionPurchaseOrderButton).setOnClickListener(v -> showPlaceholder("采购订单"));
        findViewById(R.id.menuSalesOrderButton).setOnClickListener(v -> showPlaceholder("销售订单"));
        findViewById(R.id.functionSalesOrderButton).setOnClickListener(v -> showPlaceholder("销售订单"));
        findViewById(R.id.menuProductButton).setOnClickListener(v -> showPhotoSection());
        findViewById(R.id.functionProductButton).setOnClickListener(v -> showPhotoSection());
        findViewById(R.id.menuSupplierButton).setOnClickListener(v -> showPlaceholder("供应商资料"));
        findViewById(R.id.functionSupplierButton).setOnClickListener(v -> showPlaceholder("供应商资料"));
        findViewById(R.id.menuCustomerButton).setOnClickListener(v -> showPlaceholder("客户资料"));
        findViewById(R.id.functionCustomerButton).setOnClickListener(v -> showPlaceholder("客户资料"));
        findViewById(R.id.menuStockButton).setOnClickListener(v -> showPlaceholder("库存预警"));
        findViewById(R.id.functionStockButton).setOnClickListener(v -> showPlaceholder("库存预警"));
        findViewById(R.id.functionUserButton).setOnClickListener(v -> showPlaceholder("用户管理"));
        findViewById(R.id.functionSettingsButton).setOnClickListener(v -> showPlaceholder("系统设置"));
        findViewById(R.id.functionSyncButton).setOnClickListener(v -> showPlaceholder("吉客云同步"));
        findViewById(R.id.scanButton).setOnClickListener(v -> startScan());
        findViewById(R.id.photoBackButton).setOnClickListener(v -> showMenu());
        findViewById(R.id.searchButton).setOnClickListener(v -> search());
        findViewById(R.id.cameraButton).setOnClickListener(v -> openCamera());
        findViewById(R.id.albumButton).setOnClickListener(v -> openAlbum());
        uploadButton.setOnClickListener(v -> uploadPhotos());

        // The keyboard's search action runs the same lookup as the search button; other actions
        // fall through to default handling by returning false.
        keywordInput.setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                return true;
            }
            return false;
        });

        // Order matters: updateAuthState picks the login or main screen from the saved token
        // before anything is fetched, then the version check is queued, and only with a saved
        // token is the me() check queued behind it.
        updatePhotoCount();
        updateAuthState();
        checkAppVersion();
        if (!authToken.trim().isEmpty()) {
            checkSavedLogin();
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running request and drops queued ones, so their UI callbacks
        // may never run once the activity is gone.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Within the main screen, back from any section other than the home menu returns to the
        // menu; on the menu itself or on the login screen the default back behavior applies.
        if (mainScreen.getVisibility() == View.VISIBLE && menuPanel.getVisibility() != View.VISIBLE) {
            showMenu();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Checks run in the same order as other actions: forced update first, then login, then camera
     * permission. Without permission it returns, and onRequestPermissionsResult calls startScan
     * again once granted. The scanned code comes back through REQ_BARCODE_SCAN.
     */
    private void startScan() {
        if (!ensureAppUsable()) {
            return;
        }
        if (!ensureLoggedIn()) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_SCAN_PERMISSION);
            return;
        }
        startActivityForResult(new Intent(this, ScanActivity.class), REQ_BARCODE_SCAN);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_SCAN_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
        } else if (requestCode == REQ_PHOTO_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else if (requestCode == REQ_SCAN_PERMISSION || requestCode == REQ_PHOTO_PERMISSION) {
            showStatus("没有相机权限，无法扫码或拍照。");
        }
    }

    /**
     * Tries an exact match first and asks for candidates only when lookupExact returns null; an
     * exception from either call ends the task with its message. The finally block posts
     * setBusy(false) after the result runnable, and both go to the main thread in order, so
     * buttons come back only once the product or candidates are shown.
     */
    private void search() {
        if (!ensureAppUsable()) {
            return;
        }
        if (!ensureLoggedIn()) {
            return;
        }
        String keyword = keywordInput.getText().toString().trim();
        if (keyword.isEmpty()) {
            showStatus("请先扫码或输入条码/商品编码。");
            return;
        }
        // Pushes the current server field into apiClient before the request, so an edited URL
        // takes effect without a new login.
        saveBaseUrl();
        setBusy(true);
        showStatus("正在匹配商品...");
        executor.execute(() -> {
            try {
                Product product = apiClient.lookupExact(keyword);
                if (product != null) {
                    runOnUiThread(() -> showProduct(product, "已匹配商品，可以拍照上传。"));
                    return;
                }
                List<Product> candidates = apiClient.lookupCandidates(keyword);
                runOnUiThread(() -> showCandidates(candidates, "未精确匹配，请从候选商品中选择。"));
            } catch (Exception e) {
                runOnUiThread(() -> showStatus(e.getMessage() == null ? "查询失败。" : e.getMessage()));
            } finally {
                runOnUiThread(() -> setBusy(false));
            }
        });
    }

    /**
     * Needs a matched product because captured photos are queued for it. The camera screen is
     * given a "camera" directory under the app cache to write into, and the captured paths are
     * read back from the "output_paths" extra in addCameraPhotos.
     */
    private void openCamera() {
        if (!ensureAppUsable()) {
            return;
        }
        if (!ensureLoggedIn()) {
            return;
        }
        if (currentProduct == null) {
            showStatus("请先匹配商品。");
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_PHOTO_PERMISSION);
            return;
        }
        try {
            File imageDir = new File(getCacheDir(), "camera");
            // mkdirs can fail; the thrown message then reaches showStatus through the catch below.
            if (!imageDir.exists() && !imageDir.mkdirs()) {
                throw new IOException("相机缓存目录创建失败。");
            }
            pendingCameraUri = null;
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("output_dir", imageDir.getAbsolutePath());
            startActivityForResult(intent, REQ_CAMERA_PHOTO);
        } catch (Exception e) {
            showStatus(e.getMessage() == null ? "无法打开相机。" : e.getMessage());
        }
    }

    private void openAlbum() {
        if (!ensureAppUsable()) {
            return;
        }
        if (!ensureLoggedIn()) {
            return;
        }
        if (currentProduct == null) {
            showStatus("请先匹配商品。");
            return;
        }
        Intent intent;
        // On API 33 and up the system photo picker caps one pick at MAX_SELECTED_PHOTOS; the older
        // GET_CONTENT path has no cap, and in both cases trimSelectedPhotos enforces the total
        // afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("image/*");
            intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MAX_SELECTED_PHOTOS);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        // Read permission flag on the request; addSelectedPhoto later tries to make the grant
        // persistable.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, "选择商品图片（可多选）");
        startActivityForResult(chooser, REQ_ALBUM);
        showStatus("进入相册后可长按或勾选多张图片。");
    }

    /**
     * The product and photo list are copied before the task starts, so taps made during the upload
     * don't change what is sent. Every call receives that captured product, while each reply
     * replaces currentProduct on the UI thread. The first exception stops the loop: with three
     * photos where the second fails, progress shows 1/3, then the error text, and the final total
     * message is never posted.
     */
    private void uploadPhotos() {
        if (!ensureAppUsable()) {
            return;
        }
        if (!ensureLoggedIn()) {
            return;
        }
        if (currentProduct == null) {
            showStatus("请先匹配商品。");
            return;
        }
        if (selectedPhotos.isEmpty()) {
            showStatus("请先拍照或选择图片。");
            return;
        }
        saveBaseUrl();
        Product product = currentProduct;
        List<Uri> photos = new ArrayList<>(selectedPhotos);
        setBusy(true);
        showStatus("正在上传图片...");
        executor.execute(() -> {
            try {
                // uploaded is copied into done and total because lambdas can only capture
                // effectively final locals.
                int uploaded = 0;
                for (Uri photo : photos) {
                    Product updated = apiClient.uploadProductImage(product, photo);
                    uploaded++;
                    int done = uploaded;
                    runOnUiThread(() -> {
                        currentProduct = updated;
                        // Each successful upload drops that photo from selectedPhotos, so the queue
                        // keeps only photos not yet sent and a failure leaves the rest for a
                        // retry, even if thumbnails were deleted meanwhile.
                        selectedPhotos.remove(photo);
                        renderProduct();
                        renderSelectedPhotos();
                        showStatus("正在上传 " + done + "/" + photos.size() + "，已成功 " + done + " 张。");
                    });
                }
                int total = uploaded;
                runOnUiThread(() -> showStatus("已上传 " + total + " 张，当前商品图片已更新。"));
            } catch (Exception e) {
                runOnUiThread(() -> showStatus(e.getMessage() == null ? "上传失败，请重试。" : e.getMessage()));
            } finally {
                runOnUiThread(() -> setBusy(false));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan result is handled before the RESULT_OK check so a cancelled scan still reports
        // a message; a non-blank code is trimmed into the keyword field and searched at once.
        if (requestCode == REQ_BARCODE_SCAN) {
            String code = resultCode == RESULT_OK && data != null ? data.getStringExtra("code") : "";
            if (code != null && !code.trim().isEmpty()) {
                keywordInput.setText(code.trim());
                search();
            } else {
                showStatus("扫码已取消或失败。");
            }
            return;
        }
        // For camera and album, a cancelled result changes nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQ_CAMERA_PHOTO) {
            // pendingCameraUri is cleared after use so a later result can't queue the same file
            // again.
            int added = addCameraPhotos(data);
            pendingCameraUri = null;
            renderSelectedPhotos();
            focusPhotoPreview();
            showStatus(added > 0 ? "已拍照 " + added + " 张。" : "未添加照片。");
        } else if (requestCode == REQ_ALBUM && data != null) {
            int added = addAlbumPhotos(data);
            renderSelectedPhotos();
            focusPhotoPreview();
            showStatus("本次选择 " + added + " 张，待上传共 " + selectedPhotos.size() + " 张。");
        }
    }

    /**
     * Returns how many photos this call added after trimming. Null or blank paths are skipped, and
     * each path becomes a file Uri. Example: with 8 queued and 3 paths returned, the list reaches
     * 11, is trimmed to 9, and 1 is reported.
     */
    private int addCameraPhotos(Intent data) {
        int before = selectedPhotos.size();
        if (data != null) {
            ArrayList<String> paths = data.getStringArrayListExtra("output_paths");
            if (paths != null) {
                for (String path : paths) {
                    if (path != null && !path.trim().isEmpty()) {
                        addSelectedPhoto(Uri.fromFile(new File(path)));
                    }
                }
            }
        } else if (pendingCameraUri != null) {
            addSelectedPhoto(pendingCameraUri);
        }
        trimSelectedPhotos();
        return selectedPhotos.size() - before;
    }

    /**
     * Multi-select results arrive in ClipData; a single pick may come only through getData, which
     * is used when ClipData is absent. The return value is the net growth after trimming, as for
     * the camera.
     */
    private int addAlbumPhotos(Intent data) {
        int before = selectedPhotos.size();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                addSelectedPhoto(data, clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            addSelectedPhoto(data, data.getData());
        }
        trimSelectedPhotos();
        return selectedPhotos.size() - before;
    }

    /**
     * Drops from the end, so the newest picks beyond the limit are discarded and photos queued
     * earlier stay.
     */
    private void trimSelectedPhotos() {
        while (selectedPhotos.size() > MAX_SELECTED_PHOTOS) {
            selectedPhotos.remove(selectedPhotos.size() - 1);
        }
    }

    private void addSelectedPhoto(Uri uri) {
        selectedPhotos.add(uri);
    }

    /**
     * Tries to keep read access to a picked Uri beyond this activity's lifetime; providers that
     * don't offer persistable grants throw, the exception is ignored and the Uri is still queued.
     */
    private void addSelectedPhoto(Intent data, Uri uri) {
        try {
            // Only the read bit of the result's flags is requested; asking for a flag the grant
            // lacks would make the call throw.
            int takeFlags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
            getContentResolver().takePersistableUriPermission(uri, takeFlags);
        } catch (Exception ignored) {
        }
        addSelectedPhoto(uri);
    }

    /**
     * Choosing a product, by exact match or from the candidate list, discards photos queued for
     * the previous one and hides the candidate list.
     */
    private void showProduct(Product product, String status) {
        currentProduct = product;
        selectedPhotos.clear();
        candidatePanel.setVisibility(View.GONE);
        productPanel.setVisibility(View.VISIBLE);
        renderProduct();
        renderSelectedPhotos();
        showStatus(status);
    }

    /**
     * Does nothing without a product; otherwise fills the name and a multi-line summary, adding a
     * warning line when disabled equals 1.
     */
    private void renderProduct() {
        if (currentProduct == null) {
            return;
        }
        productName.setText(currentProduct.product_name == null ? "" : currentProduct.product_name);
        productMeta.setText(
                "编码 " + currentProduct.product_code
                        + "\n条码 " + currentProduct.displayBarcode()
                        + "\n分类 " + currentProduct.displayCategory()
                        + "\n已有图片 " + currentProduct.image_count + " 张"
                        + (currentProduct.disabled == 1 ? "\n注意：这个商品当前是停用状态。" : "")
        );
    }

    /**
     * Rebuilds the candidate panel from scratch on every call. An empty list hides the panel and
     * shows a not-found message in place of the given status; otherwise each candidate becomes a
     * button whose click calls showProduct with that candidate.
     */
    private void showCandidates(List<Product> candidates, String status) {
        setBusy(false);
        productPanel.setVisibility(View.GONE);
        candidatePanel.removeAllViews();
        if (candidates.isEmpty()) {
            candidatePanel.setVisibility(View.GONE);
            showStatus("没有找到候选商品，请检查条码或商品编码。");
            return;
        }
        TextView title = new TextView(this);
        title.setText("可能是这些商品");
        title.setTextColor(ContextCompat.getColor(this, R.color.textSecondary));
        title.setTextSize(16);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        candidatePanel.addView(title);
        for (Product product : candidates) {
            Button item = new Button(this);
            item.setAllCaps(false);
            item.setText(product.product_name + "\n" + product.product_code + " / 条码 " + product.displayBarcode() + " / 图片 " + product.image_count + " 张");
            item.setOnClickListener(v -> showProduct(product, "已选择商品，可以拍照上传。"));
            candidatePanel.addView(item);
        }
        candidatePanel.setVisibility(View.VISIBLE);
        showStatus(status);
    }

    private void updatePhotoCount() {
        photoCount.setText("待上传图片 " + selectedPhotos.size() + " 张");
    }

    /**
     * Rebuilds all thumbnails from selectedPhotos on every change, decoding each image on the UI
     * thread at 132 dp, and hides the panel when the queue is empty. A thumbnail that can't be
     * decoded keeps only its background color.
     */
    private void renderSelectedPhotos() {
        updatePhotoCount();
        photoPreviewList.removeAllViews();
        photoPreviewPanel.setVisibility(selectedPhotos.isEmpty() ? View.GONE : View.VISIBLE);
        for (int i = 0; i < selectedPhotos.size(); i++) {
            Uri uri = selectedPhotos.get(i);
            FrameLayout item = new FrameLayout(this);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(dp(132), dp(132));
            itemParams.setMarginEnd(dp(12));
            item.setLayoutParams(itemParams);

            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(ContextCompat.getColor(this, R.color.inputBackground));
            Bitmap thumb = loadBitmap(uri, dp(132), dp(132));
            if (thumb != null) {
                image.setImageBitmap(thumb);
            }
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            item.addView(image, imageParams);

            TextView delete = new TextView(this);
            delete.setText("×");
            delete.setGravity(Gravity.CENTER);
            delete.setTextColor(Color.WHITE);
            delete.setTextSize(22);
            delete.setTypeface(null, android.graphics.Typeface.BOLD);
            delete.setBackgroundColor(0xCC000000);
            FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(dp(34), dp(34));
            deleteParams.gravity = Gravity.RIGHT | Gravity.TOP;
            item.addView(delete, deleteParams);

            // The position is captured per item; after a delete the whole strip is rebuilt so
            // positions match again, and the range check skips a click whose position no longer
            // exists.
            int index = i;
            image.setOnClickListener(v -> previewPhoto(uri));
            delete.setOnClickListener(v -> {
                if (index >= 0 && index < selectedPhotos.size()) {
                    selectedPhotos.remove(index);
                    renderSelectedPhotos();
                    showStatus("已删除 1 张图片。");
                }
            });
            photoPreviewList.addView(item);
        }
    }

    /**
     * Decodes at up to 900 dp for the dialog, falling back to setImageURI when the sampled decode
     * returns null.
     */
    private void previewPhoto(Uri uri) {
        ImageView image = new ImageView(this);
        image.setAdjustViewBounds(true);
        Bitmap preview = loadBitmap(uri, dp(900), dp(900));
        if (preview != null) {
            image.setImageBitmap(preview);
        } else {
            image.setImageURI(uri);
        }
        image.setPadding(dp(8), dp(8), dp(8), dp(8));
        new AlertDialog.Builder(this)
                .setView(image)
                .setPositiveButton("关闭", null)
                .show();
    }

    /**
     * Opens the stream twice: first with inJustDecodeBounds to learn the size without allocating
     * pixels, then for the real decode. sampleSize doubles until both decoded sides fit within
     * twice the target. Example: 4000×3000 with a 396 px target (132 dp at density 3) tries 1, 2
     * and 4 and stops at 8, giving 500×375. If the bounds read fails, the sizes are not positive
     * and sampleSize stays 1. Any exception yields null.
     */
    private Bitmap loadBitmap(Uri uri, int targetWidth, int targetHeight) {
        try (java.io.InputStream bounds = getContentResolver().openInputStream(uri)) {
            if (bounds == null) {
                return null;
            }
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bounds, null, boundsOptions);

            int sampleSize = 1;
            while (boundsOptions.outWidth / sampleSize > targetWidth * 2 || boundsOptions.outHeight / sampleSize > targetHeight * 2) {
                sampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            // RGB_565 uses two bytes per pixel instead of four and has no alpha channel, halving
            // bitmap memory.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            try (java.io.InputStream input = getContentResolver().openInputStream(uri)) {
                return input == null ? null : BitmapFactory.decodeStream(input, null, options);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Posted so it runs after the freshly added thumbnails are attached; a view must be focusable
     * in touch mode for requestFocus to take effect while the user is touching the screen.
     */
    private void focusPhotoPreview() {
        photoPreviewPanel.post(() -> {
            photoPreviewPanel.setFocusableInTouchMode(true);
            photoPreviewPanel.requestFocus();
        });
    }

    /**
     * Converts dp to pixels with the screen density, rounding to the nearest pixel: 132 at density
     * 2.75 gives 363.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void showStatus(String message) {
        statusText.setText(message);
        statusText.setVisibility(View.VISIBLE);
    }

    /**
     * Recomputes every button from three inputs rather than toggling. Scan, search, camera, album
     * and upload need no busy task, a token and no forced update; change password and logout
     * ignore the forced update; login ignores login state but is blocked by a forced update.
     * Calling setBusy(false) is therefore also how other code refreshes buttons after the token or
     * update flag changes.
     */
    private void setBusy(boolean busy) {
        boolean enabled = !busy && isLoggedIn() && !forceUpdateRequired;
        uploadButton.setEnabled(enabled);
        findViewById(R.id.searchButton).setEnabled(enabled);
        findViewById(R.id.scanButton).setEnabled(enabled);
        findViewById(R.id.cameraButton).setEnabled(enabled);
        findViewById(R.id.albumButton).setEnabled(enabled);
        findViewById(R.id.changePasswordButton).setEnabled(!busy && isLoggedIn());
        findViewById(R.id.loginButton).setEnabled(!busy && !forceUpdateRequired);
        findViewById(R.id.logoutButton).setEnabled(!busy && isLoggedIn());
    }

    /**
     * Takes whatever the server field holds, trimmed, even an empty string, and applies it to both
     * the client and preferences.
     */
    private void saveBaseUrl() {
        String baseUrl = serverInput.getText().toString().trim();
        apiClient.setBaseUrl(baseUrl);
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_BASE_URL, baseUrl).apply();
    }

    /**
     * The URL is saved before the update check, so the field's value is kept even when login is
     * blocked. The password is read untrimmed. On success the token and username are stored but
     * never the password, and the password field is cleared; warehouse users land on the photo
     * section, others on the home menu.
     */
    private void login() {
        saveBaseUrl();
        if (!ensureAppUsable()) {
            return;
        }
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            showStatus("请输入账号和密码。");
            return;
        }
        setBusy(true);
        showStatus("正在登录...");
        executor.execute(() -> {
            try {
                AuthSession session = apiClient.login(username, password);
                runOnUiThread(() -> {
                    // A null token from the server is stored as empty, which isLoggedIn treats as
                    // logged out.
                    authToken = session.token == null ? "" : session.token;
                    currentUser = session.user;
                    passwordInput.setText("");
                    getSharedPreferences(PREFS, MODE_PRIVATE)
                            .edit()
                            .putString(KEY_TOKEN, authToken)
                            .putString(KEY_USERNAME, username)
                            .apply();
                    updateAuthState();
                    if (isWarehouseUser()) {
                        showPhotoSection();
                    } else {
                        showMenu();
                        showStatus("登录成功。");
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> showStatus(e.getMessage() == null ? "登录失败。" : e.getMessage()));
            } finally {
                runOnUiThread(() -> setBusy(false));
            }
        });
    }

    /**
     * A failed server logout is ignored; local state is cleared either way on the UI thread. The
     * saved username is kept, so the login form stays prefilled.
     */
    private void logout() {
        setBusy(true);
        executor.execute(() -> {
            try {
                apiClient.logout();
            } catch (Exception ignored) {
            }
            runOnUiThread(() -> {
                authToken = "";
                currentUser = null;
                currentProduct = null;
                selectedPhotos.clear();
                productPanel.setVisibility(View.GONE);
                candidatePanel.setVisibility(View.GONE);
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove(KEY_TOKEN).apply();
                renderSelectedPhotos();
                updateAuthState();
                setBusy(false);
                showStatus("已退出登录。");
            });
        });
    }

    /**
     * Confirms the stored token with me(). Any exception, whether a rejection or a network
     * failure, clears the token in memory, in the client and in preferences, and returns to the
     * login screen.
     */
    private void checkSavedLogin() {
        setBusy(true);
        executor.execute(() -> {
            try {
                User user = apiClient.me();
                runOnUiThread(() -> {
                    currentUser = user;
                    updateAuthState();
                    if (isWarehouseUser()) {
                        showPhotoSection();
                    } else {
                        showMenu();
                        showStatus("已自动登录。");
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    authToken = "";
                    currentUser = null;
                    apiClient.setToken("");
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove(KEY_TOKEN).apply();
                    updateAuthState();
                    showStatus("登录已失效，请重新登录。");
                });
            } finally {
                runOnUiThread(() -> setBusy(false));
            }
        });
    }

    /**
     * Warehouse users never see the home menu; they are sent to the photo section instead. Only
     * this method also hides the product and candidate panels.
     */
    private void showMenu() {
        if (isWarehouseUser()) {
            showPhotoSection();
            return;
        }
        screenTitle.setText("首页");
        menuPanel.setVisibility(View.VISIBLE);
        demandSection.setVisibility(View.GONE);
        functionSection.setVisibility(View.GONE);
        photoSection.setVisibility(View.GONE);
        mineSection.setVisibility(View.GONE);
        productPanel.setVisibility(View.GONE);
        candidatePanel.setVisibility(View.GONE);
    }

    /**
     * Like the other section methods, it sets each of the five sections' visibility explicitly, so
     * a new section needs a line in all of them.
     */
    private void showDemandSection() {
        screenTitle.setText("需求管理");
        menuPanel.setVisibility(View.GONE);
        demandSection.setVisibility(View.VISIBLE);
        functionSection.setVisibility(View.GONE);
        photoSection.setVisibility(View.GONE);
        mineSection.setVisibility(View.GONE);
        showStatus("这里展示多商品需求列表，单商品需求入口已隐藏。");
    }

    private void showPhotoSection() {
        screenTitle.setText("商品拍照");
        menuPanel.setVisibility(View.GONE);
        demandSection.setVisibility(View.GONE);
        functionSection.setVisibility(View.GONE);
        photoSection.setVisibility(View.VISIBLE);
        mineSection.setVisibility(View.GONE);
        showStatus("扫码或输入商品编码后上传图片。");
    }

    /**
     * Same warehouse redirect as showMenu, so warehouse users can't reach the function list.
     */
    private void showFunctionSection() {
        if (isWarehouseUser()) {
            showPhotoSection();
            return;
        }
        screenTitle.setText("全部功能");
        menuPanel.setVisibility(View.GONE);
        demandSection.setVisibility(View.GONE);
        functionSection.setVisibility(View.VISIBLE);
        photoSection.setVisibility(View.GONE);
        mineSection.setVisibility(View.GONE);
        showStatus("功能入口按 PC 端权限体系预留，后续接入权限过滤。");
    }

    /**
     * Each user field falls back to empty when currentUser or that field is null, so the screen
     * renders even before the saved-login check returns.
     */
    private void showMineSection() {
        screenTitle.setText("我的");
        menuPanel.setVisibility(View.GONE);
        demandSection.setVisibility(View.GONE);
        functionSection.setVisibility(View.GONE);
        photoSection.setVisibility(View.GONE);
        mineSection.setVisibility(View.VISIBLE);
        String name = currentUser == null ? "" : currentUser.displayName();
        String username = currentUser == null || currentUser.username == null ? "" : currentUser.username;
        String role = currentUser == null || currentUser.role == null ? "" : currentUser.role;
        mineInfoText.setText("姓名：" + name + "\n账号：" + username + "\n角色：" + role);
        showStatus("可在这里修改密码或退出登录。");
    }

    /**
     * Reuses the function section as its backdrop and changes only the title and status text.
     */
    private void showPlaceholder(String title) {
        screenTitle.setText(title);
        menuPanel.setVisibility(View.GONE);
        demandSection.setVisibility(View.GONE);
        functionSection.setVisibility(View.VISIBLE);
        photoSection.setVisibility(View.GONE);
        mineSection.setVisibility(View.GONE);
        showStatus(title + " 功能已预留，后续按 PC 端流程迁移。");
    }

    /**
     * Requires login, both fields, and a new password of at least 6 characters; it is not gated by
     * the forced update. Both fields are cleared only on success.
     */
    private void changePassword() {
        if (!ensureLoggedIn()) {
            return;
        }
        String oldPassword = oldPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();
        if (oldPassword.isEmpty() || newPassword.isEmpty()) {
            showStatus("请输入原密码和新密码。");
            return;
        }
        if (newPassword.length() < 6) {
            showStatus("新密码至少 6 位。");
            return;
        }
        setBusy(true);
        showStatus("正在修改密码...");
        executor.execute(() -> {
            try {
                apiClient.changePassword(oldPassword, newPassword);
                runOnUiThread(() -> {
                    oldPasswordInput.setText("");
                    newPasswordInput.setText("");
                    showStatus("密码已修改。");
                });
            } catch (Exception e) {
                runOnUiThread(() -> showStatus(e.getMessage() == null ? "修改密码失败。" : e.getMessage()));
            } finally {
                runOnUiThread(() -> setBusy(false));
            }
        });
    }

    /**
     * Only a non-null reply with force_update set changes anything: it records the download URL,
     * calls setBusy(false) so the action buttons are disabled under the new flag, and shows the
     * blocking dialog. Any other reply does nothing; a failed check shows a message but doesn't
     * block use.
     */
    private void checkAppVersion() {
        saveBaseUrl();
        executor.execute(() -> {
            try {
                AppVersion version = apiClient.appVersion(12);
                runOnUiThread(() -> {
                    if (version != null && version.force_update) {
                        forceUpdateRequired = true;
                        updateUrl = version.download_url == null ? "" : version.download_url;
                        showStatus(version.message == null ? "发现新版本，请更新后继续使用。" : version.message);
                        setBusy(false);
                        showUpdateDialog();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> showStatus("版本检查失败，请确认接口地址和网络。"));
            }
        });
    }

    /**
     * Gate at the start of scan, search, camera, album, upload and login; while an update is
     * forced it re-shows the dialog and refuses.
     */
    private boolean ensureAppUsable() {
        if (!forceUpdateRequired) {
            return true;
        }
        showUpdateDialog();
        return false;
    }

    /**
     * Not cancelable, so back or an outside tap can't dismiss it; the button opens the download
     * link and closes the dialog, and the next gated action shows it again.
     */
    private void showUpdateDialog() {
        new AlertDialog.Builder(this)
                .setTitle("需要更新")
                .setMessage("发现新版本，请更新后继续使用。")
                .setCancelable(false)
                .setPositiveButton("立即更新", (dialog, which) -> openUpdateUrl())
                .show();
    }

    /**
     * A blank URL shows a message; otherwise the trimmed URL is opened with ACTION_VIEW.
     */
    private void openUpdateUrl() {
        if (updateUrl == null || updateUrl.trim().isEmpty()) {
            showStatus("缺少下载地址，请联系管理员。");
            return;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl.trim())));
    }

    /**
     * Token presence only; a token the server no longer accepts still counts until checkSavedLogin
     * or logout clears it.
     */
    private boolean isLoggedIn() {
        return authToken != null && !authToken.trim().isEmpty();
    }

    /**
     * The role must equal "warehouse" exactly, case included; a null user or role counts as
     * non-warehouse.
     */
    private boolean isWarehouseUser() {
        return currentUser != null && "warehouse".equals(currentUser.role);
    }

    private boolean ensureLoggedIn() {
        if (isLoggedIn()) {
            return true;
        }
        showStatus("请先登录。");
        return false;
    }

    /**
     * Chooses the login or main screen from the token; the greeting uses the display name once
     * currentUser is known and a generic label before that.
     */
    private void updateAuthState() {
        if (isLoggedIn()) {
            String name = currentUser == null ? "已登录" : "已登录：" + currentUser.displayName();
            userText.setText(name);
            mainUserText.setText(name);
            loginScreen.setVisibility(View.GONE);
            mainScreen.setVisibility(View.VISIBLE);
            bottomNav.setVisibility(View.VISIBLE);
            applyRoleVisibility();
        } else {
            userText.setText("账号登录");
            mainUserText.setText("");
            loginScreen.setVisibility(View.VISIBLE);
            mainScreen.setVisibility(View.GONE);
            bottomNav.setVisibility(View.GONE);
        }
        setBusy(false);
    }

    /**
     * Sets one visibility on all listed entries each time, hiding them for warehouse users and
     * showing them for everyone else, so switching accounts restores them. It runs only from the
     * logged-in branch of updateAuthState.
     */
    private void applyRoleVisibility() {
        int visibility = isWarehouseUser() ? View.GONE : View.VISIBLE;
        findViewById(R.id.functionDemandListButton).setVisibility(visibility);
        findViewById(R.id.functionPurchaseReplyButton).setVisibility(visibility);
        findViewById(R.id.menuDemandButton).setVisibility(visibility);
        findViewById(R.id.menuPurchaseButton).setVisibility(visibility);
        findViewById(R.id.functionDemandButton).setVisibility(visibility);
        findViewById(R.id.menuPurchaseOrderButton).setVisibility(visibility);
        findViewById(R.id.menuSalesOrderButton).setVisibility(visibility);
        findViewById(R.id.menuSupplierButton).setVisibility(visibility);
        findViewById(R.id.menuCustomerButton).setVisibility(visibility);
        findViewById(R.id.menuStockButton).setVisibility(visibility);
        findViewById(R.id.allFunctionButton).setVisibility(visibility);
        findViewById(R.id.bottomDemandButton).setVisibility(visibility);
        findViewById(R.id.bottomFunctionButton).setVisibility(visibility);
    }
}
