/*
 * Holds one switch for the push notification preference and keeps it in step with the server.
 * receivedPref applies the first preference read and hides the loader. Toggling the switch writes
 * the new value, hides the switch and shows a spinner. receivedServerPref then applies the
 * server's answer and shows the switch again. Values travel as JSON strings in which the key
 * pnSenderPreview holds "true" or "false". The activity calls both received methods, and act
 * supplies the binder used for writes.
 */
package com.calsalio.locktalk.profile.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.calsalio.android.object.AROAccountAction;
import com.calsalio.locktalk.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LTSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

  /**
   * Set in onAttach. Because of the cast there, any host other than LTSettingsActivity throws
   * ClassCastException.
   */
  LTSettingsActivity act;
  ProgressBar        pb_pushloadeer;
  Switch             sw_pushNotification;
  RelativeLayout     rl_loader;

  // ---------------------------------------------------------------------------

  @Override
  public void onAttach( Activity activity ) {

    super.onAttach( activity );
    act = (LTSettingsActivity) activity;

  }

  // ---------------------------------------------------------------------------

  @Override
  public void onCreate( Bundle savedInstanceState ) {

    super.onCreate( savedInstanceState );
  }

  // ---------------------------------------------------------------------------

  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

    // Inflate the layout for this fragment

    View view = inflater.inflate( R.layout.fragment_profile_settings, container, false );
    sw_pushNotification = (Switch) view.findViewById( R.id.push_notification_toggle );

    pb_pushloadeer = (ProgressBar) view.findViewById( R.id.pb_loading );

    rl_loader = (RelativeLayout) view.findViewById( R.id.loader_rl );
    // This needs act, which onAttach has set, since onAttach runs before onCreateView in the
    // fragment lifecycle.
    sw_pushNotification.setSwitchTextAppearance( act, R.style.SwitchTextAppearance );
    // From here on, every change of checked state calls onCheckedChanged and sends a write. That
    // includes changes made by setChecked in the received methods, not only taps by the user.
    sw_pushNotification.setOnCheckedChangeListener( this );
    // The spinner stays hidden until a write is sent.
    pb_pushloadeer.setVisibility( View.GONE );
    return view;

  }

  // ---------------------------------------------------------------------------

  public void receivedPref( AROAccountAction action ) {

    try {
      JSONObject mainObject = new JSONObject( action.message );
      // If the key is missing, the switch defaults to on. A value other than exactly "true" or
      // "false" leaves the switch as it was. For example, the message {"pnSenderPreview":"false"}
      // turns the switch off.
      if ( mainObject.has( "pnSenderPreview" ) ) {
        String pref = mainObject.getString( "pnSenderPreview" );
        if (pref.equals( "true" )) {
          sw_pushNotification.setChecked( true );
        } else if (pref.equals( "false" )) {
          sw_pushNotification.setChecked( false );
        }
      } else {
        sw_pushNotification.setChecked( true );
      }

    } catch ( JSONException e ) {
      // A malformed message is only logged, and the loader below is still hidden.
      e.printStackTrace();
    }
    rl_loader.setVisibility( View.GONE );
  }

  // ---------------------------------------------------------------------------

  public void receivedServerPref( AROAccountAction action ) {

    // The spinner is hidden first, so even an answer that cannot be parsed ends the waiting state.
    pb_pushloadeer.setVisibility( View.GONE );
    try {
      JSONObject mainObject = new JSONObject( action.message );
      // This path serves both the ack and the error event. Unlike receivedPref, a missing key
      // leaves the switch unchanged.
      if ( mainObject.has( "pnSenderPreview" ) ) {
        String pref = mainObject.getString( "pnSenderPreview" );
        if (pref.equals( "true" )) {
          sw_pushNotification.setChecked( true );
        } else if (pref.equals( "false" )) {
          sw_pushNotification.setChecked( false );
        }

      }

    } catch ( JSONException e ) {
      e.printStackTrace();
    }
    // Undoes the INVISIBLE set in onCheckedChanged.
    sw_pushNotification.setVisibility( View.VISIBLE );

  }

  // ---------------------------------------------------------------------------

  @Override
  public void onCheckedChanged( CompoundButton view, boolean isChecked ) {

    pb_pushloadeer.setVisibility( View.VISIBLE );
    try {
      // Checked sends {"pnSenderPreview":"true"} and unchecked sends {"pnSenderPreview":"false"}.
      // The value is a string, which matches what the received methods compare against.
      if (isChecked) {
        JSONObject jObject = new JSONObject();
        jObject.put( "pnSenderPreview", "true" );
        act.binder.AROServerConnection_writePrefs( jObject.toString() );

      } else {
        JSONObject jObject = new JSONObject();
        jObject.put( "pnSenderPreview", "false" );
        act.binder.AROServerConnection_writePrefs( jObject.toString() );
      }
    } catch ( JSONException e ) {
      e.printStackTrace();
    }
    // INVISIBLE rather than GONE keeps the switch's space in the layout while the write is
    // pending.
    sw_pushNotification.setVisibility( View.INVISIBLE );
  }

  // ---------------------------------------------------------------------------

}
