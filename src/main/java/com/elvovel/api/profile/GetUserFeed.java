package com.elvovel.api.profile;

import com.elvovel.api.TokenMethod;

import java.util.Locale;
import java.util.Map;

/**
 * Return all the feeds written by the user
 */

public final class GetUserFeed extends TokenMethod {

  private String userFeedId;
  private String own;
  private String lastDate;

  /**
   * @param userFeedId Id of the user whose write the feed.
   * @param own <b>true</b> if return the feed written from the user to others users,
   *            <b>false</b> if return the feeds written by others users to the user.
   * @param lastDate Time of the last inserted feed, used to paginate if 0 return all the feed
   */
  public GetUserFeed(OnMethodResponseListener onMethodResponseListener, String token, String userFeedId, boolean own, String lastDate) {
    // Uses the flag-true constructor without a page id. userFeedId is not null-checked.
    super(onMethodResponseListener, token, true);

    this.userFeedId = userFeedId;
    // The server expects the flag as "1" or "0", not as "true" or "false".
    this.own = own ? "1" : "0";

    // A null date becomes "0", which returns the feed from its start.
    if (lastDate == null)
      this.lastDate = "0";
    else
      this.lastDate = lastDate;
  }

  @Override
  public String getMethod() {
    return "profile";
  }

  @Override
  public String getSubMethod() {
    return "getUserFeed";
  }

  @Override
  protected Map<String, String> getParams() {
    Map<String, String> params = super.getParams();

    params.put("user_feed_id", userFeedId);
    params.put("own", own);
    params.put("last_date", lastDate);
    // The language is taken from the device default locale when the params are built.
    params.put("lang", Locale.getDefault().getLanguage());

    return params;
  }
}
