/*
 * Holds the app-wide login and team state in one lazily created instance. That state is seeded
 * from build resources and kept in step with two stores: an Activity Bundle and a private
 * SharedPreferences file. Most setters stamp modified with the current time, and restoreFromBundle
 * uses that stamp to accept only newer saved state. Callers must call saveToSharedPreferences
 * themselves to persist changes, except in logout, which clears the state, stamps it and saves it.
 * getToken falls back to restoreFromSharedPreferences when the in-memory token is unusable.
 */
package com.elvovel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;

public class Session {

    /**
     * Millisecond timestamp of the last change; 0 means nothing has been set or restored yet, so
     * only a bundle with a positive stamp can win in restoreFromBundle.
     */
    private long modified=0;
    private String token=null;
    private String username=null;
    private String userAvatar=null;
    private String sitename=null;
    private String appname=null;
    private Integer headersColor=null;
    private String deviceToken=null;
    private Team currentTeam=null;
    private Team favoriteTeam=null;
    private Team defaultTeam=null;
    private UserProfile userProfile=new UserProfile();
    /**
     * Stays true until setPhantomSession(false); a session holding a token only counts as a real
     * login once this is false.
     */
    private boolean phantomSession=true;

    // constructeur du singleton; siteId "-1" => pas d'équipe par défaut
    Session() {
        String team=null;
        String siteid = FanscupApplication.getContext().getString(R.string.config_siteId);
        // The comparison ignores case, and only the "-1" resource value selects the
        // no-default-team branch, where appname stays null.
        if(!siteid.equalsIgnoreCase("-1")){
            this.sitename=FanscupApplication.getContext().getString(R.string.config_sitename);
            this.appname=FanscupApplication.getContext().getString(R.string.config_appname);
            team = FanscupApplication.getContext().getString(R.string.config_team);
            this.defaultTeam=new Team(team,siteid,null);
            this.currentTeam=new Team(team,siteid,null);
            // Favorite shares the default object here, while currentTeam is a separate Team built
            // from the same values.
            this.favoriteTeam=this.defaultTeam;
        }
        else {
            this.sitename=null;
            // Teams with null fields keep default, current and favorite non-null, so
            // getCurrentSiteId and saveToSharedPreferences can read their ids without a null
            // check.
            this.defaultTeam=new Team(null,null,null);
            this.currentTeam=new Team(null,null,null);
            this.favoriteTeam=new Team(null,null,null);
        }
        this.headersColor=FanscupApplication.getContext().getResources().getInteger(R.integer.config_headersColor);
    }

    // un singleton lazy
    private static class SingletonHolder {
        /**
         * Created on the first getInstance call, when the JVM initializes this holder class; that
         * initialization runs once even with concurrent callers, and the constructor needs the
         * application context to be ready by then.
         */
        public static final Session INSTANCE = new Session();
    }
    public static Session getInstance() {
        return SingletonHolder.INSTANCE;
    }

