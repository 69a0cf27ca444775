/*
 * Builds a user profile from a JSON object by reading each scalar field by key and parsing the
 * boolean flags from their string values. A favourite team object is created only when a team id
 * is present. Followed teams and players come from the nested "follows" object through Team.teams
 * and Player.players. The no-argument constructor starts with empty lists, but the JSON
 * constructor assigns the lists only when "follows" exists, so afterwards they can be null.
 */
package com.elvovel.model;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfile extends ModelItem {

	public String		age; 
	public boolean		myFriend;
	public boolean		myProfile;
	public String		userId;
	public String		userName;
	public String		userRealSurname;
	public String		userRealName;
	public String		userPathPhoto;
	public String		userRank;
	public String		userRankImg;
	public Bitmap 		userPhoto;
	public Team			favoriteTeam;
	public boolean		isGold = false;
	
	public ArrayList<Player> favoritePlayers;
	public ArrayList<Team> favoriteTeams;
	
	public UserProfile()
	{
		favoritePlayers = new ArrayList<Player>();
		favoriteTeams = new ArrayList<Team>();
	}
	
	public UserProfile (JSONObject json)
	{

		if (isValidJSON(json)==true) {

			age = unnulifyString(json.optString("age"));
			// Boolean.parseBoolean is true only for "true" in any letter case, and optString
			// yields an empty string for a missing key, so an absent flag reads as false.
			myFriend = Boolean.parseBoolean(json.optString("myfriend"));
			myProfile = Boolean.parseBoolean(json.optString("myprofile"));
			userId = unnulifyString(json.optString("user_id"));
			userName = unnulifyString(json.optString("user_name"));
			userRealSurname = unnulifyString(json.optString("user_surname"));
			userRealName = unnulifyString(json.optString("user_real_name"));
			userPathPhoto = unnulifyString(json.optString("user_path_photo"));
			userRank = unnulifyString(json.optString("user_rank"));
			userRankImg = unnulifyString(json.optString("user_rank_img"));
			
			String favTeamId = unnulifyString(json.optString("favorite_team_id"));
			// An empty id becomes null so that favoriteTeam is only created for a non-empty id;
			// the team name itself is not checked.
			if (favTeamId.equalsIgnoreCase(""))
				favTeamId = null;
			String favTeamName = unnulifyString(json.optString("favorite_team_name"));
			if (favTeamId!=null)
				favoriteTeam = new Team(favTeamName, favTeamId, null);
			String isGoldStr = unnulifyString(json.optString("is_gold"));
			// An empty value leaves isGold at its default of false; any other text goes through
			// Boolean.valueOf, so "1" or "yes" also give false.
			if (!isGoldStr.equalsIgnoreCase(""))
				isGold = Boolean.valueOf(isGoldStr);
			
			JSONObject follows = json.optJSONObject("follows");
			if (follows!=null){
				JSONArray teams =follows.optJSONArray("TEAM"); 
				JSONArray players = follows.optJSONArray("PLAYER");
				favoriteTeams = Team.teams(teams);
				favoritePlayers = Player.players(players);
			}

		}
	}
}
