/*
 * Shows one fan page's current match prediction above a paged ranking list, and lets a logged-in
 * user send or edit a home/away score bet. onCreate reads the page id, builds the list, then
 * starts two requests in parallel: the current bet and ranking page 1. Each response listener
 * updates shared fields and views. Scrolling to the bottom asks for the next page until the server
 * signals the end. Login and logout broadcasts reload the bet and the My Bets button.
 */
package com.elvovel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.bets.GetClassificationFanscupNew;
import com.elvovel.api.bets.GetCurrentBetFanscup;
import com.elvovel.api.bets.SetMyBetFanscupGlobal;
import com.elvovel.model.Bet;
import com.elvovel.model.BetClassificationRow;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.BetClassificationAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class PorrielaActivity extends FanscupActivity implements AbsListView.OnScrollListener {
	
	/**
	 * Page id from the launching intent, sent with every request and passed on to the My Bets
	 * screen.
	 */
	private String pageFanscupID;
	/**
	 * Stays null until CurrentBetListener receives a bet; the send button is disabled until then,
	 * so sendBet does not run before it is set.
	 */
	private String currentBetID;
	
	/**
	 * The same list is held by the adapter, so rows are appended in place and then
	 * notifyDataSetChanged is called.
	 */
	ArrayList<BetClassificationRow> items = new ArrayList<BetClassificationRow>();
	private BetClassificationAdapter adapterBetClassification;
	
	/**
	 * Zero means no ranking page has loaded yet; it only advances when a non-empty page arrives.
	 */
	private int lastLoadedPage = 0;
	/**
	 * Cleared for good once a short or empty page is seen; it also decides whether the footer
	 * spinner shows.
	 */
	private boolean thereAreMorePages = true;
	/**
	 * Set before each page request and cleared in its listener, so scroll callbacks cannot start a
	 * second request for the same page.
	 */
	private boolean isLoading = false;
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Both login and logout call refresh, which reloads the current bet and shows or hides
        	// My Bets by token.
        	refresh();
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentViewWithNavigationDrawer(R.layout.porriela, true);
		
		Bundle b = getIntent().getExtras();
		pageFanscupID = b.getString("EXTRA_PAGE_FANSCUP_ID");
		
		initLayout();
		
		// Both requests run at the same time and finish in either order; the bet fills the header
		// and the ranking fills the rows.
		fetchCurrentBet();
		loadNextPage();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// One receiver is registered under two filters, so either event triggers it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("event-user-logged-in"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("event-user-logged-out"));
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nothing extra is saved; a recreated activity starts again from page 1 in onCreate.
		super.onSaveInstanceState(outState);
	}
	
	// UI
	
	private void initLayout() {
		ListView listView = (ListView)findViewById(R.id.listView);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewListFooter = inflater.inflate(R.layout.list_footer_progress, null);
		// Passing false makes the progress footer non-selectable. onScroll finds its spinner by
		// id.
		listView.addFooterView(viewListFooter, null, false);
		
		LinearLayout linearLayoutMain = (LinearLayout)findViewById(R.id.linearLayoutMain);
		LinearLayout betSection = (LinearLayout)findViewById(R.id.linearLayoutBetSection);
		
		// The bet section must leave its parent before the list can take it as a header. It gets
		// list layout params so it scrolls with the rows.
		linearLayoutMain.removeView(betSection);
		betSection.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		listView.addHeaderView(betSection);
		
		adapterBetClassification = new BetClassificationAdapter(this, items);
		// For a logged-in user with a profile, their own row is placed first and highlighted.
		// Ranking pages are appended after it. Without a profile, no row is seeded and nothing is
		// highlighted.
		if(session.isRealUserLoggedIn()){
			adapterBetClassification.highlightFirstRow = true;
			UserProfile userProfile = session.getUserProfile();
			if(userProfile == null){
				adapterBetClassification.highlightFirstRow = false;
			}else{
				items.add(new BetClassificationRow(userProfile.userId, userProfile.userName, userProfile.userPathPhoto));
			}
		}
		listView.setAdapter(adapterBetClassification);
		
		initButtonSendBet();
		initButtonViewMyBets();
		
		TextView textViewClassification = (TextView)findViewById(R.id.textViewClassificationTitle);
		textViewClassification.setText(getString(R.string.classification).toUpperCase(Locale.getDefault()));
		
		// Hook up for paging
		listView.setOnScrollListener(this);
	}
	
	private void initButtonSendBet(){
		Button button = (Button)findViewById(R.id.buttonSendBet);
		button.setText(getString(R.string.send_bet).toUpperCase(Locale.getDefault()));
		button.setTextColor(Color.WHITE);
		// Tints the button background with the page header color taken from the session.
		button.getBackground().setColorFilter(new LightingColorFilter(getSession().getHeadersColor(), 0x00000001));
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard();
				
				EditText editTextHome = (EditText)findViewById(R.id.editTextHome);
				EditText editTextAway = (EditText)findViewById(R.id.editTextAway);
				// Both score fields must be non-empty; otherwise a toast is shown and nothing is
				// sent.
				if((editTextHome.getText() == null || editTextHome.getText().toString().equalsIgnoreCase("")) ||
						(editTextAway.getText() == null || editTextAway.getText().toString().equalsIgnoreCase(""))){
					Toast.makeText(PorrielaActivity.this, R.string.empty_bet, Toast.LENGTH_LONG).show();
					return;
				}
				editTextHome.clearFocus();
				editTextAway.clearFocus();
				
				Session session = getSession();
				// A guest sees the login dialog instead of sending; the entered scores stay in the
				// fields.
				if(!session.isRealUserLoggedIn()){
					showLoginDialog();
				}else{
					sendBet();
				}
			}
		});
		
		// Starts disabled; CurrentBetListener enables it only after a bet arrives.
		disableSendBetButton();
	}
	
	private void initButtonViewMyBets(){
		Button button = (Button)findViewById(R.id.buttonViewMyBets);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Porriela", "View My Bets Touched");
				
				EditText editTextHome = (EditText)findViewById(R.id.editTextHome);
				if(editTextHome != null){
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editTextHome.getWindowToken(), 0);
				}
				
				startMyBetsActivity();
			}
		});
		
		refreshMyBetsButton();
	}
	
	private void startMyBetsActivity(){
		Intent myBetsActivityIntent = new Intent(PorrielaActivity.this, MyBetsActivity.class);
		myBetsActivityIntent.putExtra("EXTRA_PAGE_FANSCUP_ID_MY_BETS", pageFanscupID);
		// The page id goes under a different extra key than the one read in onCreate.
		startActivityForResult(myBetsActivityIntent, REQUEST_LOGOUT);
	}
	
	// Paging
	
	private void loadNextPage(){
		Log.d("loading page", "page: " + (lastLoadedPage + 1));
		// Asks for the page after the last one loaded. For example, with pages 1 and 2 loaded,
		// lastLoadedPage is 2 and page 3 is requested. A failed page leaves the counter as it was,
		// so the same page is asked for again.
		fetchItemsForPage(lastLoadedPage + 1);
	}
	
	/**
	 * Inicia tarea AsyncTask que realiza una llamada al servicio 'GetCurrentBetFanscup'
	 */
	private void fetchCurrentBet() {
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
		// This spinner is hidden by CurrentBetListener, either on success or through
		// showNoBetTextView.
		progressBar.setVisibility(View.VISIBLE);
		
		Session session = getSession();
		String token = session.getToken(getBaseContext());
		
		GetCurrentBetFanscup getCurrentBetFanscup = new GetCurrentBetFanscup(new CurrentBetListener(), token, pageFanscupID);
		AsyncTaskHelper.startMyTask(getCurrentBetFanscup);
	}
	
	/**
	 * Inicia tarea AsyncTask que realiza una llamada al servicio 'GetClassificationFanscupNew'
	 */
	private void fetchItemsForPage(int page) {
		// Set here rather than in the listener, so it is already true before any scroll event
		// after the task starts.
		isLoading = true;
		
		Session session = getSession();
		String token = session.getToken(getBaseContext());
		
		GetClassificationFanscupNew getClassificationFanscupNew = new GetClassificationFanscupNew(
				new GetBetClassificationListener(), token, page, pageFanscupID);
		AsyncTaskHelper.startMyTask(getClassificationFanscupNew);
	}
	
	/**
	 * Inicia tarea AsyncTask que realiza una llamada al servicio 'SetMyBetFanscupGlobal'
	 */
	private void sendBet(){
		Session session = getSession();
		String token = session.getToken(getBaseContext());
		// The bet id comes from the last CurrentBetListener response; the scores are sent as the
		// raw strings typed.
		String betID = currentBetID;
			
		String myBetHome = null;
		EditText editTextHome = (EditText)findViewById(R.id.editTextHome);
		if(editTextHome != null){
			myBetHome = editTextHome.getText().toString();
		}
			
		String myBetAway = null;
		EditText editTextAway = (EditText)findViewById(R.id.editTextAway);
		if(editTextAway != null){
			myBetAway = editTextAway.getText().toString();
		}
		
		SetMyBetFanscupGlobal setMyBetFanscupGlobal = new SetMyBetFanscupGlobal(
				new SetMyBetListener(), token, betID, myBetHome, myBetAway, pageFanscupID);
		AsyncTaskHelper.startMyTask(setMyBetFanscupGlobal);
	}
	
	// Refresh and helpers
	
	/**
	 * Recarga la predicción actual y el botón de VER MIS PREDICCIONES
	 */
	private void refresh() {
		fetchCurrentBet();
		refreshMyBetsButton();
	}
	
	/**
	 * Habilita el botón de Enviar Predicción
	 */
	private void enableSendBetButton(){
		Button buttonSendBet = (Button) findViewById(R.id.buttonSendBet);
		buttonSendBet.setEnabled(true);
	}
	
	/**
	 * Deshabilita el botón de Enviar Predicción
	 */
	private void disableSendBetButton(){
		Button buttonSendBet = (Button) findViewById(R.id.buttonSendBet);
		buttonSendBet.setEnabled(false);
	}
	
	/**
	 * Si hay token de sesión se muestra el botón de VER MIS PREDICCIONES
	 */
	private void refreshMyBetsButton(){
		FrameLayout buttonMyBets = (FrameLayout)findViewById(R.id.frameLayoutButtonViewMyBets);
		// The button is shown whenever the session has a token, whether or not a full profile is
		// loaded.
		if(getSession().getToken(getBaseContext()) != null){
			buttonMyBets.setVisibility(View.VISIBLE);
		}else{
			buttonMyBets.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Esconde el softkeyboard si se encuentra visible
	 */
	private void hideSoftKeyboard() {
		View currentFocus = getCurrentFocus();
		if(currentFocus == null){
			return;
		}
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
        inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
	}
	
	/**
	 * Esconde el FrameLayout que maneja la predicción con los dos EditText y muestra un TextView
	 * que comunica que no hay predicción para la página
	 */
	private void showNoBetTextView(){
		// The current bet's spinner also ends when no bet is shown.
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		FrameLayout frameLayoutBet = (FrameLayout) findViewById(R.id.frameLayoutBet);
		frameLayoutBet.setVisibility(View.GONE);
		
		TextView textViewNoBet = (TextView)findViewById(R.id.textViewNoBet);
		textViewNoBet.setVisibility(View.VISIBLE);
	}
	
	// Paging Helpers
	
	@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Reached At The Bottom
		if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoading && thereAreMorePages) {
			// The list has reached its end when the visible rows reach the total count, which
			// includes the header and footer. For example, with 15 rows scrolled past, 10 visible
			// and 25 in total, 15 + 10 = 25 and the next page loads.
			Log.d("PorrielaActivity","Reached ViewList END");
			loadNextPage();
		}
		
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
		// INVISIBLE keeps the footer's space while the spinner is hidden.
		if(thereAreMorePages){
			progressBar.setVisibility(View.VISIBLE);
		}else{
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	// OnResponseListeners
	
	private class SetMyBetListener implements Method.OnMethodResponseListener{
		
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// The activity is probably being destroyed!
			if(isFinishing()){
				return;
			}
			
			hideActionProgressDialog();
			
			// On success the server answers with status 200, and 1003 means the token is invalid.
			// Any other status is shown as a localized message.
			int statusCode = ResponseParser.getStatusCode(response);
			if(statusCode != 200){
				if(statusCode == 1003){
					invalidTokenGoToLogin();
				}else{
					Toast.makeText(PorrielaActivity.this, ResponseParser.getStatusCodeString(PorrielaActivity.this, statusCode), Toast.LENGTH_LONG).show();
				}
				return;
			}
			
			Toast.makeText(PorrielaActivity.this, R.string.bet_sent_ok, Toast.LENGTH_LONG).show();
			// Reloading the bet brings back the saved scores, so the button label turns into edit
			// bet.
			refresh();
		}
	}
	
	private class CurrentBetListener implements Method.OnMethodResponseListener{
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// The activity is probably being destroyed!
			if(isFinishing()){
				return;
			}
			
			// Closes the keyboard before the fields are refilled.
			EditText editTextHome = (EditText)findViewById(R.id.editTextHome);
			if(editTextHome != null){
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editTextHome.getWindowToken(), 0);
			}
			
			if(response == null){
				showNoBetTextView();
				return;
			}
			
			// For 1003, both the login redirect and the no-bet text happen, because the no-bet
			// call follows the if.
			int statusCode = ResponseParser.getStatusCode(response);
			if(statusCode != 200){
				if(statusCode == 1003){
					invalidTokenGoToLogin();
				}
				showNoBetTextView();
				return;
			}
			
			ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
			progressBar.setVisibility(View.GONE);
			
			// Errors in the bet body are shown as a toast by the parser, and a null result
			// switches the header to the no-bet text.
			Bet bet = ResponseParser.getBetOrToastError(PorrielaActivity.this, response);
			if(bet == null){
				showNoBetTextView();
				return;
			}
			currentBetID = bet.item_id;
			// Sending is allowed only after a successful current bet response with a bet.
			enableSendBetButton();
			// An earlier failed response may have hidden the bet behind the no-bet text.
			findViewById(R.id.frameLayoutBet).setVisibility(View.VISIBLE);
			findViewById(R.id.textViewNoBet).setVisibility(View.GONE);
			
			TextView textViewDate = (TextView)findViewById(R.id.textViewDate);
			if(textViewDate != null){
				textViewDate.setText(bet.match_date);
			}
			
			TextView textViewTeamHome = (TextView)findViewById(R.id.textViewTeamHome);
			if(textViewTeamHome != null){
				textViewTeamHome.setText(bet.team_name_home);
			}
			
			TextView textViewTeamAway = (TextView)findViewById(R.id.textViewTeamAway);
			if(textViewTeamAway != null){
				textViewTeamAway.setText(bet.team_name_away);
			}
			
			String urlHome = bet.shield_home;
			ImageView imageViewHome = (ImageView) findViewById(R.id.imageViewHome);
			if(imageViewHome != null){
				// The default shield is set first so a previous match's image is not left showing.
				// A remote image loads only if the URL is non-empty and not the literal text null.
				imageViewHome.setImageResource(R.drawable.shield);
				if (urlHome != null && !urlHome.equalsIgnoreCase("") && !urlHome.equalsIgnoreCase("null")) {
					Picasso.with(getBaseContext())
					.load(urlHome).error(R.drawable.shield).placeholder(R.drawable.shield).into(imageViewHome);
				}
			}
			
			String urlAway = bet.shield_away;
			ImageView imageViewAway = (ImageView)findViewById(R.id.imageViewAway);
			if(imageViewAway != null){
				imageViewAway.setImageResource(R.drawable.shield);
				if (urlAway != null && !urlAway.equalsIgnoreCase("") && !urlAway.equalsIgnoreCase("null")) {
					Picasso.with(getBaseContext())
					.load(urlAway).error(R.drawable.shield).placeholder(R.drawable.shield).into(imageViewAway);
				}
			}

			// A result with result_status true means the user already bet. The fields are filled
			// with that bet and the button becomes edit bet.
			if(bet.result != null && bet.result.result_status){
				editTextHome = (EditText)findViewById(R.id.editTextHome);
				if(editTextHome != null){
					editTextHome.setText(bet.result.result_data.my_bet_home);
				}
				
				EditText editTextAway = (EditText)findViewById(R.id.editTextAway);
				if(editTextAway != null){
					editTextAway.setText(bet.result.result_data.my_bet_away);
				}
				
				Button buttonSendBet = (Button) findViewById(R.id.buttonSendBet);
				buttonSendBet.setText(getString(R.string.edit_bet).toUpperCase(Locale.getDefault()));
			}
		}
	}

	private class GetBetClassificationListener implements Method.OnMethodResponseListener{
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// The activity is probably being destroyed!
			if(isFinishing()){
				return;
			}
			// Unlock for paging, also after a failed page, so the next scroll retries it
			isLoading = false;
			
			// The same status rules apply as for sending: 1003 goes to login and other errors are
			// shown as a toast. Both leave the paging counter unchanged.
			int statusCode = ResponseParser.getStatusCode(response);
			if(statusCode != 200){
				if(statusCode == 1003){
					invalidTokenGoToLogin();
				}else{
					Toast.makeText(PorrielaActivity.this, ResponseParser.getStatusCodeString(PorrielaActivity.this, statusCode), Toast.LENGTH_LONG).show();
				}
				return;
			}
			
			if(response != null){
				JSONObject bet = ResponseParser.getBetJSONOrToastError(PorrielaActivity.this, response);
				if(bet == null){
					return;
				}
				
				String myPosition = null;
				try{
					// A missing key throws; it is caught and leaves the value null.
					myPosition = bet.getString("my_position");
				}catch(Exception e){
				}
				// A missing, empty or literal null position becomes -1 for the adapter. Otherwise
				// the text is parsed as an int.
				if(myPosition != null && !myPosition.equalsIgnoreCase("") && !myPosition.equalsIgnoreCase("null")){
					adapterBetClassification.myPosition = Integer.parseInt(myPosition);
				}else{
					adapterBetClassification.myPosition = -1;
				}
				
				String myPoints = null;
				try{
					myPoints = bet.getString("my_points");
				}catch(Exception e){
				}
				// The points are passed as the raw string, which may be null.
				adapterBetClassification.myPoints = myPoints;
				
				ArrayList<BetClassificationRow> itemsPage = ResponseParser.getBetClassificationOrToastError(PorrielaActivity.this, response);
				// A null list leaves thereAreMorePages and lastLoadedPage as they were, so the
				// next scroll retries the same page.
				if(itemsPage != null && itemsPage.size() > 0){
					
					// Add items to listview
					for (int i = 0; i < itemsPage.size(); i++){
						items.add(itemsPage.get(i));
					}
					// Rows are added to the adapter's own list, so only a notify is needed.
					adapterBetClassification.notifyDataSetChanged();
					
					int itemsPerPage = ResponseParser.getItemsPerPage(PorrielaActivity.this, response);
					// A page shorter than the page size marks the end. For example, with 20 per
					// page, a page of 7 rows is the last one. A page size of 0 also stops paging.
					if(itemsPage.size() < itemsPerPage || itemsPerPage == 0){
						thereAreMorePages = false;
					}
					
					// Update last loaded page
					lastLoadedPage++;
				}else if(itemsPage != null){
					// An empty page follows the last full one: there are no more pages.
					thereAreMorePages = false;
				}
			}
		}
	}
}
