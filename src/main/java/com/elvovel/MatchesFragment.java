/*
 * Shows one match as a board card (team names, competition, score, shields and status) and lets
 * the user open the match chat, or for pending matches a betting screen, for one of the two teams.
 * The match travels in the fragment arguments; onActivityCreated reads it into currentMatch, then
 * updateMatchView fills the card and sets isOffseason and isChatBoardTeam, which later clicks
 * read. Tapping the board either opens the home team's chat at once (offseason) or swaps the match
 * frame for a team selector and pauses the host's timer when the host is a WhatIFollowActivity.
 * Picking a team or tapping the selector background brings the match frame back and restarts the
 * timer. The bet button reuses the same selector but rebinds its team taps to the betting screen,
 * and reloadSelectors puts the chat bindings back afterwards.
 */
package com.elvovel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.model.Match;
import com.squareup.picasso.Picasso;

public class MatchesFragment extends FanscupFragment {

	/**
	 * Set only in onActivityCreated from the arguments; when it is null, updateMatchView skips all
	 * match content and no click listeners are wired.
	 */
	private Match currentMatch;
	/**
	 * Created on the first updateMatchView call and reused on later calls, so each font asset is
	 * loaded once per fragment instance.
	 */
	private Typeface mFontItalic, mFontBold, mFontRegular;
	/**
	 * Status ids are compared as strings with equalsIgnoreCase against match_status_id; an id not
	 * listed here falls back to the start_pending label in updateMatchView.
	 */
	private final String MATCH_STATUS_PENDING = "1";
	private final String MATCH_STATUS_SUSPENDED = "2";
	private final String MATCH_STATUS_PLAYED = "3";
	private final String MATCH_STATUS_PLAYING = "6";
	private final String MATCH_STATUS_POSTPONED = "7";
	private final String MATCH_STATUS_CANCELLED = "8";
	/**
	 * Becomes true only for a played offseason match; startMatchActivity forwards it and uses it
	 * to decide whether the away team name is sent as the screen title. Nothing in this class sets
	 * it back to false.
	 */
	private boolean isChatBoardTeam = false;
	/**
	 * Decided in updateMatchView from the away team name and read by onBoardClick to skip the team
	 * selector.
	 */
	boolean isOffseason = false;

    /**
     * The match is kept in the fragment arguments, so a fragment that the system recreates from
     * saved state still has it.
     */
    public static MatchesFragment newInstance(Match match) {
        MatchesFragment pageFragment = new MatchesFragment();
        Bundle args = new Bundle();
        // The key "match" must stay identical to the one read in onActivityCreated, and Match must
        // be Serializable for putSerializable to accept it.
        args.putSerializable("match", match);
        pageFragment.setArguments(args);
        return pageFragment;
    }
	

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here as well would add it twice.
        View view = inflater.inflate(R.layout.match_board_status,
                container, false);
        return view;
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Relies on the fragment having been built through newInstance; without setArguments,
		// getArguments() returns null.
		currentMatch = (Match) getArguments().getSerializable("match");
		
		final Activity activity = this.getActivity();

		// Runs before any listener is attached, so isOffseason and isChatBoardTeam already hold
		// their values when the first click arrives. It also runs when currentMatch is null, which
		// still loads the fonts.
		updateMatchView();

