/*
 * Robolectric test of the text-editing round trip: it creates a text on a fresh CanvasActivity and
 * double-taps it to start EditTextActivity for a result. It edits and accepts there, hands the
 * result back with receiveResult, and checks the CanvasText's content. The Configuration is set
 * here because this class has no setUp of its own.
 */
package com.dorvoto.canvas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dorvoto.canvas.elements.CanvasText;
import com.dorvoto.canvas.view.CanvasView;
import com.dorvoto.canvas.view.ToolMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EditTextActivityTest {

    @Test
    public void editedTextGoesBackIntoTheCanvasText() {
        CanvasActivity.setConfiguration(new Configuration(RuntimeEnvironment.getApplication()));
        CanvasActivity canvas = Robolectric.buildActivity(CanvasActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CanvasActivity.class)).setup().get();
        CanvasActivityTest.pressTool(canvas, ToolMenu.Tool.NEW_TEXT);
        CanvasText text = (CanvasText) ((CanvasView) canvas.findViewById(R.id.canvasView)).getActivated();

        // The double tap is called directly instead of being made from touch events, and it starts
        // the editor with request code 10004.
        canvas.onElementDoubleTap(text);
        ShadowActivity.IntentForResult started = shadowOf(canvas).getNextStartedActivityForResult();
        assertEquals(10004, started.requestCode);

        EditTextActivity edit = Robolectric.buildActivity(EditTextActivity.class, started.intent).setup().get();
        EditText field = edit.findViewById(R.id.edit_text);
        // The editor opens filled with the element's current text.
        assertEquals(text.getText(), field.getText().toString());
        field.setText("Sign up\nnow");
        edit.findViewById(R.id.acceptButton).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        shadowOf(canvas).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // The newline typed in the field comes back inside the text unchanged.
        assertEquals("Sign up\nnow", text.getText());
    }
}
