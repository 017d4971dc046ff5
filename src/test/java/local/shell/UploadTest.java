package local.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private MainActivity activity;

    /** Records what the page is answered. */
    private static final class Answer implements ValueCallback<Uri[]> {
        boolean answered;
        Uri[] files;

        @Override public void onReceiveValue(Uri[] value) {
            answered = true;
            files = value;
        }
    }

    private Answer choose(boolean multiple, String... accepted) {
        Answer answer = new Answer();
        WebView web = Launch.web(activity);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answer, new FileChooserParams() {
            @Override public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return accepted; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        return answer;
    }

    private IntentForResult picker() {
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(501, picker.requestCode);
        return picker;
    }

    /** The output URI of the camera that the chooser offers. */
    private static Uri photo(IntentForResult chooser) {
        Intent capture = ((Intent[]) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        return capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    }

    private static Intent picked(String... uris) {
        ClipData clip = ClipData.newRawUri("files", Uri.parse(uris[0]));
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(Uri.parse(uris[i])));
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    @Test
    public void pickedDocumentsReachThePageAndForeignOrOwnFilesAreRefused() throws Exception {
        activity = Launch.start(null).get();
        Answer answer = choose(true, ".jpg,image/png");
        Intent intent = picker().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.getAction());
        assertArrayEquals(new String[] {"image/jpeg", "image/png"},
            intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK,
            picked("content://docs/1", "content://docs/2"));
        assertArrayEquals(new Uri[] {Uri.parse("content://docs/1"), Uri.parse("content://docs/2")}, answer.files);

        answer = choose(true, "*/*");
        Answer second = choose(false, "*/*");
        assertTrue(second.answered);
        assertNull(second.files);
        shadowOf(activity).receiveResult(picker().intent, Activity.RESULT_OK,
            picked("file:///sdcard/a.jpg", "content://local.shell.uploads/a.jpg", "content://docs/3"));
        assertArrayEquals(new Uri[] {Uri.parse("content://docs/3")}, answer.files);

        answer = choose(false, "*/*");
        shadowOf(activity).receiveResult(picker().intent, Activity.RESULT_CANCELED, null);
        assertTrue(answer.answered);
        assertNull(answer.files);
    }

    @Test
    public void cameraPhotoIsAnsweredOnlyWhenItHasBytes() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        activity = Launch.start(null).get();
        ContentResolver resolver = activity.getContentResolver();

        Answer answer = choose(false, "image/*");
        IntentForResult chooser = picker();
        Uri photo = photo(chooser);
        assertTrue(photo.toString(), photo.toString().matches("content://local\\.shell\\.uploads/[0-9a-f-]{36}\\.jpg"));
        try (OutputStream output = resolver.openOutputStream(photo)) {
            output.write(new byte[] {1, 2, 3});
        }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, answer.files);

        answer = choose(false, "image/*");
        chooser = picker();
        photo = photo(chooser);
        File empty = new File(UploadProvider.directory(activity), photo.getLastPathSegment());
        assertTrue(empty.isFile());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertTrue(answer.answered);
        assertNull(answer.files);
        assertFalse(empty.exists());
    }

    @Test
    public void providerServesOnlyWellFormedPhotoUris() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        File directory = UploadProvider.directory(RuntimeEnvironment.getApplication());
        String name = UUID.randomUUID() + ".jpg";
        assertTrue(directory.mkdirs());
        Files.write(new File(directory, name).toPath(), new byte[] {7, 8});
        Uri photo = Uri.parse("content://local.shell.uploads/" + name);
        try (InputStream input = resolver.openInputStream(photo)) {
            assertArrayEquals(new byte[] {7, 8}, input.readAllBytes());
        }
        assertEquals("image/jpeg", resolver.getType(photo));
        try (Cursor cursor = resolver.query(photo, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(name, cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(2, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }

        UploadProvider provider = Robolectric.setupContentProvider(UploadProvider.class, "other.uploads");
        for (String refused : new String[] {"content://other.uploads/" + name,
                "content://local.shell.uploads/" + name + "/" + name,
                "content://local.shell.uploads/" + name + "?size=1",
                "content://local.shell.uploads/photo.jpg"}) {
            try {
                resolver.openInputStream(Uri.parse(refused)).close();
                fail(refused);
            } catch (FileNotFoundException expected) {
            }
            assertNull(refused, resolver.getType(Uri.parse(refused)));
            assertNull(refused, resolver.query(Uri.parse(refused), null, null, null, null));
        }
        try {
            provider.openFile(Uri.parse("content://other.uploads/" + name), "a");
            fail();
        } catch (FileNotFoundException expected) {
            assertEquals("Unsupported mode", expected.getMessage());
        }
    }
}
