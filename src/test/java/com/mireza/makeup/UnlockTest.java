/*
 * Checks the category buttons in cat_buttons. A free category shows its strip in catalog. A locked
 * one shows no strip and records its index in MainActivity.choose. A completed video reported to
 * MainActivity.unityAd unlocks only that category, stores "1" under choose plus the index through
 * SFun, and survives a restart. A skipped video leaves the category locked.
 */
package com.mireza.makeup;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import com.mireza.makeupphoto.R;
import com.unity3d.ads.UnityAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening a category, and unlocking one with a rewarded video. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest {
    private MainActivity a;

    @Before
    public void setUp() {
        a = App.start();
    }

    /**
     * A category counts as locked when its button in cat_buttons holds exactly two children.
     */
    private boolean locked(int category) {
        return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.cat_buttons)).getChildAt(category)).getChildCount() == 2;
    }

    /**
     * Index of the last visible child of catalog, or -1 when none is visible.
     */
    private int shownStrip() {
        ViewGroup catalog = a.findViewById(R.id.catalog);
        int shown = -1;
        for (int i = 0; i < catalog.getChildCount(); i++)
            if (catalog.getChildAt(i).getVisibility() == View.VISIBLE) shown = i;
        return shown;
    }

    @Test
    public void unlockedCategoryShowsItsStrip() {
        App.item(a, 0, -1);
        assertEquals(0, shownStrip());
    }

    @Test
    public void lockedCategoryAsksForTheVideo() {
        App.item(a, 2, -1);
        assertEquals(-1, shownStrip());
        assertTrue(locked(2));
        assertEquals(2, MainActivity.choose);
    }

    @Test
    public void watchedVideoUnlocks() {
        App.item(a, 2, -1);
        // Reports the finished video straight to the listener, as the ad SDK would.
        MainActivity.unityAd.onFinish(UnityAds.FinishState.COMPLETED);
        assertFalse(locked(2));
        // Only the category held in choose unlocks; category 1 stays locked.
        assertTrue(locked(1));
        App.item(a, 2, -1);
        assertEquals(2, shownStrip());
        assertEquals("1", new SFun(a).getVar("choose2"));
        // A fresh start reads the stored value, so category 2 stays unlocked.
        a = App.start();
        assertFalse(locked(2));
    }

    @Test
    public void skippedVideoUnlocksNothing() {
        App.item(a, 1, -1);
        MainActivity.unityAd.onFinish(UnityAds.FinishState.SKIPPED);
        assertTrue(locked(1));
        // getVar returns an empty string when nothing was stored under the key.
        assertEquals("", new SFun(a).getVar("choose1"));
    }
}
