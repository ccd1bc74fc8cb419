package com.valronor.elseviercp.download;

import static com.valronor.elseviercp.TestSupport.context;
import static com.valronor.elseviercp.TestSupport.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.TestSupport;
import com.valronor.elseviercp.ui.MainActivity;
import com.valronor.elseviercp.ui.home.HomeFragment;
import com.valronor.elseviercp.ui.settings.FirstTimeUserFragment;
import com.valronor.elseviercp.util.StorageUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    @Before
    public void setUp() {
        EventBus.getDefault().removeAllStickyEvents();
        DataDownloader.getDownloadTasks().clear();
        TestSupport.signIn(context());
        TestSupport.useServer(context());
    }

    private static void network(Integer type) {
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunDownloadInstallsTheDatabaseThenContinueGoesHome() {
        network(ConnectivityManager.TYPE_WIFI);

        MainActivity activity = TestSupport.launch().get();
        TestSupport.waitFor(() -> activity.findViewById(R.id.first_time_user_continue_button).getVisibility() == View.VISIBLE);

        assertTrue(current(activity) instanceof FirstTimeUserFragment);
        assertEquals("Download complete", text(activity, R.id.first_time_user_status_textview));
        assertTrue(StorageUtils.hasMainDatabase(activity));
        TestSupport.clickId(activity, R.id.first_time_user_continue_button);
        assertTrue(current(activity) instanceof HomeFragment);
    }
}
