/*
 * Drives MainActivity under Robolectric against an ApiStubServer. Each test points the app at the
 * server by storing its url as "base_url" in the "pelletix" preferences before the activity
 * starts. The helpers act like a user: type sets field text, and click performs a click and then
 * settle. settle drains the activity's executor and the main looper, so a background request and
 * its UI update both finish before assertions read the status text. Scanner, camera and album
 * answers go back through receiveResult with the intent the activity started. JpegCamera supplies
 * picture bytes, and stopStub shuts the server after each test.
 */
package com.pelletix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.pelletix.stub.ApiStubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Each job run from MainActivity's start against the API stand-in, as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Null in tests that never start a server, which is why stopStub checks it.
     */
    private ApiStubServer stub;
    private MainActivity activity;

    @After
    public void stopStub() {
        if (stub != null) {
            stub.stop();
        }
    }

    @Test
    public void startShowsLoginWithSavedUserAndReplacesPlaceholderAddress() {
        // The saved address holds a placeholder domain that the activity is expected to replace
        // with its own address, while the saved username is prefilled.
        prefs().edit().putString("base_url", "https://your-domain.example.com/index.php").putString("username", "zhangsan").apply();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://www.api-host.example/index.php", text(R.id.serverInput));
        assertEquals("zhangsan", text(R.id.usernameInput));
        assertTrue(shown(R.id.loginScreen));
        assertFalse(shown(R.id.mainScreen));
    }

    @Test
    public void forcedUpdateBlocksActionsAndOpensDownloadAddress() throws Exception {
        // The server is started with minimum version 13 and a download address, and the version
        // check is expected to answer with a forced update.
        launch(13, "http://127.0.0.1/app.apk");
        assertEquals("当前版本过低，请更新后继续使用。", status());
        type(R.id.usernameInput, "zhangsan");
        type(R.id.passwordInput, "123456");
        // Each guarded button must show exactly one more dialog instead of acting, and the login
        // screen must stay in place.
        for (int id : new int[]{R.id.loginButton, R.id.searchButton, R.id.scanButton, R.id.cameraButton, R.id.albumButton, R.id.uploadButton}) {
            int dialogs = ShadowDialog.getShownDialogs().size();
            click(id);
            assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        }
        assertTrue(shown(R.id.loginScreen));
        pressUpdate();
        // The dialog's positive button is expected to open the download address with ACTION_VIEW.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/app.apk", view.getDataString());
    }

    @Test
    public void forcedUpdateWithoutAddressSaysSo() throws Exception {
        // With an empty download address, pressing update must set a status message and start no
        // activity.
        launch(13, "");
        pressUpdate();
        assertEquals("缺少下载地址，请联系管理员。", status());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void versionCheckAgainstStoppedServerFails() throws Exception {
        // The url is taken after the server has stopped, so nothing answers there and the version
        // check fails with a connection error.
        stub = new ApiStubServer(0, 0, "");
        stub.stop();
        prefs().edit().putString("base_url", stub.url()).apply();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals("版本检查失败，请确认接口地址和网络。", status());
    }

    @Test
    public void loginChecksFieldsAndPasswordThenOpensMenu() throws Exception {
        launch(0, "");
        // No dialog appears because minimum version 0 triggers no update prompt.
        assertNull(ShadowDialog.getLatestDialog());
        click(R.id.loginButton);
        assertEquals("请输入账号和密码。", status());
        type(R.id.usernameInput, "zhangsan");
        type(R.id.passwordInput, "wrong");
        click(R.id.loginButton);
        assertEquals("账号或密码错误。", status());
        // login always types 123456, which the server accepts; the wrong password above must not
        // open the menu.
        login("zhangsan");
        assertEquals("登录成功。", status());
        assertTrue(shown(R.id.menuPanel));
        assertEquals("已登录：张三", text(R.id.mainUserText));
        assertEquals("", text(R.id.passwordInput));
    }

    @Test
    public void errorAnswerWithoutMessageShowsStatusCode() throws Exception {
        launch(0, "");
        // A script name the server does not serve yields a 404 without a JSON message, so
        // ApiClient falls back to its text with the status code.
        type(R.id.serverInput, stub.url().replace("index.php", "missing.php"));
        login("zhangsan");
        assertEquals("请求失败（HTTP 404）。", status());
    }

    @Test
    public void warehouseUserIsKeptToPhotoSection() throws Exception {
        launch(0, "");
        // This account is expected to see only the photo section, with the demand and function
        // entries hidden.
        login("cangku");
        assertEquals("商品拍照", text(R.id.screenTitle));
        assertEquals("已登录：cangku", text(R.id.mainUserText));
        for (int id : new int[]{R.id.menuDemandButton, R.id.allFunctionButton, R.id.bottomDemandButton, R.id.bottomFunctionButton}) {
            assertFalse(shown(id));
        }
        // Home must lead back to the photo section. Even a direct click on a hidden demand button,
        // and then on the hidden all-function button, must not leave it.
        click(R.id.bottomMineButton);
        click(R.id.bottomHomeButton);
        assertTrue(shown(R.id.photoSection));
        assertFalse(shown(R.id.menuPanel));
        activity.findViewById(R.id.functionDemandButton).performClick();
        click(R.id.allFunctionButton);
        assertTrue(shown(R.id.photoSection));
        assertFalse(shown(R.id.functionSection));
    }

    @Test
    public void savedTokenLogsInAndStaleOneIsCleared() throws Exception {
        launch(0, "");
        login("zhangsan");
        // A new activity over the same preferences reuses the token saved at login, with no
        // typing.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals("已自动登录。", status());
        assertEquals("已登录：张三", text(R.id.mainUserText));

        // A token the server never issued makes the automatic login fail. The activity must then
        // remove it from the preferences and show the login screen.
        prefs().edit().putString("token", "stale").apply();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals("登录已失效，请重新登录。", status());
        assertTrue(shown(R.id.loginScreen));
        assertFalse(prefs().contains("token"));
    }

    @Test
    public void logoutEndsTokenOnServerAndLocally() throws Exception {
        launch(0, "");
        login("zhangsan");
        String token = prefs().getString("token", "");
        click(R.id.logoutButton);
        assertEquals("已退出登录。", status());
        assertTrue(shown(R.id.loginScreen));
        assertFalse(prefs().contains("token"));
        // A fresh client holding the old token shows that the server also revoked it. ApiClient
        // turns the server's error message into the exception message, which is compared here.
        ApiClient client = new ApiClient(activity, stub.url());
        client.setToken(token);
        assertEquals("登录已失效，请重新登录。", assertThrows(Exception.class, client::me).getMessage());
    }

    @Test
    public void buttonsSwitchSectionsAndBackReturnsToMenu() throws Exception {
        launch(0, "");
        login("zhangsan");
        click(R.id.menuDemandButton);
        assertSection(R.id.demandSection, "需求管理");
        // Back from a section returns to the menu.
        activity.onBackPressed();
        assertSection(R.id.menuPanel, "首页");
        click(R.id.allFunctionButton);
        assertSection(R.id.functionSection, "全部功能");
        // A reserved function keeps the function section visible and only changes the title and
        // the status text.
        click(R.id.functionSyncButton);
        assertSection(R.id.functionSection, "吉客云同步");
        assertEquals("吉客云同步 功能已预留，后续按 PC 端流程迁移。", status());
        click(R.id.functionPhotoUploadButton);
        assertSection(R.id.photoSection, "商品拍照");
        click(R.id.photoBackButton);
        assertSection(R.id.menuPanel, "首页");
        click(R.id.bottomMineButton);
        assertSection(R.id.mineSection, "我的");
        // The mine section lists the name, the account and the role from the user answer, one per
        // line.
        assertEquals("姓名：张三\n账号：zhangsan\n角色：staff", text(R.id.mineInfoText));
        click(R.id.bottomScanButton);
        assertSection(R.id.photoSection, "商品拍照");
    }

    @Test
    public void keywordMatchesExactlyOrOffersCandidates() throws Exception {
        launch(0, "");
        login("zhangsan");
        click(R.id.searchButton);
        assertEquals("请先扫码或输入条码/商品编码。", status());
        // An exact match on the barcode fills the product panel, including the existing image
        // count.
        search("6901234567892");
        assertEquals("已匹配商品，可以拍照上传。", status());
        assertEquals("不锈钢保温杯 500ml", text(R.id.productName));
        assertEquals("编码 P1001\n条码 6901234567892\n分类 杯壶\n已有图片 2 张", text(R.id.productMeta));
        // P1002 has no barcode and no category, so Product's fallback labels appear in the meta
        // text.
        search("P1002");
        assertEquals("编码 P1002\n条码 无\n分类 未分类\n已有图片 0 张", text(R.id.productMeta));
        search("P2001");
        // A disabled product adds a warning line at the end of the meta text.
        assertTrue(text(R.id.productMeta).endsWith("\n注意：这个商品当前是停用状态。"));

        // A keyword with no exact match falls back to candidates. Three candidate rows are
        // expected, and clicking the third selects that product.
        search("杯");
        ViewGroup candidates = activity.findViewById(R.id.candidatePanel);
        assertFalse(shown(R.id.productPanel));
        assertEquals(3, candidates.getChildCount());
        candidates.getChildAt(2).performClick();
        assertEquals("已选择商品，可以拍照上传。", status());
        assertEquals("旧款玻璃水杯", text(R.id.productName));
        // With no candidates, the panel is hidden and the status says so.
        search("不存在");
        assertEquals("没有找到候选商品，请检查条码或商品编码。", status());
        assertFalse(shown(R.id.candidatePanel));
    }

    @Test
    public void scannedBarcodeFillsKeywordAndMatchesProduct() throws Exception {
        launch(0, "");
        login("zhangsan");
        click(R.id.scanButton);
        // Without the camera permission, the scan button only requests it. Request code 1003 is
        // used below to deliver a denial.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1003, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有相机权限，无法扫码或拍照。", status());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.scanButton);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // ScanActivity is built with the intent MainActivity started. The surface callback is
        // invoked by hand with the shadow's holder so the preview starts.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, request).setup().get();
        SurfaceView preview = (SurfaceView) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        scan.surfaceCreated(shadowOf(preview).getFakeSurfaceHolder());
        // The frame holds the barcode turned 90 degrees, the case that decode's second, rotated
        // source covers.
        shadowOf((Camera) field(scan, "camera")).invokePreviewCallback(turnedFrame("6901234567892"));
        assertTrue(scan.isFinishing());
        // The scan result is handed back by hand, and settle lets the exact lookup for the
        // returned code finish.
        shadowOf(activity).receiveResult(request, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        settle();
        assertEquals("6901234567892", text(R.id.keywordInput));
        assertEquals("不锈钢保温杯 500ml", text(R.id.productName));

        click(R.id.scanButton);
        // A cancelled result without an intent must report that scanning was cancelled or failed.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("扫码已取消或失败。", status());
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void twoCameraShotsAreQueued() throws Exception {
        launch(0, "");
        login("zhangsan");
        search("P1001");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.cameraButton);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, request).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
        // The preview is the root's first child and the button row its second, in the order
        // CameraActivity adds them.
        camera.surfaceCreated(shadowOf((SurfaceView) root.getChildAt(0)).getFakeSurfaceHolder());
        ViewGroup buttons = (ViewGroup) root.getChildAt(1);
        // Two shutter presses, then done. JpegCamera calls the jpeg callback at once, so both
        // files exist before the result is read.
        buttons.getChildAt(0).performClick();
        buttons.getChildAt(0).performClick();
        buttons.getChildAt(1).performClick();
        ArrayList<String> paths = shadowOf(camera).getResultIntent().getStringArrayListExtra("output_paths");
        assertEquals(2, paths.size());
        assertTrue(new File(paths.get(1)).length() > 0);
        // The paths go back into the activity, which must queue both shots and show two
        // thumbnails.
        shadowOf(activity).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertEquals("已拍照 2 张。", status());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.photoPreviewList)).getChildCount());
    }

    @Test
    public void albumPicksAreQueuedUpToNine() throws Exception {
        launch(0, "");
        login("zhangsan");
        search("P1001");
        // Picks of 7, 1 and 3 add up to 11. The queue stops at 9, so after 7 + 1 = 8 the last pick
        // keeps only one of its three.
        pick(7);
        assertEquals("本次选择 7 张，待上传共 7 张。", status());
        pick(1);
        assertEquals("本次选择 1 张，待上传共 8 张。", status());
        pick(3);
        assertEquals("本次选择 1 张，待上传共 9 张。", status());
        assertEquals("待上传图片 9 张", text(R.id.photoCount));
        // The cap cuts the newest picks: the third pick keeps only its first photo.
        assertEquals("content://media/external/images/media/0", ((List<?>) field(activity, "selectedPhotos")).get(8).toString());
    }

    @Test
    public void thumbnailPreviewsAndDeletes() throws Exception {
        launch(0, "");
        login("zhangsan");
        search("P1001");
        // Real JPEG files, so the thumbnail has a drawable to show.
        pick(jpeg(), jpeg());
        ViewGroup list = activity.findViewById(R.id.photoPreviewList);
        ViewGroup first = (ViewGroup) list.getChildAt(0);
        assertNotNull(((ImageView) first.getChildAt(0)).getDrawable());
        // Tapping the image opens a preview dialog. The row's second child is the delete control.
        first.getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        first.getChildAt(1).performClick();
        assertEquals("已删除 1 张图片。", status());
        assertEquals("待上传图片 1 张", text(R.id.photoCount));
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void uploadSendsQueueAndKeepsWhatFailed() throws Exception {
        launch(0, "");
        login("zhangsan");
        search("P1001");
        pick(jpeg(), jpeg());
        // The product starts with 2 images. Two uploads must raise the count to 4, empty the queue
        // and leave two files in the server's upload directory.
        click(R.id.uploadButton);
        assertEquals("已上传 2 张，当前商品图片已更新。", status());
        assertTrue(text(R.id.productMeta).endsWith("已有图片 4 张"));
        assertEquals("待上传图片 0 张", text(R.id.photoCount));
        assertEquals(2, stub.uploadDir.toFile().list().length);

        // The first thumbnail is deleted while the upload runs: the unsent photo stays queued.
        pick(jpeg(), Uri.fromFile(new File(activity.getCacheDir(), "missing.jpg")));
        // No settle after this click: the wait on an empty task lets the upload run, and the
        // deletion below happens before the looper delivers the result. The good file uploads (5
        // images) and the missing one fails, so one photo must stay queued.
        activity.findViewById(R.id.uploadButton).performClick();
        ((ExecutorService) field(activity, "executor")).submit(() -> { }).get(10, TimeUnit.SECONDS);
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.photoPreviewList)).getChildAt(0)).getChildAt(1).performClick();
        settle();
        assertTrue(text(R.id.productMeta).endsWith("已有图片 5 张"));
        assertEquals("待上传图片 1 张", text(R.id.photoCount));
    }

    @Test
    public void passwordChangeChecksLengthAndOldPassword() throws Exception {
        launch(0, "");
        login("zhangsan");
        click(R.id.bottomMineButton);
        // A new password of 5 characters is rejected before any request is sent.
        changePassword("123456", "12345");
        assertEquals("新密码至少 6 位。", status());
        // A wrong old password is refused by the server, and the message comes from the error
        // answer.
        changePassword("000000", "654321");
        assertEquals("原密码错误。", status());
        changePassword("123456", "654321");
        assertEquals("密码已修改。", status());
        // Logging back in with the new password shows that the server stored it.
        click(R.id.logoutButton);
        type(R.id.passwordInput, "654321");
        click(R.id.loginButton);
        assertEquals("登录成功。", status());
    }

    /** The device's stand-in: hands back real JPEG bytes where Robolectric hands back none. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The Camera this shadow is attached to; it is passed to the callback as the shot's
         * camera.
         */
        @RealObject
        private Camera realCamera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the jpeg callback is called, at once and on the calling thread, so
            // CameraActivity saves the file inside performClick.
            jpeg.onPictureTaken(jpegBytes(), realCamera);
        }
    }

    /**
     * Starts a new server with the given minimum version and download address, points the app at
     * it and lets the version check finish.
     */
    private void launch(int minVersion, String downloadUrl) throws Exception {
        stub = new ApiStubServer(0, minVersion, downloadUrl);
        prefs().edit().putString("base_url", stub.url()).apply();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    private void login(String username) throws Exception {
        type(R.id.usernameInput, username);
        type(R.id.passwordInput, "123456");
        click(R.id.loginButton);
    }

    private void search(String keyword) throws Exception {
        type(R.id.keywordInput, keyword);
        click(R.id.searchButton);
    }

    private void changePassword(String oldPassword, String newPassword) throws Exception {
        type(R.id.oldPasswordInput, oldPassword);
        type(R.id.newPasswordInput, newPassword);
        click(R.id.changePasswordButton);
    }

    /**
     * The URIs end in 0 to count - 1, which is why the capped pick's kept photo ends in /0.
     */
    private void pick(int count) throws Exception {
        Uri[] uris = new Uri[count];
        for (int i = 0; i < count; i++) {
            uris[i] = Uri.parse("content://media/external/images/media/" + i);
        }
        pick(uris);
    }

    /** Opens the album and hands back the picks as the picker does: one as data, several as ClipData. */
    private void pick(Uri... uris) throws Exception {
        click(R.id.albumButton);
        // The first uri is always set as data. ClipData is added only for two or more and repeats
        // the first uri, so the clip lists every pick.
        Intent result = new Intent().setData(uris[0]);
        if (uris.length > 1) {
            ClipData clip = ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) {
                clip.addItem(new ClipData.Item(uris[i]));
            }
            result.setClipData(clip);
        }
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    private Uri jpeg() throws Exception {
        File file = File.createTempFile("photo", ".jpg", activity.getCacheDir());
        Files.write(file.toPath(), jpegBytes());
        return Uri.fromFile(file);
    }

    /**
     * A black 64x48 JPEG encoded with ImageIO. A failure becomes an AssertionError, so callers
     * need no checked exception.
     */
    private static byte[] jpegBytes() {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", output);
            return output.toByteArray();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A 640x480 NV21 frame holding an EAN-13 code turned 90°, as an upright phone sees one held level. */
    private static byte[] turnedFrame(String code) throws Exception {
        // The 400x200 matrix is rotated into the 640x480 Y plane. Matrix column mx goes to frame
        // row 479 - (mx + 40) and matrix row my goes to frame column my + 220, so the code fills
        // rows 40 to 439 and columns 220 to 419; mx = 0, my = 0 lands at row 439, column 220.
        BitMatrix matrix = new MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, 400, 200);
        // NV21 holds width × height luminance bytes followed by half as many chroma bytes: 640 ×
        // 480 × 3 / 2 = 460800.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // White background, so only the drawn bars are dark in the luminance plane that decode
        // reads.
        java.util.Arrays.fill(frame, (byte) 255);
        for (int my = 0; my < 200; my++) {
            for (int mx = 0; mx < 400; mx++) {
                frame[(479 - (mx + 40)) * 640 + my + 220] = (byte) (matrix.get(mx, my) ? 0 : 255);
            }
        }
        return frame;
    }

    /** Waits for the activity's network thread, then runs what it posted to the UI thread. */
    private void settle() throws Exception {
        ExecutorService executor = (ExecutorService) field(activity, "executor");
        // Each round waits, at most 10 seconds, for an empty task submitted after the pending work
        // and then runs the UI messages it posted. Three rounds let a UI step submit another
        // request that is awaited too.
        for (int i = 0; i < 3; i++) {
            executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // Looks only at fields declared on the object's own class, not inherited ones, and reads
        // them even when private.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private void pressUpdate() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must be showing before its positive button is clicked; idle then runs
        // whatever the click posted.
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertSection(int sectionId, String title) {
        assertTrue(shown(sectionId));
        assertEquals(title, text(R.id.screenTitle));
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pelletix", Context.MODE_PRIVATE);
    }

    /**
     * Every click waits for background work, unlike type, which only sets text.
     */
    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    private void type(int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String status() {
        return text(R.id.statusText);
    }
}
