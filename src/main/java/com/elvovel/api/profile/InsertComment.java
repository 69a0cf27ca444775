package com.elvovel.api.profile;

import com.elvovel.api.InsertCommentFanscup;

import java.util.Map;

/**
 * Insert a comment to a feed from a user
 */

public class InsertComment extends InsertCommentFanscup {

  private String userReceive;

  /**
   * @param userReceive Id of the user who receive the comment.
   */
  public InsertComment(OnMethodResponseListener onMethodResponseListener, String token, String itemId, String page_fanscup_id, String comment,
                       String userReceive) {
    // The item, page and comment are handled by InsertCommentFanscup. This class only adds the
    // receiving user.
    super(onMethodResponseListener, token, itemId, page_fanscup_id, comment);

    this.userReceive = userReceive;

  }

  @Override
  public String getMethod() {
    return "profile";
  }

  @Override
  protected Map<String, String> getParams() {
    Map<String, String> params = super.getParams();
    // The key is spelled "user_recive" on the wire, and that spelling must be kept.
    params.put("user_recive", userReceive);
    return params;
  }
}
