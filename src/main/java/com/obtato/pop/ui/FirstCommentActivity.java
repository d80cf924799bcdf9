/*
 * An overlay for writing the first comment at a touched point on a mockup. The project, mockup and
 * touch point come from the intent, or from the saved state after recreation. Sending by button or
 * keyboard action stores the comment through DatabaseUtils, using coordinates mapped by
 * IosCoordinateHack. It then opens MockupCommentActivity for that comment, or just closes if
 * nothing was saved. A touch outside the input area, or any finish, closes the overlay with a
 * fade.
 */
package com.obtato.pop.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.IosCoordinateHack;
import com.obtato.pop.util.Log;

import in.obtato.pop.R;

public class FirstCommentActivity extends Activity {
    public static final String TAG = FirstCommentActivity.class.getSimpleName();

    private View bottomContainer;

    EditText commentInput;

    private String projectId;

    private String mockupId;

    /**
     * Created at the end of onCreate; submitComment uses it to convert the touch point.
     */
    private IosCoordinateHack mockupHelper;

    /**
     * -1 marks a missing coordinate. The value is only logged, and is still passed on to getRawXY.
     */
    private int touchX = -1, touchY = -1;

    /**
     * The keys written here are the ones onCreate reads, apart from "comment_client_id".
     */
    public static Intent newIntent(Context packageContext,
                                   String projectId,
                                   String mockupId,
                                   String currentCommentId,
                                   int x, int y) {
        Intent intent = new Intent(packageContext, FirstCommentActivity.class);
        intent.putExtra("project_id", projectId);
        intent.putExtra("mockup_id", mockupId);
        intent.putExtra("comment_client_id", currentCommentId);
        intent.putExtra("x", x);
        intent.putExtra("y", y);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_comment);

        // On first creation a missing "x" or "y" extra falls back to -1. After recreation the
        // values come from onSaveInstanceState.
        if (savedInstanceState == null) {
            projectId = getIntent().getStringExtra("project_id");
            mockupId = getIntent().getStringExtra("mockup_id");
            touchX = getIntent().getIntExtra("x", -1);
            touchY = getIntent().getIntExtra("y", -1);
        } else {
            projectId = savedInstanceState.getString("project_id");
            mockupId = savedInstanceState.getString("mockup_id");
            // The saved state holds these keys because onSaveInstanceState stores them.
            touchX = savedInstanceState.getInt("x");
            touchY = savedInstanceState.getInt("y");
        }
        // Only a warning is logged; the flow goes on with the -1 values.
        if (touchX == -1 || touchY == -1) {
            Log.w(TAG, "should not happened, no comment coordinate");
        }

        // click out side
        findViewById(android.R.id.content).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        finish();
                        return false;
                    }
                });

        // When the send button is pressed, a blank or unsaved comment gives an empty id and only
        // closes the overlay. A saved one opens the comment screen.
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String commentClientId = submitComment(commentInput.getText().toString());
                if (!TextUtils.isEmpty(commentClientId)) {
                    openMockupComment(commentClientId);
                } else {
                    finish();
                }
            }
        });

        bottomContainer = findViewById(R.id.container_bottom);
        commentInput = (EditText) bottomContainer.findViewById(R.id.comment_content);
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        // The DONE and SEARCH actions and an Enter key-down all go through the same submit path as
        // the send button.
        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The event may be null for IME actions, so it is checked before use.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String commentClientId = submitComment(v.getText().toString());
                    if (!TextUtils.isEmpty(commentClientId)) {
                        openMockupComment(commentClientId);
                    } else {
                        finish();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // Placed after projectId is read, because the helper's onCreate takes it.
        mockupHelper = new IosCoordinateHack(this);
        mockupHelper.onCreate(savedInstanceState, projectId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("project_id", projectId);
        outState.putString("mockup_id", mockupId);
        outState.putInt("x", touchX);
        outState.putInt("y", touchY);
    }

    /**
     * The fade is applied after super.finish on every path that closes this overlay, including the
     * outside-touch and open-comment paths.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Hide keyboard
     */
    private void hideKeyboard() {
        // Closing the keyboard needs the input's window token.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
    }

    /**
     * Returns the client id from DatabaseUtils.addComment, or null when nothing is stored.
     */
    final String submitComment(String comment) {
        hideKeyboard();
        // Example: "   " passes isEmpty but trims to length 0, so no comment is stored and null is
        // returned.
        if (!TextUtils.isEmpty(comment) && comment.trim().length() != 0) {
            // The stored position is the converted point from getRawXY, not the raw touch values.
            Point cord = mockupHelper.getRawXY(touchX, touchY);
            return DatabaseUtils.addComment(this, projectId,
                    mockupId, null, comment, cord.x, cord.y);
        }
        return null;
    }

    /**
     * The raw touchX and touchY are passed on, not the converted point. The overlay finishes so it
     * does not stay under the comment screen.
     */
    final void openMockupComment(String commentClientId) {
        startActivity(MockupCommentActivity.createIntent(this,
                projectId,
                mockupId,
                commentClientId,
                touchX,
                touchY));
        finish();
    }
}
