/*
 * Builds the token-authenticated "player"/"getPlayerPhotos" call. The true flag and
 * page_fanscup_id go to TokenMethod, and getParams returns the inherited parameters without adding
 * any of its own.
 */
package com.elvovel.api.player;

import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Return all the photos of the player
 */

public class GetPlayerPhotos extends TokenMethod {

  public GetPlayerPhotos(OnMethodResponseListener onMethodResponseListener, String token, String page_fanscup_id) {
    super(onMethodResponseListener, token, true, page_fanscup_id);

  }

  @Override
  public String getMethod() {
    return "player";
  }

  @Override
  public String getSubMethod() {
    return "getPlayerPhotos";
  }

  @Override
  protected Map<String, String> getParams() {
    Map<String, String> params = super.getParams();


    return params;
  }
}
