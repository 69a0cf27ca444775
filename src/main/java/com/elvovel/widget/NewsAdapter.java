/*
 * Renders a JSON array of entries as news rows or ad rows, chosen by each entry's type field.
 * getView stores the entry for the position in the object field before calling getItemViewType,
 * which reads that field, so the two must run in that order. News rows show title, body, counts
 * and a thumbnail; ad rows borrow a shared ad view from the hosting activity. A registered
 * OnAdapterBoundsListener is told when the first or last row is drawn.
 */
package com.elvovel.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvovel.FanscupActivity;
import com.elvovel.HomeActivity;
import com.elvovel.R;
import com.elvovel.TeamPlayerProfileActivity;
import com.elvovel.model.NewsItem;
import com.squareup.picasso.Picasso;

import es.projectfarm.android.widget.JSONArrayAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsAdapter extends JSONArrayAdapter{
	
	private Context context; 
	private LayoutInflater inflater; 
	private Typeface font;
	private JSONObject object;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		ViewHolder holder = null;
	
		// The icon font is loaded from assets on the first getView call and kept for all later
		// rows.
		if (font == null) {
			font = Typeface.createFromAsset(context.getAssets(),
					"fonts/fansicon.ttf");
		}
		
		JSONArray array = getArray();
		object = array.optJSONObject(position);
		
		if(getItemViewType(position) == 0){
			// A recycled view is reused only if it is a LinearLayout; any other view gets a fresh
			// news_item so the tag holds news fields. The inflater is rebuilt only when the
			// parent's context changes.
			if (convertView == null || !(convertView instanceof LinearLayout)) {
				if (context != this.context) {
					this.context = context;
					inflater = LayoutInflater.from(context);
				}

				convertView = inflater.inflate(R.layout.news_item, null);

				holder = new ViewHolder();

				holder.imageView = (ImageView) convertView.findViewById(R.id.photo);
				holder.titleTextView = (TextView) convertView.findViewById(R.id.title);
				holder.bodyTextView = (TextView) convertView.findViewById(R.id.body);
				holder.votesIcon = (TextView) convertView.findViewById(R.id.votes_icon);
				// The icon views get the asset font and a fixed glyph once at inflation, so
				// recycled rows keep them.
				holder.votesIcon.setTypeface(font);
				holder.votesIcon.setText("\ue80f");
				holder.votesTextView = (TextView) convertView.findViewById(R.id.votes);
				holder.commentsIcon = (TextView) convertView.findViewById(R.id.comments_icon);
				holder.commentsIcon.setTypeface(font);
				holder.commentsIcon.setText("\ue801");
				holder.commentsTextView = (TextView) convertView.findViewById(R.id.comments);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			String title = object.optString("news_title");
			// The literal text "null" counts as missing, and setText(null) then leaves the title
			// empty.
			if(title.equals("null")){
				title = null;
			}
			
			holder.titleTextView.setText(title);
			
			String body = object.optString("news_body");
			if(body.equals("null")){
				body = null;
			}
			
			holder.bodyTextView.setText(body);

			// A missing count is shown as "0"; the comment count also falls back to "0" on an
			// empty string.
			String votes = object.optString("news_votes");
			if(votes.equals("null")){
				votes = "0";
			}
			
			holder.votesTextView.setText(votes);
			
			String comments = object.optString("news_num_comments");
			if(comments.equals("null") || comments.equals("") || comments == null){
				comments = "0";
			}
			
			holder.commentsTextView.setText(comments);
			
			holder.thumbnailURL = object.optString("thumbnail");
			if ((holder.thumbnailURL != null) && (!holder.thumbnailURL.equalsIgnoreCase("")) && (!holder.thumbnailURL.equalsIgnoreCase("null")))
			{
				Picasso.with(context).load(holder.thumbnailURL).error(R.drawable.empty).into(holder.imageView);
			}
			else
			{
				holder.imageView.setImageResource(R.drawable.empty);
			}
			
		}else{
			// Ad rows reuse only a RelativeLayout view, so a recycled news row is never bound as
			// an ad.
			if (convertView == null || !(convertView instanceof RelativeLayout)) {
				inflater = LayoutInflater.from(context);

				convertView = inflater.inflate(R.layout.ad_news_item, null);

				holder = new ViewHolder();

				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressAdNews);
				holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.adViewNews);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			View adView = null;
			
			// The ad view comes from TeamPlayerProfileActivity, or otherwise HomeActivity; any
			// other host makes a cast throw and leaves adView null.
			try{
				FanscupActivity activity = (FanscupActivity) context;
				if(activity instanceof TeamPlayerProfileActivity){
					adView = ((TeamPlayerProfileActivity) activity).getAdView();
				}else{
					adView = ((HomeActivity) activity).getAdView();
				}
				
			}catch (ClassCastException e) {
				// Context does not provide an ad view
			}
			
			holder.progressBar.setVisibility(View.VISIBLE);
			
			if(adView != null){
				// A view can have only one parent, so the shared ad view is detached from its old
				// row before being added here; addView would throw otherwise.
				ViewGroup viewGroup = (ViewGroup) adView.getParent();
				if(viewGroup != null){					
					viewGroup.removeView(adView);
				}				
		        holder.relativeLayout.addView(adView);
			}else{
				// Without an ad the spinner is hidden, leaving the row blank.
				holder.progressBar.setVisibility(View.GONE);
			}
		}
		
	    if (onAdapterBoundsListener != null) {
	    	// Checked with else-if, so a one-item list reports only onFirstItemView; with 10
	    	// items, position 9 reports onLastItemView.
	    	if(position == 0){
	    		onAdapterBoundsListener.onFirstItemView(this);
	    	}else if(position == array.length() -1){
	    		onAdapterBoundsListener.onLastItemView(this);
	    	}
	    	
	    }
	
		return convertView;
	}
	
	
	
	OnAdapterBoundsListener onAdapterBoundsListener;
	 
    public void setOnAdapterBoundsListener(OnAdapterBoundsListener onAdapterBoundsListener) {
    	this.onAdapterBoundsListener = onAdapterBoundsListener;
   }
    
    @Override
    public int getItemViewType(int position) {
  	  
  	  // Returns 1 (ad row) when the stored entry's type matches NewsItem.AD ignoring case, else 0,
  	  // including before any entry is stored.
  	  if(object != null){
  		  String type = object.optString("type"); 
  		  
  		  if(type != null && type.equalsIgnoreCase(NewsItem.AD)){
  			  return 1;
  		  }
  	  }
 	  
 	  return 0;
  	  
    }
    @Override
    public int getViewTypeCount() {
 	   return 2;
    }

	private class ViewHolder{
		ImageView imageView;
		TextView titleTextView;
		TextView bodyTextView;
		TextView votesIcon;
		TextView votesTextView;
		TextView commentsIcon;
		TextView commentsTextView;
		String thumbnailURL = null;
		ProgressBar progressBar;
		RelativeLayout relativeLayout;
	}
}
