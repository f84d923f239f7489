// Stand-in for the native Xash3D engine activity: shows the extras it was started with.
package su.dalbemex.cryoffear;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class XashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        TextView text = new TextView(this);
        text.setText("gamedir: " + i.getStringExtra("gamedir")
                + "\nargv: " + i.getStringExtra("argv")
                + "\nbasedir: " + i.getStringExtra("basedir")
                + "\nusevolume: " + i.getBooleanExtra("usevolume", false));
        setContentView(text);
    }
}
