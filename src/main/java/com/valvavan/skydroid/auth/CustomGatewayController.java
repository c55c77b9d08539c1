/*
 * Builds a dialog for choosing the gateway. A spinner lists three fixed presets, a Custom entry
 * filled from the last saved custom gateway or left blank, and the stored SKYLINE gateway when one
 * exists. Picking an entry copies its endpoint and version into two text fields, which can be
 * edited only for Custom. Set requires both fields to be non-empty, then saves the choice to
 * SkydroidSettings and notifies the listener. The dialog is added to the given parent and removes
 * itself from it when hidden.
 */
package com.valvavan.skydroid.auth;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.ui.UpEditText;
import com.valvavan.skydroid.ui.view.UpDialogView;
import com.valvavan.skydroid.util.imageloader.KeyboardHelper;

import java.util.ArrayList;
import java.util.List;

import valvavan.UpGateway;

public class CustomGatewayController {

  public interface Listener {
    /**
     * Listener receives callback here when user chooses gateway.
     */
    void onGatewaySelected(UpGateway gateway);
  }

  private final Listener listener;
  private final UpGateway gateway;
  /**
   * The settings singleton is taken once, at construction.
   */
  private SkydroidSettings settings = SkydroidSettings.getInstance();
  private Context context;

  private CustomGatewayController(Context context, Listener listener, UpGateway gateway) {
    this.context = context;
    this.listener = listener;
    this.gateway = gateway;
  }

  public static CustomGatewayController create(Context context, Listener listener, UpGateway gateway) {
    return new CustomGatewayController(context, listener, gateway);
  }

  public UpDialogView buildDialog(final ViewGroup parent) {

    final UpDialogView view = new UpDialogView(this.context);

    final UpEditText endpointInput = new UpEditText(this.context);
    endpointInput.setInputType(InputType.TYPE_CLASS_TEXT);
    endpointInput.setHint("i.e. http[s]://10.1.2.5:5000"); // Field as String instead of R.string.

    final UpEditText versionInput = new UpEditText(this.context);
    versionInput.setInputType(InputType.TYPE_CLASS_TEXT);
    versionInput.setHint("i.e. v8"); // Field as String instead of R.string.

    final Spinner spinner = new Spinner(this.context);
    List<GatewayItem> gatewayOptions = new ArrayList<>();
    gatewayOptions.add(new GatewayItem("Production", UpGateway.PRODUCTION));
    gatewayOptions.add(new GatewayItem("Staging", UpGateway.STAGING));
    gatewayOptions.add(new GatewayItem("AWS Staging", UpGateway.AWS_STAGING));
    // The blank fallback means the Custom entry is always listed and starts with empty fields.
    UpGateway recentCustomGateway = settings.loadGateway(SkydroidSettings.StoredGatewayType.LAST_CUSTOM);
    if (recentCustomGateway == null) {
      recentCustomGateway = new UpGateway("", "");
    }
    gatewayOptions.add(new GatewayItem("Custom", recentCustomGateway));
    final UpGateway skydroidGateway = settings.loadGateway(SkydroidSettings.StoredGatewayType.SKYLINE);
    if (skydroidGateway != null) {
      // A stored SKYLINE gateway is shown under its own name.
      gatewayOptions.add(new GatewayItem(skydroidGateway.getName(), skydroidGateway));
    }
    final ArrayAdapter<GatewayItem> gatewaySpinnerAdapter = new ArrayAdapter<>(this.context, android.R.layout.simple_spinner_item, gatewayOptions);
    gatewaySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(gatewaySpinnerAdapter);
    // Preselects the gateway passed to create. indexOfGateway falls back to position 0, the
    // Production entry, when nothing matches.
    spinner.setSelection(indexOfGateway(gatewaySpinnerAdapter, this.gateway));
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        final GatewayItem item = (GatewayItem) spinner.getSelectedItem();
        if (item != null) {
          // Custom is recognized only by its label, and that label also decides whether the two
          // fields can be edited.
          if ("Custom".equals(item.label)) {
            endpointInput.setEnabled(true);
            versionInput.setEnabled(true);
          } else {
            endpointInput.setEnabled(false);
            versionInput.setEnabled(false);
          }
          // Preset values are still copied into the disabled fields, so the user sees what will be
          // used.
          endpointInput.setText(item.gateway.getEndPoint());
          versionInput.setText(item.gateway.getServiceVersion());
        }
      }

      @Override
      public void onNothingSelected(final AdapterView<?> adapterView) {
        endpointInput.setText("");
        versionInput.setText("");
      }
    });

    view.addContentView(spinner);
    view.addContentView(endpointInput);
    view.addContentView(versionInput);
    view.setConfirmContent(
        "Set Custom Gateway", // Field as String instead of R.string.
        "Set parameters below for the selected gateway type", // Field as String instead of R.string.
        "Set", // Field as String instead of R.string.
        new View.OnClickListener() {
          @Override
          public void onClick(final View v) {
            final GatewayItem selectedItem = (GatewayItem) spinner.getSelectedItem();
            if (selectedItem == null) {
              return;
            }

            final String endPoint = endpointInput.getText().toString();
            final String version = versionInput.getText().toString();

            // The empty check applies to every entry, not only Custom.
            if (endPoint.isEmpty() || version.isEmpty()) {
              Toast.makeText(SkydroidApplication.getInstance(),
                  "Specify Custom Gateway's endpoint and version", // Field as String instead of R.string.
                  Toast.LENGTH_LONG).show();
              return;
            }

            final UpGateway gateway;
            if ("Custom".equals(selectedItem.label)) {
              // Custom builds a new gateway from the typed text. Other entries reuse the listed
              // gateway object unchanged.
              gateway = new UpGateway(endPoint, version, selectedItem.label);
            } else {
              gateway = selectedItem.gateway;
            }

            if ("Custom".equals(selectedItem.label)) {
              // LAST_CUSTOM is written only for Custom, and it is what pre-fills the Custom entry
              // the next time the dialog is built.
              settings.saveGateway(SkydroidSettings.StoredGatewayType.LAST_CUSTOM, gateway);
            }

            // SELECTED_CUSTOM is written for every confirmed choice, presets included.
            settings.saveGateway(SkydroidSettings.StoredGatewayType.SELECTED_CUSTOM, gateway);
            KeyboardHelper.hideKeyboard(parent);

            // The listener may be null, in which case only the settings change.
            if (listener != null) {
              listener.onGatewaySelected(gateway);
            }
          }
        }
    );
    parent.addView(view);
    // Removing the view on hide keeps dialogs from accumulating in the parent across repeated
    // builds.
    view.setOnHiddenCallback(new Runnable() {
      @Override
      public void run() {
        parent.removeView(view);
      }
    });

    view.show();

    return view;
  }

  private static int indexOfGateway(ArrayAdapter<GatewayItem> adapter, UpGateway gateway) {
    final int itemCount = adapter.getCount();
    for (int i = 0; i < itemCount; ++i) {
      final GatewayItem item = adapter.getItem(i);
      // Uses UpGateway.equals, so the first entry equal to the current gateway is selected.
      if (gateway.equals(item.gateway)) {
        return i;
      }
    }
    return 0;
  }

  private static class GatewayItem {

    final String label;
    final UpGateway gateway;

    GatewayItem(String label, UpGateway gateway) {
      this.label = label;
      this.gateway = gateway;
    }

    @Override
    public String toString() {
      // ArrayAdapter shows each item's toString, so the spinner rows display the label.
      return label;
    }
  }

}
