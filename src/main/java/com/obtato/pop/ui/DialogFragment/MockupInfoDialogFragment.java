/*
 * Shows one mockup's title, description and comma-separated tags in a title-less dialog and lets
 * the user switch between a read-only view and an edit mode. The loader fills the fields and the
 * stored "initial" values from the mockup row; enterEditMode then swaps field styling, enabled
 * state and the button label, and always writes those stored values back into the fields. A click
 * on the button, or a touch on the title or description, enters edit mode, but a touch does so
 * only when the loaded state is 1. A second click runs save, while back or cancel restores the
 * stored values instead.
 */
package com.obtato.pop.ui.DialogFragment;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtato.pop.R;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.util.CheckUtils;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.ViewUtils;

public class MockupInfoDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnTouchListener, View.OnClickListener{
    private static final String TAG = MockupInfoDialogFragment.class.getSimpleName();
    /**
     * Bundle key for the mockup id, used both for the creation arguments and for the saved
     * instance state.
     */
    private static final String DATA_MOCKUP_CLIENT_ID = "data_mockup_client_id";
    /**
     * True while the fields are editable; the button click, back key and cancel handling all
     * branch on it.
     */
    private boolean mEditMode = false;
    private EditText mDescription;
    /**
     * The last loaded or saved values; enterEditMode copies them into the fields, so these decide
     * what the user sees after leaving edit mode.
     */
    private String mDescriptionInitial;
    private EditText mTitle;
    private String mTitleInitial;
    private EditText mTags;
    private String mTagsInitial;
    private String mMockupClientId;
    /**
     * Read from the loaded row, so it is null until onLoadFinished runs; save and the
     * duplicate-name check use it.
     */
    private String mProjectClientId;
    /**
     * Result of CheckUtils.getState for the project; touch-to-edit only works when it is 1, and
     * any other value hides the button and disables the fields.
     */
    private int mState;

