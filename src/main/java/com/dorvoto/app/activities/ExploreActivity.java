/*
 * Shows one explored project with its comment thread and lets a signed-in user post a new comment.
 * The project arrives as a parcelable extra on the launching intent. A loader fetches the
 * comments, and the adapter draws a header row followed by either the comment rows or a single
 * placeholder row. A send runs through a retained fragment that posts on a background task and
 * hands the result back to the activity. On success the activity appends the comment through the
 * loader instead of fetching again, and the text box and button stay disabled while a send is in
 * flight.
 */
package com.dorvoto.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.api.images.ImageService;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.utils.CachedProps;
import com.dorvoto.explore.Comment;
import com.dorvoto.explore.CommentNetworkLoader;
import com.dorvoto.explore.ExploreData;
import com.dorvoto.toolbox.ImageUrlUtil;
import com.dorvoto.toolbox.TimeSince;
import com.dorvoto.ui.widgets.WordCapTextView;

import java.util.List;

public class ExploreActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<Comment>>, View.OnClickListener {

	/**
	 * Comes from the intent and is shared with the adapter; onCommentResponse raises its
	 * commentCount, which the placeholder row reads.
	 */
	private ExploreData exploreData;
	private ImageView commentButton;
	private TextView commentText;
	private RecyclerView listView;

	private CommentListAdapter adapter;
	/**
	 * Kept so that a comment posted successfully can be added through addComment on the loader
	 * that feeds the list.
	 */
	private CommentNetworkLoader loader;

	// retained fragment used to carry out the comment sending in the background
	// and for holding values for in-progress comment sending.
	public static class RetainedSendFragment extends Fragment {
		/**
		 * Reassigned on every attach, so onPostExecute reports to whichever activity is attached
		 * when the post finishes.
		 */
		private ExploreActivity activity;
		private AsyncTask<Void, Void, Comment> sendTask;

		public RetainedSendFragment() {
			super();
			// Keeps this instance and its running sendTask alive when the activity is recreated.
			setRetainInstance(true);
		}

		@Override
		public void onAttach(Context act) {
			super.onAttach(act);
			activity = (ExploreActivity) act;
		}

		/**
		 * Adds itself under the tag "send-frag" so it becomes attached and gets the activity
		 * reference, then starts the background post.
		 */
		public void sendComment(final Context ctxt, final ExploreData exploreData, final Comment c, FragmentManager fm) {
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			fragmentTransaction.add(this, "send-frag");
			fragmentTransaction.commit();

			sendTask = new AsyncTask<Void, Void, Comment>() {
				@Override
				protected Comment doInBackground(Void... params) {
					// The future's get blocks, but only on the task's background thread.
					ApiRequest.Future<Comment> f = RestApi.get(ctxt).serialPostComment(exploreData, c);
					Comment resp = null;
					// Any failure leaves resp as null, and onCommentResponse shows that as a send
					// error.
					try {
						resp = f.get();
					} catch (Exception e) {
					}
					return resp;
				}

				@Override
				protected void onPostExecute(Comment result) {
					super.onPostExecute(result);
					activity.onCommentResponse(result);
					// Removes itself after reporting. The manager can be null once the fragment is
					// detached, and commitAllowingStateLoss keeps the removal from throwing after
					// the activity has saved its state.
					FragmentManager fragmentManager = getFragmentManager();
					if (fragmentManager != null) {
						fragmentManager.beginTransaction().remove(RetainedSendFragment.this).commitAllowingStateLoss();
					}
				}
			};
			sendTask.execute();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explore);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		android.support.v7.app.ActionBar ac = getSupportActionBar();
		ac.setDisplayHomeAsUpEnabled(true);
		ac.setHomeButtonEnabled(true);

		Intent it = getIntent();
		exploreData = it.getParcelableExtra("explore_parceable");

		commentButton = (ImageView) findViewById(R.id.leaveCommentButton);
		commentButton.setOnClickListener(this);