		if(currentMatch != null) {
			// Both page ids are captured as finals for the anonymous listeners; they are checked
			// only when a team is actually picked, not here.
			final String pageIdLocal = currentMatch.pageFanscupIdLocal;
			final String pageIdAway = currentMatch.pageFanscupIdAway;

			final FrameLayout frameMatch = ((FrameLayout) getView().findViewById(R.id.board_match));
			final FrameLayout frameSelector = ((FrameLayout) getView().findViewById(R.id.board_selector));

			// Icons
	        if(activity != null && !activity.isFinishing()){
	        	// The icon glyph is set after this typeface so it renders from the icon font
	        	// rather than the default one.
	        	Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/fansicon.ttf"); 
	        	TextView chatIcon = ((TextView) getView().findViewById(R.id.chat_comment));
	        	chatIcon.setTypeface(font);
	        	chatIcon.setText("\uE801");
	        }
	        

			// Ir al chat de partido
			final Button button = ((Button) getView().findViewById(R.id.buttonMatch));
			
			// Raises the selector above the match frame inside their shared parent, so when made
			// visible it covers the board and receives the touches.
			frameSelector.bringToFront();
			
			final RelativeLayout chatLayout = (RelativeLayout) getView().findViewById(R.id.chat_layout);
			// The whole chat row and the match button share one handler, so both behave the same
			// in offseason and normal mode.
			chatLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onBoardClick(pageIdLocal, pageIdAway, frameMatch, frameSelector, button, activity);										
				}
			
			});

			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onBoardClick(pageIdLocal, pageIdAway, frameMatch, frameSelector, button, activity);
				}});


			// Binds both team selectors to the chat flow; the bet flow later rebinds them and
			// calls this again to restore the chat behaviour.
			reloadSelectors(pageIdAway, pageIdLocal, button, frameMatch,
					frameSelector, activity);

			// numero de comentarios
			TextView chatNumComments = ((TextView) getView().findViewById(R.id.chat_num_comments));
			// For example, with totalComments 12 the label is 12, a space, then the comments
			// string in lower case.
			chatNumComments.setText(this.currentMatch.totalComments + " " + activity.getString(R.string.comments).toLowerCase());
			
			
			// Tapping the selector outside a team acts as cancel: it restores the button and match
			// frame and resumes the host timer. initButtonBet replaces this listener while the bet
			// flow is open.
			frameSelector.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					button.setVisibility(View.VISIBLE);
					frameMatch.setVisibility(View.VISIBLE);
					frameSelector.setVisibility(View.GONE);
					
					// Quitar pausa
					if(activity != null && !activity.isFinishing()
							      && activity instanceof WhatIFollowActivity){
						((WhatIFollowActivity)activity).startTimer();
					}
				}});
		}
	}


	/**
	 * Resets the question text to the team prompt and makes each team selector open MatchActivity
	 * for its own page id. It is called once at start and again whenever the bet flow closes, so
	 * the selectors stop opening the betting screen.
	 */
	private void reloadSelectors(final String pageIdAway, final String pageIdLocal, final Button button,
			final FrameLayout frameMatch, final FrameLayout frameSelector,
			final Activity activity) {
		TextView questionText = (TextView) getView().findViewById(R.id.what_match_board);
		questionText.setText(getString(R.string.select_your_team));

		((RelativeLayout) getView().findViewById(R.id.localTeamSelector)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each selector launches with its own team's id, and only when that id is present.
				// The literal "null" is treated as missing alongside null and the empty string.
				if (pageIdLocal == null || pageIdLocal.equalsIgnoreCase("")
						|| pageIdLocal.equalsIgnoreCase("null")) {
					// The toast reads getActivity() at click time instead of the captured
					// activity, using whatever host the fragment has when tapped.
					Toast toast = Toast.makeText(MatchesFragment.this.getActivity(),
							MatchesFragment.this.getActivity().getString(R.string.api_status_code_internal) , Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
					
				} else {
					// The chat screen is launched first; the board is then put back to its match
					// view so it is already reset when the user returns.
					startMatchActivity(currentMatch, pageIdLocal);
					button.setVisibility(View.VISIBLE);
					frameMatch.setVisibility(View.VISIBLE);
					frameSelector.setVisibility(View.GONE);
					
					// Quitar pausa
					if(activity != null && !activity.isFinishing()
							      && activity instanceof WhatIFollowActivity){
						((WhatIFollowActivity)activity).startTimer();
					}
					
				}
			}});
		
		((RelativeLayout) getView().findViewById(R.id.awayTeamSelector)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(pageIdAway == null || pageIdAway.equalsIgnoreCase("")
					  || pageIdAway.equalsIgnoreCase("null")){
					Toast toast = Toast.makeText(MatchesFragment.this.getActivity(),
							MatchesFragment.this.getActivity().getString(R.string.api_status_code_internal) , Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}else{
					startMatchActivity(currentMatch, pageIdAway);

					button.setVisibility(View.VISIBLE);
					frameMatch.setVisibility(View.VISIBLE);
					frameSelector.setVisibility(View.GONE);
					
					// Quitar pausa
					if(activity != null && !activity.isFinishing()
							      && activity instanceof WhatIFollowActivity){
						((WhatIFollowActivity)activity).startTimer();
					}
				}
			}});
	}


	/**
	 * Chooses between two paths: in offseason it opens the home team's chat straight away,
	 * otherwise it pauses the host timer and shows the team selector with both names filled in.
	 */
	private void onBoardClick(String pageIdLocal, String pageIdAway,
			FrameLayout frameMatch, FrameLayout frameSelector, Button button,
			Activity activity) {
		if (isOffseason) {
			// Pretemporada: ir directamente al chat del equipo local
			if(pageIdLocal != null && !pageIdLocal.equalsIgnoreCase("")
					&& !pageIdLocal.equalsIgnoreCase("null")){
				// Only the frames are switched here; the match button is not hidden and the timer
				// is not paused on this path, so there is nothing to restore.
				startMatchActivity(currentMatch, pageIdLocal);
				frameMatch.setVisibility(View.VISIBLE);
				frameSelector.setVisibility(View.GONE);
			}else{
				Toast toast = Toast.makeText(getActivity(),
						getActivity().getString(R.string.api_status_code_internal) , Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
		} else {
			// Pausar
			if(activity != null && !activity.isFinishing()
					      && activity instanceof WhatIFollowActivity){
				((WhatIFollowActivity)activity).pauseTimer();
			}

			// Mostrar selector de equipo
			button.setVisibility(View.GONE);
			// Hiding the button and match frame while showing the selector is undone by every
			// selector path, each of which also restarts the timer paused just above.
			frameMatch.setVisibility(View.GONE);
			frameSelector.setVisibility(View.VISIBLE);

			((TextView) getView().findViewById(R.id.localTeamName)).setText(currentMatch.teamHome.toUpperCase());
			((TextView) getView().findViewById(R.id.awayTeamName)).setText(currentMatch.teamAway.toUpperCase());
		}
	}


	/**
	 * Fills the card from currentMatch, picks the status or date text, sets isOffseason, and then
	 * chooses between chat mode, bet mode or no bet button. It needs both getView() and
	 * getActivity() to be non-null, so it can only run after the view exists and the fragment is
	 * attached.
	 */
	public void updateMatchView() {

		// Tipografias
		if (mFontItalic == null) {
			// Each font is created only while its field is still null, so repeated calls reuse the
			// same Typeface.
			mFontItalic = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Italic.ttf");
		}
		if (mFontBold == null) {
			mFontBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Bold.ttf");
		}
		if (mFontRegular == null) {
			mFontRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		}

		if (currentMatch != null) {
			
			// Teams
			TextView textViewTeamHome = (TextView) getView()
					.findViewById(R.id.textViewTeamHome);
			// Team names are upper-cased, so teamHome and teamAway must be non-null when a match
			// is present.
			textViewTeamHome.setText(currentMatch.teamHome.toUpperCase());
			textViewTeamHome.setTypeface(mFontBold);

			TextView textViewTeamAway = (TextView) getView()
					.findViewById(R.id.textViewTeamAway);
			textViewTeamAway.setText(currentMatch.teamAway.toUpperCase());
			textViewTeamAway.setTypeface(mFontBold);

			// Competition
			TextView textViewCompetition = (TextView) getView()
					.findViewById(R.id.textViewCompetition);
			textViewCompetition.setText(currentMatch.competition.toUpperCase());
			textViewCompetition.setTypeface(mFontItalic);

			// TVs
			TextView textViewTVs = (TextView) getView().findViewById(R.id.textViewTV);
			String tvString = currentMatch.num_tvs == 0 ? "": "";

			textViewTVs.setText(tvString);
			textViewTVs.setTypeface(mFontRegular);

			
			// Resultados
			TextView textViewResults = (TextView) getView().findViewById(R.id.textViewMatchResult);
			// With resultHome 2 and resultAway 1 the text reads "2 - 1"; bet or chat mode may
			// later overwrite it.
			textViewResults.setText("" + currentMatch.resultHome + " - " + currentMatch.resultAway);
			
			
			// Escudos
			String urlHome = currentMatch.shieldHome;
			ImageView imageViewHome = (ImageView)getView().findViewById(R.id.imageViewTeamHome);
			// The literal text "null" counts as missing, like null and the empty string; in that
			// case the bundled shield drawable is shown, and Picasso also uses it as placeholder
			// and error image.
			if(urlHome != null 
					&& !urlHome.equalsIgnoreCase("") 
					&& !urlHome.equalsIgnoreCase("null")
					&& imageViewHome != null){
				
				Picasso.with(getActivity()).load(urlHome).error(R.drawable.shield).placeholder(R.drawable.shield).into(imageViewHome);
			}else{
				if(imageViewHome != null){
					imageViewHome.setImageResource(R.drawable.shield);
				}
			}

			String urlAway = currentMatch.shieldAway;
			ImageView imageViewAway = (ImageView)getView().findViewById(R.id.imageViewTeamAway);
			if(urlAway != null 
					&& !urlAway.equalsIgnoreCase("") 
					&& !urlAway.equalsIgnoreCase("null")
					&& imageViewAway != null){
				
				Picasso.with(getActivity()).load(urlAway).error(R.drawable.shield).placeholder(R.drawable.shield).into(imageViewAway);
			}else{
				if(imageViewAway != null){
					imageViewAway.setImageResource(R.drawable.shield);
				}
			}
			
			// Status (Jornada / Hora)
			TextView textViewStatus = (TextView) getView().findViewById(R.id.textViewMatchStatus);
			
			if(currentMatch.match_status_id != null){
			if(currentMatch.match_status_id != null){
				// Starts at the pending label, so an id outside the six constants, say "5", still
				// shows start_pending; "3", for example, selects played.
				int stringID = R.string.start_pending;
				if(currentMatch.match_status_id.equalsIgnoreCase(MATCH_STATUS_PENDING)){
					stringID = R.string.start_pending;
				}else if(currentMatch.match_status_id.equalsIgnoreCase(MATCH_STATUS_SUSPENDED)){
					stringID = R.string.suspended;
				}else if(currentMatch.match_status_id.equalsIgnoreCase(MATCH_STATUS_PLAYED)){
					stringID = R.string.played;
				}else if(currentMatch.match_status_id.equalsIgnoreCase(MATCH_STATUS_PLAYING)){
					stringID = R.string.playing;
				}else if(currentMatch.match_status_id.equalsIgnoreCase(MATCH_STATUS_POSTPONED)){
					stringID = R.string.postponed;
				}else if(currentMatch.match_status_id.equalsIgnoreCase(MATCH_STATUS_CANCELLED)){
					stringID =R.string.cancelled;
				}
				textViewStatus.setText(getString(stringID));
				textViewStatus.setTypeface(mFontBold);
			} else {
				Log.d("MatchesFragment", "match.status.match_status_id is NULL");
			}
			
			
			if(currentMatch.match_status_id != null){
				// Only for pending matches with a date, the date replaces the status label just
				// set. It keeps characters 0 to 4, drops 5 to 9 and keeps everything from index
				// 10, so matchDate must be at least 10 characters long.
				if(currentMatch.matchDate.length() > 0 && currentMatch.match_status_id.equalsIgnoreCase(MATCH_STATUS_PENDING)){
					String dateWithoutYear = currentMatch.matchDate.substring(0, 5) + currentMatch.matchDate.substring(10);
					textViewStatus.setText(dateWithoutYear);
				}
			}
			}
			
			// Enable button
			Button button = (Button) (getView().findViewById(R.id.buttonMatch));
			// The match button is enabled on every call that has a match, whatever the status.
			button.setEnabled(true);

			// Mirar si es off season o offseason
			if (currentMatch.teamAway == null) {
				isOffseason = false;
			} else {
				if (currentMatch.teamAway.equalsIgnoreCase("Pretemporada ") || currentMatch.teamAway.equalsIgnoreCase("Pretemporada")
					||	currentMatch.teamAway.equalsIgnoreCase("Offseason") || currentMatch.teamAway.equalsIgnoreCase("Off season")
					|| currentMatch.teamAway.equalsIgnoreCase("Off-season") || currentMatch.teamAway.equalsIgnoreCase("Pre stagione") || currentMatch.teamAway.equalsIgnoreCase("Prestagione") 
					|| currentMatch.teamAway.equalsIgnoreCase("Pre-stagione") || currentMatch.teamAway.equalsIgnoreCase("Pre stagione")  || currentMatch.teamAway.equalsIgnoreCase("Pré temporada") || currentMatch.teamAway.equalsIgnoreCase("Prétemporada") 
					|| currentMatch.teamAway.equalsIgnoreCase("Pré-temporada")|| currentMatch.teamAway.equalsIgnoreCase("Pré-saison")
					|| currentMatch.teamAway.equalsIgnoreCase("Présaison") || currentMatch.teamAway.equalsIgnoreCase("Pré saison")
					|| currentMatch.teamAway.equalsIgnoreCase("Pre temporada") || currentMatch.teamAway.equalsIgnoreCase("Pre-temporada") 
					|| currentMatch.teamAway.equalsIgnoreCase("Pre-saison") || currentMatch.teamAway.equalsIgnoreCase("Presaison") 
					|| currentMatch.teamAway.equalsIgnoreCase("Pre saison")

					|| currentMatch.teamAway.equalsIgnoreCase("Offseason ") || currentMatch.teamAway.equalsIgnoreCase("Off season ")
					|| currentMatch.teamAway.equalsIgnoreCase("Off-season ") || currentMatch.teamAway.equalsIgnoreCase("Pre stagione ") || currentMatch.teamAway.equalsIgnoreCase("Prestagione ") 
					|| currentMatch.teamAway.equalsIgnoreCase("Pre-stagione ") || currentMatch.teamAway.equalsIgnoreCase("Pre stagione ")  || currentMatch.teamAway.equalsIgnoreCase("Pré temporada ") || currentMatch.teamAway.equalsIgnoreCase("Prétemporada ") 
					|| currentMatch.teamAway.equalsIgnoreCase("Pré-temporada ")|| currentMatch.teamAway.equalsIgnoreCase("Pré-saison ")
					|| currentMatch.teamAway.equalsIgnoreCase("Présaison ") || currentMatch.teamAway.equalsIgnoreCase("Pré saison ")
					|| currentMatch.teamAway.equalsIgnoreCase("Pre temporada ") || currentMatch.teamAway.equalsIgnoreCase("Pre-temporada ") 
					|| currentMatch.teamAway.equalsIgnoreCase("Pre-saison ") || currentMatch.teamAway.equalsIgnoreCase("Presaison ") 
					|| currentMatch.teamAway.equalsIgnoreCase("Pre saison ")
					
					||	currentMatch.teamAway.equalsIgnoreCase("Precampionato")
					|| currentMatch.teamAway.equalsIgnoreCase("Precampionato ")
					||	currentMatch.teamAway.equalsIgnoreCase("Pre campionato")
					|| currentMatch.teamAway.equalsIgnoreCase("Pre campionato ")
					|| currentMatch.teamAway.equalsIgnoreCase("Pre-campionato")
					|| currentMatch.teamAway.equalsIgnoreCase("Pre-campionato ")) {

					isOffseason = true;
				}
			}
			
			
			// Chat mode for a played offseason match: the score view becomes a chat heading in the
			// header colour, and the competition and bet button are removed.
			if (currentMatch.match_status_id != null && currentMatch.match_status_id.equalsIgnoreCase(MATCH_STATUS_PLAYED)
				&& isOffseason) {

				// Mostramos "Chat de partido" sobre recolector de apuestas
				textViewResults.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				textViewResults.setTextColor(Session.getInstance().getHeadersColor());
				textViewResults.setText(getString(R.string.chat).toUpperCase());
				
                // Quitar competition y meter chat-de-partido
                textViewCompetition.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the status view's space, so the rest of the
                // card does not shift.
                textViewStatus.setVisibility(View.INVISIBLE);
                
				// ocultar boton apuestas
				getView().findViewById(R.id.buttonBet).setVisibility(View.GONE);
				
				// Marks this board as a team chat so startMatchActivity tells MatchActivity so and
				// sends a title.
				isChatBoardTeam = true;
				
			} else if (currentMatch.match_status_id != null && currentMatch.match_status_id.equalsIgnoreCase(MATCH_STATUS_PENDING)) {
				
				// Diagramar botones, etc.
				initButtonBet();
			} else {
				// ocultar boton apuestas
				getView().findViewById(R.id.buttonBet).setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Opens MatchActivity for one team of the match, passing the match item_id and the chosen page
	 * id. The extra keys are plain strings, spaces included, so anything reading them must use the
	 * same spelling.
	 */
	private void startMatchActivity(Match match, String pageId){

		// Activar nueva actividad
		Intent intent = new Intent(getActivity(), MatchActivity.class);
		intent.putExtra("needsMenuBarIcon", "false");
		intent.putExtra("matchId", match.item_id);
		intent.putExtra("pageId", pageId);
		intent.putExtra("is real chat board team", isChatBoardTeam);
		
		// The title sent is the away team field, which in this mode holds the offseason label
		// matched in updateMatchView.
		if (isChatBoardTeam) {
			if (currentMatch != null) {
				intent.putExtra("action bar title", currentMatch.teamAway);
			}
		}
		// Started from the fragment, so the result is delivered to this fragment's
		// onActivityResult with the REQUEST_LOGOUT code.
		startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
	}
	
	/**
	 * Used only for pending matches. It relabels the score view as the bet heading in the header
	 * colour, and its click reuses the team selector with different question text, binding the
	 * team taps to the betting screen instead of the chat.
	 */
	private void initButtonBet() {
		
		TextView textViewResults = (TextView) getView().findViewById(R.id.textViewMatchResult);
		// Sgte partido
        textViewResults.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textViewResults.setTextColor(Session.getInstance().getHeadersColor());
        textViewResults.setText(getString(R.string.bet).toUpperCase());
        
        Button buttonBet = (Button) getView().findViewById(R.id.buttonBet);
        buttonBet.setEnabled(true);
        buttonBet.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentMatch != null) {
					// Apuestas (en vez del boton chat para partido).
					
					final Activity activity = getActivity();
					final String pageIdLocal = currentMatch.pageFanscupIdLocal;
					final String pageIdAway = currentMatch.pageFanscupIdAway;
					final FrameLayout frameMatch = ((FrameLayout) getView().findViewById(R.id.board_match));
					final FrameLayout frameSelector = ((FrameLayout) getView().findViewById(R.id.board_selector));

					// Ir al chat de partido
					final Button button = ((Button) getView().findViewById(R.id.buttonMatch));
					
					// Same layering as in onActivityCreated, repeated so the selector covers the
					// board even if the match frame was raised since.
					frameSelector.bringToFront();
					
					// Cambiar texto
					TextView questionText = (TextView) getView().findViewById(R.id.what_match_board);
					questionText.setText(getString(R.string.must_choose_a_team));

					// Pausar
					if(activity != null && !activity.isFinishing()
							      && activity instanceof WhatIFollowActivity){
						((WhatIFollowActivity)activity).pauseTimer();
					}

					button.setVisibility(View.GONE);
					frameMatch.setVisibility(View.GONE);
					frameSelector.setVisibility(View.VISIBLE);

					

					((TextView) getView().findViewById(R.id.localTeamName)).setText(currentMatch.teamHome.toUpperCase());
					((TextView) getView().findViewById(R.id.awayTeamName)).setText(currentMatch.teamAway.toUpperCase());

					((RelativeLayout) getView().findViewById(R.id.localTeamSelector)).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Same page-id rule as the chat selectors: null, empty or the text
							// "null" shows the toast and leaves the selector open.
							if (pageIdLocal == null || pageIdLocal.equalsIgnoreCase("")
									|| pageIdLocal.equalsIgnoreCase("null")) {
								Toast toast = Toast.makeText(MatchesFragment.this.getActivity(),
										MatchesFragment.this.getActivity().getString(R.string.api_status_code_internal) , Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								toast.show();
								
							} else {
								// The betting screen is launched for the chosen team before the
								// board is reset underneath it.
								startPorrielaActivity(pageIdLocal);
								button.setVisibility(View.VISIBLE);
								frameMatch.setVisibility(View.VISIBLE);
								frameSelector.setVisibility(View.GONE);

								// Restores the chat bindings and the team prompt, so the next
								// board tap opens the chat again instead of the betting screen.
								reloadSelectors(pageIdAway, pageIdLocal, button, frameMatch, frameSelector, activity);

								// Quitar pausa
								if(activity != null && !activity.isFinishing()
										      && activity instanceof WhatIFollowActivity){
									((WhatIFollowActivity)activity).startTimer();
								}
							}
						}});
					
					((RelativeLayout) getView().findViewById(R.id.awayTeamSelector)).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if(pageIdAway == null || pageIdAway.equalsIgnoreCase("")
									|| pageIdAway.equalsIgnoreCase("null")){
								Toast toast = Toast.makeText(MatchesFragment.this.getActivity(),
										MatchesFragment.this.getActivity().getString(R.string.api_status_code_internal) , Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								toast.show();
							}else{
								startPorrielaActivity(pageIdAway);

								button.setVisibility(View.VISIBLE);
								frameMatch.setVisibility(View.VISIBLE);
								frameSelector.setVisibility(View.GONE);

								reloadSelectors(pageIdAway, pageIdLocal, button, frameMatch, frameSelector, activity);


								// Quitar pausa
								if(activity != null && !activity.isFinishing()
										      && activity instanceof WhatIFollowActivity){
									((WhatIFollowActivity)activity).startTimer();
								}
							}
						}});
					
					// Replaces the cancel listener from onActivityCreated; this version also calls
					// reloadSelectors, so cancelling a bet choice leaves the selectors in chat
					// mode.
					frameSelector.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							button.setVisibility(View.VISIBLE);
							frameMatch.setVisibility(View.VISIBLE);
							frameSelector.setVisibility(View.GONE);

							reloadSelectors(pageIdAway, pageIdLocal, button, frameMatch, frameSelector, activity);
							
							// Quitar pausa
							if(activity != null && !activity.isFinishing()
									      && activity instanceof WhatIFollowActivity){
								((WhatIFollowActivity)activity).startTimer();
							}
						}});
				
				}
				
			}});
		
		
	}
	
	/**
	 * Opens the betting screen only for an eligible user: someone not logged in gets the login
	 * dialog; a gold user, a user with no favourite team, or one whose favourite team id equals
	 * this page id gets the screen. For example, a non-gold user with favourite team "A" choosing
	 * page "B" gets the participation dialog. The cast assumes the host is a FanscupActivity.
	 */
	private void startPorrielaActivity(String pageFanscupId){
		FanscupActivity activity = (FanscupActivity)getActivity();
		if (activity != null && !activity.isFinishing()) {
			
			
			// Login, gold status and favourite team all come from the shared Session singleton, so
			// this check reflects the session state at click time.
			Session session = Session.getInstance();
			
			// Comprobar login, si es gold, o mas de un equipo
			if(!session.isRealUserLoggedIn()){
				activity.showLoginDialog();
			}else if(session.isGold() 
					|| !session.hasFavoriteTeam() 
					|| session.getFavoriteTeam().item_id.equalsIgnoreCase(pageFanscupId)){
				
				// Activar nueva actividad
				Intent intent = new Intent(activity, PorrielaActivity.class);
				// The team's page id travels under its own key here, unlike the "pageId" key used
				// for the chat screen.
				intent.putExtra("EXTRA_PAGE_FANSCUP_ID", pageFanscupId);
				intent.putExtra("needsMenuBarIcon", "false");
				
				startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
			}else{
				// No es gold, pero tiene mas de un equipo
				if(activity != null && !activity.isFinishing()){
					activity.showParticipationDialog();
				}
			}
		}
	}
}