    /**
     * The id goes into the arguments bundle, where onCreate reads it back.
     */
    public static MockupInfoDialogFragment getInstance(String mockupClientId){
        Bundle data = new Bundle();
        data.putString(DATA_MOCKUP_CLIENT_ID, mockupClientId);
        MockupInfoDialogFragment fragment = new MockupInfoDialogFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state takes priority over the arguments, so the mockup id survives recreation of
        // the fragment.
        Bundle data = savedInstanceState == null ? getArguments() :savedInstanceState;
        mMockupClientId = data.getString(DATA_MOCKUP_CLIENT_ID);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(DATA_MOCKUP_CLIENT_ID, mMockupClientId);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d(TAG, "onCancel");
        // Cancelling while editing reverts the fields and leaves edit mode instead of passing the
        // cancel to super.
        if(mEditMode){
            enterEditMode(false);
            mDescription.setText(mDescriptionInitial);
            mTitle.setText(mTitleInitial);
            mTags.setText(mTagsInitial);
        }else
            super.onCancel(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                boolean handled = false;
                // Only a first, non-repeated key-up counts, so one back press acts once and a held
                // key does nothing extra.
                if ((keyCode ==  KeyEvent.KEYCODE_BACK)
                        && (keyEvent.getAction() == KeyEvent.ACTION_UP) && (keyEvent.getRepeatCount() == 0)) {
                    // Back in edit mode discards the edits like onCancel does; in view mode it
                    // closes the dialog.
                    if(mEditMode) {
                        enterEditMode(false);
                        mDescription.setText(mDescriptionInitial);
                        mTitle.setText(mTitleInitial);
                        mTags.setText(mTagsInitial);
                    }
                    else
                        dismiss();

                    // Consuming the key-up keeps the dialog's own back handling from also
                    // cancelling it.
                    handled = true;
                }

                return handled;
            }
        });

        View root = inflater.inflate(R.layout.dialog_fragment_mockup_info, container, false);

        mEditSaveButton = (TextView)root.findViewById(R.id.button_edit_save);
        mEditSaveButton.setOnClickListener(this);
        ViewUtils.setTextViewRobotoMedium(getActivity(), mEditSaveButton);

        mDescription = (EditText)root.findViewById(R.id.mockup_description);
        mDescription.setOnTouchListener(this);
        // A transparent background hides the text-field look in view mode; enterEditMode(true)
        // swaps in the focused drawable.
        mDescription.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mTags = (EditText)root.findViewById(R.id.tags);
        mTags.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mTitle = (EditText)root.findViewById(R.id.mockup_title);
        mTitle.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mTitle.setOnTouchListener(this);

        mTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The button's enabled state follows the title, so the title can't be saved empty;
                // the same check also disables the EDIT label while the title is blank.
                if(charSequence.length() == 0)
                    mEditSaveButton.setEnabled(false);
                else
                    mEditSaveButton.setEnabled(true);

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Starts in view mode; the fields stay empty until onLoadFinished sets them, since the
        // stored values are still null here.
        enterEditMode(false);
        // Starts the query for the mockup row; the results arrive in onLoadFinished.
        getLoaderManager().initLoader(MockupQuery._TOKEN, null, this);
        return root;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only the first touch-down in view mode can switch modes, and only on the title or
        // description, since the tags field has no touch listener.
        if(!mEditMode && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            switch (view.getId()) {
                case R.id.mockup_title:
                    if (!mEditMode && mState == 1)
                        enterEditMode(true);
                    break;
                case R.id.mockup_description:
                    if (!mEditMode && mState == 1)
                        enterEditMode(true);
                    break;
            }
        }
        // Returning false lets the EditText still handle the touch, so it keeps its normal focus
        // and cursor behaviour.
        return false;
    }

    /**
     * Every call overwrites the fields with the stored values, which discards unsaved edits on
     * exit and shows the normalised values after save.
     */
    private void enterEditMode(boolean enter){
        mEditMode = enter;
        mDescription.setText(mDescriptionInitial);
        mTitle.setText(mTitleInitial);
        mTags.setText(mTagsInitial);

        if(enter){
            mDescription.setBackgroundResource(R.drawable.textfield_focused_holo_dark);
            mTitle.setBackgroundResource(R.drawable.textfield_focused_holo_dark);
            mTags.setBackgroundResource(R.drawable.textfield_focused_holo_dark);
            mEditSaveButton.setText(R.string.SAVE);
            mDescription.setEnabled(true);
            mTitle.setEnabled(true);
            // The title text is selected and the soft keyboard requested for it, so typing
            // replaces the title right away.
            mTitle.selectAll();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mTitle, InputMethodManager.SHOW_IMPLICIT);
            mTags.setEnabled(true);
            mTags.setHint(R.string.seperate_with_commas);
        }else{
            mDescription.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            mTitle.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            mTags.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            hideSoftwareKeyboard();
            mDescription.setEnabled(false);
            mTitle.setEnabled(false);
            mTags.setEnabled(false);
            // Focus moves to the button before the fields clear theirs, so no disabled field stays
            // focused.
            mEditSaveButton.requestFocus();
            mEditSaveButton.setText(R.string.EDIT);
            mTitle.clearFocus();
            mDescription.clearFocus();
            mTags.setHint(null);

        }
    }

    /**
     * Hides the keyboard for both the description and title windows, whichever one opened it.
     */
    private void hideSoftwareKeyboard(){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mDescription.getWindowToken(),0);
        imm.hideSoftInputFromWindow(mTitle.getWindowToken(),0);
    }

    private void save(){
        String currentTitle = mTitle.getText().toString();
        String currentDescription = mDescription.getText().toString();
        String currentTags = mTags.getText().toString();
        // A duplicate name shows a toast and nothing is saved.
        if(!currentTitle.equals(mTitleInitial) && DatabaseUtils.isMockupNameExist(getActivity(), mProjectClientId, currentTitle)) {
            Toast.makeText(getActivity(), getString(R.string.ERROR_MOCKUP_TITLE_DUPLICATE), Toast.LENGTH_SHORT).show();
            return;
        }

        // Only fields that differ from their stored values set this flag, and the database is
        // written only when it is set.
        boolean changed = false;
        // The duplicate check above runs only for a changed title, so keeping the current name is
        // never reported as a duplicate against itself.
        if(!currentTitle.equals(mTitleInitial)) {
            mTitleInitial = currentTitle;
            changed = true;
        }
        // Empty and null count as equal, e.g. a null loaded note with an empty field is no change,
        // while equals alone would report one.
        if(TextUtils.isEmpty(currentDescription)){
            if(!TextUtils.isEmpty(mDescriptionInitial)){
                mDescriptionInitial = currentDescription;
                changed = true;
            }
        }else if(!currentDescription.equals(mDescriptionInitial)){
            mDescriptionInitial = currentDescription;
            changed = true;
        }

        if(TextUtils.isEmpty(currentTags)){
            if(!TextUtils.isEmpty(mTagsInitial)) {
                mTagsInitial = currentTags;
                changed = true;
            }
        }else if(!currentTags.equals(mTagsInitial)){
            // normalise the comma separated tags by trimming each one
            String[] tags = currentTags.split(",");
            mTagsInitial = "";
            // Example: "red , blue" splits into "red " and " blue" and builds "red,blue,", which
            // then loses its last comma to give "red,blue".
            for(int i = 0;i < tags.length;i++){
                mTagsInitial += tags[i].trim()+",";
            }
            // When the split yields no pieces, e.g. for ",", the string stays empty, and this
            // guard keeps substring from getting -1.
            if(!mTagsInitial.isEmpty())
                mTagsInitial = mTagsInitial.substring(0, mTagsInitial.length()-1);
            changed = true;
        }


        if(changed) {
            DatabaseUtils.updateMockup(getActivity(), mProjectClientId, mMockupClientId, mTitleInitial, mDescriptionInitial, mTagsInitial);
        }

        // Leaving edit mode copies the updated stored values back, so the user sees the trimmed
        // tags that were saved.
        enterEditMode(false);
    }

    @Override
    public void onClick(View view) {
        // The same button acts as EDIT in view mode and SAVE in edit mode.
        if(mEditMode == false)
            enterEditMode(true);
        else{
            save();
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id){
            case MockupQuery._TOKEN:
                // Builds the URI from both ids; mProjectClientId is read from the row this loader
                // returns.
                return new CursorLoader(getActivity(), PopContract.buildMockupUri(mProjectClientId, mMockupClientId), MockupQuery.PROJECTION, null, null, null);
        }
        return null;
    }

    /**
     * The index constants must match the order of PROJECTION, since the cursor is read by
     * position.
     */
    private interface MockupQuery{
        String[] PROJECTION = {
                "title",
                "project_client_id",
                "notes",
                "tags",
        };
        int TITLE = 0;
        int PROJECT_CLIENT_ID = 1;
        int NOTE = 2;
        int TAGS = 3;

        /**
         * Loader id shared by initLoader, onCreateLoader and onLoadFinished.
         */
        int _TOKEN = 0x1;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()){
            case MockupQuery._TOKEN:
                // Only the first row is read; with no row the fields and stored values stay as
                // they were.
                if(cursor.moveToFirst()){
                    mTitleInitial = cursor.getString(MockupQuery.TITLE);
                    mTagsInitial =  cursor.getString(MockupQuery.TAGS);
                    mTags.setText(mTagsInitial);
                    getActivity().setTitle(mTitleInitial);
                    mTitle.setText(mTitleInitial);
                    mDescriptionInitial = cursor.getString(MockupQuery.NOTE);
                    mDescription.setText(mDescriptionInitial);

                    // The project id and its state are known only once the row is loaded, so the
                    // options menu is rebuilt after they are read.
                    mProjectClientId = cursor.getString(MockupQuery.PROJECT_CLIENT_ID);
                    mState = CheckUtils.getState(getActivity(), mProjectClientId);
                    getActivity().invalidateOptionsMenu();

                    // For any state other than 1 the fields are disabled and the button hidden, so
                    // the dialog is view-only.
                    if(mState != 1){
                        mDescription.setEnabled(false);
                        mTitle.setEnabled(false);
                        mEditSaveButton.setVisibility(View.GONE);
                    }
                }

                // Runs even when the cursor has no row, passing the cursor and the mockup URI to
                // DatabaseUtils.
                DatabaseUtils.registerCursorNotification(getActivity(), cursor, PopContract.buildMockupUri(mProjectClientId, mMockupClientId));

                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Its label switches between EDIT and SAVE, and it is enabled only while the title is
     * non-empty.
     */
    private TextView mEditSaveButton;
}
