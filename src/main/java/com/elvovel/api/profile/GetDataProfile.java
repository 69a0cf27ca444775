/*
 * Requests a user's profile data by username through the "profile"/"getDataProfile" call, with the
 * false flag passed to TokenMethod.
 */
package com.elvovel.api.profile;

import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Return information about a user
 */

public final class GetDataProfile extends TokenMethod {

  private String username;

  public GetDataProfile(OnMethodResponseListener onMethodResponseListener, String token, String username) {
    super(onMethodResponseListener, token, false);

    // A null username fails construction with IllegalArgumentException.
    if (username == null) {
      throw new IllegalArgumentException();
    }

    this.username = username;
  }

  @Override
  public String getMethod() {
    return "profile";
  }

  @Override
  public String getSubMethod() {
    return "getDataProfile";
  }

  @Override
  protected Map<String, String> getParams() {
    Map<String, String> params = super.getParams();

    // The name is sent under user_name, not under the user_id key used by the other profile calls
    // here.
    params.put("user_name", username);

    return params;
  }
}
