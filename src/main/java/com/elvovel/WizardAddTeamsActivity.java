/*
 * Runs one wizard step where the user searches for teams and must have a favourite team before
 * moving on. A team search starts with an empty query when the screen opens and again after every
 * edit of the search box; each response rebuilds the list adapter. Next reads the session's user
 * profile and opens the players step for a result. A result code of 0 or 1 from that step closes
 * this step with the same code. Going back removes the session's favourite team from the profile
 * first, except for a new Facebook user, who cannot go back.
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
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.main.WizardSearchTeams;
import com.elvovel.model.SearchItem;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.SearchAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WizardAddTeamsActivity extends FanscupActivity {

	private Typeface mFont;
	private ListView teamsListView;
	private SearchAdapter searchAdapter;
	private boolean fromNewFacebookUser;
	private int layoutId=R.layout.search_item;
	/**
	 * Passed to setResult by goToPreviousActivity; it stays -1 unless the players step returns 0
	 * or 1.
	 */
	private int result=RESULT_OK;
	/**
	 * Request code for the players step, changed to 107 for a new Facebook user; onActivityResult
	 * never reads it.
	 */
	private int requestCode=1102;
	/** The search started last: only its answer fills the list. */
	private Method lastSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	setContentView(R.layout.search_players_teams, false);	
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		if(mFont==null)
		{
		mFont = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");		
		}
		teamsListView = (ListView)this.findViewById(R.id.list_teams_and_players);
		// The same extra key is forwarded to the players step, so the flag carries through the
		// wizard.
		fromNewFacebookUser=this.getIntent().getBooleanExtra("Facebook new user",false);
		if(fromNewFacebookUser)
		{
			requestCode=107;
		}

		//Action bar
		getSupportActionBar().setTitle(R.string.wizard_create_profile_steps);
		((RelativeLayout) findViewById(R.id.buttonBackWizard)).setVisibility(View.VISIBLE);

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
				UserProfile userProfile = session.getUserProfile();

				// A null list shows the internal-error message, while an empty list shows the
				// must-choose-a-team message; only a non-empty list lets the user advance.
				if (userProfile.favoriteTeams == null) {
					Toast.makeText(getBaseContext(), getString(R.string.api_status_code_internal), Toast.LENGTH_LONG).show();
				} else if (userProfile.favoriteTeams.isEmpty()) {
					Toast.makeText(getBaseContext(), getString(R.string.must_choose_a_team), Toast.LENGTH_LONG).show();
				}else{
					Intent intent = new Intent(WizardAddTeamsActivity.this, WizardAddPlayersActivity.class);	
					intent.putExtra("wizardProcessOn", true);
					intent.putExtra("Facebook new user", fromNewFacebookUser);
					startActivityForResult(intent,requestCode);
				}
			}
		});
		RelativeLayout previous= (RelativeLayout) findViewById(R.id.buttonBackWizard);
		if(!fromNewFacebookUser)
		{	
			previous.setVisibility(View.VISIBLE);
			previous.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Before leaving, the session's favourite team is taken out of the profile's
					// list and the profile is stored back into the session.
					if(session.hasFavoriteTeam()){
						UserProfile userProfile = session.getUserProfile();
						userProfile.favoriteTeams.remove(session.getFavoriteTeam());
						session.setUserProfile(userProfile);
					}
					goToPreviousActivity();
				}
			});
		}else{
			// The back control is hidden for a new Facebook user, and onBackPressed also does
			// nothing for them, so that user can only move forward.
			previous.setVisibility(View.GONE);
		}

		// An empty query fills the list before the user types anything.
		WizardSearchTeams wizardSearchTeam = new WizardSearchTeams(new WizardSearchTeamListener(),"");
		lastSearch = wizardSearchTeam;
		AsyncTaskHelper.startMyTask(wizardSearchTeam);
		EditText searchTeam = (EditText) findViewById(R.id.editText_search);
		searchTeam.setTypeface(mFont);
		Drawable dr = getResources().getDrawable(R.drawable.ic_buttons_search);
		dr.setAlpha(25);
		searchTeam.setCompoundDrawablesWithIntrinsicBounds(null,null,dr,null);
		searchTeam.setHint(getString(R.string.search_favourite_teams));

		searchTeam.addTextChangedListener(new TextWatcher() {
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
				// Fires a separate request after every change, including deletions; only the answer
				// to the last one replaces the list with its records.
				WizardSearchTeams wizardSearchTeam = new WizardSearchTeams(new WizardSearchTeamListener(), s.toString());
				lastSearch = wizardSearchTeam;
				AsyncTaskHelper.startMyTask(wizardSearchTeam);
			}
		});
		searchTeam.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the search action is consumed; for any other action this returns false so
				// the default editor handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideKeyboard(searchTeam);
					handled = true;
				}
				return handled;
			}
		});
	}
	private void hideKeyboard(EditText searchTeam){
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchTeam.getWindowToken(), 0);
	}

	@Override
	public void onBackPressed() {
		// For a new Facebook user the override does nothing, so the system back key never closes
		// this step.
		if(!fromNewFacebookUser){
			if(session.hasFavoriteTeam()){
				UserProfile userProfile = session.getUserProfile();
				userProfile.favoriteTeams.remove(session.getFavoriteTeam());
				session.setUserProfile(userProfile);
			}
			goToPreviousActivity();
		}	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);

		// Example: if the players step finishes with code 1, this step calls setResult(1) and
		// finishes, passing the code back one more step; any other code, such as -1, leaves this
		// step open.
		if(resultCode==RESULT_CANCELED || resultCode==RESULT_FIRST_USER)
		{
			this.result=resultCode;
			goToPreviousActivity();
		}		
	}

	private void goToPreviousActivity(){
		setResult(this.result);
		finish();
	}

	private class WizardSearchTeamListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// An answer to earlier text is dropped.
			if (method != lastSearch) {
				return;
			}
			// 1003: the user token is no longer valid
			if (ResponseParser.getStatusCode(response) == 1003) {
				invalidTokenGoToLogin();
			} else {

				// A null result means the helper has already handled the error, so the current
				// list is left unchanged.
				JSONObject data = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), response);
				if (data != null) {
					JSONArray recordsArray = data.optJSONArray("records");

					if (recordsArray != null) {
						// Every response with a records array builds a new adapter rather than
						// updating the old one.
						ArrayList<SearchItem> teams = SearchItem.searchItems(recordsArray,true);
						searchAdapter = new SearchAdapter(WizardAddTeamsActivity.this, layoutId, teams,"TEAM");
						teamsListView.setAdapter(searchAdapter);
					}else{
						// A response without a records array clears the list, but searchAdapter
						// still holds the previous adapter.
						teamsListView.setAdapter(null);
					}
					if (searchAdapter != null) {
						searchAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
