/*
 * Provides a text-entry box placed at a caller-given rectangle inside a transparent full-screen
 * dialog, with the soft keyboard kept visible. Setters store listeners directly, while methods
 * that touch views post their work with runOnUiThread. show configures the EditText and opens the
 * dialog, and hide dismisses it. Edits, the back key, touches, keyboard type and visible-area
 * changes are reported through optional listeners. The visible frame is compared with the frame
 * captured at construction to report the strip at the bottom of the screen that the keyboard
 * covers. useDialogWindow decides which window is measured. It is false from the start except on
 * API 18, where the first shrinking layout settles it.
 */
package com.valtavik.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.valtavik.activities.MainActivity;
import com.valtavik.main.R;
import com.valtavik.service.ImmersiveModeProvider;

import java.lang.reflect.Field;
import java.util.Timer;

public class UIKeyboard {

    /**
     * Back presses from both the dialog and the field's pre-IME key handling arrive at back().
     */
    public interface SpecialKeyListener {
        void back();

        void enter();
    }

    public interface KeyboardTypeChangedListener {
        void keyboardChanged(boolean isSoftware);
    }

    /**
     * Receives the covered bottom strip from clampToFrame as x, y, width and height.
     */
    public interface RectChangedListener {
        void rectChanged(int x, int y, int w, int h);
    }

    public interface KeyboardStateChangedListener {
        void stateChanged(boolean opened);
    }

    public interface TextChangedListener {
        void textChanged(String value);
    }

    /**
     * id is a TouchAction value. relX and relY are zero except for moves, where they hold the
     * offset from the first historical sample.
     */
    public interface TouchEventListener {
        void touch(int id, float rawX, float rawY, float relX, float relY);
    }

    private enum TouchAction {
        TouchDown(0),
        TouchUp(1),
        Move(2);

        private final int value;

        TouchAction(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }
    }

    /**
     * Input kinds chosen by integer from the caller. Unknown values fall back to Text.
     */
    enum InputType {
        Email(0),
        Password(1),
        Message(2),
        Text(3);
        private final int value;

        InputType(int value) {
            this.value = value;
        }

        /**
         * Linear search by value. For example, 7 has no match and yields Text.
         */
        public static InputType fromInt(int value) {
            InputType[] values = values();
            for (InputType it : values) {
                if (it.value == value) {
                    return it;
                }
            }
            return Text;
        }

        /**
         * Every variant is a text class. Email, Message and plain Text add NO_SUGGESTIONS,
         * Password does not, and only Message adds multi-line.
         */
        public int toInputType() {
            switch (this) {
                case Email:
                    return EditorInfo.TYPE_CLASS_TEXT |
                            EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
                            EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

                case Password:
                    return EditorInfo.TYPE_CLASS_TEXT |
                            EditorInfo.TYPE_TEXT_VARIATION_PASSWORD;

                case Message:
                    return EditorInfo.TYPE_CLASS_TEXT |
                            EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE |
                            EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

                default:
                    return EditorInfo.TYPE_CLASS_TEXT |
                            EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            }
        }

