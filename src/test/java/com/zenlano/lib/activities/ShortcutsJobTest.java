/*
 * Tests the launcher shortcuts built from BaseHomeActivity.mInsertion.mShortcutsInfos:
 * LauncherActivity publishes them at start, and a GlideThread run with a replaced list publishes a
 * new set. Publishing is asynchronous, so each test polls ShortcutManager.getDynamicShortcuts.
 * Entries with an empty deep link or an empty title are left out. An icon that fails to load, or
 * an empty or null subtitle, gives a shortcut without an icon or long label. A list with nothing
 * usable removes the shortcuts published before.
 */
package com.zenlano.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.zenlano.lib.TestSupport;
import com.zenlano.lib.objects.Insertion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsJobTest {

    private ShortcutManager shortcuts;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        // The shortcuts published by the code under test are read back from the system
        // ShortcutManager.
        shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
    }

    /**
     * Builds a config entry with the four fields these tests vary.
     */
    private static Insertion.Shortut shortcut(String title, String deepLink, String subtitle, String icon) {
        Insertion.Shortut s = new Insertion.Shortut();
        s.title = title;
        s.deep_link = deepLink;
        s.subtitle = subtitle;
        s.icon_android = icon;
        return s;
    }

    @Test
    public void launchPublishesTheConfiguredShortcuts() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // The test config holds two entries, and the first is the bookmarks shortcut.
        assertTrue(TestSupport.waitFor(() -> shortcuts.getDynamicShortcuts().size() == 2));
        ShortcutInfo bookmarks = shortcuts.getDynamicShortcuts().get(0);
        // The shortcut id is its title.
        assertEquals("Favoris", bookmarks.getId());
        assertEquals("Favoris", bookmarks.getShortLabel());
        assertEquals("Mes articles enregistrés", bookmarks.getLongLabel());
        assertEquals(Intent.ACTION_VIEW, bookmarks.getIntent().getAction());
        // The shortcut's intent is a VIEW intent on the deep link, which SchemeActivity handles.
        assertEquals("gamcm://goto:bookmarks", bookmarks.getIntent().getDataString());
        assertNotNull(bookmarks.getIcon());
        assertEquals("gamcm://goto:results", shortcuts.getDynamicShortcuts().get(1).getIntent().getDataString());
    }

    @Test
    public void incompleteEntriesAndFailedIcons() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(TestSupport.waitFor(() -> shortcuts.getDynamicShortcuts().size() == 2));
        // no deep link: left out; icon that does not load and no subtitle: shortcut without them
        BaseHomeActivity.mInsertion.mShortcutsInfos = Arrays.asList(
                shortcut("Sans lien", "", "", "http://localhost:8321/img/raccourcis/x_vert.png"),
                shortcut("Direct", "gamcm://goto:menu", "", "http://localhost:8321/absent.png"));
        // Runs the build again with the launcher and its handler. The result replaces the whole
        // published set.
        new GlideThread(launcher, launcher.handler).start();
        // Only "Direct" is left, because "Sans lien" has an empty deep link.
        assertTrue(TestSupport.waitFor(() -> shortcuts.getDynamicShortcuts().size() == 1));
        ShortcutInfo direct = shortcuts.getDynamicShortcuts().get(0);
        assertEquals("Direct", direct.getId());
        assertNull(direct.getLongLabel());
        assertNull(direct.getIcon());

        // nothing usable left: the old shortcuts go
        BaseHomeActivity.mInsertion.mShortcutsInfos = Arrays.asList(shortcut("", "gamcm://goto:menu", "", ""));
        new GlideThread(launcher, launcher.handler).start();
        // Having nothing to publish still clears the earlier shortcuts.
        assertTrue(TestSupport.waitFor(() -> shortcuts.getDynamicShortcuts().isEmpty()));
    }

    @Test
    public void entryWithoutSubtitleValueIsPublishedWithoutLongLabel() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(TestSupport.waitFor(() -> shortcuts.getDynamicShortcuts().size() == 2));
        // A null subtitle must be handled like an empty one.
        BaseHomeActivity.mInsertion.mShortcutsInfos = Arrays.asList(shortcut("Direct", "gamcm://goto:menu", null, ""));
        new GlideThread(launcher, launcher.handler).start();
        assertTrue(TestSupport.waitFor(() -> shortcuts.getDynamicShortcuts().size() == 1));
        assertNull(shortcuts.getDynamicShortcuts().get(0).getLongLabel());
    }
}
