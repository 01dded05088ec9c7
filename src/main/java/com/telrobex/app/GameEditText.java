/*
 * Text field that relays Android keyboard input to the native engine through JniApp. Enter and
 * delete keys are handled by hand: Enter puts a newline in place of the selection, and delete
 * removes the selection or the character before the cursor. After each change, while the keyboard
 * shows and showReturnKey is false, the whole text is sent to onReplaceText with newlines removed.
 * IME Next/Done and the Back key end editing through JniApp.onDoneKeyPressed and
 * activity.hideKeyboard.
 */
package com.telrobex.app;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.telrobex.JniApp;

class GameEditText extends EditText {

  protected boolean keyboardShowing = false;
  protected boolean showReturnKey = false;
  protected boolean displayNumpad = false;
  protected boolean dirty = false;

  private GameActivity activity;

  /**
   * The application context, not the activity, goes to the superclass; the activity is kept only
   * to hide the keyboard.
   */
  public GameEditText(final GameActivity activity, AttributeSet attrs)
  {
    super(activity.getApplication(), attrs);
    this.activity = activity;

    setId(0);
    setCursorVisible(true);
    setFocusable(true);
    setFocusableInTouchMode(true);
    setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    setBackgroundColor(0xFFFFFFFF);
    setTextColor(0xFF000000);

    // Each handled branch returns true, so the default key handling never applies the same edit a
    // second time.
    setOnKeyListener(new OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
          int cursorPosition = getSelectionStart();
          int selectionEnd = getSelectionEnd();
          String newText = getText().toString();
          // An empty field becomes a single newline with the cursor at 1.
          if (newText.length() == 0) { newText = "\n"; setText(newText); setSelection(1); return true; }
          // Example: "abcd" with selection 1..3 becomes "a\nd", and the cursor moves to 2.
          newText = newText.substring(0, cursorPosition) + "\n" + newText.substring(selectionEnd, newText.length());
          setText(newText);
          cursorPosition++;
          // Clamps to the end, e.g. "ab" with cursor 2 becomes "ab\n" and the cursor is set to 3.
          if (cursorPosition > newText.length()) cursorPosition = newText.length();
          setSelection(cursorPosition);
          return true;
        }
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_DEL)) {
          if (getText().length() > 0) {
            int cursorPosition = getSelectionStart();
            int selectionEnd = getSelectionEnd();
            StringBuilder str = new StringBuilder(getText().toString());
            // With no selection, one character before the cursor goes: "abc" with the cursor at 2
            // gives start 1 and end 2, leaving "ac" with the cursor at 1.
            int start = (cursorPosition == selectionEnd)? selectionEnd - 1 : cursorPosition;
            int end = selectionEnd;
            // An end of 0 means the cursor is at the start with nothing selected, so start would
            // be -1; nothing is deleted.
            if (end > 0) {
              str.replace(start, end, "");
              setText(str.toString());
              setSelection(start);
            }
          }
          // The key is consumed even when the field is empty or nothing was removed.
          return true;
        }
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_HENKAN)) {
          return true;
        }
        return false;
      }
    });

    addTextChangedListener(new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
          // In return-key mode the text is not streamed; callDone sends it once through
          // _replaceText.
          if (keyboardShowing && !showReturnKey) {
            JniApp.onReplaceText(_removeNewLines(getText().toString()));
          }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    });

    setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (((actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_DONE))) {
          callDone();
          return true;
        }
        return false;
      }
    });
  }

  /**
   * Keeps keyboardShowing and dirty from the old view; showReturnKey and displayNumpad start false
   * again.
   */
  public GameEditText(GameEditText oldView, final GameActivity activity, AttributeSet attrs)
  {
    this(activity, attrs);

    keyboardShowing = oldView.keyboardShowing;
    dirty = oldView.dirty;
  }

  /**
   * Replaces all existing input filters with this single length limit.
   */
  public void setMaxLength(int maxLength)
  {
      InputFilter[] newFilters = new InputFilter[1];
      newFilters[0] = new InputFilter.LengthFilter(maxLength);
      this.setFilters(newFilters);
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event)
  {
    // Back on key-up is caught before the IME closes, and is reported to native as not confirmed
    // (false).
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      JniApp.onDoneKeyPressed(false);
      activity.hideKeyboard(false);
      return true;
    }

    return super.onKeyPreIme(keyCode, event);
  }

  public void onRestore()
  {
    keyboardShowing = false;
    dirty = false;
    JniApp.onDoneKeyPressed(false);
  }

  /**
   * Native hears onDoneKeyPressed(true) before the final text in return-key mode.
   */
  public void callDone()
  {
    dirty = false;
    JniApp.onDoneKeyPressed(true);
    if (showReturnKey) {
      _replaceText();
    }
    activity.hideKeyboard(true);
  }

  public String _removeNewLines(String old)
  {
    // Example: "a\r\nb" becomes "ab" unless showReturnKey is set.
    return showReturnKey ? old : old.replaceAll("\\r\\n|\\r|\\n", "");
  }

  public void _replaceText()
  {
    JniApp.onReplaceText(_removeNewLines(getText().toString()));
  }
}
