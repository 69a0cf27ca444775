/*
 * Requests information about one user through the "profile"/"getAbout" call. The false flag goes
 * to TokenMethod and the given id is added as user_id.
 */
package com.elvovel.api.profile;

import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Return information of user
 */

public final class GetAbout extends TokenMethod {

  private String userId;

  public GetAbout(OnMethodResponseListener onMethodResponseListener, String token, String user_id) {
    super(onMethodResponseListener, token, false);

    // A null id fails construction with IllegalArgumentException.
    if (user_id == null) {
      throw new IllegalArgumentException();
    }

    this.userId = user_id;
  }

  @Override
  public String getMethod() {
    return "profile";
  }

  @Override
  public String getSubMethod() {
    return "getAbout";
  }

  @Override
  protected Map<String, String> getParams() {
    Map<String, String> params = super.getParams();

    params.put("user_id", userId);

    return params;
  }
}
