/*
 * Shows the controls and countdown for one kind of break, either a full (lunch) break or a shorter
 * tea break, chosen by a factory argument. updateUI reads the break state from the UserSession
 * singleton and sets button and timer visibility. A Handler reruns it every second while the view
 * exists, and Observer updates and a successful status callback also call it. Start and End taps
 * disable the button and forward the request to the hosting MainActivity through
 * TaskItemGatherInfo. When the session no longer offers this break type, the fragment stops its
 * timer and removes itself.
 */
package uk.co.ixnenex.innovise.portertrac2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import uk.co.ixnenex.innovise.portertrac2.MainActivity;
import uk.co.ixnenex.innovise.portertrac2.R;
import uk.co.ixnenex.innovise.portertrac2.interfaces.TaskItemGatherInfo;
import uk.co.ixnenex.innovise.portertrac2.interfaces.UserSessionStatusUpdate;
import uk.co.ixnenex.innovise.portertrac2.model.UserSession;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MealFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MealFragment extends Fragment implements Observer {
    private static final String ARG_FULLBREAK = "full_break";
    private TextView txtCountdownTimer, txtCountdownEnd;
    private Button btnStartMeal, btnEndMeal;
    private Context mContext;
    /**
     * True selects the lunch-break checks, texts and icon, and false selects the tea break; it is
     * set only from the arguments in onCreate.
     */
    private boolean   mFullBreak;
    private TaskItemGatherInfo taskItemGatherInfo;
    private Handler handler;

    private ImageView imgMealType;

    /**
     * Refreshes the views after a successful status change; a failure leaves the views unchanged
     * until the next timer tick.
     */
    private UserSessionStatusUpdate apiResponse = new UserSessionStatusUpdate() {
        @Override
        public void onSuccess() {
            updateUI();
        }

        @Override
        public void onFailure() {
        }
    };


    public static MealFragment newInstance(boolean fullBreak) {
        MealFragment fragment = new MealFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FULLBREAK, fullBreak);
        fragment.setArguments(args);
        return fragment;
    }

    private void updateUI() {
        // Returns early until the fragment is shown and its views are bound, because the timer and
        // the observer can call this at other times.
        if (!isVisible())
            return;

        if (btnStartMeal == null)
            return;

        if ((mFullBreak && !UserSession.getInstance().showLunchBreak())
                || (!mFullBreak && !UserSession.getInstance().showTeaBreak())) {

            // The handler is cleared before the synchronous commitNow removal, so the
            // once-a-second loop stops and no queued tick runs for the removed fragment.
            handler.removeCallbacksAndMessages(null);
            FragmentTransaction transaction =
                    getActivity().getSupportFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commitNow();

            return;
        }

        // Each status only switches which views are visible and enabled. Any other status leaves
        // the views as they are.
        int status = UserSession.getInstance().getBreakStatus(mFullBreak);

        switch (status) {
            case UserSession.BREAK_UNAVAILABLE:
                btnStartMeal.setVisibility(View.GONE);
                btnEndMeal.setVisibility(View.INVISIBLE);
                txtCountdownTimer.setVisibility(View.INVISIBLE);
                txtCountdownEnd.setVisibility(View.INVISIBLE);
                break;
            case UserSession.BREAK_AVAILABLE:
                btnStartMeal.setVisibility(View.VISIBLE);
                btnStartMeal.setEnabled(true);
                btnEndMeal.setVisibility(View.INVISIBLE);
                txtCountdownTimer.setVisibility(View.INVISIBLE);
                txtCountdownEnd.setVisibility(View.INVISIBLE);
                break;
            // While the break is pending, the End button is offered and a fixed pending message
            // appears in the overdue colour; the end-time text is left as it was.
            case UserSession.BREAK_PENDING: {
                btnStartMeal.setVisibility(View.INVISIBLE);
                btnEndMeal.setVisibility(View.VISIBLE);
                btnEndMeal.setEnabled(true);

                txtCountdownTimer.setText(R.string.timer_break_pending);
                txtCountdownTimer.setTextColor(getResources().getColor(R.color.task_overdue, null));
                txtCountdownTimer.setVisibility(View.VISIBLE);
            }
            break;
            case UserSession.BREAK_ACTIVE:
                btnStartMeal.setVisibility(View.INVISIBLE);
                btnEndMeal.setVisibility(View.VISIBLE);
                btnEndMeal.setEnabled(true);

                // With no end time known, the timer shows the unavailable message only when
                // offline; when online it keeps its previous text and visibility.
                if (UserSession.getInstance().getBreakEndTime() == null) {
                    if (!UserSession.getInstance().isOnline()) {
                        txtCountdownTimer.setText(R.string.timer_unavailable);
                        txtCountdownTimer.setTextColor(getResources().getColor(R.color.task_overdue, null));
                        txtCountdownTimer.setVisibility(View.VISIBLE);
                        txtCountdownEnd.setText(R.string.timer_unavailable_hint);
                        txtCountdownEnd.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Remaining break time in seconds, shown as mm:ss
                    long diff = UserSession.getInstance().getBreakEndTime().getTime() - (new Date()).getTime();
                    // Integer division truncates toward zero to whole seconds; an end time 125500
                    // ms away gives diff 125, which the text below shows as 02:05.
                    diff /= 1000;

                    DecimalFormat fmt = new DecimalFormat("00");
                    // Under a minute overdue has no minus sign from the minutes, so it is added.
                    String txt = ((diff < 0 && diff > -60) ? "-" : "") + fmt.format((int) (diff / 60))
                        + ":" + fmt.format(Math.abs((int) (diff % 60)));

                    // A difference of exactly zero counts as overdue.
                    if (diff > 0) {
                        txtCountdownTimer.setTextColor(mContext.getResources().getColor(R.color.task_started, null));
                    } else {
                        if (UserSession.getInstance().autoEndBreak()) {
                            // Ending the break goes through the End button's own click handler, so
                            // the button is disabled and the end request sent just as for a tap;
                            // the return skips updating the timer text on this pass.
                            btnEndMeal.callOnClick();
                            return;
                        }

                        txtCountdownTimer.setTextColor(mContext.getResources().getColor(R.color.task_overdue, null));
                    }
                    txtCountdownTimer.setText(txt);
                    txtCountdownTimer.setVisibility(View.VISIBLE);
                    txtCountdownEnd.setText(UserSession.getInstance().getBreakEndTime().toString());
                    txtCountdownEnd.setVisibility(View.VISIBLE);
                }
                break;
        }

        // This runs after the switch, so when PDA breaks are not allowed both buttons are hidden
        // whatever the status, while the timer texts still follow it.
        if (!UserSession.getInstance().allowPDABreaks()) {
            btnStartMeal.setVisibility(View.GONE);
            btnEndMeal.setVisibility(View.GONE);
        }
    }

    /**
     * Required empty public constructor
     */
    public MealFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments mFullBreak stays false, so the fragment behaves as a tea break.
            mFullBreak = getArguments().getBoolean(ARG_FULLBREAK);
        }

        // The host activity must be a MainActivity, otherwise this cast throws ClassCastException
        // when the fragment is created.
        taskItemGatherInfo = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meal, container,
                false);

        // mContext is used for colour lookups in updateUI; the activity is the fallback when
        // getContext returns null.
        if (getContext() == null)
            mContext = getActivity();
        else
            mContext = getContext();

        txtCountdownTimer = view.findViewById(R.id.txt_meal_counter);
        txtCountdownEnd = view.findViewById(R.id.txt_meal_end);
        btnStartMeal = view.findViewById(R.id.btn_start_meal);
        btnEndMeal = view.findViewById(R.id.btn_end_meal);
        imgMealType = view.findViewById(R.id.img_meal_type);

        // The full break uses the layout's default texts and icon; only the tea break replaces
        // them.
        if (!mFullBreak) {
            btnStartMeal.setText(getString(R.string.action_start_break));
            btnEndMeal.setText(R.string.action_end_break);
            imgMealType.setImageResource(R.drawable.ic_break);
        }

        btnStartMeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until the next updateUI pass, which re-enables it for
                // every status but BREAK_UNAVAILABLE. This stops repeated taps from sending
                // duplicate requests within that second.
                v.setEnabled(false);
                taskItemGatherInfo.onUpdateBreakStatus(mFullBreak, true);
            }
        });

        btnEndMeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same guard against repeated taps as the Start button, then sends an end
                // request for this break type.
                v.setEnabled(false);
                taskItemGatherInfo.onUpdateBreakStatus(mFullBreak, false);
            }
        });

        // Refresh the UI once a second
        handler = new Handler();
        // The first run happens right away, and then each run schedules the next one 1000 ms
        // later while the view exists. updateUI returns early while the fragment is not visible.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUI();
                if (getView() != null) handler.postDelayed(this, 1000);
            }
        }, 0);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the pending tick so the loop stops once the view is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void update(Observable observable, Object o) {
        // Observer callback that redraws from the current session state, subject to the visibility
        // checks in updateUI.
        updateUI();
    }
}
