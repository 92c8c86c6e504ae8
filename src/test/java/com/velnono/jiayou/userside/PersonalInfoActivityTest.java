/*
 * Robolectric tests of the personal-info screen and the nickname screen, each checked against what
 * the server later answers and not only against the local cache. open() logs in and waits until
 * myinformation has filled in the nickname; changes are made through popups and picker results
 * handed back by hand, and newHead confirms a new head image by fetching it from the test server.
 * MediaScanner is registered under the MediaStore authority for the camera path, and its static
 * field passes the file path the screen asked about on to the test.
 */
package com.velnono.jiayou.userside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.velnono.jiayou.userside.activity.mine.PersonalInfoActivity;
import com.velnono.jiayou.userside.activity.mine.SetNicknameActivity;
import com.velnono.jiayou.userside.util.SharedPreUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

public class PersonalInfoActivityTest extends AppTestBase {

    private ActivityController<PersonalInfoActivity> open() {
        loginAsSeedUser();
        ActivityController<PersonalInfoActivity> c = Robolectric.buildActivity(PersonalInfoActivity.class).setup();
        // Every test starts from the screen after its first server load, not before it.
        waitFor("myinformation", () -> "小明".equals(text(c.get(), R.id.tv_personal_info_nickname)));
        return c;
    }

    /**
     * The most recent popup shown in the application is the one the last tap opened.
     */
    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void showsInfoAndChangesSexOnServer() {
        PersonalInfoActivity a = open().get();
        assertEquals("男", text(a, R.id.tv_personal_info_sex));
        a.findViewById(R.id.ll_personal_info_sex).performClick();
        // Choosing the woman option changes the label and shows a success toast once the server
        // has answered.
        popup().findViewById(R.id.tv_pop_sex_select_woman).performClick();
        waitForToast("修改成功");
        assertEquals("女", text(a, R.id.tv_personal_info_sex));

        SharedPreUtils.putString("share_sex", "1"); // forget the cache: a new screen shows the server's sex
        PersonalInfoActivity again = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        waitFor("sex from the server", () -> "女".equals(text(again, R.id.tv_personal_info_sex)));
    }

    @Test
    public void headFromAlbumAndCameraIsUploadedAndServed() throws Exception {
        ActivityController<PersonalInfoActivity> c = open();
        PersonalInfoActivity a = c.get();
        // The seeded head URL is kept so newHead can wait until the stored URL differs from it.
        String seeded = SharedPreUtils.getString("share_head_img");

        a.findViewById(R.id.ll_personal_info_headimg).performClick();
        popup().findViewById(R.id.tv_pop_upload_picture_album).performClick();
        Intent pick = nextStarted(a);
        File photo = png(new File(a.getCacheDir(), "album.png"));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        String fromAlbum = newHead(seeded);

        // Registering MediaScanner under MediaStore.AUTHORITY routes the provider call the screen
        // makes for the camera's output file to this class, which records the path and answers
        // with its fixed content URI; the camera intent must carry exactly that URI.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        a.findViewById(R.id.ll_personal_info_headimg).performClick();
        popup().findViewById(R.id.tv_pop_upload_picture_photo).performClick();
        Intent camera = nextStarted(a);
        assertEquals(MediaScanner.URI, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        png(new File(MediaScanner.scanned)); // the camera saves its photo where that URI points
        a = c.recreate().get(); // the system may recreate the screen while the camera is open
        // The camera result has no data intent, so the recreated screen must still know where the
        // photo went; the upload succeeding shows it does.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        // Each new head is compared with the previous one, so the camera upload has to replace the
        // album upload's URL.
        newHead(fromAlbum);

        ShadowBitmapFactory.setAllowInvalidImageData(false); // decodes as a phone does: no file, no bitmap
        a.findViewById(R.id.ll_personal_info_headimg).performClick();
        popup().findViewById(R.id.tv_pop_upload_picture_album).performClick();
        // Here the album returns the media store's content URI instead of a file; with strict
        // decoding on, the screen cannot build a bitmap from it.
        shadowOf(a).receiveResult(nextStarted(a), Activity.RESULT_OK, new Intent().setData(MediaScanner.URI));
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast()); // the media store has no file path for it
    }

    /** Waits for myinformation to hand back a new head; the stand-in serves it as a 320x320 PNG. */
    private static String newHead(String old) throws Exception {
        // Polls the stored head URL because the upload answer arrives asynchronously; the old URL
        // passed in decides when it has changed.
        waitFor("new head", () -> !old.equals(SharedPreUtils.getString("share_head_img")));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        String url = SharedPreUtils.getString("share_head_img");
        assertTrue(url, url.startsWith("http://203.0.113.10/upload/head1_"));
        // Routing the request through an HTTP proxy at the test server's local port makes the test
        // server answer for the URL's host.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port())));
        assertEquals(200, c.getResponseCode());
        BufferedImage head = ImageIO.read(c.getInputStream());
        assertEquals("320x320", head.getWidth() + "x" + head.getHeight());
        return url;
    }

    private static File png(File file) throws Exception {
        // Writes a black 400x300 RGB image; its size differs from the 320x320 head checked in
        // newHead, so a passing check shows the served image, not the local file.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Test
    public void nicknameIsSavedOnServer() {
        ActivityController<PersonalInfoActivity> info = open();
        info.get().findViewById(R.id.ll_personal_info_nickname).performClick();
        Intent intent = nextStarted(info.get());
        SetNicknameActivity s = Robolectric.buildActivity(SetNicknameActivity.class, intent).setup().get();
        EditText et = s.findViewById(R.id.et_set_nickname);
        assertEquals("小明", et.getText().toString());
        // The spaces around the new name check trimming: the stored and later served nickname has
        // none.
        et.setText(" 小刚 ");
        s.findViewById(R.id.tv_layout_title_right).performClick();
        waitForToast("修改成功");
        assertTrue(s.isFinishing());
        assertEquals("小刚", SharedPreUtils.getString("share_nickname"));

        info.pause().resume(); // back on the info screen: it shows what myinformation now answers
        waitFor("nickname from the server", () -> "小刚".equals(text(info.get(), R.id.tv_personal_info_nickname)));
    }

    @Test
    public void refusesEmptyNickname() {
        loginAsSeedUser();
        SharedPreUtils.putString("share_nickname", "小明");
        // Opened directly, so its field starts from the cached nickname set above.
        SetNicknameActivity s = Robolectric.buildActivity(SetNicknameActivity.class).setup().get();
        s.findViewById(R.id.iv_set_nickname_delete).performClick(); // empties the field
        s.findViewById(R.id.tv_layout_title_right).performClick();
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        assertFalse(s.isFinishing());
    }

    /** The phone's media store: Android has it turn a camera intent's file:// output into a content URI. */
    public static class MediaScanner extends ContentProvider {
        static final Uri URI = Uri.parse("content://media/external/images/media/1");
        /**
         * Set by call() and read by the test to write the camera photo where the screen expects
         * it; static because Robolectric creates the provider instance itself.
         */
        static String scanned;

        /**
         * Answers any method name the same way: the arg, used by the test as a file path, is kept,
         * and the fixed content URI is returned under EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, URI);
            return out;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Returns an empty cursor with the requested columns, so any lookup of a file path for a
         * URI finds no row.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