        /**
         * Sets the input type, then replaces the IME options outright. Message gets a Send action
         * and the rest get Done. Both disable full-screen and extract UI, so the IME never
         * replaces the dialog with its own edit box. Because the options are replaced, show must
         * set another action afterwards, keeping these flags.
         */
        public void setOptions(EditText editText) {
            editText.setInputType(toInputType());
            switch (this) {
                case Message:
                    editText.setImeOptions(EditorInfo.IME_ACTION_SEND |
                            EditorInfo.IME_FLAG_NO_FULLSCREEN |
                            EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                    break;

                default:
                    editText.setImeOptions(EditorInfo.IME_ACTION_DONE |
                            EditorInfo.IME_FLAG_NO_FULLSCREEN |
                            EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                    break;
            }
        }
    }

    /**
     * Plain RelativeLayout root, so the field and button can be placed by margins.
     */
    private class ContentLayout extends RelativeLayout {
        public ContentLayout(Context context) {
            super(context);
        }
    }

    /**
     * Dialog that hosts the input. It uses the activity as context and registers with
     * ImmersiveModeProvider as a Getter.
     */
    class KeyboardDialog extends Dialog implements ImmersiveModeProvider.Getter {
        KeyboardDialog() {
            super(activity, R.style.Keyboard_Dialog);
        }

        /**
         * ADJUST_PAN is used only when useDialogWindow is true. While it is null or false, the
         * window is neither resized nor panned for the keyboard, and the activity frame alone
         * shows where the keyboard is.
         */
        private int getSoftInputMode() {
            if ((useDialogWindow != null) && useDialogWindow) {
                return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
            } else {
                return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
            }
        }

        /**
         * requestFeature must run before content is added, which is why the constructor calls this
         * before setContentView. The decor view copies the activity's current system UI visibility
         * flags.
         */
        void setupWindow() {
            if (getWindow() != null) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
                getWindow().requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
                getWindow().getDecorView().setSystemUiVisibility(
                        activity.getWindow().getDecorView().getSystemUiVisibility()
                );
                ImmersiveModeProvider.initFor(KeyboardDialog.this);
                applySoftInputMode();
            }
        }

        /**
         * STATE_ALWAYS_VISIBLE asks for the soft keyboard whenever this window gains focus.
         */
        void applySoftInputMode() {
            if (getWindow() != null) {
                getWindow().setSoftInputMode(
                        getSoftInputMode()
                                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                );
            }
        }

        @Override
        public void onBackPressed() {
            // The default behaviour dismisses the dialog first, and only then is
            // specialKeyListener told about the back press.
            super.onBackPressed();
            notifyBack();
        }

        @Override
        protected void onStart() {
            super.onStart();
            ImmersiveModeProvider.set(this);
            if (stateListener != null) {
                stateListener.stateChanged(true);
            }
        }

        @Override
        public void onStop() {
            // Focus returns to the player first. A touch still marked open is then closed, once,
            // with a synthetic TouchUp at its last raw position, before stateListener hears that
            // the keyboard closed.
            returnFocusToPlayer();
            if (lastTouchPoint != null) {
                touchListener.touch(TouchAction.TouchUp.toInt(),
                        lastTouchPoint.x, lastTouchPoint.y, 0.0f, 0.0f);
                lastTouchPoint = null;
            }
            if (stateListener != null) {
                stateListener.stateChanged(false);
            }
            super.onStop();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (touchListener != null) {
                // Positions are raw screen coordinates. lastTouchPoint stays set after down and
                // move and is cleared on ACTION_UP, or by onStop once it has closed the touch,
                // which is how onStop knows a touch is still open.
                lastTouchPoint = new PointF(event.getRawX(), event.getRawY());
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        touchListener.touch(TouchAction.TouchDown.toInt(),
                                lastTouchPoint.x, lastTouchPoint.y, 0.0f, 0.0f);
                        break;
                    case MotionEvent.ACTION_UP:
                        touchListener.touch(TouchAction.TouchUp.toInt(),
                                lastTouchPoint.x, lastTouchPoint.y, 0.0f, 0.0f);
                        lastTouchPoint = null;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves without history are dropped. The offset is current minus first
                        // historical sample, in view coordinates. For example, history x 100 and
                        // current x 112 give relX 12.
                        if (event.getHistorySize() > 0) {
                            touchListener.touch(TouchAction.Move.toInt(),
                                    lastTouchPoint.x, lastTouchPoint.y,
                                    event.getX() - event.getHistoricalX(0),
                                    event.getY() - event.getHistoricalY(0));
                        }
                        break;
                }
            }
            return super.onTouchEvent(event);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            ImmersiveModeProvider.onWindowFocusChanged(KeyboardDialog.this, hasFocus);
        }
    }

