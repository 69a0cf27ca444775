/*
 * Shows a profile's "about" section: a birthday line and a list of "why" entries. After the layout
 * is inflated, onActivityCreated finds the views, reads the profile id from the arguments and
 * starts an asynchronous GetAbout request with the session token. GetAboutListener handles the
 * reply: it sends the user to login on status 1003, or else reformats the birth date and shows it.
 * It then either fills the list through WhyAdapter or hides the list. Both inner classes write
 * into the view fields set in onActivityCreated, so those must be assigned before the request
 * starts.
 */
package com.elvovel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.profile.GetAbout;
import com.elvovel.model.Why;
import com.elvovel.util.AsyncTaskHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AboutFragment extends FanscupFragment {

	private TextView birthdateTitle;
	private TextView birthdateValue;
	private ListView listViewWhy;
	private String profileId;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.about_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		birthdateTitle = (TextView) getView().findViewById( R.id.textViewBirthdateTitle );
		birthdateValue = (TextView) getView().findViewById( R.id.textViewBirthdateValue );
		listViewWhy = (ListView) getView().findViewById(R.id.listViewWhy);
	
		// The fragment must be created with an arguments Bundle; otherwise getArguments() returns
		// null and this line throws.
		profileId = this.getArguments().getString( "bundleKeyProfileId" );
		
		Session session = Session.getInstance();
		GetAbout getAbout = new GetAbout( new GetAboutListener(), session.getToken( this.getActivity() ), profileId);
		// The request runs off the UI thread and its result comes back through GetAboutListener,
		// which uses the view fields assigned above.
		AsyncTaskHelper.startMyTask( getAbout );	
	}

	private class GetAboutListener implements Method.OnMethodResponseListener{
		@Override
		public void onMethodResponse(Method method, JSONObject jsonObject) {
			Activity activity = getActivity();
			// The reply can arrive after the fragment has left its activity, when getActivity() is
			// null; skipping then keeps the listener off views that are gone.
			if(activity != null && !activity.isFinishing()) {
				if(ResponseParser.getStatusCode( jsonObject ) == 1003) {
					// The cast assumes the host activity is a FanscupActivity.
					FanscupActivity fanscupActivity = (FanscupActivity) activity;
					fanscupActivity.invalidTokenGoToLogin();
				}
				else {
					// A null result leaves every view in its layout state.
					JSONObject data = ResponseParser.getJSONObjectDataOrToastError( AboutFragment.this.getActivity(), jsonObject );
					if(data != null) {
						JSONObject about = data.optJSONObject("about");
						if(about != null) {
							String birthDate = about.optString("user_born_date");
							// Both the literal text "null" and an empty string count as no date.
							if(birthDate == null || birthDate.equalsIgnoreCase("null") || birthDate.equalsIgnoreCase(""))
								birthDate = "";
							JSONArray whyJSONArray = about.optJSONArray("why");
							if(birthDate.length() > 0) {
								//Format is something like "2013-01-18"
								SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd");
								SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy");

								try {
									String reformattedStr = myFormat.format(fromUser.parse(birthDate));															
									birthdateValue.setText(reformattedStr);
								} catch (ParseException exception) {
									birthdateValue.setText(birthDate);
								}
								 
								// The title and value become visible only when a date is present.
								birthdateTitle.setText(getString(R.string.birthday));
								birthdateTitle.setVisibility(View.VISIBLE);
								birthdateValue.setVisibility(View.VISIBLE);		
							}	
							
							// A missing or empty array hides the list rather than showing it
							// empty.
							if(whyJSONArray != null && whyJSONArray.length() > 0) {
								ArrayList<Why> whyArray = Why.whys(whyJSONArray);
								WhyAdapter adapter = new WhyAdapter(AboutFragment.this.getActivity(), whyArray);
								listViewWhy.setAdapter( adapter );
							}
							else
								listViewWhy.setVisibility( View.GONE );

						}
					}	
				}
			}
		}
	}
	
	private class WhyAdapter extends ArrayAdapter<Why> {
		private ArrayList<Why> allWhys;
		private LayoutInflater mInflater;

		
		public WhyAdapter( Context context, ArrayList<Why> whyArray ){
			super( context, R.layout.about_why_item );

			// The adapter keeps its own copy, and getCount, getItem and getPosition read from it.
			// The super constructor got no objects, so ArrayAdapter's own storage stays empty.
			allWhys = new ArrayList<Why>( whyArray );
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return allWhys.size();
		}
		
		@Override
		public Why getItem( int position ) {
			return allWhys.get( position );
		}
		
		@Override
		public int getPosition( Why item ){
			return allWhys.indexOf( item );
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			ViewHolder holder;	
			
		    // A ViewHolder keeps references to children views to avoid unneccessary calls
		    // to findViewById() on each row.
		    if (convertView == null) {
		        holder = new ViewHolder();

		        convertView = mInflater.inflate(R.layout.about_why_item, parent, false);
		        holder.team = (TextView) convertView.findViewById(R.id.textViewWhyTeam);
		        holder.reason = (TextView) convertView.findViewById(R.id.textViewAnswerWhyTeam);
		        
		        // Bind the data efficiently with the holder.
		        convertView.setTag(holder);
		    } else {
		        // Get the ViewHolder back to get fast access to the TextViews.
		        holder = (ViewHolder) convertView.getTag();
		    }
		        
	        // The team is put into the why_do_you_like format string, and the whole result is
	        // upper-cased.
	        holder.team.setText( getString(R.string.why_do_you_like, allWhys.get(position).team).toUpperCase() );	            
	        holder.reason.setText( allWhys.get(position).reason );
	        
		    return convertView;
		}
		
		class ViewHolder {
			TextView team;
			TextView reason;
		}
		
		
	}

}
