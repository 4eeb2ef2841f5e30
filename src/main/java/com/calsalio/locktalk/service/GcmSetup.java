/*
 * Tests whether Google Play services is usable for the given activity and returns true only when
 * the check reports SUCCESS. For an error the user can resolve, it shows a custom dialog: the
 * update button fires the resolution intent, and the cancel button just closes the dialog. For any
 * other error it shows a toast and finishes the activity. Both failure paths return false. The
 * dialog is kept in the static field so that its click handlers can dismiss it.
 */
package com.calsalio.locktalk.service;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.calsalio.locktalk.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

// ---------------------------------------------------------------------------

public class GcmSetup {

  public static Dialog    firstDialog          = null;
  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1001;

  // checks whether device supports google_play_services
  public static boolean checkPlayServices( final Activity act ) {

    boolean supported = false;
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable( act );

    if ( resultCode == ConnectionResult.SUCCESS ) {

      supported = true;

    } else { //if the result code is not success

      // Recoverable errors are those the user can fix, for example by installing or updating the
      // services.
      if ( GooglePlayServicesUtil.isUserRecoverableError( resultCode ) ) {

        final PendingIntent pendingIntent = GooglePlayServicesUtil.getErrorPendingIntent(
            resultCode, act, PLAY_SERVICES_RESOLUTION_REQUEST );

        firstDialog = new Dialog( act );
        // The title is removed and the window background made transparent, so only the
        // dialog_gcm_alert layout is drawn.
        firstDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        firstDialog.getWindow().setBackgroundDrawable( new ColorDrawable( android.graphics.Color.TRANSPARENT ) );
        firstDialog.setContentView( R.layout.dialog_gcm_alert );
        Button update_button = (Button) firstDialog.findViewById( R.id.dialog_alert_update );
        Button cancel_button = (Button) firstDialog.findViewById( R.id.dialog_alert_cancel );

        update_button.setOnClickListener( new View.OnClickListener() {

          @Override
          public void onClick( View v ) {

            try {
              // The intent is sent with result code 0.
              pendingIntent.send( 0 );
            } catch ( PendingIntent.CanceledException e ) {
              // If the intent was cancelled, the failure is only logged and the dialog still
              // closes.
              e.printStackTrace();
            }
            firstDialog.dismiss();
          }
        } );

        cancel_button.setOnClickListener( new View.OnClickListener() {

          @Override
          public void onClick( View v ) {

            firstDialog.dismiss();
          }
        } );

        // show returns at once, so false is returned while the dialog is still open, and the
        // user's choice does not change the result.
        firstDialog.show();

      } else {

        Toast.makeText( act, "Push messages not supported on this device", Toast.LENGTH_LONG ).show();

        // The activity is finished here, so on this path the false return comes with act already
        // closing.
        act.finish();
      }
    }

    return supported;
  }

  // -------------------------------------------------------------------------------------
}
