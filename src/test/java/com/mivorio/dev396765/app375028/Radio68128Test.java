/*
 * Drives the Radio68128 activity under Robolectric through button clicks, options-menu items and
 * context-menu items, then checks the results: AudioService state, toasts, dialog text, started
 * intents, preferences and files. The class-level setup calls AppHost.radioServer() once. Each
 * test's setup grants storage permission, launches the activity through AppHost and fetches the
 * audio service by class name. The click, menu and context helpers each act and then call
 * host.settle() before the assertions run. A context item carries the action in its group id and
 * the playlist row in its item id, so context(6, 2) asks for track info on the remote file.
 */
package com.mivorio.dev396765.app375028;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * Every job of a station, run on Radio68128 as the app joins it, against the stand-in radio server.
 * Its rows: 0 the live stream, 1 the asset, 2 the remote file, 3 the stream the playlist link lists.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio68128Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private ActivityController<Radio68128> controller;
    private Radio68128 screen;
    private AudioService audio;

    @BeforeClass
    public static void server() throws Exception {
        AppHost.radioServer();
    }

    @Before
    public void open() throws Exception {
        // Granted before the launch so it already holds while the activity starts;
        // asksForTheStoragePermission withdraws it to reach the request path.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host = new AppHost();
        controller = host.launch(Radio68128.class, new Intent(app, Radio68128.class));
        host.settle();
        // The activity instance behind the controller; rotationKeepsTheTrackInfoDialog fetches it
        // again because recreate replaces it.
        screen = controller.get();
        audio = host.service(AudioService.class.getName());
    }

    @Test
    public void opensWithItsTracks() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        // The cast is needed because getItem and the item title belong to PlaylistAdapter, not to
        // RecyclerView.Adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        assertEquals("Radio 68128 Live", adapter.getItem(0).title);
        assertEquals("Welcome", adapter.getItem(1).title);
        assertEquals("Evening Show", adapter.getItem(2).title);
        assertEquals("Stub Radio", adapter.getItem(3).title);
    }

    @Test
    public void playsPausesResumesAndStops() throws Exception {
        // Calls the list's click handler directly with row 0, the live stream, instead of touching
        // a row view.
        screen.onItemClick(0);
        host.settle();
        assertTrue(audio.isPlaying());
        assertEquals("Radio 68128 Live", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.stop);
        assertTrue(audio.isStopped());

        // Stop left playback stopped, so each later stop path starts the stream again first: the
        // options menu here, context group 17 below.
        screen.onItemClick(0);
        host.settle();
        menu(R.id.stop);
        assertTrue(audio.isStopped());

        screen.onItemClick(0);
        host.settle();
        context(17, 0);
        assertTrue(audio.isStopped());
    }

    @Test
    public void movesToTheNextAndPreviousTrack() throws Exception {
        screen.onItemClick(0);
        host.settle();
        // From row 0, next lands on row 1 and prev brings it back.
        click(R.id.next);
        assertEquals("Welcome", audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Radio 68128 Live", audio.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatTellTheirModes() throws Exception {
        // Shuffle toggles on then off; repeat steps through current song, all songs, then off, and
        // each click reports its new mode in a toast.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        // Mode 0 is MODE_PRIVATE; the preference file is named after AudioActivity, not after this
        // station.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void showsStreamInfoFromTheServer() throws Exception {
        // Group 6 on row 0 fetches stream info; 32 and 128 match the MAX_LISTENERS and BITRATE the
        // radio server puts on its status page.
        context(6, 0);
        String shown = dialogText();
        assertTrue(shown, shown.contains("Max listeners: 32"));
        assertTrue(shown, shown.contains("Bitrate: 128"));
    }

    @Test
    public void showsTheStreamsInfoAfterAFilesInfo() throws Exception {
        // The file's info dialog comes first, so the stream's dialog shown next must carry the
        // stream's values, not the file's.
        context(6, 1);
        assertTrue(dialogText().contains("Welcome"));
        context(6, 0);
        String shown = dialogText();
        assertTrue(shown, shown.contains("Max listeners: 32"));
    }

    @Test
    public void showsTheTagsOfAFile() throws Exception {
        // Tags are registered for the exact URL of row 2, the remote file, with no headers; the
        // shadow retriever returns them only for that data source.
        DataSource remote = DataSource.toDataSource("http://localhost:8000/files/evening-show.mp3", null);
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Sessions");
        context(6, 2);
        String shown = dialogText();
        assertTrue(shown, shown.contains("Stub Band"));
        assertTrue(shown, shown.contains("Stub Sessions"));
    }

    @Test
    public void setsASoundAndRefusesALiveStream() throws Exception {
        // Group 3 on row 2 sets the file as the alarm sound, which must start SetRingtoneService
        // with TYPE_ALARM as the type extra; the -1 default makes a missing extra fail the check.
        screen.onContextItemSelected(contextItem(3, 2));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM,
                started.getIntExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", -1));

        // Group 2 on row 0 asks for a notification sound from the live stream, which is refused
        // with a toast naming that sound type.
        context(2, 0);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksForTheStoragePermission() throws Exception {
        // With storage denied, group 1 on row 2 must ask for the permission with request code 1
        // and start no service.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        context(1, 2);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sharesTheTrack() throws Exception {
        // Group 4 shares through ACTION_SEND with the file's URL in the text; the options-menu
        // share must send too.
        context(4, 2);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost:8000/files/evening-show.mp3"));
        menu(R.id.share);
        assertEquals(Intent.ACTION_SEND, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void refreshExpandsAndSavesThePlaylist() throws Exception {
        // The delete must succeed, so launching already leaves a saved playlist behind; refresh
        // writes it anew and keeps four rows.
        File saved = app.getFileStreamPath("Radio68128_playlist.json");
        assertTrue(saved.delete());
        menu(R.id.refresh);
        assertTrue(saved.exists());
        assertEquals(PlaylistStatus.SAVED, Radio68128_PlaylistManager.getStatus(screen));
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void downloadsPlaysTheCopyAndDeletesIt() throws Exception {
        String uri = "http://localhost:8000/files/evening-show.mp3";
        // Group 12 downloads row 2 into the cache kept in audio_cache.dat, and both its entry and
        // its file must exist.
        context(12, 2);
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(cache.isStored(uri));
        assertTrue(new File(cache.getFilePath(uri)).exists());

        context(14, 2);
        assertTrue(audio.isPlaying());
        assertTrue(!audio.isStreaming());

        // Group 17 stops playback before group 19 deletes the copy, after which the cache no
        // longer holds the URI.
        context(17, 2);
        context(19, 2);
        assertTrue(!cache.isStored(uri));
    }

    @Test
    public void goToCurrentTrackOnlyTellsSo() throws Exception {
        // Nothing has played yet, so there is no current track to go to and only a toast answers.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheTrackInfoDialog() throws Exception {
        context(6, 0);
        assertTrue(dialogText().contains("Max listeners: 32"));
        // recreate puts the activity through a configuration change as on rotation, and the info
        // dialog must still show the server's values afterwards.
        controller.recreate();
        host.settle();
        screen = controller.get();
        assertTrue(dialogText().contains("Max listeners: 32"));
    }

    @Test
    public void everyDeclaredStationShowsItsList() throws Exception {
        // Goes through every activity declared in the manifest, launches each through AppHost and
        // requires a list with at least one row; the activity name is the failure message.
        for (ActivityInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            Activity station = host.launch(Class.forName(info.name).asSubclass(Activity.class),
                    new Intent().setClassName(app, info.name)).get();
            host.settle();
            RecyclerView list = station.findViewById(R.id.recycler);
            assertNotNull(info.name, list.getAdapter());
            assertTrue(info.name, list.getAdapter().getItemCount() > 0);
        }
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private void context(int group, int row) throws Exception {
        screen.onContextItemSelected(contextItem(group, row));
        host.settle();
    }

    /**
     * The row goes in as the item id and the action as the group id.
     */
    private static RoboMenuItem contextItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test when no dialog was shown or the latest one is hidden.
        assertTrue(dialog != null && dialog.isShowing());
        StringBuilder text = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    /**
     * Walks the tree depth first, a parent before its children, and adds one line per TextView,
     * buttons included since they are TextView subclasses. Only the TextView's own visibility is
     * checked, so a visible TextView inside a hidden group is still collected.
     */
    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
