/*
 * Base for the game's dialogs. It inflates the layout a subclass names, lets the subclass fill it,
 * and wraps it in an AlertDialog with OK and Cancel. Each button first asks the subclass hook for
 * a result (T1 for OK, T2 for Cancel), then passes it to the optional listener. While the fragment
 * is started, it binds to GameService and listens for local reconnect and exception broadcasts;
 * onStop undoes both. Once the service connects, the subclass is told whether the user is logged
 * in through initIfLogin or initIfLogout.
 */
package de.elvavel.geoduell.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import de.elvavel.geoduell.GameService;
import de.elvavel.geoduell.communication.Response;

public abstract class ExtendedDialog<T1, T2> extends DialogFragment implements ServiceConnection {
    /**
     * Set true only when the service connection completes, and reset in onStop.
     */
    protected boolean bound;
    /**
     * Null until onServiceConnected runs, which happens asynchronously after onStart.
     */
    protected GameService gameService;
    protected ViewGroup view;
    /**
     * Never created here; subclasses assign it. A received broadcast hides it and onStop dismisses
     * it.
     */
    protected ProgressDialog progress;
    protected int resourceId;
    private ResultListener<T1, T2> resultListener;

    public ExtendedDialog(int resourceId) {
        this.resourceId = resourceId;
    }

    public void setResultListener(ResultListener<T1, T2> resultListener) {
        this.resultListener = resultListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        view = (ViewGroup)inflater.inflate(resourceId, null);
        // The hook runs before setView and before any click, so fields a subclass looks up here
        // exist by the time onClickOk runs.
        buildDialogView(view);
        builder.setView(view);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The result is computed even without a listener, so the hook's side effects
                // always happen on OK.
                T1 result = onClickOk();
                if (resultListener != null) {
                    resultListener.onOk(result);
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancel follows the same pattern as OK, with its own result type.
                T2 result = onClickCancel();
                if (resultListener != null) {
                    resultListener.onCancel(result);
                }
            }
        });

        return builder.create();
    }

    protected void buildDialogView(ViewGroup view) {
        // default implementation does nothing
    }

    protected T1 onClickOk() {
        // default implementation does nothing
        return null;
    }

    /**
     * Overrides that skip super also skip this explicit cancel.
     */
    protected T2 onClickCancel() {
        // default implementation cancels dialog
        getDialog().cancel();
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bind to GameService
        Intent intent = new Intent(getActivity(), GameService.class);
        // BIND_AUTO_CREATE starts the service if it is not running, and the connection arrives
        // later through onServiceConnected.
        getActivity().bindService(intent, this, Context.BIND_AUTO_CREATE);

        IntentFilter intentFilter = new IntentFilter();
        // Actions are matched by enum constant name, and onReceive compares them the same way.
        intentFilter.addAction(Response.ON_RECONNECT.name());
        intentFilter.addAction(Response.ON_EXCEPTION.name());

        // Receive responses from the GameService
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        // This pairs with the registration in onStart, so each start/stop cycle registers exactly
        // once.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        // The binding made in onStart is released, whether or not the connection completed.
        getActivity().unbindService(this);
        bound = false;
        if (progress != null) {
            progress.dismiss();
        }
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // We've bound to GameService, cast the IBinder and get GameService instance
        GameService.LocalBinder binder = (GameService.LocalBinder) service;
        gameService = binder.getService();
        bound = true;

        // initIfLogin can also run again later on ON_RECONNECT, so subclass code there must
        // tolerate repeated calls.
        if (gameService.isLoggedIn()) {
            initIfLogin();
        } else {
            initIfLogout();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // This is called when the connection with the service has been unexpectedly disconnected
    }

    protected void initIfLogin() {
        // default implementation does nothing
    }

    protected void initIfLogout() {
        // default implementation does nothing
    }

    /**
     * Forwards to the outer public method, so subclasses can override onReceive and chain to
     * super.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ExtendedDialog.this.onReceive(context, intent);
        }
    };

    public void onReceive(Context context, Intent intent) {
        // Only the two actions registered in onStart arrive here.
        if (intent.getAction().equals(Response.ON_RECONNECT.name())) {
            initIfLogin();
        } else if (intent.getAction().equals(Response.ON_EXCEPTION.name())) {
            // The message is read from the "errorMessage" extra of the broadcast.
            Toast.makeText(getActivity(), intent.getStringExtra("errorMessage"), Toast.LENGTH_SHORT).show();
        }

        if (progress != null) {
            // Any received response only hides the progress dialog; onStop is what dismisses it.
            progress.hide();
        }
    }

    public interface ResultListener<T1, T2> {
        public void onOk(T1 result);
        public void onCancel(T2 result);
    }
}
