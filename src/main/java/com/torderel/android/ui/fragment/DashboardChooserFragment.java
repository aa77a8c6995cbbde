/*
 * Shows the unread notification count on a dashboard and forwards taps on its four buttons to the
 * host as a Destination. Counts come from a summary API request, from a web-socket push listener
 * under the key user_summary_counts, and from a polling loop on a static Handler that repeats
 * every 10 seconds unless strict mode and web sockets are both on. Local broadcasts about socket
 * push state switch between polling and push. Each response updates the stored counts, posts the
 * notification count on the application bus and refreshes the badge while the view is bound.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.websocket.WebSocketCallback;
import com.torderel.android.websocket.WebSocketFlags;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.LongValue;
import com.torderel.android.model.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardChooserFragment extends Fragment {

    /**
     * The host activity must implement this; onAttach throws otherwise.
     */
    public interface OnDestinationSelectedListener{

        void onDestinationSelected(Destination destination);

        enum Destination{
            NOTIFICATION(1),
            RAPPORT_REQUEST(2),
            TEAM_REQUEST(3),
            RAPPORT_SUGGESTION(4);

            private final int code;

            Destination(int code) {
                this.code = code;
            }
        }
    }

    /**
     * Polling state is static and shared by every instance of this fragment, so while one instance
     * is polling, another instance's startPolling does nothing.
     */
    private static boolean polling = false;
    private static long refreshIntervalMs = 10000;
    private static Handler handler = new Handler();
    private static Runnable refreshTask;

    public void startPolling() {
        if (!polling) {
            polling = true;
            // With strict mode and web sockets both enabled, the task registers the push listener
            // and clears polling without posting itself again, which ends the loop; otherwise it
            // requests counts and reschedules itself 10000 ms later.
            refreshTask = new Runnable() {
                public void run() {

                    if(AppSettings.isStrictMode() && WebSocketFlags.getEnabled()){
                        Logger.logInfo("dashboard","not using live view service");
                        WebSocketCallback.getInstance().addPushListener(new CountsCallback(),"user_summary_counts");
                        polling = false;
                    }
                    else{

                        Logger.logInfo("dashboard","we are using live view service");
                        loadCounts(false);
                        handler.postDelayed(this, refreshIntervalMs);
                    }
                }
            };
            // A zero delay runs the first pass on the Handler's next message-loop turn rather than
            // inline.
            handler.postDelayed(refreshTask, 0);
        }
    }

    private BroadcastReceiver socketReceiver;
    /**
     * Clears the flag and removes any pending run of the task, so the loop stops before its next
     * request.
     */
    public void stopPolling() {
        if (polling) {
            polling = false;
            handler.removeCallbacks(refreshTask);
        }
    }

    private Unbinder unbinder;

    @BindView(R.id.tvCountNotification)
    TextView tvCountNotification;

    @BindView(R.id.tvCountRapportRequest)
    TextView tvCountRapportRequest;

    @BindView(R.id.tvCountTeamRequest)
    TextView tvCountTeamRequest;

    private long messageCount;
    private long notificationCount;
    private boolean loading=false;
    /**
     * Marks a request in flight; set true before each count request and false in both callback
     * paths.
     */
    public synchronized void setLoading(boolean loading){
        this.loading=loading;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dashboard_chooser, null);

        // Created per view and registered below with the application's broadcast manager; the two
        // actions it acts on switch between polling and push.
        socketReceiver  =   new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Polling restarts only when push turns off for the witty channel; socket_opened
                // and socket_closed also reach this receiver but match neither branch.
                if(intent.getAction().equals("socket_push_off") && intent.getStringExtra("which").equals("witty")){
                    Log.i("dashboard","socket push off...");
                    startPolling();
                }
                // When push comes back, polling stops and a single request refreshes the counts.
                if(intent.getAction().equals("socket_push_on")){
                    Log.i("dashboard","socket push on... calling API once");
                    stopPolling();
                    loadCounts(false);
                }
            }
        };
        // Counts are requested at once, and the push listener is registered so that pushed
        // summaries go through the same handler.
        loadCounts(false);
        WebSocketCallback.getInstance().addPushListener(new CountsCallback(),"user_summary_counts");
        // Register for socket statuses ("socket_opened")
        IntentFilter filter = new IntentFilter();
        filter.addAction("socket_opened");
        filter.addAction("socket_closed");
        filter.addAction("socket_push_off");
        filter.addAction("socket_push_on");
        WBApplication.getBroadcastManager().registerReceiver(socketReceiver, filter);
        Log.w("dashboard","LocalBroadcastManager registered...");
        startPolling();

        view.findViewById(R.id.b_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening notifications requests counts with markAsRead true before notifying the
                // host.
                loadCounts(true);
                listener.onDestinationSelected(OnDestinationSelectedListener.Destination.NOTIFICATION);
            }
        });
        view.findViewById(R.id.b_rapport_request).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDestinationSelected(OnDestinationSelectedListener.Destination.RAPPORT_REQUEST);
            }
        });
        view.findViewById(R.id.b_team_requests).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDestinationSelected(OnDestinationSelectedListener.Destination.TEAM_REQUEST);
            }
        });
        view.findViewById(R.id.b_rapport_suggestion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDestinationSelected(OnDestinationSelectedListener.Destination.RAPPORT_SUGGESTION);
            }
        });
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        System.out.println("dashboard onDestroyView");
        // Undoes the receiver, push listener and polling set up in onCreateView before the views
        // are unbound.
        WBApplication.getBroadcastManager().unregisterReceiver(socketReceiver);
        WebSocketCallback.getInstance().removePushListener("user_summary_counts");
        stopPolling();
        unbinder.unbind();
    }

    private void loadCounts(boolean markAsRead) {
        setLoading(true);
        ApiRequests.getUserSummaryCounts(getContext(), markAsRead, new CountsCallback());
    }

    public class CountsCallback implements ResponseCallback {

        @Override
        public void onError(Object error) {
            handleError((ApiError)error);
        }

        @Override
        public void onSuccess(Object data) throws JSONException {
            handleSuccess((JSONObject)data);
        }

        /**
         * Keys missing from the response keep the previous counts; the notification count is
         * posted on the bus even after the view is gone, and the badge update is then skipped
         * because tvCountNotification is null after unbind.
         */
        public void handleSuccess(JSONObject data) throws JSONException{
            setLoading(false);
            if (data.has("n_msg_all"))
                messageCount = data.getInt("n_msg_all");
            if (data.has("n_notifications"))
                notificationCount = data.getInt("n_notifications");

            WBApplication.getInstance().getBus().post(new LongValue(notificationCount));

            if (tvCountNotification == null)
                return;
            if(notificationCount>0) {
                tvCountNotification.setVisibility(View.VISIBLE);
                // Counts below 10 get a space on each side, e.g. 5 shows " 5 " and 12 shows "12".
                tvCountNotification.setText(notificationCount < 10 ? " " + notificationCount + " " : "" + notificationCount);
            }
            else
                tvCountNotification.setVisibility(View.GONE);
        }

        /**
         * A failure only clears the loading flag; the counts and the badge keep their last values.
         */
        public void handleError(ApiError error){
            setLoading(false);
        }
    }


    private OnDestinationSelectedListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails attachment at once if the host can't receive destination selections.
        if (!(activity instanceof OnDestinationSelectedListener))
            throw new ClassCastException("You must implement all the interfaces");

        listener = (OnDestinationSelectedListener)activity;
    }
}
