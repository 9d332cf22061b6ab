/*
 * The app's start: the Application that creates the one payment engine, configured from the
 * settings in res/values, and hands it to every screen of the payment flow.
 */
package cl.tapp;

import android.app.Application;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.KhenshinApplication;
import com.torsania.khenshin.KhenshinInterface;

public class MainApplication extends Application implements KhenshinApplication {

    private Khenshin khenshin;

    @Override
    public void onCreate() {
        super.onCreate();
        khenshin = new Khenshin(this);
    }

    @Override
    public KhenshinInterface getKhenshin() {
        return khenshin;
    }
}
