package jp.valdefen.example;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import jp.valdefen.cup.google.GoogleClient;
import jp.valdefen.cup.google.GoogleOneTapClient;

/**
 * The game's part: its activity, whose content view holds the FrameLayout that the WebView logins
 * add their overlay to, and which hands activity results on to the login clients.
 */
public class HostActivity extends FragmentActivity {
    public final GoogleClient googleClient = new GoogleClient();
    public final GoogleOneTapClient oneTapClient = new GoogleOneTapClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout gameView = new FrameLayout(this);
        gameView.addView(new FrameLayout(this));
        setContentView(gameView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        googleClient.onActivityResult(requestCode, resultCode, data);
        oneTapClient.onActivityResult(requestCode, resultCode, data);
    }
}
