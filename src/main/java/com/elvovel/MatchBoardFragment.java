/*
 * Shows the scoreboard: team names, the result and the two team shields. Each setter stores its
 * value and applies it to the view only if the view already exists, and onCreateView applies the
 * stored values. So the activity can call the setters before or after the view is built and across
 * view recreation. Shield images load through Picasso, with a shield drawable as placeholder and
 * error image.
 */
package com.elvovel;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class MatchBoardFragment extends Fragment {

	private TextView homeTextView;
	private TextView resultTextView;
	private TextView awayTextView;
	private ImageView homeImageView;
	private ImageView awayImageView;
	
	private String home = null;
	private String result = null;
	private String away = null;
	private String homeShieldURL = null;
	private String awayShieldURL = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with no parent and not attached, and returned for the fragment manager to
		// place.
		View rootView = inflater.inflate(R.layout.match_board, null, false);
		homeTextView = (TextView)rootView.findViewById(R.id.home);
		homeTextView.setText(home);
		homeImageView = (ImageView)rootView.findViewById(R.id.home_shield);
		resultTextView = (TextView)rootView.findViewById(R.id.result);
		resultTextView.setText(result);
		awayTextView = (TextView)rootView.findViewById(R.id.away);
		awayTextView.setText(away);
		awayImageView = (ImageView)rootView.findViewById(R.id.away_shield);
		// Rerunning the setters loads any stored shield URL into the new image views.
		setHomeShieldURL(homeShieldURL);
		setAwayShieldURL(awayShieldURL);

		return rootView;
	}
	
	public void setHome(String home) {
		this.home = home;
		if (homeTextView != null) homeTextView.setText(home);
	}
	
	public void setResult(String result) {
		this.result = result;
		if (resultTextView != null) {
			resultTextView.setText(result);
			Activity activity = getActivity();
			// A result equal to the chat string, ignoring case, is drawn at 19 sp.
			if (activity != null 
					&& result.equalsIgnoreCase(activity.getString(R.string.chat))) {
				resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19.0f);
			}
		}
	}
	
	public void setAway(String away) {
		this.away = away;
		if (awayTextView != null) awayTextView.setText(away);
	}
	
	public void setHomeShieldURL(String homeShieldURL) {
		this.homeShieldURL = homeShieldURL;
		// Null, empty or "null" URLs start no load, and the view keeps its current image.
		if (homeShieldURL != null 
				&& !homeShieldURL.equalsIgnoreCase("")
				&& !homeShieldURL.equalsIgnoreCase("null")) {
			Activity activity = getActivity();
			// Loading needs an attached activity that is not finishing, because Picasso is bound
			// to that activity's context, and an image view: onCreateView loads a URL set before
			// the view existed.
			if (activity != null
					&& !activity.isFinishing()
					&& homeImageView != null) {
				Picasso.with(activity)
					.load(homeShieldURL)
					.error(R.drawable.shield)
					.placeholder(R.drawable.shield)
					.into(homeImageView);
			}
		}
	}
	
	public void setAwayShieldURL(String awayShieldURL) {
		this.awayShieldURL = awayShieldURL;
		// Same skip and load rules as the home shield.
		if (awayShieldURL != null 
				&& !awayShieldURL.equalsIgnoreCase("")
				&& !awayShieldURL.equalsIgnoreCase("null")) {
			Activity activity = getActivity();
			if (activity != null
					&& !activity.isFinishing()
					&& awayImageView != null) {
				Picasso.with(activity)
					.load(awayShieldURL)
					.error(R.drawable.shield)
					.placeholder(R.drawable.shield)
					.into(awayImageView);
			}
		}
	}
}
