/*
 * Players step of the profile wizard, opened by WizardAddTeamsActivity. A player search starts
 * with an empty query when the screen opens and again after every edit of the search box; each
 * response rebuilds the list adapter, whose rows follow or unfollow players. Next opens the account
 * step (WizardLoginActivity) for a result, or for a new Facebook user, who already has an account,
 * ends the wizard with RESULT_FIRST_USER. A result code of 0 or 1 from the account step closes
 * this step with the same code; going back returns -1, which keeps the teams step open.
 */
package com.elvovel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.main.WizardSearchPlayer;
import com.elvovel.model.SearchItem;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.SearchAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WizardAddPlayersActivity extends FanscupActivity {

	private Typeface mFont;
	private ListView playersListView;
	private SearchAdapter searchAdapter;
	private boolean fromNewFacebookUser;
	private int layoutId=R.layout.search_item;
	/**
	 * Passed to setResult by goToPreviousActivity; it stays -1 unless the account step returns 0
	 * or 1.
	 */
	private int result=-1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_players_teams, false);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		playersListView = (ListView)this.findViewById(R.id.list_teams_and_players);
		fromNewFacebookUser=this.getIntent().getBooleanExtra("Facebook new user",false);

		//Action bar
		getSupportActionBar().setTitle(R.string.wizard_create_profile_steps);

		//Next button
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/fansicon.ttf");
		mFont = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Bold.ttf");
		TextView nextText = (TextView) findViewById(R.id.next_text);
		nextText.setTypeface(mFont);
		nextText.setText(getString(R.string.next).toUpperCase());
		TextView nextImage = (TextView) findViewById(R.id.next_image);
		nextImage.setTypeface(font);
		nextImage.setText("\ue827");

		//Previous button
		TextView previousText = (TextView) findViewById(R.id.back_text);
		previousText.setTypeface(mFont);
		previousText.setText(getString(R.string.previous).toUpperCase());
		TextView previousImage = (TextView) findViewById(R.id.back_image);
		previousImage.setTypeface(font);
		previousImage.setText("\ue828");

		RelativeLayout next= (RelativeLayout) findViewById(R.id.buttonNextWizard);
		next.setVisibility(View.VISIBLE);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new Facebook user is already signed in, so the account step is skipped and
				// RESULT_FIRST_USER travels back down the wizard.
				if (fromNewFacebookUser) {
					setResult(RESULT_FIRST_USER);
					finish();
				} else {
					Intent intent = new Intent(WizardAddPlayersActivity.this, WizardLoginActivity.class);
					intent.putExtra("wizardProcessOn", true);
					startActivityForResult(intent, 1103);
				}
			}
		});
		RelativeLayout previous= (RelativeLayout) findViewById(R.id.buttonBackWizard);
		previous.setVisibility(View.VISIBLE);
		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToPreviousActivity();
			}
		});

		// An empty query fills the list before the user types anything.
		WizardSearchPlayer wizardSearchPlayer = new WizardSearchPlayer(new WizardSearchPlayerListener(), "");
		AsyncTaskHelper.startMyTask(wizardSearchPlayer);
		final EditText searchPlayer = (EditText) findViewById(R.id.editText_search);
		searchPlayer.setTypeface(mFont);
		Drawable dr = getResources().getDrawable(R.drawable.ic_buttons_search);
		dr.setAlpha(25);
		searchPlayer.setCompoundDrawablesWithIntrinsicBounds(null,null,dr,null);
		searchPlayer.setHint(getString(R.string.search_favourite_player));

		searchPlayer.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every change, deletions included, sends its own search.
				WizardSearchPlayer wizardSearchPlayer = new WizardSearchPlayer(new WizardSearchPlayerListener(), s.toString());
				AsyncTaskHelper.startMyTask(wizardSearchPlayer);
			}
		});
		searchPlayer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideKeyboard(searchPlayer);
					handled = true;
				}
				return handled;
			}
		});
	}
	private void hideKeyboard(EditText searchPlayer){
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchPlayer.getWindowToken(), 0);
	}

	@Override
	public void onBackPressed() {
		goToPreviousActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 0 or 1 from the account step ends the wizard, so it is passed back one more step; any
		// other code, such as -1 on back, leaves this step open.
		if(resultCode==0 || resultCode==1)
		{
			this.result=resultCode;
			goToPreviousActivity();
		}
	}

	private void goToPreviousActivity(){
		setResult(this.result);
		finish();
	}

	private class WizardSearchPlayerListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// 1003: the user token is no longer valid
			if (ResponseParser.getStatusCode(response) == 1003) {
				invalidTokenGoToLogin();
			} else {
				JSONObject data = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), response);
				if (data != null) {
					JSONArray recordsArray = data.optJSONArray("records");

					if (recordsArray != null) {
						ArrayList<SearchItem> players = SearchItem.searchItems(recordsArray,true);
						searchAdapter = new SearchAdapter(WizardAddPlayersActivity.this, layoutId, players,"PLAYER");
						playersListView.setAdapter(searchAdapter);
					}else{
						playersListView.setAdapter(null);
					}
					if (searchAdapter != null) {
						searchAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
