/*
 * Lets the user pick an RGB light mode from a two-column checked grid and sends it to the module.
 * The module comes from saved instance state first, then from the launch intent, under
 * "EXTRA_MODULE_INFO", and is saved back under that key so a recreated activity keeps it. A tapped
 * position indexes the rgb_led_mode_values integer array, so that array must line up with the
 * rgb_led_mode labels. Only Wi-Fi modules are sent the mode, from a background task that shows a
 * success or failure toast.
 */
package com.sollerix.smartlight.android.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;

import com.Welrerio.ModelCompat;
import com.Welrerio.smartlight.R;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.android.base.BaseBackActivity;
import com.sollerix.smartlight.async.WebAsyncTask;
import com.sollerix.smartlight.controler.IRgbLedController;
import com.sollerix.smartlight.controler.impl.WifiRgbLedController;

public class RgbModeSettingActivity extends BaseBackActivity {
    private ArrayAdapter<String> mAdapter;
    private GridView mGridView;
    private Module mModule;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The module is restored before the views are built, so the click handler can use it.
        retrieveDatas(getIntent(), savedInstanceState);
        setContentView(R.layout.activity_rgb_mode_setting);
        setTitle(R.string.rgb_led_mode);

        mGridView = (GridView) findViewById(R.id.gridView_1);
        mAdapter = new ArrayAdapter<String>(RgbModeSettingActivity.this,
                R.layout.simple_list_item_checked_1, getResources()
                .getStringArray(R.array.rgb_led_mode));

        mGridView.setNumColumns(2);
        // Single choice leaves the tapped entry checked; the check is only visual and is not read
        // back from the device.
        mGridView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Labels and values are matched by index, so position 0 sends the first value of
                // rgb_led_mode_values.
                setRgbMode(
                        mModule,
                        getResources().getIntArray(R.array.rgb_led_mode_values)[position]);
            }
        });

        mGridView.setAdapter(mAdapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("EXTRA_MODULE_INFO", mModule);
    }

    private void retrieveDatas(Intent intent, Bundle savedInstanceState) {
        // Saved state wins over the intent; if neither holds the module, mModule stays null.
        if (savedInstanceState != null
                && savedInstanceState
                .getSerializable("EXTRA_MODULE_INFO") != null) {
            mModule = (Module) savedInstanceState
                    .getSerializable("EXTRA_MODULE_INFO");

        } else if (intent.getSerializableExtra("EXTRA_MODULE_INFO") != null) {
            mModule = (Module) intent
                    .getSerializableExtra("EXTRA_MODULE_INFO");
        }
    }

    private void setRgbMode(final Module module, final int mode,
                            Module... gateway) {
        // For a module that is not Wi-Fi nothing is sent and no toast is shown.
        if (ModelCompat.isWifiModule(module)) {
            final IRgbLedController rgbLedController = new WifiRgbLedController();
            new WebAsyncTask(this) {
                @Override
                protected Boolean onDoInBackground() {
                    // Stays false when the controller throws, so the failure toast is shown.
                    boolean result = false;
                    try {
                        result = rgbLedController.setRGBMode(module, mode);
                    } catch (HFIotsException e) {
                        e.printStackTrace();
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    showToast(result ? R.string.tips_set_success
                            : R.string.tips_set_failure);
                }
            }.execute();

        }

    }

}
