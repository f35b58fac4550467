/*
 * Robolectric tests of sharing a track and of setting one as ringtone, notification or alarm
 * sound. They cover the share intents, SetRingtoneService copying an asset or downloading a link
 * into MediaStore and making it the default, its error broadcast, and the permission dialogs and
 * toasts that come before it starts. setUp saves a playlist from the app's track arrays under the
 * file the playlist manager reads, builds the screen, runs the host, and collects the service's
 * local broadcasts in broadcasts. Context-menu choices are simulated by group and item id: groups
 * 1 to 3 set ringtone, notification and alarm, group 4 shares, and the id picks the track
 * position.
 */
package com.torneTo.myapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareRingtoneTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private AppHost host;
    private Audio596909 activity;
    private ShadowActivity shadow;
    private Playlist playlist;
    /**
     * Filled by the receiver registered in setUp; tests use its size to count RINGTONE_SET and
     * ERROR broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Storage is mounted for every test; liveStreamAndMissingStorageAreRefusedWithToasts
        // switches it to removed to get the refusal toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The screen starts as after an earlier run: the playlist manager loads the saved playlist
        // (Sample Sound, Live Radio, Podcast Episodes) and hands it over.
        Playlist saved = new Playlist.PlaylistExpander(Audio596909.class.getName(), Playlist.VERSION).addTracks(host.app,
                R.array.Audio596909_track_files, R.array.Audio596909_track_titles, R.array.Audio596909_track_descriptions,
                R.array.Audio596909_track_types).build();
        // Written before the screen is built, so Sample Sound, Live Radio and Podcast Episodes are
        // at positions 0 to 2 once the host has run.
        new Playlist.PlaylistLoader(saved).save(host.app, "Audio596909_playlist.json");
        activity = Robolectric.buildActivity(Audio596909.class).setup().get();
        host.run();
        shadow = shadowOf(activity);
        // Taken from the manager's static accessor, so tests change the same playlist the share
        // action reads.
        playlist = Audio596909_PlaylistManager.getPlaylist();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
        IntentFilter filter = new IntentFilter("com.torneTo.myapp.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.torneTo.myapp.SetRingtoneService.ERROR");
        // An intent's categories must all appear in the filter, so adding DEFAULT lets service
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        manager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Runs the work posted to the main looper, so setup has finished before each test begins.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void shareSendsTheDescribedTrackOrTheGenericLabel() {
        // No track is current yet, so the shared text is the generic listening_to string filled
        // with the accent colour's label.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals(activity.getString(R.string.listening_to, AccentColors.getLabel(activity, activity.accentColor)), sharedText());
        playlist.setCurrentIndex(0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Sample Sound", sharedText());
        // Group 4 with id 2 shares the track at position 2; for this playlist-type entry the text
        // carries its URL after the title, unlike Sample Sound.
        activity.onContextItemSelected(menuItem(4, 2));
        assertEquals("Listening to Podcast Episodes http://localhost:8765/playlist.m3u", sharedText());
    }

    @Test
    public void alarmCopiesTheAssetRecordsItAndMakesItTheDefault() throws Exception {
        grantStorage();
        // Group 3 with id 0 asks for Sample Sound as alarm; storage is granted first, and the host
        // run lets the started service finish before the checks.
        activity.onContextItemSelected(menuItem(3, 0));
        host.run();

        try (InputStream asset = activity.getAssets().open("audio/sample.wav")) {
            assertDefaultSound(RingtoneManager.TYPE_ALARM, asset.readAllBytes(), "Sample Sound", "Alarms");
        }
        // Exactly one broadcast arrives, and it is RINGTONE_SET, so no ERROR comes with a success.
        assertEquals(1, broadcasts.size());
        assertEquals("com.torneTo.myapp.SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
    }

    @Test
    public void aLinkIsDownloadedIntoTheSharedDirectory() throws Exception {
        // Not in try-with-resources, because the stub must stay up through host.run while the
        // service downloads; it is closed before the checks.
        AutoCloseable stub = AppHost.startStub(8765);
        AudioItem link = new AudioItem("Episode 1", "", "http://localhost:8765/episode1.wav", AudioItem.Type.LINK);
        // The service is started directly with only an item and a type; no AUDIO_FOLDER extra is
        // given for a link.
        activity.startService(new Intent(activity, SetRingtoneService.class)
                .putExtra("com.torneTo.myapp.SetRingtoneService.AUDIO_ITEM", link)
                .putExtra("com.torneTo.myapp.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        host.run();
        stub.close();
        // The stand-in server sends the sample sound as episode1.wav.
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, Files.readAllBytes(Paths.get("src/main/assets/audio/sample.wav")),
                "Episode 1", "Notifications");
    }

    @Test
    public void aSoundThatCannotBeCopiedBroadcastsError() {
        // AUDIO_FOLDER names an asset folder the copy cannot read from, so the service has to
        // fail.
        Intent start = new Intent(activity, SetRingtoneService.class)
                .putExtra("com.torneTo.myapp.SetRingtoneService.AUDIO_ITEM", playlist.getItem(0))
                .putExtra("com.torneTo.myapp.SetRingtoneService.AUDIO_FOLDER", "missing")
                .putExtra("com.torneTo.myapp.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        activity.startService(start);
        host.run();
        // One ERROR broadcast with a non-null message, and afterwards no default notification
        // sound is set.
        assertEquals(1, broadcasts.size());
        assertEquals("com.torneTo.myapp.SetRingtoneService.ERROR", broadcasts.get(0).getAction());
        assertNotNull(broadcasts.get(0).getStringExtra("com.torneTo.myapp.extra.ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void eachMenuGroupSetsItsSoundTypeOnceBothPermissionsAreGranted() {
        grantStorage();
        // Indexed by group - 1: group 1 is ringtone, 2 is notification and 3 is alarm.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            activity.onContextItemSelected(menuItem(group, 0));
            // startedRingtoneService consumes the shadow's queue of service starts, so each
            // iteration checks only the start made by this group's choice.
            Intent start = startedRingtoneService();
            assertEquals(types[group - 1], start.getIntExtra("com.torneTo.myapp.SetRingtoneService.RINGTONE_TYPE", 0));
            assertEquals("Sample Sound", ((AudioItem) start.getParcelableExtra("com.torneTo.myapp.SetRingtoneService.AUDIO_ITEM")).title);
            // Asset-backed tracks are sent with the asset folder "audio" alongside the item.
            assertEquals("audio", start.getStringExtra("com.torneTo.myapp.SetRingtoneService.AUDIO_FOLDER"));
        }
    }

    @Test
    public void writeSettingsRefusedAsksFirstThenGoesOnFromTheSettingsScreen() {
        // WRITE_SETTINGS is refused through app ops, so choosing a ringtone first shows the
        // write-settings explanation dialog.
        setCanWrite(false);
        activity.onContextItemSelected(menuItem(1, 0));
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        // Declining the dialog opens no settings screen.
        assertNull(shadow.getNextStartedActivityForResult());

        // Back from the settings screen without access: the request is dropped.
        activity.onContextItemSelected(menuItem(1, 0));
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        // The settings screen returns with result code 0 while access is still refused, so no
        // storage permission is requested.
        shadow.receiveResult(settingsScreen().intent, 0, null);
        assertNull(shadow.getLastRequestedPermission());

        activity.onContextItemSelected(menuItem(1, 0));
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        // Access is granted before the settings screen returns, so the flow goes on to the storage
        // request with code 1.
        setCanWrite(true);
        shadow.receiveResult(settingsScreen().intent, 0, null);
        // Storage is not granted yet, so the system prompt is next; its grant sets the ringtone.
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        // Grant result 0 is PERMISSION_GRANTED, and the service then starts with TYPE_RINGTONE for
        // group 1.
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{0});
        assertEquals(RingtoneManager.TYPE_RINGTONE, startedRingtoneService().getIntExtra("com.torneTo.myapp.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void storageRationaleComesFirstAndARefusalSetsNothing() {
        // With the rationale flag set for storage, choosing a notification sound first shows the
        // file_save dialog instead of the system prompt.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity.onContextItemSelected(menuItem(2, 0));
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
        // Declining the rationale requests no permission at all.
        assertNull(shadow.getLastRequestedPermission());

        activity.onContextItemSelected(menuItem(2, 0));
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        // Accepting requests storage with code 2 here, against code 1 in the ringtone flow.
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
        // -1 is PERMISSION_DENIED, so nothing is set and no service start is recorded.
        activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{-1});
        assertNull(startedRingtoneService());
    }

    @Test
    public void liveStreamAndMissingStorageAreRefusedWithToasts() {
        grantStorage();
        // Group 1 with id 1 is Live Radio, which is refused with a toast even though storage is
        // granted.
        activity.onContextItemSelected(menuItem(1, 1));
        assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
        // With storage removed, the alarm choice for Sample Sound is refused by a toast as well,
        // and neither choice starts the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onContextItemSelected(menuItem(3, 0));
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        assertNull(startedRingtoneService());
    }

    /** The default sound of the type is a MediaStore row in the directory, holding the bytes. */
    private void assertDefaultSound(int type, byte[] bytes, String title, String directory) throws Exception {
        // The same default URI is both read for its bytes and queried for its MediaStore row; both
        // are closed by the try.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        try (InputStream copy = activity.getContentResolver().openInputStream(sound);
             Cursor row = activity.getContentResolver().query(sound, null, null, null, null)) {
            assertArrayEquals(bytes, copy.readAllBytes());
            assertTrue(row.moveToFirst());
            assertEquals(title, row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
            assertTrue(row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(directory));
            assertTrue(row.getString(row.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)).startsWith("audio/"));
            // Only the flag of the sound's own type is 1; IS_RINGTONE is expected to be 0 because
            // this helper is used only for alarm and notification sounds.
            assertEquals(type == RingtoneManager.TYPE_ALARM, row.getInt(row.getColumnIndex(MediaStore.Audio.Media.IS_ALARM)) == 1);
            assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, row.getInt(row.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION)) == 1);
            assertEquals(0, row.getInt(row.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE)));
        }
    }

    private static MenuItem menuItem(int group, int index) {
        // The constructor's argument becomes the item id, which the screen reads as the track
        // position, while the group picks the action.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    private String sharedText() {
        // getNextStartedActivity takes the start off the shadow's queue, so each call checks a new
        // share and fails on a null intent if none was made.
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private ShadowActivity.IntentForResult settingsScreen() {
        // Also consumes the start; the settings request must use request code 50 and carry this
        // package as its data.
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.torneTo.myapp", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        return settings;
    }

    private void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
    }

    private void setCanWrite(boolean allowed) {
        // Sets this app's WRITE_SETTINGS app-op mode, which decides whether the write-settings
        // dialog appears: MODE_ALLOWED grants and MODE_ERRORED refuses.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Checks the dialog shown is the one asking for message, then presses a button. */
    private void answer(int message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Idles the main looper so work posted by the click has run before the caller checks.
        shadowOf(getMainLooper()).idle();
    }

    /** The next SetRingtoneService start the screen made, or null. */
    private Intent startedRingtoneService() {
        Intent started;
        // Drains started services until one names SetRingtoneService, discarding the others; a
        // start found once is not returned again.
        while ((started = shadow.getNextStartedService()) != null) {
            if (SetRingtoneService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }
}