    EditText inputField = null;
    /**
     * Set by show. It decides both the width reserved for the clear button in layoutInput and
     * whether updateClearButton can make the button visible.
     */
    boolean showClearButton = false;
    Activity activity;
    /**
     * Frame captured at construction. It is the reference for clampToFrame and for detecting a
     * shrink on API 18.
     */
    Rect initialRect;
    KeyboardDialog dialog;
    private ImageView clearButton = null;
    private KeyboardTypeChangedListener keyboardTypeListener = null;
    private RectChangedListener rectListener = null;
    SpecialKeyListener specialKeyListener = null;
    private TextChangedListener textListener = null;
    private TouchEventListener touchListener = null;
    private KeyboardStateChangedListener stateListener;
    /**
     * Guards the timer field in cancelTimer.
     */
    final Object lock = new Object();
    Timer timer = null;
    /**
     * Tri-state: null means undecided, true measures the dialog window with ADJUST_PAN, false
     * measures the activity window with ADJUST_NOTHING.
     */
    Boolean useDialogWindow = null;
    private PointF lastTouchPoint = null;
    /**
     * Reused array returned by getScreenRectWrapper, so each call overwrites what earlier callers
     * hold.
     */
    private int[] screenRect = new int[4];

    public UIKeyboard(Activity activity) {
        this.activity = activity;
        // useDialogWindow is still null here, so getVisibleFrame reads the activity window and
        // never touches the dialog, which is not yet created.
        this.initialRect = getVisibleFrame();

        View decorView = activity.getWindow().getDecorView();
        // 200 ms after construction, hide runs, clearing the text listener, returning focus to the
        // player and dismissing the dialog.
        decorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        }, 200);

        // On API 18 the choice is left open until the first layout change
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Set before the dialog window is configured, so getSoftInputMode picks ADJUST_NOTHING
            // on all other levels.
            useDialogWindow = false;
        }

        dialog = new KeyboardDialog();
        // Runs before setContentView at the end of the constructor, as requestFeature requires.
        dialog.setupWindow();

        ContentLayout layout = new ContentLayout(dialog.getContext());
        // Each layout pass of the content re-measures the visible frame. This is how keyboard
        // opening and closing reaches rectListener.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                notifyRectChanged();
            }
        });

        // Back is consumed before the IME sees it. It is reported to specialKeyListener, and
        // neither the keyboard nor the dialog is closed by the key itself.
        inputField = new EditText(activity) {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Both halves of the press are consumed; only the key-down is reported.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        notifyBack();
                    }

                    return true;
                } else {
                    return super.onKeyPreIme(keyCode, event);
                }
            }
        };
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A null Editable is passed on as null text.
                UIKeyboard.this.onTextChanged(s != null ? s.toString() : null);
            }
        });
        // The soft keyboard's action (Done, Send or Search) comes without a key event. A hardware
        // Enter comes as a down and an up, and only the down is reported, except in a multi-line
        // field, where it stays a new line. The dialog stays open.
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null)
                        && ((v.getInputType() & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE) != 0)) {
                    return false;
                }
                if ((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    notifyEnter();
                }
                return true;
            }
        });
        inputField.setBackgroundColor(Color.TRANSPARENT);
        inputField.setLongClickable(true);
        inputField.setGravity(Gravity.CENTER_VERTICAL);
        // Gaining focus selects all existing text.
        inputField.setSelectAllOnFocus(true);
        hideCursorDrawable(inputField);

        // Starts at 1x1 px. layoutInput later sets the real size and position through width,
        // height and margins.
        RelativeLayout.LayoutParams inputFieldLayoutParams = new RelativeLayout.LayoutParams(1, 1);
        layout.addView(inputField, inputFieldLayoutParams);

        clearButton = new ImageView(activity);
        clearButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        clearButton.setImageResource(R.drawable.clear_text_field);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listeners first receive null. setText("") then fires the watcher again, so they
                // next receive an empty string.
                onTextChanged(null);

                inputField.setText("");
            }
        });
        layout.addView(clearButton, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));

        ViewCompat.setLayoutDirection(layout, ViewCompat.LAYOUT_DIRECTION_LTR);
        dialog.setContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns the covered strip as left, top, right, bottom, unlike rectListener's width and
     * height, or null when the frame cannot be read.
     */
    public int[] getScreenRectWrapper() {
        Rect visibleFrame = getVisibleFrame();
        if (visibleFrame == null) {
            return null;
        }
        Rect visibleFrameClamped = clampToFrame(visibleFrame);
        screenRect[0] = visibleFrameClamped.left;
        screenRect[1] = visibleFrameClamped.top;
        screenRect[2] = visibleFrameClamped.right;
        screenRect[3] = visibleFrameClamped.bottom;
        return screenRect;
    }

    public void hide() {
        // Cleared at once on the calling thread, so edits made while the dismissal is pending are
        // not reported. specialKeyListener stays set.
        textListener = null;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                returnFocusToPlayer();
                dialog.dismiss();
            }
        });
    }

    /**
     * True only when the configuration reports no hardware keys.
     */
    public boolean isSoftwareKeyboard() {
        Configuration configuration = activity.getResources().getConfiguration();
        return configuration.keyboard == Configuration.KEYBOARD_NOKEYS;
    }

    public void moveTextFieldTo(int x, int y, int w, int h) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutInput(x, y, w, h);
            }
        });
    }

    /**
     * keyboardType is a Configuration.keyboard value, and only KEYBOARD_NOKEYS counts as software.
     */
    public void onKeyboardTypeChanged(int keyboardType) {
        if (keyboardTypeListener != null) {
            keyboardTypeListener.keyboardChanged(keyboardType == Configuration.KEYBOARD_NOKEYS);
        }
    }

    public void setKeyboardChangedListener(KeyboardTypeChangedListener listener) {
        keyboardTypeListener = listener;
    }

    public void setKeyboardRectChangedListener(RectChangedListener listener) {
        rectListener = listener;
    }

    public void setKeyboardStateChangedListener(KeyboardStateChangedListener listener) {
        stateListener = listener;
    }

    public void setText(String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Puts the cursor at the end of the new text. Null text skips the selection.
                inputField.setText(text);
                if (text != null) {
                    inputField.setSelection(text.length());
                }
            }
        });
    }

    public void setTouchEventListener(TouchEventListener listener) {
        touchListener = listener;
    }

    public void show(float textSize, int inputTypeValue,
                     String keyboardType, String text,
                     SpecialKeyListener specialListener, int returnKeyType,
                     TextChangedListener textListener,
                     int x, int y, int w, int h, boolean hasClearButton) {
        // The listeners are stored at once on the calling thread. Everything else runs later on
        // the UI thread in a fixed order: options, return key, text size, text, layout, then
        // dialog.show().
        specialKeyListener = specialListener;
        this.textListener = textListener;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showClearButton = hasClearButton;
                InputType inputType = InputType.fromInt(inputTypeValue);
                inputType.setOptions(inputField);
                // setOptions has just replaced the IME options, so the search action replaces
                // their action after it, keeping their flags. Return key types other than 1 add
                // nothing.
                switch (returnKeyType) {
                    case 0:
                        // UIReturnKeyDefault
                        break;
                    case 1:
                        // UIReturnKeySearch
                        inputField.setImeOptions(
                                (inputField.getImeOptions() & ~EditorInfo.IME_MASK_ACTION)
                                        | EditorInfo.IME_ACTION_SEARCH);
                        break;
                }
                // The size is converted with Utils.convertTextSize and applied in raw pixels, so
                // the system font scale does not affect it.
                float textSizePx = Utils.convertTextSize(activity, textSize);
                inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
                inputField.setText(text);
                if (text != null) {
                    inputField.setSelection(text.length());
                }
                layoutInput(x, y, w, h);
                dialog.show();
            }
        });
    }

    /**
     * Requires the activity to be a MainActivity, otherwise the cast throws ClassCastException.
     * The timer is cancelled on every return of focus.
     */
    final void returnFocusToPlayer() {
        ((MainActivity) activity).requestFocusToPlayer();
        cancelTimer();
    }

    final void notifyRectChanged() {
        Rect frame = getVisibleFrame();

        if (frame == null)
            return;

        // On API 18, the first layout whose visible height is below the initial height fixes the
        // activity-window mode. Later layouts skip this because the field is no longer null.
        if ((useDialogWindow == null) && (frame.height() < initialRect.height())) {
            useDialogWindow = false;
            cancelTimer();
        }

        if (rectListener != null) {
            // Reports the strip as x, y, width, height. For example, an initial frame
            // (0,0,1080,1920) and a current frame (0,0,1080,1100) give (0,1100,1080,820).
            Rect strip = clampToFrame(frame);
            rectListener.rectChanged(
                    strip.left, strip.top, strip.right - strip.left, strip.bottom - strip.top);
        }
    }

    final void notifyBack() {
        if (specialKeyListener != null) {
            specialKeyListener.back();
        }
    }

    final void notifyEnter() {
        if (specialKeyListener != null) {
            specialKeyListener.enter();
        }
    }

    final Rect getVisibleFrame() {
        Rect visibleRect = new Rect();
        // In dialog mode, a missing window or decor leaves the rect at its all-zero default, and a
        // NullPointerException while measuring yields null.
        if ((useDialogWindow != null) && useDialogWindow) {
            if (dialog.getWindow() != null && dialog.getWindow().getDecorView() != null) {
                try {
                    dialog.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
                } catch (NullPointerException ignore) {
                    return null;
                }
            }
        } else {
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
        }
        return visibleRect;
    }

    final void updateClearButton(String text) {
        int visibility;
        // The button is visible only when show enabled it and the text is non-empty.
        if (showClearButton) {
            if ((text != null) && !text.isEmpty())
                visibility = View.VISIBLE;
            else
                visibility = View.INVISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }
        clearButton.setVisibility(visibility);
    }

    private void hideCursorDrawable(EditText editText) {
        try {
            // From Q onward the cursor drawable is set through the public API. Earlier versions
            // set TextView's private mCursorDrawableRes to 0 by reflection, and a missing or
            // inaccessible field is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                editText.setTextCursorDrawable(R.drawable.text_cursor);
            } else {
                Field fCursorDrawableRes =
                        TextView.class.getDeclaredField("mCursorDrawableRes");
                {
                    fCursorDrawableRes.setAccessible(true);
                    fCursorDrawableRes.set(editText, 0);
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e("" + e);
        }
    }

    /**
     * Turns the visible frame into the strip between its bottom and the initial bottom, narrowing
     * left and right to the initial frame. A frame whose bottom is at or below the initial bottom
     * gives zero height. A null frame returns initialRect itself.
     */
    private Rect clampToFrame(Rect visibleRect) {
        if (visibleRect == null) {
            return initialRect;
        } else {
            return new Rect(
                    Math.max(visibleRect.left, initialRect.left),
                    Math.min(visibleRect.bottom, initialRect.bottom),
                    Math.min(visibleRect.right, initialRect.right),
                    initialRect.bottom);
        }
    }

    final void layoutInput(int x, int y, int w, int h) {
        // "Clear text" button
        int button_size = h * 3 / 5;
        int button_margin = h / 5;

        // inputField rect
        RelativeLayout.LayoutParams inputFieldLayoutParams =
                (RelativeLayout.LayoutParams) inputField.getLayoutParams();
        inputFieldLayoutParams.width = w - (showClearButton ? (button_size + button_margin) : 0);
        inputFieldLayoutParams.height = h;
        inputFieldLayoutParams.leftMargin = x;
        inputFieldLayoutParams.topMargin = y;
        inputField.setLayoutParams(inputFieldLayoutParams);

        // clearButton rect
        RelativeLayout.LayoutParams clearButtonLayoutParams =
                (RelativeLayout.LayoutParams) clearButton.getLayoutParams();
        // The button is laid out whether or not it is shown. Only its visibility, set in
        // updateClearButton, hides it.
        clearButtonLayoutParams.width = button_size + button_margin;
        clearButtonLayoutParams.height = button_size;
        clearButtonLayoutParams.leftMargin = x + w - button_margin - button_size;
        clearButtonLayoutParams.topMargin = y + (h - button_size) / 2;
        clearButton.setLayoutParams(clearButtonLayoutParams);
    }

    final void cancelTimer() {
        // Cancels and purges under lock, then clears the field, so repeated calls do nothing once
        // timer is null.
        synchronized (lock) {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
    }

    private void onTextChanged(String text) {
        // The clear button is updated before the listener sees the text.
        updateClearButton(text);

        if (textListener != null) {
            textListener.textChanged(text);
        }
    }
}
