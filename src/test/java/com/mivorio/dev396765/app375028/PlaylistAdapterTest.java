/*
 * Binds a three-track playlist (a live stream, a remote song and an asset) to a RecyclerView
 * through PlaylistAdapter. It then checks row text, the activated current row, click positions and
 * the context-menu groups. The adapter reads cache states from an AudioCacheMap registered under
 * AudioService.CACHE_FILE, so a state set on the map shows up in the next laid-out row. row()
 * notifies the adapter and lays the list out again before each read, so every check sees the
 * latest state.
 */
package com.mivorio.dev396765.app375028;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    private static final String REMOTE = "http://127.0.0.1/song.mp3";

    private final ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    private final List<Integer> clicks = new ArrayList<>();
    /**
     * Registered in setUp and set back to null in tearDown, because the cache registry is static
     * and shared across tests.
     */
    private final AudioCacheMap cache = new AudioCacheMap(1024, null);
    private Playlist playlist;
    private RecyclerView list;

    @Before
    public void setUp() {
        playlist = new Playlist.PlaylistExpander("Test/list", "Test").expand(
                new String[] { "http://127.0.0.1/live", REMOTE, "intro.mp3" },
                new String[] { "Live", "Song", "Intro" },
                new String[] { "On air", "A file", "Shipped" },
                new String[] { "stream", "remote", "asset" }).build();
        // Taps are recorded by position; the station's own menu item goes in group 6 with the row
        // position as its id, which keeps it apart from the cache groups.
        PlaylistAdapter adapter = new PlaylistAdapter(context, clicks::add,
                (menu, position) -> menu.add(6, position, 0, "Track info"), playlist, R.layout.audio_list_row_radio68128);
        list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        AudioCacheService.registerCache(AudioService.CACHE_FILE, cache);
    }

    @After
    public void tearDown() {
        AudioCacheService.registerCache(AudioService.CACHE_FILE, null);
    }

    /**
     * Rows are rebound and laid out at 480 by 800; all three rows fit, so the child index equals
     * the adapter position.
     */
    private View row(int position) {
        list.getAdapter().notifyDataSetChanged();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Every menu item must carry the row position as its id; the group ids come back in menu
     * order.
     */
    private int[] groups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(context);
        row(position).createContextMenu(menu);
        int[] groups = new int[menu.size()];
        for (int i = 0; i < groups.length; i++) {
            assertEquals(position, menu.getItem(i).getItemId());
            groups[i] = menu.getItem(i).getGroupId();
        }
        return groups;
    }

    @Test
    public void rowsShowTheTracksAndATapReportsItsPosition() {
        playlist.setCurrentIndex(1);
        // Index 1 is current and its cache state is DOWNLOADING, so row 1 should show
        // "Downloading" and be activated.
        cache.setStatus(REMOTE, CacheItem.CacheState.DOWNLOADING);

        assertEquals(3, list.getAdapter().getItemCount());
        View song = row(1);
        assertEquals("Song", text(song, R.id.title));
        assertEquals("A file", text(song, R.id.description));
        assertEquals("Downloading", text(song, R.id.state));
        assertTrue(song.isActivated());
        assertEquals("Live", text(row(0), R.id.title));
        assertFalse(row(0).isActivated());

        // A tap on row 2 reports position 2 to the click callback.
        row(2).performClick();
        assertEquals(2, (int) clicks.get(0));
    }

    @Test
    public void contextMenuAddsTheCacheActionsOfTheItemsState() {
        // Live streams and assets get only the station's own items.
        assertArrayEquals(new int[] { 6 }, groups(0));
        assertArrayEquals(new int[] { 6 }, groups(2));

        // No cache entry yet: download and play, or download.
        assertArrayEquals(new int[] { 6, 11, 12 }, groups(1));
        // The group ids after 6 follow from the cache state alone: STOPPED adds 18 to the no-entry
        // pair, and a flagged DOWNLOADED entry gets 14 and 19.
        cache.setStatus(REMOTE, CacheItem.CacheState.QUEUED);
        assertArrayEquals(new int[] { 6, 13 }, groups(1));
        cache.setStatus(REMOTE, CacheItem.CacheState.PLAYING);
        assertArrayEquals(new int[] { 6, 16, 17 }, groups(1));
        cache.setStatus(REMOTE, CacheItem.CacheState.PAUSED);
        assertArrayEquals(new int[] { 6, 15, 17, 18 }, groups(1));
        cache.setStatus(REMOTE, CacheItem.CacheState.STOPPED);
        assertArrayEquals(new int[] { 6, 11, 12, 18 }, groups(1));
        cache.setFlag(REMOTE, true);
        cache.setStatus(REMOTE, CacheItem.CacheState.DOWNLOADED);
        assertArrayEquals(new int[] { 6, 14, 19 }, groups(1));
    }
}
