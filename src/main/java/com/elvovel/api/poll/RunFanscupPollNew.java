/*
 * Submits one poll answer through the token-authenticated "poll"/"runFanscupPollNew" call. It adds
 * the poll id and the chosen answer id to the inherited parameters, and getAnswerId exposes the
 * answer id.
 */
package com.elvovel.api.poll;

import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Save the answer of poll
 */

public final class RunFanscupPollNew extends TokenMethod {

  private String pollId;
  private String answerId;

  /**
   * @param pollId Id of poll
   * @param answerId Id of answer choosen
   */
  public RunFanscupPollNew(OnMethodResponseListener onMethodResponseListener, String token,
                           String pollId, String answerId, String page_fanscup_id) {
    super(onMethodResponseListener, token, true, page_fanscup_id);

    // Both ids are required. A null fails construction with IllegalArgumentException, so getParams
    // never puts a null for them.
    if ((pollId == null) || (answerId == null)) {
      throw new IllegalArgumentException();
    }

    this.pollId = pollId;
    this.answerId = answerId;
  }

  /**
   * Return the answer Id
   */
  public String getAnswerId() { return answerId; }

  @Override
  public String getMethod() {
    return "poll";
  }

  @Override
  public String getSubMethod() {
    return "runFanscupPollNew";
  }

  @Override
  protected Map<String, String> getParams() {
    Map<String, String> params = super.getParams();

    params.put("poll_id", pollId);
    // The answer id is sent under the key "choice".
    params.put("choice", answerId);

    return params;
  }
}
