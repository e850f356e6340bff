/*
 * Shows one of three connection states for a device (offline, remote or local) as a title, an
 * image level and a message, all chosen by the same index. On first creation the state comes from
 * the intent extra, and after recreation it comes from the saved bundle. The state is written back
 * to the bundle whenever the activity saves its state.
 */
package com.sollerix.smartlight.android.device;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.Welrerio.smartlight.R;
import com.sollerix.smartlight.android.base.BaseBackActivity;

public class DeviceOnlineStatusActivity extends BaseBackActivity {

    public static final String EXTRA_ONLINE_STATUS = "EXTRA_ONLINE_STATUS";

    public static final int ONLINE_STATUS_OFFLINE = 0;
    public static final int ONLINE_STATUS_ONLINE_REMOTE = 1;
    public static final int ONLINE_STATUS_ONLINE_LOCAL = 2;

    /**
     * Indexed by the ONLINE_STATUS_ constants, so the entry order must stay offline, remote,
     * local, matching 0, 1, 2; MESSAGE_TEXT_RESOURCES follows the same order.
     */
    private static final int[] TITLE_TEXT_RESOURCES =
            new int[] {
                    R.string.offline_device,
                    R.string.remote_connection,
                    R.string.local_connection
            };
    private static final int[] MESSAGE_TEXT_RESOURCES =
            new int[] {
                    R.string.tips_offline_device,
                    R.string.tips_online_device_remote,
                    R.string.tips_online_device_local
            };

    private int mOfflineType = ONLINE_STATUS_OFFLINE;

    private ImageView mOfflineImageView;
    private TextView mMessageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_device);
        // A recreated activity uses its saved state instead of the launching intent; an intent
        // without the extra means offline.
        if (savedInstanceState != null) {
            mOfflineType = savedInstanceState.getInt(EXTRA_ONLINE_STATUS);
        } else {
            mOfflineType = getIntent().getIntExtra(EXTRA_ONLINE_STATUS, ONLINE_STATUS_OFFLINE);
        }
        mOfflineImageView = (ImageView) findViewById(R.id.imageView_offline_device);
        mMessageTextView = (TextView) findViewById(R.id.textView_message);
        showOfflineInfo(mOfflineType);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_ONLINE_STATUS, mOfflineType);
    }

    private void showOfflineInfo(int offlineType) {
        // Any value outside 0 to 2, such as 5 or -1, is shown as offline, so both array lookups
        // stay in range.
        if (offlineType < ONLINE_STATUS_OFFLINE || offlineType > ONLINE_STATUS_ONLINE_LOCAL) {
            offlineType = ONLINE_STATUS_OFFLINE;
        }
        setTitle(TITLE_TEXT_RESOURCES[offlineType]);
        // The drawable's level is set to the same state index, from 0 to 2.
        mOfflineImageView.setImageLevel(offlineType);
        mMessageTextView.setText(MESSAGE_TEXT_RESOURCES[offlineType]);
    }
}
