/*
 * Robolectric tests for UIKeyboard, a dialog whose edit field floats over the activity. Every
 * callback (text changes, shown state, special keys) appends to the single list heard, so the
 * order of events across listeners can be checked. After show, the main looper must be idled
 * before layout values are read. The screen is 360x640 dp at xxhdpi, which is 1080x1920 pixels,
 * the values behind every rectangle asserted here.
 */
package com.valtavik.utils;

import static android.os.Looper.getMainLooper;
import static android.view.inputmethod.EditorInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import com.valtavik.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class UIKeyboardTest {
    private MainActivity activity;
    private UIKeyboard kb;
    private final List<Object> heard = new ArrayList<>();
    private final UIKeyboard.SpecialKeyListener keys = new UIKeyboard.SpecialKeyListener() {
        public void back() { heard.add("back"); }
        public void enter() { heard.add("enter"); }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        kb = new UIKeyboard(activity);
        // Runs main-thread work delayed by activity setup and keyboard creation, so it cannot fire
        // in the middle of a test.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void show(int type, String text, boolean clearButton) {
        // Field at 10,20 sized 500x100; heard::add gets each text change. The 0 before it keeps
        // the Done action, while 1 gives Search. The last flag shows the clear button.
        kb.show(16, type, "", text, keys, 0, heard::add, 10, 20, 500, 100, clearButton);
        shadowOf(getMainLooper()).idle();
    }

    private void pressEnter() {
        // Enter is sent as a down and up pair, as a real key press would be.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            kb.inputField.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_ENTER));
        }
    }

    private RelativeLayout.LayoutParams fieldParams() {
        return (RelativeLayout.LayoutParams) kb.inputField.getLayoutParams();
    }

    @Test
    public void showEditClearAndHide() {
        kb.setKeyboardStateChangedListener(heard::add);
        // Called directly, without idling, to check what happens synchronously: the text is set,
        // the cursor goes to its end (5), and the text then the shown state true are reported.
        kb.show(16, 3, "", "hello", keys, 0, heard::add, 10, 20, 500, 100, true);
        assertTrue(kb.dialog.isShowing());
        assertEquals("hello", kb.inputField.getText().toString());
        assertEquals(5, kb.inputField.getSelectionStart());
        assertEquals(5, kb.inputField.getSelectionEnd());
        assertEquals(Arrays.asList("hello", true), heard.subList(heard.size() - 2, heard.size()));
        shadowOf(getMainLooper()).idle();
        // After layout the field is 420 wide rather than the 500 requested.
        assertEquals(420, fieldParams().width);

        // The clear button is the field's sibling at index 1.
        View clear = ((ViewGroup) kb.inputField.getParent()).getChildAt(1);
        kb.inputField.append("!");
        assertEquals("hello!", heard.get(heard.size() - 1));
        assertEquals(View.VISIBLE, clear.getVisibility());
        heard.clear();
        clear.performClick();
        // Clearing reports null first, then the empty text.
        assertEquals(Arrays.asList(null, ""), heard);
        assertEquals(View.INVISIBLE, clear.getVisibility());

        // setText also moves the cursor to the end, 3 for "abc".
        kb.setText("abc");
        assertEquals(3, kb.inputField.getSelectionStart());
        assertEquals(3, kb.inputField.getSelectionEnd());
        heard.clear();
        kb.hide();
        shadowOf(getMainLooper()).idle();
        assertFalse(kb.dialog.isShowing());
        assertEquals(Arrays.asList(false), heard);
        kb.inputField.setText("later");
        // After hide, text changes no longer reach the listener; only the false from hide is
        // recorded.
        assertEquals(1, heard.size());

        show(3, "text", false);
        assertEquals(View.INVISIBLE, clear.getVisibility());
        // moveTextFieldTo sets margins and size exactly as given, with no width adjustment.
        kb.moveTextFieldTo(30, 40, 600, 100);
        assertEquals(Arrays.asList(30, 40, 600, 100), Arrays.asList(fieldParams().leftMargin,
                fieldParams().topMargin, fieldParams().width, fieldParams().height));
    }

    @Test
    public void backKeyReachesSpecialKeyListener() {
        show(3, "", false);
        heard.clear();
        // Back seen before the IME is consumed; one down and up pair gives a single "back" and
        // keeps the dialog open.
        assertTrue(kb.inputField.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(kb.inputField.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(Arrays.asList("back"), heard);
        assertTrue(kb.dialog.isShowing());

        // Back sent to the dialog itself also reports "back" but dismisses it.
        kb.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        kb.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("back", "back"), heard);
        assertFalse(kb.dialog.isShowing());
    }

    @Test
    public void doneAndEnterReachSpecialKeyListener() {
        show(3, "", false);
        heard.clear();
        // For type 3, both the Done editor action and a hardware Enter report "enter".
        kb.inputField.onCreateInputConnection(new EditorInfo()).performEditorAction(IME_ACTION_DONE);
        pressEnter();
        assertEquals(Arrays.asList("enter", "enter"), heard);
        assertTrue(kb.dialog.isShowing());

        // Type 2 is multi-line, so Enter inserts a newline reported as text instead.
        show(2, "", false);
        heard.clear();
        pressEnter();
        assertEquals(Arrays.asList("\n"), heard);

        kb.show(16, 3, "", "", keys, 1, heard::add, 10, 20, 500, 100, false);
        shadowOf(getMainLooper()).idle();
        assertEquals(IME_ACTION_SEARCH | IME_FLAG_NO_FULLSCREEN | IME_FLAG_NO_EXTRACT_UI,
                kb.inputField.getImeOptions());
    }

    @Test
    public void coveredStripReachesRectListener() {
        List<List<Integer>> rects = new ArrayList<>();
        kb.setKeyboardRectChangedListener((x, y, w, h) -> rects.add(Arrays.asList(x, y, w, h)));
        show(3, "", false);
        // With nothing covering the screen the strip is at y 1920 with height 0.
        assertEquals(Arrays.asList(0, 1920, 1080, 0), rects.get(rects.size() - 1));

        // Shrinking the display to 1100 and resizing both windows acts as a keyboard covering the
        // bottom: 1920 - 1100 = 820 pixels high.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(1100);
        for (View root : new View[]{activity.getWindow().getDecorView(), kb.dialog.getWindow().getDecorView()}) {
            ((ShadowViewRootImpl) Shadow.extract(root.getViewRootImpl())).callDispatchResized();
        }
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(0, 1100, 1080, 820), rects.get(rects.size() - 1));
        // The same strip given as left, top, right and bottom.
        assertArrayEquals(new int[]{0, 1100, 1080, 1920}, kb.getScreenRectWrapper());
    }

    @Test
    public void inputTypesMapToFieldTypesAndUnknownFallsBackToText() {
        // Each case is the type passed to show, the expected input type and the expected IME
        // action; 7 has no mapping and falls back to plain text with Done.
        int[][] cases = {
                {0, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS | TYPE_TEXT_FLAG_NO_SUGGESTIONS, IME_ACTION_DONE},
                {1, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD, IME_ACTION_DONE},
                {2, TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_MULTI_LINE | TYPE_TEXT_FLAG_NO_SUGGESTIONS, IME_ACTION_SEND},
                {7, TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_NO_SUGGESTIONS, IME_ACTION_DONE}};
        for (int[] c : cases) {
            show(c[0], "", false);
            assertEquals(c[1], kb.inputField.getInputType());
            int ime = kb.inputField.getImeOptions();
            assertEquals(c[2], ime & IME_MASK_ACTION);
            // Every type keeps the no-fullscreen and no-extract-UI flags outside the action bits.
            assertEquals(IME_FLAG_NO_FULLSCREEN | IME_FLAG_NO_EXTRACT_UI, ime & ~IME_MASK_ACTION);
        }
    }
}
