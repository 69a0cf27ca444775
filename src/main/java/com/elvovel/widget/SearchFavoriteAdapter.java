/*
 * Renders team search results with a star that selects the one favourite team kept in the session.
 * Each getView compares the row's item_id with session.getFavoriteTeam() to colour the star.
 * Tapping the star sets or clears that team, re-renders through notifyDataSetChanged and sends the
 * same local broadcast as the follow list. Since the session holds a single team, choosing a new
 * one replaces the old, and the re-render greys out the old star.
 */
package com.elvovel.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovel.R;
import com.elvovel.RoundedImageView;
import com.elvovel.Session;
import com.elvovel.model.SearchItem;
import com.elvovel.model.Team;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SearchFavoriteAdapter extends ArrayAdapter<SearchItem>{

	Session session = Session.getInstance();
	Typeface fontRobotoCondensedRegular;
	Typeface fontRobotoCondensedBold;
	Typeface fansicon;
	/**
	 * Holder of the row bound most recently; setFavoriteButton reads it, so getView must assign it
	 * first.
	 */
	ViewHolder viewHolder;
	
	private Context context;
	private int layoutResourceId;
	private ArrayList<SearchItem> searchItems;

	public SearchFavoriteAdapter(Context _context, int _layoutResourceId, ArrayList<SearchItem> searchItems){
		super(_context, _layoutResourceId, searchItems);
		this.context = _context;
		this.searchItems = searchItems;
		this.layoutResourceId = _layoutResourceId;
	}

	@SuppressLint("NewApi")
	@Override	        
	public View getView(int position, View convertView, ViewGroup parent) {
		if(fontRobotoCondensedRegular == null){
			fontRobotoCondensedRegular = Typeface.createFromAsset(context.getAssets(),"fonts/RobotoCondensed-Regular.ttf");
		}
		if(fontRobotoCondensedBold == null){
			fontRobotoCondensedBold = Typeface.createFromAsset(context.getAssets(),"fonts/RobotoCondensed-Bold.ttf");			
		}
		if(fansicon == null){
			fansicon = Typeface.createFromAsset(context.getAssets(),"fonts/fansicon.ttf");
		}
		
		final SearchItem search = searchItems.get(position);
		viewHolder = new ViewHolder();
		
		// Only newly inflated rows look up child views and set fonts and the icon text; recycled
		// rows reuse the tagged holder.
		if(convertView==null){
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(layoutResourceId, null);

			viewHolder.playerImageView = (RoundedImageView) convertView.findViewById(R.id.player_image);
			viewHolder.teamImageView = (ImageView) convertView.findViewById(R.id.team_image);
			viewHolder.name = (TextView)convertView.findViewById(R.id.search_name);
			viewHolder.name.setTypeface(fontRobotoCondensedRegular);
			viewHolder.followLayout = (LinearLayout) convertView.findViewById(R.id.followLayout);
			
			viewHolder.favoriteStar = (TextView) convertView.findViewById(R.id.favoritestar);
			viewHolder.favoriteStar.setTypeface(fansicon);
			viewHolder.favoriteStar.setText("\uE82A");
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		
		// Every row hides the follow toggle, shows the star and uses the team image view.
		viewHolder.followLayout.setVisibility(View.GONE);
		viewHolder.favoriteStar.setVisibility(View.VISIBLE);
		
		// Set the name
		String name = search.nombre;
		// nombre must be non-null; the literal text "null" is shown as an empty name.
		if(name.equals("null")){
			viewHolder.name.setText(null);
		}else{
			viewHolder.name.setText(name.toUpperCase());
		}

		// Pick up the thumbnail
		viewHolder.thumbnailURL = search.img;
		
		viewHolder.playerImageView.setVisibility(View.GONE);
		viewHolder.teamImageView.setVisibility(View.VISIBLE);
		if (viewHolder.thumbnailURL != null && !viewHolder.thumbnailURL.equalsIgnoreCase("") && !viewHolder.thumbnailURL.equalsIgnoreCase("null")){
			Picasso.with(context).load(viewHolder.thumbnailURL).error(R.drawable.shield).placeholder(R.drawable.shield).into(viewHolder.teamImageView);
		} else {
			// Set default shield
			viewHolder.teamImageView.setImageResource(R.drawable.shield);
		}
		
		// Null checks cover having no favourite team or one without an id, and ids match ignoring
		// case. search and searchItems.get(position) are the same object here, so both assignments
		// set one flag on the item.
		viewHolder.isFavorite = false;
		Team favoriteTeam = session.getFavoriteTeam();
		if(favoriteTeam!=null && favoriteTeam.item_id != null &&  favoriteTeam.item_id.equalsIgnoreCase(search.item_id)){
			viewHolder.isFavorite = true;
			search.isFavorite = true;
			SearchItem searchItem = searchItems.get(position);
			searchItem.isFavorite = true;
		}
		
		setFavoriteButton(search);

		
		return convertView;
	}

	/**
	 * Grey star means not favourite and a tap stores this row as the favourite team; yellow means
	 * favourite and a tap clears it with null. Both then redraw all rows.
	 */
	private void setFavoriteButton(final SearchItem search) {
				
		if(!viewHolder.isFavorite){
			viewHolder.favoriteStar.setTextColor(getContext().getResources().getColor(R.color.fab_material_grey_500));
			viewHolder.favoriteStar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					viewHolder.isFavorite = true;
					Team favTeamToAdd = new Team(search.nombre, search.item_id, search.img);
					session.setFavoriteTeam(favTeamToAdd);

					notifyDataSetChanged();

					LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
					mgr.sendBroadcast(new Intent("Favourite teams or players changed"));
				}
			});
		}else{

			viewHolder.favoriteStar.setTextColor(getContext().getResources().getColor(R.color.fab_material_yellow_500));
			
			viewHolder.favoriteStar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewHolder.isFavorite = false;
					session.setFavoriteTeam(null);
					
					notifyDataSetChanged();

					LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
					mgr.sendBroadcast(new Intent("Favourite teams or players changed"));
				}
			});
		}
	}
	
	private class ViewHolder{
		String thumbnailURL = null;
		RoundedImageView playerImageView;
		ImageView teamImageView;
		TextView name;
		boolean isFavorite;
		LinearLayout followLayout;
		TextView favoriteStar;
	}
}
