/*
 * Base for activities that host one main fragment in layout_container_main and keep a shared
 * action bar in step with it. Whenever the back stack changes or the activity resumes, the main
 * fragment's configurer is wrapped and attached to ActionBarService. Two local broadcasts are
 * handled only between onResume and onPause: a back-click broadcast runs onBackPressed, and an
 * update broadcast makes the service apply its state to the action_bar view.
 */
package com.elromex.live255.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.elromex.live255.R;
import com.elromex.live255.service.ActionBarService;

public abstract class BaseFragmentActivity extends FragmentActivity {

    private BroadcastReceiver mBackButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBackPressed();
        }
    };

    public void configureActionBar() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment mainFragment = fragmentManager
                .findFragmentById(R.id.layout_container_main);
        // When the container holds no fragment, nothing is attached and the service keeps whatever
        // configurer it had.
        if (mainFragment != null) {
            // The main fragment must implement the factory interface. Otherwise this cast throws
            // ClassCastException.
            ActionBarConfigurer.ActionBarConfigurerFactory factory = (ActionBarConfigurer.ActionBarConfigurerFactory) mainFragment;
            ActionBarConfigurer configurer = factory
                    .getActionBarConfigurer();
            ActionBarService.getInstance(this).attach(
                    new ActionBarConfigurerProxy(configurer));
        }
    }

    private BroadcastReceiver mActionBarService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            View actionBar = findViewById(R.id.action_bar);
            ActionBarService.getInstance(context).configureActionBar(actionBar);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_tab);
        // Subclasses add the first fragment here. Its action bar is attached and applied later, in
        // onResume.
        initializeStartingFragment();
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        configureActionBar();
                    }
                });
    }

    protected abstract void initializeStartingFragment();


    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume, so broadcasts sent while paused
        // are ignored.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mBackButtonReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mActionBarService);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mBackButtonReceiver,
                new IntentFilter(
                        "com.elromex.android.service.action_bar_back_clicked"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mActionBarService,
                new IntentFilter("com.elromex.android.service.action_bar_updated"));
        // Re-attaches the current fragment's configurer on every resume, because the service
        // instance may have been given another configurer meanwhile.
        configureActionBar();
        // Applies the state now as well, the same step mActionBarService takes on an update
        // broadcast.
        View actionBar = findViewById(R.id.action_bar);
        ActionBarService.getInstance(this).configureActionBar(actionBar);
    }
}
