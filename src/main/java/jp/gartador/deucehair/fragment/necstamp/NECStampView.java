/*
 * Stamp view that reports its status and results to a StampListener. start creates a
 * NecStampClient and forwards that client's callbacks to the listener. onResult joins the pairs it
 * receives into one query-style string and passes it to the client's requestRegistration. Two
 * seconds after each result, the stamp listener is replaced by one that does nothing. start must
 * run before onResult, because onResult uses the presenter that start creates.
 */
package jp.gartador.deucehair.fragment.necstamp;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.echo.touch.StampInfoView;
import com.echo.touch.TouchStampView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class NECStampView extends StampInfoView{

    public NECStampView(Context context) {
        super(context);
    }

    public NECStampView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NECStampView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onEvent(String s) {
        // 何もしない
    }

    @Override
    public void onStatus(String tag, String msg) {
        // Status messages appear as a short toast only after setDebugMode(true); debugMode starts
        // false, so otherwise they are dropped.
        if (this.debugMode) Toast.makeText(
                this.getContext(),
                String.format("[%s]%s", tag, msg),
                Toast.LENGTH_SHORT
        ).show();
    }

    @Override
    public void onResult(ArrayList<NameValuePair> result) {
        // name=value を & で連結する
        String dataStr = "";
        // Each pair becomes name=value, with & before every pair but the first. For example, pairs
        // (a,1),(b,2) give "a=1&b=2", and an empty list leaves the string empty.
        for (int i = 0; i < result.size(); ++i) {
            NameValuePair pair = result.get(i);

            dataStr = String.format(
                    "%s%s%s=%s",
                    dataStr,
                    i == 0 ? "" : "&",
                    pair.getName(),
                    pair.getValue()
            );
        }

        this.presenter.requestRegistration(dataStr);


        // Two seconds after the registration request, the stamp listener is swapped for one whose
        // onStamp does nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setStampListener(new TouchStampView.OnStampListener() {
                    @Override
                    public void onStamp() {
                        // 何もしない
                    }
                });
            }
        }, 2000);
    }

    /**
     * parameters
     */
    private boolean debugMode;

    /**
     * components
     */
    protected StampListener listener;
    jp.gartador.deucehair.fragment.necstamp.NecStampClient presenter;

    public boolean start(FragmentActivity context, StampListener listener) {
        this.listener = listener;

        this.presenter = new NecStampClient(context, new NecStampClient.ResultListener() {
            @Override
            public void onResult(String msg, boolean success) {
                NECStampView.this.listener.onResult(msg, success);
            }

            @Override
            public void onStatus(boolean customerOk) {
                NECStampView.this.listener.onStateChanged(customerOk);
            }
        });

        // The return value reports whether the client found the customer ready; the listener and
        // client are stored in either case.
        if (!this.presenter.ensureCustomerReady()) return false;

        return true;
    }

    /**
     * setters
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * nested
     */
    public interface StampListener {
        void onStateChanged(boolean success);
        void onResult(String msg, boolean success);
    }
}
