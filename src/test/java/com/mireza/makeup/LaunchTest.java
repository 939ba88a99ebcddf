package com.mireza.makeup;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import com.mireza.editor.ImageEditorFragment;
import com.mireza.makeupphoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launch() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu).getVisibility());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.editor) instanceof ImageEditorFragment);
        ViewGroup cats = a.findViewById(R.id.cat_buttons);
        assertEquals(3, cats.getChildCount());
        assertEquals(1, ((ViewGroup) cats.getChildAt(0)).getChildCount());
        assertEquals(2, ((ViewGroup) cats.getChildAt(1)).getChildCount());
        assertEquals(2, ((ViewGroup) cats.getChildAt(2)).getChildCount());
    }
}
