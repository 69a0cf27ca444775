package com.elvovel.api.profile;

import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Return the photos realized by user
 */

public final class GetPhotosUserFanscup extends TokenMethod {

  private String userId;
  private String last;

  /**
   * @param userId Id of the user.
   * @param last_photo_user Num. of last photos user.
   *                           If this parameter is not indicate, return the
   *                           photos most recent.
   */
  public GetPhotosUserFanscup(OnMethodResponseListener onMethodResponseListener, String token, String userId, String last_photo_user) {
    // The user id is required, but the "last" cursor may be null.
    super(onMethodResponseListener, token, false);

    if (userId == null) {
      throw new IllegalArgumentException();
    }

    this.userId = userId;
    // A null cursor becomes "0", which asks for the most recent photos.
    this.last = (last_photo_user == null) ? "0" : last_photo_user;
  }

  @Override
  public String getMethod() {
    return "profile";
  }

  @Override
  public String getSubMethod() {
    return "getPhotosUserFanscup";
  }

  @Override
  protected Map<String, String> getParams() {
    Map<String, String> params = super.getParams();

    params.put("user_id", userId);
    params.put("last", last);

    return params;
  }
}
