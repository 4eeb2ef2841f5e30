/*
 * Shows the preference screen inside an activity that talks to a bound service through the
 * inherited binder. bindSuccess calls finishedLoading when the binder's request counter is zero,
 * and finishedLoading places one LTSettingsFragment in content_frame and then asks the server for
 * the stored preferences. Service events arrive through the listener set up in the constructor and
 * are passed to that fragment, so initFragment has to run before an answer can reach the screen;
 * events that arrive while the fragment field is still null are dropped.
 */
package com.calsalio.locktalk.profile.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RelativeLayout;

import com.calsalio.android.object.AROAccountAction;
import com.calsalio.android.service.AROServiceListener;
import com.calsalio.locktalk.AROFragmentActivity;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.R;

public class LTSettingsActivity extends AROFragmentActivity {
  /**
   * Set only by initFragment and null until then, which is why the listener checks it before
   * passing anything on.
   */
  LTSettingsFragment             fragment;
  FragmentManager                fragmentManager;
  RelativeLayout                 rl_statusBar, rl_contentFrame;

  // ---------------------------------------------------------------------------

  public LTSettingsActivity() {

    // eventDispatch is inherited. This listener passes only preference reads and preference-change
    // answers to the fragment and ignores every other action type.
    eventDispatch = new AROServiceListener() {

      @Override
      public void newAccountAction( final AROAccountAction action, final long time ) {

        if ( fragment != null ) {

          // 8: preferences read
          if ( action.type == LTGlobalVariable.SERVER_EVENT_PREFS ) {
            fragment.receivedPref( action );
          }

          // 9 / 10: server answer to a preference change
          if ( action.type == LTGlobalVariable.SERVER_EVENT_PREFS_UPDATE_ACK ||
               action.type == LTGlobalVariable.SERVER_EVENT_PREFS_UPDATE_ERR ) {
            fragment.receivedServerPref( action );
          }
        }
      }
    };
  }

  // ---------------------------------------------------------------------------

  @Override
  protected void bindSuccess() {

    // With a counter above zero, neither the fragment nor the preference read is started here.
    if ( binder.getRequestCounter() == 0 ) finishedLoading();

    // Runs on each successful bind, so the status bar shows the binder's current connection state.
    LTGlobalVariable.setStatusBar( binder.getConnectionStatus(), rl_statusBar, rl_contentFrame );

  }

  // ---------------------------------------------------------------------------

  @Override
  protected void finishedLoading() {

    // The fragment is created before readPrefs is sent, because the answer is delivered through
    // the fragment field.
    initFragment();
    binder.AROServerConnection_readPrefs();
  }

  // ---------------------------------------------------------------------------

  @Override
  protected void onCreate( Bundle savedInstanceState ) {

    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_child );
    initActionBar();
    // These views are kept for bindSuccess, which passes them to setStatusBar.
    rl_statusBar = (RelativeLayout) findViewById( R.id.rl_status_bar );
    rl_contentFrame = (RelativeLayout) findViewById( R.id.content_frame );
  }

  // ---------------------------------------------------------------------------

  public void initFragment() {

    fragmentManager = getSupportFragmentManager();
    // Prevents stacking a second fragment in content_frame. When one is already there, the field
    // takes it.
    if ( fragmentManager.findFragmentById( R.id.content_frame ) == null ) {

      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragment = new LTSettingsFragment();
      fragmentTransaction.add( R.id.content_frame, fragment );
      fragmentTransaction.commit();
      // Applies the add now rather than on a later pass of the main loop, before readPrefs is
      // sent.
      fragmentManager.executePendingTransactions();

    } else
      fragment = (LTSettingsFragment) fragmentManager.findFragmentById( R.id.content_frame );
  }

  // ---------------------------------------------------------------------------

  public void initActionBar() {

    getActionBar().setIcon( R.drawable.icon_lock );
    getActionBar().setTitle( "Settings" );
    getActionBar().setDisplayHomeAsUpEnabled( true );
    getActionBar().setHomeButtonEnabled( true );
  }

  // ---------------------------------------------------------------------------
}
