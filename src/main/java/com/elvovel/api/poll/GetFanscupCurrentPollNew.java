/*
 * Describes the token-authenticated "poll"/"getFanscupCurrentPollNew" call. It sends only the
 * parameters TokenMethod builds from the token, the true flag and page_fanscup_id.
 */
package com.elvovel.api.poll;

import com.elvovel.api.TokenMethod;

/**
 * Get the current poll
 */

public final class GetFanscupCurrentPollNew extends TokenMethod {

  public GetFanscupCurrentPollNew(OnMethodResponseListener onMethodResponseListener, String token, String page_fanscup_id) {
    super(onMethodResponseListener, token, true, page_fanscup_id);
  }

  @Override
  public String getMethod() {
    return "poll";
  }

  @Override
  public String getSubMethod() {
    return "getFanscupCurrentPollNew";
  }
}
