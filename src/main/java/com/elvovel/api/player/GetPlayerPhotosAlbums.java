/*
 * Describes the token-authenticated "player"/"getPlayerPhotosAlbums" call. With no getParams
 * override, the request carries only what TokenMethod builds from the token, the true flag and
 * page_fanscup_id.
 */
package com.elvovel.api.player;

import com.elvovel.api.TokenMethod;

/**
 * Return all the photos albums of the player
 */

public final class GetPlayerPhotosAlbums extends TokenMethod {

  public GetPlayerPhotosAlbums(OnMethodResponseListener onMethodResponseListener, String token, String page_fanscup_id) {
    super(onMethodResponseListener, token, true, page_fanscup_id);
  }

  @Override
  public String getMethod() {
    return "player";
  }

  @Override
  public String getSubMethod() {
    return "getPlayerPhotosAlbums";
  }
}