		commentText = (TextView) findViewById(R.id.leaveCommentText);
		commentText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the IME send action posts; any other action returns false so it gets the
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendComment();
					handled = true;
				}
				return handled;
			}
		});

		adapter = new CommentListAdapter(this, exploreData);
		listView = (RecyclerView) findViewById(R.id.listView);
		listView.setLayoutManager(new LinearLayoutManager(this));
		listView.setClipToPadding(false);
		listView.setAdapter(adapter);

		// Loader id 1 is reused by initLoader when the activity is recreated, so an existing
		// comment fetch carries on.
		loader = (CommentNetworkLoader) getSupportLoaderManager().initLoader(1, null, this);
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	public static class CommentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
		/**
		 * Position 0 is always HEADER. The rest are ITEM rows, or one EMPTY row when there are no
		 * comments.
		 */
		public int ITEM = 1, HEADER = 2, EMPTY = 3;

		private Context context;
		private ExploreData exploreData;
		private List<Comment> comments;

		CommentListAdapter(Context context, ExploreData exploreData) {
			setHasStableIds(true);
			this.context = context;
			this.exploreData = exploreData;
		}

		public int getCommentCount() {
			return comments == null ? 0 : comments.size();
		}

		@Override
		public int getItemCount() {
			// A header row plus either the comments or one placeholder: 3 comments give 4 rows,
			// and null or 0 comments give 2.
			return getCommentCount() == 0 ? 2 : getCommentCount() + 1;
		}

		@Override
		public long getItemId(int position) {
			int t = getItemViewType(position);
			if (t == HEADER) return -1;
			if (t == EMPTY) return -2;
			return uuidToLongId(comments.get(position - 1).uuid);
		}

		@Override
		public int getItemViewType(int position) {
			// For example, position 0 is HEADER, and position 1 with no comments loaded is EMPTY.
			return position == 0 ? HEADER : getCommentCount() == 0 ? EMPTY : ITEM;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == HEADER) {
				return new VHHeader(context, parent);
			} else if (viewType == EMPTY) {
				return new VHEmpty(context, parent);
			} else {
				return new VHComment(context, parent);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder.getItemViewType() == HEADER) {
				VHHeader vh = (VHHeader) holder;
				vh.update(exploreData, this);
			} else if (holder.getItemViewType() == EMPTY) {
				VHEmpty vh = (VHEmpty) holder;
				vh.update(exploreData, comments);
			} else {
				// Subtracting 1 skips the header, so position 1 shows comments.get(0).
				Comment comment = comments.get(position - 1);
				VHComment vh = (VHComment) holder;
				vh.update(comment);
			}
		}

		/**
		 * Fires from the header's image wrapper and opens PlayActivity for this project, with
		 * project_type 2.
		 */
		@Override
		public void onClick(View v) {
			Intent i = new Intent(context, PlayActivity.class);
			i.putExtra("project_vanity_id", exploreData.vanityId);
			i.putExtra("project_type", 2);
			context.startActivity(i);
		}

		/**
		 * Also replaces exploreData, so the header and placeholder rebind against the values
		 * passed in.
		 */
		public void setData(List<Comment> comments, ExploreData exploreData) {
			this.comments = comments;
			this.exploreData = exploreData;
			notifyDataSetChanged();
		}

		/**
		 * Parses the last two dash-separated groups as hex, shifts the second-to-last left by 48
		 * bits and ORs in the last. For example, "...-1a2b-00000000000f" gives 0x1a2b00000000000f,
		 * and a 12-digit last group fills the low 48 bits without overlapping.
		 */
		protected long uuidToLongId(String uuid) {
			String[] parts = uuid.split("-");

			long val = Long.parseLong(parts[parts.length - 2], 16) << 48;
			val = val | Long.parseLong(parts[parts.length - 1], 16);
			return val;
		}

	}

	public static class VHHeader extends RecyclerView.ViewHolder {
		private Context context;
		private View imageWrapper;
		private ImageView imageView, avatar;
		private TextView username, description, timeCreated, numLikes;

		public VHHeader(Context context, ViewGroup parent) {
			super(LayoutInflater.from(context).inflate(R.layout.listitem_comment_header, parent, false));
			this.context = context;
			imageWrapper = itemView.findViewById(R.id.imageWrapper);
			avatar = (ImageView) itemView.findViewById(R.id.projectUserAvatar);
			username = (TextView) itemView.findViewById(R.id.projectUserName);
			description = (TextView) itemView.findViewById(R.id.projectDescription);
			timeCreated = (TextView) itemView.findViewById(R.id.projectTime);
			numLikes = (TextView) itemView.findViewById(R.id.projectLikeCount);
			imageView = (ImageView) itemView.findViewById(R.id.imageView);
		}

		public void update(ExploreData data, View.OnClickListener clickListener) {
			Resources res = context.getResources();

			CachedProps cp = data.getProps();
			cp.getOrientation();
			cp.getDeviceFrame();
			cp.getFrameColor();
			cp.getExploreColor();

			// A tap on the header image goes to the adapter's onClick.
			imageWrapper.setOnClickListener(clickListener);

			String image = ImageUrlUtil.getProjectImage(context, data);
			ImageService.loadThumb(context, imageView, image);

			User u = data.user;
			// With no user, the avatar and name are left as they are.
			if (u != null) {
				String avatarUrl = ImageUrlUtil.getAvatarImage(u.gravatarData);
				if (avatarUrl != null) {
					ImageService.loadAvatar(context, avatar, avatarUrl);
				} else {
					avatar.setImageDrawable(null);
				}
				username.setText(u.username);
			}

			// Null and empty descriptions both hide the view, and a non-empty one makes it visible
			// again.
			if (data.description == null || data.description.length() == 0) {
				description.setVisibility(View.GONE);
			} else {
				description.setText(data.description);
				description.setVisibility(View.VISIBLE);
			}

			numLikes.setText(String.valueOf(data.likeCount));
			timeCreated.setText(TimeSince.get(context, data.dateCreated, false));
		}
	}

	public static class VHEmpty extends RecyclerView.ViewHolder {
		private Context context;
		private View failed, loading;

		public VHEmpty(Context context, ViewGroup parent) {
			super(LayoutInflater.from(context).inflate(R.layout.listitem_comments_empty, parent, false));
			this.context = context;
			failed = itemView.findViewById(R.id.empty_failed);
			loading = itemView.findViewById(R.id.loading);
		}

		/**
		 * A null list means the comments are not loaded yet, so the spinner shows only if the
		 * project reports comments. After loading, the failed view shows when the project reports
		 * comments but the list is empty: commentCount 4 with an empty list shows failed.
		 */
		public void update(ExploreData data, List<Comment> comments) {
			if (comments == null) {
				loading.setVisibility(data.commentCount > 0 ? View.VISIBLE : View.INVISIBLE);
				failed.setVisibility(View.INVISIBLE);
			} else {
				loading.setVisibility(View.INVISIBLE);
				failed.setVisibility(data.commentCount > 0 && comments.size() == 0 ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	public static class VHComment extends RecyclerView.ViewHolder {
		private ImageView avatar;
		private TextView time;
		private WordCapTextView username;
		private TextView text;

		public VHComment(Context context, ViewGroup parent) {
			super(LayoutInflater.from(context).inflate(R.layout.listitem_comment, parent, false));

			avatar = (ImageView) itemView.findViewById(R.id.userAvatar);
			username = (WordCapTextView) itemView.findViewById(R.id.userName);
			username.setAutoCapWords(true);
			time = (TextView) itemView.findViewById(R.id.time);
			text = (TextView) itemView.findViewById(R.id.commentText);
		}

		public void update(Comment comment) {
			// Reads the name and avatar data from the comment's marvelUserFk.
			username.setText(comment.marvelUserFk.username);
			text.setText(comment.message);

			time.setText(TimeSince.get(time.getContext(), comment.createdAt, true));

			String url = ImageUrlUtil.getAvatarImage(comment.marvelUserFk.gravatarData);
			// With no avatar URL this row falls back to default_avatar, whereas the header clears
			// its drawable instead.
			if (url != null) {
				ImageService.loadAvatar(avatar.getContext(), avatar, url);
			} else {
				avatar.setImageResource(R.drawable.default_avatar);
			}
		}
	}

	@Override
	public Loader<List<Comment>> onCreateLoader(int id, Bundle args) {
		return new CommentNetworkLoader(this, exploreData);
	}

	@Override
	public void onLoadFinished(Loader<List<Comment>> loader, List<Comment> data) {
		// Each load result replaces the whole list in the adapter.
		adapter.setData(data, exploreData);
	}

	@Override
	public void onLoaderReset(Loader<List<Comment>> arg0) {
		// Setting the list back to null returns the placeholder to its not-loaded state.
		adapter.setData(null, exploreData);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 5009 is the request code that sendComment uses to launch sign-in, and a successful
		// sign-in calls showFirstSyncDialog.
		if (requestCode == 5009
				   && resultCode == Activity.RESULT_OK) {
			showFirstSyncDialog();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.leaveCommentButton) {
			sendComment();
		}
	}

	/**
	 * Input is enabled again on both success and failure.
	 */
	private void onCommentResponse(Comment result) {
		setSendingComment(false);
		if (result != null) {
			// Add the comment to the list.  No need to reload the entire
			// list from the server.
			exploreData.commentCount++;
			loader.addComment(result);

			// Empty the comment suggestion text box.
			commentText.setText(null);
			commentText.setError(null);
		} else {
			// The typed text is kept so the user can retry.
			commentText.setError("Error sending, please retry");
		}
	}

	private void sendComment() {
		String commentString = commentText.getText().toString();
		// Only a zero-length string stops here.
		if (commentString.length() == 0) {
			// No comment entered.
			return;
		}
		if (!hasSignedInAccount()) {
			// If there is no signed in Marvel account, take the user to the
			// Marvel signin page.
			Intent intent = new Intent(this, SignInChoiceActivity.class);
			intent.putExtra("sign_in_from", 2);
			// The typed text stays in the box, and the user has to send again after signing in.
			startActivityForResult(intent, 5009);
		} else {
			Comment comment = new Comment();
			comment.message = commentString;
			// The comment carries only its message, a fixed "Just now" label and the project uuid;
			// fields from the server reply come back in onCommentResponse.
			comment.timeSinceCreation = "Just now";
			comment.projectUuid = exploreData.uuid;

			commentText.setError(null);

			// Put the comment text box to read-only mode and have the activity
			// start the comment-sending procedure in the background.
			setSendingComment(true);
			// Each send creates a new fragment, which removes itself once it has reported.
			RetainedSendFragment f = new RetainedSendFragment();
			f.sendComment(this, exploreData, comment, getSupportFragmentManager());
		}
	}

	/**
	 * Disabling both inputs keeps a second send from starting until onCommentResponse runs.
	 */
	private void setSendingComment(boolean b) {
		commentText.setEnabled(!b);
		commentButton.setEnabled(!b);
	}
}
