/*
 * Requests a user's news through the "profile"/"getNewsUserFanscup" call, sending the user id and
 * a "last" marker on top of the inherited parameters. The false flag goes to TokenMethod.
 */
package com.elvovel.api.profile;

import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Return the news of user
 */

public final class GetNewsUserFanscup extends TokenMethod {

  private String userId;
  private String last;

  /**
   * @param userId Id of the user.
   * @param last_photo_user Last photo id user.
   */
  public GetNewsUserFanscup(OnMethodResponseListener onMethodResponseListener, String token, String userId, String last_photo_user) {
    super(onMethodResponseListener, token, false);

    // A null user id fails construction with IllegalArgumentException.
    if (userId == null) {
      throw new IllegalArgumentException();
    }

    this.userId = userId;
    // A null last value is replaced with "0", so the last parameter is never null.
    this.last = (last_photo_user == null) ? "0" : last_photo_user;
  }

  @Override
  public String getMethod() {
    return "profile";
  }

  @Override
  public String getSubMethod() {
    return "getNewsUserFanscup";
  }

  @Override
  protected Map<String, String> getParams() {
    Map<String, String> params = super.getParams();

    params.put("user_id", userId);
    params.put("last", last);

    return params;
  }
}
