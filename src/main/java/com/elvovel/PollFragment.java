/*
 * Loads the current poll for the hosting page, shows its answers as radio buttons, sends the
 * user's vote, and then shows each answer's share as an animated bar. onActivityCreated starts an
 * async fetch, and CurrentPollListener parses the reply into pollId, question, votes, voted and
 * the answers list. The listener then shows either the voting form or the results. vote() maps the
 * checked radio id back to a position in answers and starts the vote request, and SendVoteListener
 * bumps the local counts and switches to results. Both listeners write the shared fields that the
 * populate methods read, so the views bound in onCreateView must exist before any response
 * arrives.
 */
package com.elvovel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.poll.GetFanscupCurrentPollNew;
import com.elvovel.api.poll.RunFanscupPollNew;
import com.elvovel.util.AsyncTaskHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollFragment extends FanscupFragment {
    private String pollId;
    private String question;
    /**
     * Total vote count for the whole poll, read from the response's num_votes and raised by one
     * locally after a successful vote; it is the denominator for every percentage.
     */
    private int votes;
    /**
     * Zero means the user has not voted yet and the form is shown; any other value sends the
     * fragment straight to results.
     */
    private int voted;
    private LinearLayout answersLayout;
    private TextView questionTextView;
    private RadioGroup answersRadioGroup;
    private Button voteButton;
    private ProgressBar pollProgressBar;
    private TextView questionTextViewResult;
    private LinearLayout answersLinearLayout;
    private TextView votesTextView;

    /**
     * Ordered answers of the current poll; a position in this list equals the id of its radio
     * button, which is how vote() finds the chosen answer.
     */
    private ArrayList<PollAnswer> answers = new ArrayList<>();
    private FanscupActivity activity;
    private LinearLayout resultsLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A single layout holds the spinner, the voting form and the results; the code picks which
        // one shows by toggling visibility.
        View v = inflater.inflate(R.layout.poll_form_results, null, false);

        questionTextView = (TextView) v.findViewById(R.id.question);
        answersRadioGroup = (RadioGroup) v.findViewById(R.id.answers);
        voteButton = (Button) v.findViewById(R.id.vote);
        answersLayout = (LinearLayout) v.findViewById(R.id.aswers_layout);
        resultsLayout = (LinearLayout) v.findViewById(R.id.results_layout);
        pollProgressBar = (ProgressBar) v.findViewById(R.id.pollProgressBar);
        questionTextViewResult = (TextView) v.findViewById(R.id.question_result);
        answersLinearLayout = (LinearLayout) v.findViewById(R.id.answers_result);
        votesTextView = (TextView) v.findViewById(R.id.votes_result);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (FanscupActivity) getActivity();
        Session session = Session.getInstance();


        if (activity != null && !activity.isFinishing()) {
            // Only the spinner is visible until the poll response decides between form and
            // results.
            pollProgressBar.setVisibility(View.VISIBLE);
            answersLayout.setVisibility(View.GONE);
            resultsLayout.setVisibility(View.GONE);
            Typeface mFontBold = Typeface.createFromAsset(activity.getAssets(), "fonts/RobotoCondensed-Bold.ttf");

            String token = session.getToken(getActivity());
            String pageFanscupId=null;
            // Only these two host types supply a page id; with any other host pageFanscupId stays
            // null.
            if(activity instanceof HomeActivity)pageFanscupId = ((HomeActivity) activity).getSiteId();
            else if(activity instanceof TeamPlayerProfileActivity)pageFanscupId = ((TeamPlayerProfileActivity) activity).getSiteId();

            // The fetch runs if either a token or a page id exists; with both null no request is
            // made and the spinner set above stays visible.
            if (token != null || pageFanscupId!=null) {
                // LightingColorFilter multiplies each colour channel of the background by the
                // matching channel of the header colour and adds the small constant.
                voteButton.getBackground().setColorFilter(new LightingColorFilter(Session.getInstance().getHeadersColor(),1));
                voteButton.setTypeface(mFontBold);
                setButtonBackground(voteButton,R.drawable.gray_button_shadow);
                voteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vote();
                    }
                });

                // The reply is handled by CurrentPollListener, which fills answers and chooses
                // form or results.
                GetFanscupCurrentPollNew getFanscupCurrentPoll = new GetFanscupCurrentPollNew(new CurrentPollListener(), token,pageFanscupId);
                AsyncTaskHelper.startMyTask(getFanscupCurrentPoll);
            }
        }
    }

    public void vote() {
        int answerId;

        if (answersRadioGroup != null && activity != null && !activity.isFinishing()) {
            // getCheckedRadioButtonId returns -1 when nothing is selected; otherwise it is the
            // list position that populateAnswers gave the button.
            answerId = answersRadioGroup.getCheckedRadioButtonId();

            // The upper bound keeps answers.get from throwing if the checked id is not a valid
            // position.
            if (answerId != -1 && answerId < answers.size()) {
                PollAnswer pollAnswer = answers.get(answerId);

                Session session = Session.getInstance();
                // A user who is not really logged in gets the login dialog and no request is sent.
                if (!session.isRealUserLoggedIn()) {
                    activity.showLoginDialog();
                } else {

                    if(activity instanceof TeamPlayerProfileActivity){
                        String pageID = ((TeamPlayerProfileActivity) activity).getSiteId();

                        // On team or player profile pages, a non-gold user whose favourite team
                        // differs from this page's site id (compared ignoring case) sees the
                        // participation dialog instead of voting.
                        if(!session.isGold()&&session.hasFavoriteTeam()&&!session.getFavoriteTeam().item_id.equalsIgnoreCase(pageID)){
                            activity.showParticipationDialog();
                            return;
                        }
                    }

                    // With no pollId nothing is sent, and the progress dialog is not opened.
                    if (pollId != null) {
                        // SendVoteListener hides this dialog on every response code.
                        activity.showActionProgressDialog(null);

                        String id = pollAnswer.getId();
                        String token = session.getToken(activity.getBaseContext());

                        // For the vote the page id comes from the session's current site id, not
                        // from the host activity as in the fetch.
                        String pageFanscupId = session.getCurrentSiteId();

                        // The request carries the answer id, and SendVoteListener reads it back
                        // through getAnswerId to know which local answer to increment.
                        RunFanscupPollNew runFanscupPoll = new RunFanscupPollNew(new SendVoteListener(), token, pollId, id,pageFanscupId);
                        AsyncTaskHelper.startMyTask(runFanscupPoll);
                    }
                }
            }
        }


    }

    private void populateAnswers() {
        RadioButton button;
        RadioGroup.LayoutParams params;
        int i = 0;

        if (answersRadioGroup != null && activity != null && !activity.isFinishing()) {
            // Old buttons are removed first so that loading the poll again does not duplicate
            // them.
            answersRadioGroup.removeAllViews();

            params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);

            for (PollAnswer answer : answers) {
                button = new RadioButton(activity.getApplicationContext());

                // The button id is the answer's position in the list, used by vote()
                button.setId(i);
                button.setText(answer.getText());
                button.setTextColor(activity.getResources().getColor(R.color.gray2));

                // setButtonTintList exists only from Lollipop on; older devices keep the default
                // radio tint.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int headersColor = activity.getSession().getHeadersColor();
                    button.setButtonTintList(ColorStateList.valueOf(headersColor));
                }

                answersRadioGroup.addView(button, params);

                i++;
            }
        }
    }

    /**
     * The spinner shown here is hidden again at the end of populateResults, since the whole
     * rebuild runs synchronously.
     */
    private void showResults() {
        answersLayout.setVisibility(View.GONE);
        pollProgressBar.setVisibility(View.VISIBLE);

        populateResults();
    }

    private void populateResults() {
        questionTextViewResult.setText(question);
        // getQuantityString picks the plural form for votes and formats the number into it, so 1
        // and 5 get different wording.
        votesTextView.setText(getActivity().getResources().getQuantityString(R.plurals.int_votes, votes, votes));

        populateResultsAnswers();

        if (votesTextView != null && activity != null && !activity.isFinishing()) {
            votesTextView.setText(activity.getResources().getQuantityString(R.plurals.int_votes, votes, votes));
        }
        resultsLayout.setVisibility(View.VISIBLE);
        pollProgressBar.setVisibility(View.GONE);
    }

    private void populateResultsAnswers() {
        float answerPercent;
        LinearLayout.LayoutParams params;
        if (answersLinearLayout != null && activity != null && !activity.isFinishing()) {
            Session session = Session.getInstance();
            // getHeadersColor can return null here, in which case a fixed ARGB constant is used
            // for the bars.
            Integer headerColor = session.getHeadersColor();
            int progressColor;

            if(headerColor!=null){
                progressColor = headerColor;
            }else{
                progressColor = 0xFF83AD37;
            }

            // Rows are cleared so repeated calls to showResults rebuild the list instead of
            // appending to it.
            answersLinearLayout.removeAllViews();

            LayoutInflater layoutInflater = LayoutInflater.from(activity.getBaseContext());

            for (PollAnswer answer : answers) {
                View parentView = layoutInflater.inflate(R.layout.poll_results_answer, null);

                // Zero total votes gives 0% rather than dividing by zero; otherwise, with 3 of 8
                // votes, 3 / 8 * 100 gives 37.5, and any result above 100 is capped.
                if (votes > 0) {
                    answerPercent = (answer.getVotes() / (float) votes) * 100.0f;

                    if (answerPercent > 100.0) {
                        answerPercent = 100;
                    }
                } else {
                    answerPercent = 0;
                }

                TextView answerTextView = (TextView) parentView.findViewById(R.id.answer);
                answerTextView.setText(answer.getText());

                TextView percent = (TextView) parentView.findViewById(R.id.percent);
                // Formats with one decimal and a literal percent sign, for example 37.5%, using
                // the default locale's decimal separator.
                percent.setText(String.format("%.1f%%", answerPercent));

                final ProgressBar progressBar = (ProgressBar) parentView.findViewById(R.id.bar);
                // A new drawable is built for every row so each bar keeps its own clip level.
                progressBar.setProgressDrawable(createResultsProgressBarDrawable(activity.getBaseContext(), progressColor));

                // The animation sets progress to target times the interpolated time, so its first
                // frame replaces this value with 0 and the bar grows from there.
                progressBar.setProgress(20);

                // The cast truncates the percentage, so 37.5 animates to 37.
                ProgressBarAnimation progressBarAnimation = new ProgressBarAnimation(progressBar, (int) answerPercent);
                progressBarAnimation.setDuration(2000);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                answersLinearLayout.addView(parentView, params);

                progressBar.startAnimation(progressBarAnimation);
            }
        }
    }

    /**
     * Builds the bar drawable in three layers, and the ids let ProgressBar find its background,
     * secondary and progress layers and set the clip level of the progress layer. Sizes are in dp
     * scaled by density: on a density-2 screen the 4 dp stroke becomes 8 px and the 3 dp corner
     * radius becomes 6 px.
     */
    private static LayerDrawable createResultsProgressBarDrawable(Context context, int progressColor) {
        int width = 4;
        float density = context.getResources().getDisplayMetrics().density;
        int strokeWidth = (int) (width * density);
        float roundness = 3 * context.getResources().getDisplayMetrics().density;

        GradientDrawable backgroundGradientDrawable = new GradientDrawable();
        backgroundGradientDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundGradientDrawable.setCornerRadius(roundness);
        backgroundGradientDrawable.setStroke(strokeWidth, 0xFFbfbfbf);
        backgroundGradientDrawable.setColor(0xFFd8d8d8);

        GradientDrawable secondaryProgressGradientDrawable = new GradientDrawable();
        secondaryProgressGradientDrawable.setShape(GradientDrawable.RECTANGLE);
        secondaryProgressGradientDrawable.setCornerRadius(roundness);
        secondaryProgressGradientDrawable.setStroke(strokeWidth, 0xFFbfbfbf);
        secondaryProgressGradientDrawable.setColor(progressColor);
        // A left-anchored horizontal ClipDrawable shows only the part of the bar from the left
        // edge set by its level, 0 to 10000, so setProgress widens the fill from the left.
        ClipDrawable secondaryProgressClipDrawable = new ClipDrawable(secondaryProgressGradientDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        GradientDrawable progressGradientDrawable = new GradientDrawable();
        progressGradientDrawable.setShape(GradientDrawable.RECTANGLE);
        progressGradientDrawable.setCornerRadius(roundness);
        progressGradientDrawable.setStroke(strokeWidth, 0xFFbfbfbf);
        progressGradientDrawable.setColor(progressColor);
        ClipDrawable progressClipDrawable = new ClipDrawable(progressGradientDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        Drawable[] layers = {backgroundGradientDrawable, secondaryProgressClipDrawable, progressClipDrawable};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);

        return layerDrawable;
    }

    /**
     * Animates one bar from 0 up to a target progress. The bar is held through a WeakReference, so
     * a running animation does not keep a removed view alive, and a frame does nothing once the
     * bar is gone.
     */
    private static class ProgressBarAnimation extends Animation {
        WeakReference<ProgressBar> progressBarWeakReference;
        int progress = 0;

        ProgressBarAnimation(ProgressBar progressBar, int progress) {
            progressBarWeakReference = new WeakReference<>(progressBar);
            this.progress = progress;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ProgressBar progressBar = progressBarWeakReference.get();

            if (progressBar != null) {
                // With target 37 and interpolated time 0.5 this sets progress to 18, and at 1.0 it
                // sets the full 37.
                progressBar.setProgress((int) (progress * interpolatedTime));
            }
        }
    }

    /**
     * Parses the current-poll reply into the fragment's fields and shows either the form or the
     * results.
     */
    private class CurrentPollListener implements Method.OnMethodResponseListener {
        @Override
        public void onMethodResponse(Method method, JSONObject jsonObject) {
            JSONObject data;
            JSONArray options;
            JSONObject option;
            int jsonResponseCode;
            String id;
            String text;
            int optionsLength;
            int answerVotes;
            PollAnswer pollAnswer;


            // The reply can arrive after the activity started finishing, in which case it is
            // ignored.
            if (activity != null && !activity.isFinishing()) {
                jsonResponseCode = ResponseParser.getStatusCode(jsonObject);

                switch (jsonResponseCode) {
                    case 200:
                        data = ResponseParser.getJSONObjectDataOrToastError(activity.getBaseContext(), jsonObject);

                        if (data != null) {
                            pollId = data.optString("poll_id");
                            // optString returns the text "null" for a JSON null, so that value is
                            // turned back into a real null here and below.
                            if (pollId.equals("null")) {
                                pollId = null;
                            }
                            question = data.optString("question");
                            if (question.equals("null")) {
                                question = null;
                            }
                            // The question is shown before the poll is checked; a null question
                            // clears the text.
                            questionTextView.setText(question);
                            options = data.optJSONArray("options");

                            // All three values are needed; otherwise a no-poll toast appears and
                            // the spinner set in onActivityCreated stays visible.
                            if (pollId != null && question != null && options != null) {
                                answers.clear();

                                optionsLength = options.length();

                                for (int i = 0; i < optionsLength; i++) {
                                    option = options.optJSONObject(i);

                                    // Options with no id or text are skipped, so list positions,
                                    // and therefore radio ids, can differ from the JSON array's
                                    // indexes.
                                    if (option != null) {
                                        id = option.optString("answer_id");
                                        if (!id.equals("null")) {
                                            text = option.optString("answer");
                                            if (!text.equals("null")) {
                                                // optInt gives 0 for a missing value, and negative
                                                // counts are raised to 0.
                                                answerVotes = option.optInt("num_votes");
                                                if (answerVotes < 0) {
                                                    answerVotes = 0;
                                                }
                                                pollAnswer = new PollAnswer(id, text, answerVotes);

                                                answers.add(pollAnswer);
                                            }
                                        }
                                    }
                                }


                                // The total is read from the poll, not summed from the options, so
                                // the shown percentages need not add up to 100.
                                votes = data.optInt("num_votes");
                                voted = data.optInt("already_vote");


                                // Radio buttons are built even when results are shown, so they
                                // exist if the form is displayed later.
                                populateAnswers();

                                if (voted == 0) {
                                    pollProgressBar.setVisibility(View.GONE);
                                    answersLayout.setVisibility(View.VISIBLE);
                                } else {
                                    showResults();
                                }
                            } else {
                                Toast.makeText(activity.getBaseContext(), R.string.no_poll, Toast.LENGTH_LONG).show();
                            }
                        }


                        break;
                    // Status 1003 sends the user to login; any other code is dropped silently by
                    // this listener.
                    case 1003:
                        activity.invalidTokenGoToLogin();
                        break;
                }
            }
        }
    }

    /**
     * Handles the vote reply by updating the local counts and showing results, without fetching
     * the poll again.
     */
    private class SendVoteListener implements Method.OnMethodResponseListener {
        @Override
        public void onMethodResponse(Method method, JSONObject jsonObject) {
            int jsonResponseCode;
            int answerVotes;
            RunFanscupPollNew runFanscupPoll;
            String answerId;

            if (activity != null && !activity.isFinishing()) {
                // Hiding the dialog before reading the status closes it whatever the outcome.
                activity.hideActionProgressDialog();

                jsonResponseCode = ResponseParser.getStatusCode(jsonObject);

                switch (jsonResponseCode) {
                    case 200:
                        PollFragment.this.voted = 1;
                        // Local update: with 8 total votes and 3 on the chosen answer, the counts
                        // become 9 and 4, shown as 44.4%.
                        PollFragment.this.votes += 1;

                        // The cast holds because this listener is created only for
                        // RunFanscupPollNew requests in vote().
                        runFanscupPoll = (RunFanscupPollNew) method;
                        answerId = runFanscupPoll.getAnswerId();

                        for (PollAnswer answer : PollFragment.this.answers) {
                            // Only the first answer with a matching id is incremented; if none
                            // matches, only the total rises.
                            if (answerId.equals(answer.getId())) {
                                answerVotes = answer.getVotes();
                                answerVotes += 1;
                                answer.setVotes(answerVotes);
                                break;
                            }
                        }

                        showResults();

                        break;
                    case 1003:
                        activity.invalidTokenGoToLogin();
                        break;
                    // Any other status shows the message that ResponseParser maps from the code.
                    default:
                        Toast.makeText(activity.getBaseContext(), ResponseParser.getStatusCodeString(activity.getBaseContext(), jsonResponseCode), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    /**
     * View.setBackground exists only from Jelly Bean on, so older devices use
     * setBackgroundDrawable; the annotation silences the lint API-level warning for the newer
     * call.
     */
    @SuppressLint("NewApi")
    protected void setButtonBackground(View view, int defaultResource) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(getResources().getDrawable(defaultResource));
        } else {
            view.setBackground(getResources().getDrawable(defaultResource));
        }
    }
}
