package com.dorvoto.canvas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/**
 * Edits the text given in the "text" extra and returns the edited text in "text"; leaving by back
 * reports a cancel.
 */
public class EditTextActivity extends AppCompatActivity implements View.OnClickListener {
	private EditText editText;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_text);
		editText = (EditText) findViewById(R.id.edit_text);
		editText.setText(getIntent().getStringExtra("text"));
		findViewById(R.id.acceptButton).setOnClickListener(this);
	}

	public void onClick(View v) {
		Intent intent = new Intent();
		intent.putExtra("text", editText.getText().toString());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