    // if token null =>plus de session active/enrgistrée, etc
    public void logout(Context context){
        this.token=null;
        this.username=null;
        this.userAvatar=null;
        this.userProfile=new UserProfile();
        this.phantomSession=true;
        // Set to null rather than to an empty Team, so hasFavoriteTeam returns false and
        // saveToSharedPreferences writes null favorite keys.
        this.favoriteTeam=null;
        // Stamping before saving gives the cleared state a newer modified value, so
        // restoreFromBundle rejects a bundle saved before logout.
        touch();
        // This is a different preferences file from the session one; commit writes it
        // synchronously before the session file is rewritten.
        SharedPreferences prefs = context.getSharedPreferences("PreferencesForDialogs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear(); // efface les préférences des dialogs
        edit.commit();
        saveToSharedPreferences(context);
        return;
    }

    // restaure la session depuis le bundle si elle est plus récente, sinon retourne false et ne touche à rien
    public boolean restoreFromBundle(Bundle savedInstanceState){
        if(savedInstanceState==null)
            return false;
        long newModified = savedInstanceState.getLong("fanscup.session.modified", 0);

        // Equal stamps are rejected too, and a missing key yields 0, which never beats a modified
        // of 0 or more. Example: modified 1000 and bundle 900 return false and change nothing.
        if(modified>=newModified)
            return false;

        modified=newModified;
        token=savedInstanceState.getString("fanscup.session.token");
        username=savedInstanceState.getString("fanscup.session.username");
        sitename=savedInstanceState.getString("fanscup.session.sitename");
        String siteid =savedInstanceState.getString("fanscup.session.siteId");
        String team=savedInstanceState.getString("fanscup.session.team");
        // Default and current team are both rebuilt from the same stored pair, so a current team
        // chosen earlier is replaced; images are not stored and stay null.
        this.defaultTeam=new Team(team,siteid,null);
        this.currentTeam=new Team(team,siteid,null);
        String favoriteSiteId=savedInstanceState.getString("fanscup.session.favoriteSiteId");
        String favoriteTeam=savedInstanceState.getString("fanscup.session.favoriteTeam");
        this.favoriteTeam=new Team(favoriteTeam,favoriteSiteId,null);
        this.phantomSession=savedInstanceState.getBoolean("fanscup.session.phantom");
        return true;
    }

    // restore sharedPreference du compte
    public boolean restoreFromSharedPreferences(Context context) {
        if(context==null)
            return false;

        SharedPreferences prefs = context.getSharedPreferences("PreferencesSessionFanscup", Context.MODE_PRIVATE);
        // -1 marks a file that was never saved; modified is reset to 0 and every other field is
        // left as it was.
        modified=prefs.getLong("fanscup.session.modified", -1);
        if(modified<0){
            modified=0;
            return false;
        }
        token=prefs.getString("fanscup.session.token", null);
        username=prefs.getString("fanscup.session.username", null);
        sitename=prefs.getString("fanscup.session.sitename", null);
        String siteid =prefs.getString("fanscup.session.siteId", null);
        String team=prefs.getString("fanscup.session.team", null);
        this.defaultTeam=new Team(team,siteid,null);
        this.currentTeam=new Team(team,siteid,null);
        String favoriteSiteId=prefs.getString("fanscup.session.favoriteSiteId", null);
        String favoriteTeam=prefs.getString("fanscup.session.favoriteTeam", null);
        this.favoriteTeam=new Team(favoriteTeam,favoriteSiteId,null);
        // A missing key reads as true, so a save without this key restores a phantom session.
        this.phantomSession=prefs.getBoolean("fanscup.session.phantom", true);
        return true;
    }

    // sauve sharedPrefs du compte
    public boolean saveToSharedPreferences(Context context) {
        if(context==null)
            return false;
        SharedPreferences prefs = context.getSharedPreferences("PreferencesSessionFanscup", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Clearing first leaves only the keys written below; avatar, device token, profile and
        // current team are never persisted.
        edit.clear();
        edit.putLong("fanscup.session.modified", this.modified);
        edit.putString("fanscup.session.token", this.token);
        edit.putString("fanscup.session.username", this.username);
        // Relies on defaultTeam being non-null, which the constructor and both restore methods
        // ensure, and no setter replaces it.
        edit.putString("fanscup.session.siteId", this.defaultTeam.item_id);
        edit.putString("fanscup.session.sitename", this.sitename);
        edit.putString("fanscup.session.team", this.defaultTeam.teamName);
        edit.putBoolean("fanscup.session.phantom", this.phantomSession);
        if(this.favoriteTeam==null){
            edit.putString("fanscup.session.favoriteTeam", null);
            edit.putString("fanscup.session.favoriteSiteId", null);
        }
        else {
            edit.putString("fanscup.session.favoriteTeam", this.favoriteTeam.teamName);
            edit.putString("fanscup.session.favoriteSiteId", this.favoriteTeam.item_id);
        }
        // commit writes synchronously and returns whether the write succeeded.
        return edit.commit();
    }

    public boolean isRealUserLoggedIn(){
        // Both conditions are needed, since a phantom session may still carry a token.
        return token!=null && !isPhantomSession();
    }

    public void touch(){
        this.modified=System.currentTimeMillis();
    }

    // mutators of session
    public long getModified() {
        return modified;
    }

    // retourne le token en vigueur au present de la session
    public String getToken(Context context) {
        // A null, empty or "dummyToken" value, in any case, triggers a reload from saved
        // preferences; if nothing was saved, the current value is returned unchanged.
        if(this.token==null || this.token.equalsIgnoreCase("dummyToken") || this.token.equalsIgnoreCase("")){
            this.restoreFromSharedPreferences(context);
        }
        return token;
    }

    public void setToken(String token) {
        this.token=token;
        this.modified=System.currentTimeMillis();
    }

    public String getUsername() {
        return this.username;
    }
    public String getUserAvatar() {
        return this.userAvatar;
    }
    public void setUserAvatar(String avatar) {
        // Unlike the other setters, this leaves modified unchanged, so it does not make the
        // session newer for restoreFromBundle.
        this.userAvatar=avatar;
    }
    public void setUsername(String username) {
        this.username=username;
        this.modified=System.currentTimeMillis();
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile=userProfile;
        this.modified=System.currentTimeMillis();
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

	// retourne le siteid courant ou null
    public String getCurrentSiteId() {
        // Returns null when the current team has no id, as with the "-1" site configuration.
        return this.currentTeam.item_id;
    }

    public void setCurrentTeam(Team team) {
        this.currentTeam=team;
        this.modified=System.currentTimeMillis();
    }

    public Team getCurrentTeam() {
        return this.currentTeam;
    }

    public Team getDefaultTeam() {
        return this.defaultTeam;
    }

    public Team getFavoriteTeam() {
        return this.favoriteTeam;
    }
    public void setFavoriteTeam(Team favoriteTeam) {
        // A non-null argument is copied into a new Team, so later changes to the caller's object
        // do not reach the session; neither branch updates modified.
        if(favoriteTeam==null)
            this.favoriteTeam=favoriteTeam;
        else
            this.favoriteTeam=new Team(favoriteTeam.teamName, favoriteTeam.item_id, favoriteTeam.img);
    }

    public boolean hasFavoriteTeam() {
        // An id is required, not just an object, so the empty teams built for a "-1" site count as
        // no favorite.
        return this.favoriteTeam!=null && this.favoriteTeam.item_id!=null;
    }
    public boolean hasDefaultTeam() {
        return this.defaultTeam!=null && this.defaultTeam.item_id!=null;
    }
    public boolean isGold() {
        // A null profile counts as not gold.
        return this.userProfile==null?false:this.userProfile.isGold;
    }
    public String getAppname() {
        return appname;
    }
    public Integer getHeadersColor() {
        return headersColor;
    }
    public String getDeviceToken() {
        return deviceToken;
    }
    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
        this.modified=System.currentTimeMillis();
    }
    public void setPhantomSession(boolean bool) {
        this.phantomSession = bool;
        this.modified=System.currentTimeMillis();
    }
    public boolean isPhantomSession() {
        return phantomSession;
    }
}
