/*
 * Builds a debug screen whose button, from its third press on, schedules an uncaught
 * RuntimeException on the main thread two seconds later. The count in clickCount lasts as long as
 * the fragment instance, so the toast shown depends on every earlier press. LogClickListener is a
 * separate click handler that runs a one-shot logcat dump and shows only the lines with a given
 * prefix in a TextView.
 */
package com.valvavan.skydroid.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valvavan.skydroid.R;
import com.valvavan.util.UpLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DebugFragment extends Fragment {
  private static final String logTag = "DebugFragment";

  /**
   * Counts presses of the throw button and is never reset, so after the second press every further
   * press schedules another throw.
   */
  private int clickCount = 0;

  /**
   * Inflates the debug screen and wires up the button that deliberately crashes the app.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated with a null parent, so layout parameters set on the layout's root element are not
    // applied.
    final View view = inflater.inflate(R.layout.debug_screen, null);
    view.findViewById(R.id.debugScreenThrowException).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(final View clickedView) {
        clickCount++;
        if (clickCount == 1)
          Toast.makeText(getActivity(), "Stop that", Toast.LENGTH_SHORT).show();
        else if (clickCount == 2)
          Toast.makeText(getActivity(), "Seriously...", Toast.LENGTH_SHORT).show();
        else if (clickCount > 2) {
          Toast.makeText(getActivity(), "Fine then.", Toast.LENGTH_SHORT).show();

          // Throw the exception 2 seconds later, posted on the root view.
          Runnable exceptionThrower = new Runnable() {
            @Override public void run() {
              throw new RuntimeException("Throw ALL the exceptions!");
            }
          };
          // Posting on the root view runs the runnable on the main thread, where an uncaught
          // exception ends the app process.
          view.postDelayed(exceptionThrower, 2000);
        }
      }
    });

    view.findViewById(R.id.logs).setVisibility(View.GONE);
    return view;
  }


  /**
   * Reads the logcat lines that begin with the given prefix and puts them in the given TextView.
   */
  private class LogClickListener implements View.OnClickListener {
    private TextView logView;
    private String filterPrefix;
    private String lineSeparator = System.getProperty("line.separator");

    public LogClickListener(TextView logView, String filterPrefix) {
      this.filterPrefix = filterPrefix;
      this.logView = logView;
    }

    public void onClick(View view) {
      try {
        Process process;
        // The -d flag makes logcat print the current buffer and exit, so the stream ends and
        // readLine eventually returns null, which ends the loop.
        process = Runtime.getRuntime().exec("logcat -d");
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        StringBuilder log = new StringBuilder();
        String line = bufferedReader.readLine();
        while (line != null) {
          // Lines that do not start with filterPrefix are dropped, and each kept line gets the
          // platform line separator, so the TextView shows one log line per row.
          if (line.startsWith(filterPrefix)) {
            log.append(line);
            log.append(lineSeparator);
          }

          line = bufferedReader.readLine();
        }

        logView.setText(log.toString());
      } catch (IOException ioException) {
        logView.setText("Could not retrieve logs");
        UpLog.debug(logTag, "Could not retrieve logs", ioException);
      }
    }
  }
}
