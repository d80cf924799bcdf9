/*
 * Lists every font from TtfFont.getAll in a vertical list and returns the tapped font's id under
 * "font-id" with RESULT_OK. The options item handled here cancels instead. Each TtfView row shows
 * the font name at once and reveals its sample text only when the font's typeface arrives through
 * the load callback.
 */
package com.dorvoto.canvas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvoto.canvas.font.TtfFont;

public class TypefaceActivity extends AppCompatActivity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_typeface_list);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.listView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(new TtfListAdapter(this, new TtfListAdapter.OnTtfSelectedListener() {
			public void onSelected(TtfFont ttf) {
				Intent intent = new Intent();
				intent.putExtra("font-id", ttf.getId());
				TypefaceActivity.this.setResult(Activity.RESULT_OK, intent);
				TypefaceActivity.this.finish();
			}
		}));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		// Other items return false, so they go on to the default handling.
		if (item.getItemId() == 16908332) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			consumed = true;
		}
		return consumed;
	}

	public static class TtfListAdapter extends RecyclerView.Adapter<TtfListAdapter.TtfViewHolder> {
		private Context context;
		private TtfFont[] fonts;
		private OnTtfSelectedListener listener;

		public static class TtfViewHolder extends RecyclerView.ViewHolder {
			TtfView view;

			TtfViewHolder(TtfView view) {
				super(view);
				this.view = view;
			}
		}

		public interface OnTtfSelectedListener {
			void onSelected(TtfFont ttfFont);
		}


		public TtfListAdapter(Context context, OnTtfSelectedListener listener) {
			// The font array is fetched once, and its length fixes the item count.
			this.fonts = TtfFont.getAll();
			this.context = context;
			this.listener = listener;
		}

		public int getItemCount() {
			return this.fonts.length;
		}

		public void onBindViewHolder(TtfViewHolder holder, int position) {
			holder.view.setTtfFont(this.fonts[position]);
		}

		public TtfViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TtfViewHolder(new TtfView(this.context, this.listener));
		}
	}

	/**
	 * A list row that shows a font's name and a sample text drawn in that font.
	 */
	public static class TtfView extends LinearLayout implements TtfFont.LoadListener {
		private TtfFont font;
		private TtfListAdapter.OnTtfSelectedListener listener;
		private TextView text;
		private TextView title;

		public TtfView(Context context, TtfListAdapter.OnTtfSelectedListener listener) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			inflate(context, R.layout.widget_ttf_list_item, this);
			this.listener = listener;
			this.title = (TextView) findViewById(R.id.ttf_title);
			this.text = (TextView) findViewById(R.id.ttf_text);
			findViewById(R.id.click_zone).setOnClickListener(
					new OnClickListener() {
						// Reads the field at click time, so the listener gets the font the row
						// shows now, not the font it was created for.
						public void onClick(View v) {
							TtfView.this.listener
									.onSelected(TtfView.this.font);
						}
					});
		}

		/**
		 * Callbacks for fonts the recycled row no longer shows are ignored, so a slow load cannot
		 * apply the wrong typeface.
		 */
		public void onLoad(TtfFont font, Typeface typeface, boolean cache) {
			if (font == this.font) {
				this.text.setTypeface(typeface);
				this.text.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * The font is stored before the typeface is requested, so a callback that arrives at once
		 * still matches it. INVISIBLE hides the sample but keeps its space while the typeface
		 * loads.
		 */
		public void setTtfFont(TtfFont font) {
			this.title.setText(font.getName());
			this.font = font;
			this.text.setVisibility(View.INVISIBLE);
			font.getTypeface(this);
		}
	}

}
