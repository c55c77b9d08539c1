/*
 * Panel that slides up from below the screen to show a document's metadata and lets the user
 * rename it, pick a new date and, for images and movies, pick a new location shown on a lite map.
 * bindDocument fills the rows, show registers for offline events and animates in, and the map is
 * built only once the slide ends. Edits wait in the filename field, selectedPlace and dateTaken
 * until hide calls saveChanges, which sends every changed key in one background
 * UpdateMetadataTask. Offline events hide the edit buttons and the map until the network returns.
 */
package com.valvavan.skydroid.preview.md;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.collect.Maps;
import com.valvavan.skydroid.AbstractSkydroidActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.FileEditActionsAnalyticsEvent;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.DocumentItemHelper;
import com.valvavan.skydroid.events.NetworkOfflineEvent;
import com.valvavan.skydroid.events.SkydroidEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.manager.UpMultiChoiceManager;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.ui.UpEditText;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.interpolator.EaseInOutInterpolator;
import com.valvavan.skydroid.ui.view.DateTimeController;
import com.valvavan.skydroid.ui.view.UpActionBarCustomView;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.TypeFaces;
import com.valvavan.skydroid.util.ViewHolderUtil;
import com.valvavan.skydroid.util.imageloader.KeyboardHelper;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.UpLog;

import java.util.Date;
import java.util.Map;

import valvavan.activityfeed.ActivityContext;
import valvavan.fodos.TypeCategory;
import valvavan.hapi.queries.MetadataKey;

public class DocumentDetailsView extends FrameLayout {
    private static final String logTag = "DocumentDetailsView";
    /**
     * Request code passed when launching the location picker; the result listener ignores results
     * that carry any other code.
     */
    private static final int REQUEST_CODE_PLACE_AUTOCOMPLETE = 411;
    /**
     * Maximum characters kept from each coordinate's string form when it is shown in
     * locationField.
     */
    private static final int MAX_COORD_LENGTH = 7;

    private final UpEditText filenameField;
    private final ImageView editNameButton;
    private final MetadataRowView titleRow;
    private final MetadataRowView dateRow;
    private final MetadataRowView cameraRow;
    private final MetadataRowView resolutionRow;
    private final MetadataRowView typeRow;
    private final MetadataRowView fileSizeRow;
    private final MetadataRowView durationRow;
    private final UpTextView locationHeader;
    private final View locationContainer;
    private final UpTextView locationField;
    private final View editLocationButton;
    private final UpActionBarCustomView actionBar;

    private DocumentItem documentItem;
    private CategoryGroup categoryGroup;
    /**
     * Null until a pick succeeds; bindDocument resets it, so a pick never carries over to another
     * document.
     */
    private Place selectedPlace; // place (location) selected by user for metadata update

    /**
     * Also reset by bindDocument; while null, the document's own display date is shown and nothing
     * date-related is saved.
     */
    private Date dateTaken; // date taken by user for metadata update

    /**
     * Set by show and cleared at the start of hide, before the slide-out finishes, so isShowing is
     * already false while the view is still animating away.
     */
    private boolean shown;

    /**
     * googleMap and mapFragment stay null until showMap builds a map, and hideMap sets both back
     * to null.
     */
    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;

    /**
     * Handles NetworkOfflineEvent
     */
    private final SkydroidEventListener<NetworkOfflineEvent> networkListener = new SkydroidEventListener<NetworkOfflineEvent>() {
        @Override
        public void onEvent(NetworkOfflineEvent event) {
            // An offline event turns name, date and location editing off and hides the map; an
            // event with getOffline false turns them back on. The listener only receives events
            // between show and hide.
            handleOfflineEvent(event);
        }

        /**
         * handle NetworkOfflineEvent
         *
         * @param event the event to handle
         */
        public void handleOfflineEvent(final NetworkOfflineEvent event) {
            // when the network goes away disable editing
            updateEditMode(event.getOffline());
        }
    };

    /**
     * map ready callback
     */
    private OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(final GoogleMap map) {
            // The map is kept so later calls to updateMapMarker can redraw it instead of building
            // a new fragment.
            googleMap = map;
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Tapping anywhere on the lite map opens an external map app rather than
                    // panning the embedded map.
                    openMapApp();
                }
            });
            // Places the first marker; showMap only requests a map when hasLocation is true, so
            // getCurrentGps has a value here.
            updateMapMarker();
        }
    };

    public DocumentDetailsView(Context context) {
        this(context, null);
    }

    public DocumentDetailsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DocumentDetailsView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflates the layout directly into this FrameLayout, so every findViewById below looks in
        // that layout.
        inflate(context, R.layout.view_document_details, this);

        filenameField = (UpEditText) findViewById(R.id.filenameField);
        // The field starts disabled and the focus listener enables it only while it holds focus,
        // so the name reads as plain text until the edit button is pressed.
        filenameField.setEnabled(false);
        filenameField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                filenameField.setEnabled(hasFocus);
            }
        });

        editNameButton = (ImageView) findViewById(R.id.editNameMetadataButton);
        editNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fake out the clear of focus and set of focus to enable editing and get cursor pos
                filenameField.clearFocus();
                filenameField.requestFocus();
                KeyboardHelper.showKeyboard(getContext(), filenameField);
            }
        });

        titleRow = (MetadataRowView) findViewById(R.id.titleMetadataField);
        // Hidden by default; bindDocument shows it only when the content title differs from the
        // filename.
        titleRow.setVisibility(View.GONE);
        dateRow = (MetadataRowView) findViewById(R.id.editableDateMetadataField);
        // The date row's edit button opens the date and time picker; the picked value is kept in
        // dateTaken until the next save.
        dateRow.setEditMetadataButton(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pickDateTime();
            }
        });
        cameraRow = (MetadataRowView) findViewById(R.id.cameraMetadataField);
        resolutionRow = (MetadataRowView) findViewById(R.id.resolutionMetadataField);
        typeRow = (MetadataRowView) findViewById(R.id.typeMetadataField);
        fileSizeRow = (MetadataRowView) findViewById(R.id.fileSizeMetadataField);
        durationRow = (MetadataRowView) findViewById(R.id.durationMetadataField);
        locationHeader = (UpTextView) findViewById(R.id.editableLocationMetadataHeader);
        locationContainer = findViewById(R.id.editableLocationMetadata);
        locationField = (UpTextView) findViewById(R.id.editableLocationMetadataField);
        editLocationButton = findViewById(R.id.editLocationMetadataButton);

        // Both headers are re-set through setTinyText using the text the layout already gave them.
        UpTextView filenameHeader = (UpTextView) findViewById(R.id.filenameHeader);
        filenameHeader.setTinyText(filenameHeader.getText().toString());
        UpTextView metadataHeader = (UpTextView) findViewById(R.id.metadataHeader);
        metadataHeader.setTinyText(metadataHeader.getText().toString());

        // The action bar is built in code and added after the inflated layout, so in this
        // FrameLayout it is drawn above the content.
        actionBar = new UpActionBarCustomView(context, new UpMultiChoiceManager(context));
        actionBar.setActionButtonOption(0);
        actionBar.setBackground(getResources().getDrawable(R.drawable.floating_header_bg));
        actionBar.setIcon(UpActionBarCustomView.ArrowGlyph.GONE);
        actionBar.setText(context.getString(R.string.menu_done));
        actionBar.setOnTitleClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing false makes the Done button go through saveChanges, so pending edits are
                // sent before the view slides away.
                hide(false);
            }
        });
        addView(actionBar, new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.up)));

        setBackgroundColor(getResources().getColor(R.color.light_gray));

        // Bottom padding is added only when the software navigation bar sits at the bottom, and
        // top padding always equals the status bar height, so content is not drawn under either
        // bar.
        int bottomPadding = 0;
        if (DisplayHelper.getInstance().getSoftwareNavLocation(context) == DisplayHelper.SoftwareNavLocation.BOTTOM) {
            bottomPadding = DisplayHelper.getInstance().getNavigationBarHeight(context);
        }
        setPadding(0, DisplayHelper.getInstance().getStatusBarHeight(context), 0, bottomPadding);
    }

    /**
     * Fills every row for the given document and clears any pending place or date edit; show calls
     * it each time the view opens.
     */
    public void bindDocument(DocumentItem file, CategoryGroup categoryGroup) {
        documentItem = file;
        this.categoryGroup = categoryGroup;
        selectedPlace = null;
        dateTaken = null;

        filenameField.setText(file.getFilenameNoExtension());

        // The title row appears only when the content title differs from the filename without its
        // extension, so a title equal to the filename is not shown twice.
        if (!file.getFilenameNoExtension().equals(file.getContentTitle())) {
            titleRow.setVisibility(View.VISIBLE);
            titleRow.setHeaderAndValue(R.string.single_file_title_header, file.getContentTitle());
        } else {
            titleRow.setVisibility(View.GONE);
        }

        typeRow.setHeaderAndValue(R.string.single_file_md_type_header, file.getFileTypeString());

        fileSizeRow.getHeaderTextField().setText(R.string.single_file_filesize_header);
        // The size is formatted by DocumentItemHelper and written with the trailing-small style
        // used for the date value too.
        TypeFaces.setTrailingSmall(fileSizeRow.getValueTextField(), DocumentItemHelper.sizeToNiceString(file.getPayloadSize()));

        refreshDateText();

        // Images and movies get a date-taken header, the editable location block, camera and
        // resolution; every other category gets a date-modified header with those rows hidden.
        switch (file.getTypeCategory()) {
            case IMAGE:
            case MOVIE:
                dateRow.getHeaderTextField().setText(R.string.single_file_date_taken_header);
                // setupEditableMetadata also wires the location edit button to the place picker.
                setupEditableMetadata(file);
                cameraRow.setHeaderAndValue(R.string.single_file_camera_header, file.getCameraMakeModel());
                cameraRow.setVisibility(View.VISIBLE);
                resolutionRow.setHeaderAndValue(R.string.single_file_resolution_header, file.getNiceResolution());
                resolutionRow.setVisibility(View.VISIBLE);
                break;

            default:
                dateRow.getHeaderTextField().setText(R.string.single_file_date_mod_header);
                locationHeader.setVisibility(View.GONE);
                locationContainer.setVisibility(View.GONE);
                cameraRow.setVisibility(View.GONE);
                resolutionRow.setVisibility(View.GONE);
                durationRow.setVisibility(View.GONE);
                break;
        }

        // The duration row is set only for movies; images reach here with it still in its previous
        // state, so it is hidden explicitly.
        if (file.getTypeCategory() == TypeCategory.MOVIE) {
            durationRow.getHeaderTextField().setText(R.string.single_file_duration_header);
            ViewHolderUtil.setDurationLabel(getContext(), durationRow.getValueTextField(), file);
            durationRow.setVisibility(View.VISIBLE);
        } else {
            durationRow.setVisibility(View.GONE);
        }
    }

    /**
     * Show the location of the document. The text field will be populated with the address
     * if there is a corresponding address; otherwise, will be set to "unknown location"
     *
     * @param documentItem - document to check location for
     * @param locationField - TextView to show the location in
     */
    private void showLocation(DocumentItem documentItem, UpTextView locationField) {
        // Falls back to the unknown-location string when the document has no readable address.
        String location = documentItem.getNiceLocation();

        if (location == null) {
            location = getContext().getString(R.string.unknown_location);
        }
        locationField.setText(location);
        locationField.setVisibility(View.VISIBLE);
    }

    public void show(final DocumentItem file, CategoryGroup categoryGroup) {
        // Binding comes first so the rows hold the new document's values before the panel becomes
        // visible.
        bindDocument(file, categoryGroup);

        shown = true;

        // The starting edit state comes from current connectivity, because the offline listener
        // only reacts to changes after it is registered.
        updateEditState(!NetworkStateReceiver.isNetworkConnected(getContext()));

        // Registered here and unregistered in hide; the action bar keeps its own network listener
        // on the same schedule.
        SkydroidEventBus.getInstance().register(networkListener, NetworkOfflineEvent.class);
        actionBar.registerNetworkListener();

        // Slides the view from one screen height below its position up to 0 over 350 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, DisplayHelper.getInstance().getScreenSize(getContext()).y, 0);
        animator.setInterpolator(new EaseInOutInterpolator());
        animator.setDuration(350);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The view becomes visible only when the slide starts, so it never flashes at its
                // resting position.
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The map is added only after the slide ends, so no fragment is created while the
                // view is still moving.
                showMap();
            }
        });
        animator.start();
    }

    /**
     * Hide the metadata details view
     *
     * @param ignoreChanges - hide the view even when the changes could not be saved
     * @return true if metadata are hidden, false otherwise
     */
    public boolean hide(final boolean ignoreChanges) {
        // Continues when saveChanges reports success or when ignoreChanges is set; otherwise the
        // view stays up and false is returned.
        if (!saveChanges() && !ignoreChanges) {
            return false;
        }

        // Cleared before the animation, so a second hide during the slide runs the whole sequence
        // again.
        shown = false;

        // Unregistering stops offline events from toggling the edit buttons and the map while the
        // view is hidden.
        SkydroidEventBus.getInstance().unregister(networkListener, NetworkOfflineEvent.class);
        actionBar.unregisterNetworkListener();
        KeyboardHelper.hideKeyboard(this);

        // With only an end value, the slide runs from the current translation down to one screen
        // height.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, DisplayHelper.getInstance().getScreenSize(getContext()).y);
        animator.setInterpolator(new EaseInOutInterpolator());
        animator.setDuration(350);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is set to GONE and the map is released only once the view is off
                // screen.
                setVisibility(View.GONE);
                hideMap();
            }
        });
        animator.start();
        return true;
    }

    /**
     * Used for network events; unlike updateEditState alone, it also shows or hides the location
     * button and the map.
     */
    private void updateEditMode(boolean networkOffline) {
        updateEditState(networkOffline);
        setLocationEditable(networkOffline);
    }

    private void updateEditState(boolean networkOffline) {
        final boolean editMode = !networkOffline;
        // INVISIBLE rather than GONE keeps the buttons' space, so the rows do not shift when
        // connectivity changes.
        editNameButton.setVisibility(editMode ? VISIBLE : INVISIBLE);
        dateRow.getEditMetadataButton().setVisibility(editMode ? VISIBLE : INVISIBLE);
        // The action bar gets the same offline flag, so it can show the offline state beside the
        // disabled edits.
        actionBar.setOfflineMode(networkOffline);
    }

    /**
     * Save changes to the doc
     *
     * @return true so that the view can be hidden
     */
    public boolean saveChanges() {
        // sanity check to avoid a NPE
        if (documentItem == null) {
            // return true so that the hide call actually happens
            return true;
        }

        Editable newFilenameString = filenameField.getText();
        // Compares against the name without its extension, since the field never shows the
        // extension.
        boolean filenameChanged = !documentItem.getFilenameNoExtension().equals(newFilenameString.toString());
        
        // A cleared field is treated as no change: with the stored name IMG_1 and an empty field,
        // filenameChanged starts true and is reset here, so no rename is sent.
        if (TextUtils.isEmpty(newFilenameString) && filenameChanged) {
            filenameChanged = false;
        }

        Map<MetadataKey, Object> changeMap = Maps.newHashMap();

        if (filenameChanged) {
            // The extension is re-attached for the server; for a field holding Beach, the value is
            // Beach followed by getExtension(), or just Beach when that is null.
            changeMap.put(MetadataKey.FILENAME,
                    newFilenameString.toString() + (documentItem.getExtension() != null ? documentItem.getExtension() : ""));
        }

        // Latitude and longitude always travel together, both taken from the picked place.
        if (selectedPlace != null) {
            changeMap.put(MetadataKey.GPS_LATITUDE, selectedPlace.getLatLng().latitude);
            changeMap.put(MetadataKey.GPS_LONGITUDE, selectedPlace.getLatLng().longitude);
        }

        // The picked date is sent under the local client date key.
        if (dateTaken != null) {
            changeMap.put(MetadataKey.DATE_CLIENT_LOCAL, dateTaken);
        }

        // All changed keys go out in one task on the background executor; with nothing changed, no
        // task is started.
        if (changeMap.size() > 0) {
            new UpdateMetadataTask(documentItem, categoryGroup, changeMap).executeOnExecutor(SkydroidExecutors.getBackgroundExecutor());
            return true;
        }
        return true;
    }

    public boolean isShowing() {
        return shown;
    }

    // ------ metadata edit methods

    /**
     * set up location metadata value/button on the UI
     *
     * The editableLocationButton will bring up a location picker for the user to choose
     * a new location of a picture/video.
     *
     * @param file - file whose location metadata might be updated
     */
    private void setupEditableMetadata(final DocumentItem file) {
        // Re-applies the tiny header style each time an image or movie is bound.
        locationHeader.setTinyText(locationHeader.getText().toString());
        locationHeader.setVisibility(View.VISIBLE);

        locationContainer.setVisibility(View.VISIBLE);
        showLocation(file, locationField);

        final Context context = getContext();
        // The picker needs the activity's result-listener API, so for any other context the
        // location block is shown but the edit button gets no click listener.
        if (context instanceof AbstractSkydroidActivity) {
            final AbstractSkydroidActivity activity = (AbstractSkydroidActivity) context;

            // Choose a location by clicking on the map
            final Intent intent = buildPlacePickerIntent(activity);
            
            // Without Play Services there is no picker intent, so a toast is shown and the button
            // stays unwired for this document.
            if (intent == null) {
                // failed to get the place picker the can show the activity
                UpLog.warn(logTag, "unable to edit location metadata");
                Toast.makeText(getContext(), R.string.absence_google_play_services_error_msg,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // Each bind of an image or movie replaces this listener, so it always refers to the
            // intent built for the latest bind.
            editLocationButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivityForResultWithListener(new AbstractSkydroidActivity.ActivityResultListener() {
                        @Override
                        public void onResult(int requestCode, int resultCode, Intent intent) {
                            UpLog.debug(logTag, "onActivityResult, requestCode [" + requestCode + "], resultCode"
                                    + " [" + resultCode + "], intent [" + intent + "]");
                            // The listener is shared with other activity results, so anything
                            // without this request code is ignored.
                            if (requestCode == REQUEST_CODE_PLACE_AUTOCOMPLETE) {
                                if (resultCode == Activity.RESULT_OK) {
                                    // The picked place reads its data through PlaceAutocomplete
                                    // using the result intent.
                                    Place place = PlaceAutocomplete.getPlace(context, intent);

                                    UpLog.debug(logTag, "Place.name: " + place.getName());
                                    UpLog.debug(logTag, "Place.address: " + place.getAddress());

                                    // Held until saveChanges; until then the location shown and
                                    // the map marker come from this place, not from the document.
                                    selectedPlace = place;
                                    // Shows truncated coordinates rather than the address; see
                                    // formatCoordinates for an example.
                                    locationField.setText(formatCoordinates(place.getLatLng()));

                                    // Moves the marker to the picked place, or builds the map
                                    // first when there is none yet.
                                    updateMapMarker();
                                } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                                    com.google.android.gms.common.api.Status status = PlaceAutocomplete
                                            .getStatus(context,
                                                    intent);
                                    UpLog.warn(logTag, "Error code [" + status.getStatusCode() + "]");
                                    // The error toast includes the Play Services status code in
                                    // its message.
                                    Toast.makeText(getContext(), context.getResources().getString(R.string.google_play_services_error_msg,
                                            status.getStatusCode()),
                                            Toast.LENGTH_SHORT).show();
                                } else if (resultCode == Activity.RESULT_CANCELED) {
                                    // The user canceled the operation.
                                    UpLog.debug(logTag, "The user canceled the operation");
                                }
                            }
                        }
                    }, intent, REQUEST_CODE_PLACE_AUTOCOMPLETE);
                }
            });
        }
    }

    /**
     * format an input GPS coordinate into a human friendly string
     *
     * @param latLng
     *            - input GPS coordinate
     * @return a coordinate that returns latitude, longitude
     */
    private String formatCoordinates(LatLng latLng) {
        // Coordinates are cut, not rounded: 37.774929 becomes 37.7749 and -122.419416 becomes
        // -122.41, while a short form such as 0.0 is kept whole.
        String latitude = String.valueOf(latLng.latitude);
        // The shorter of the string's length and MAX_COORD_LENGTH is used so substring cannot run
        // past the end.
        int endIndexLatitude = latitude.length() < MAX_COORD_LENGTH ? latitude.length() : MAX_COORD_LENGTH;
        String longitude = String.valueOf(latLng.longitude);
        int endIndexLongitude = longitude.length() < MAX_COORD_LENGTH ? longitude.length() : MAX_COORD_LENGTH;
        return latitude.substring(0, endIndexLatitude) + ", " + longitude.substring(0, endIndexLongitude);
    }

    /**
     * check if there is a location for the currently selected document. The user might have selected a
     * place using the autocomplete feature or no place has been selected but the current image
     * has an associated location
     *
     * @return true if there's a is a current location
     */
    private boolean hasLocation() {
        // A picked place counts even when the document has no GPS, which is what lets the map
        // appear after the first pick.
        return documentItem.getGps() != null || selectedPlace != null;
    }

    /**
     * get current address
     *
     * @return the current address if it has been set via the autocomplete otherwise
     * the address for the current file
     */
    private String getCurrentAddress() {
        // Prefers the picked place's address, falling back to the document's readable location.
        return selectedPlace != null ? (String) selectedPlace.getAddress() : documentItem.getNiceLocation();
    }

    /**
     * get the current gps coordinates. If the user has selected a place via the autocomplete
     * get the GPS coordinates from the place; otherwise if the current file has map coordinates
     * use them.
     *
     * @return gps coordinates if the current user selected place is not null otherwise the
     * current file's gps
     */
    private LatLng getCurrentGps() {
        // Callers must check hasLocation first, since with no picked place this reads
        // documentItem.getGps() directly.
        return selectedPlace != null ?
                    selectedPlace.getLatLng() :
                        new LatLng(documentItem.getGps().getLatitude(),
                                documentItem.getGps().getLongitude());
    }

    /**
     * Returns null for any context that is not an AbstractSkydroidActivity; the map code then
     * skips every fragment step.
     */
    private AbstractSkydroidActivity getActivityContext() {
        Context context = getContext();
        if (context instanceof AbstractSkydroidActivity) {
            return (AbstractSkydroidActivity) context;
        }
        return null;
    }

    /**
     * Show a map for the selected user place
     */
    private void showMap() {
        // With no document GPS and no picked place, nothing is shown and the location field keeps
        // no click action.
        if (hasLocation()) {
            // The location text opens the external map app, just like a tap on the map itself.
            locationField.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMapApp();
                }
            });
            // get the GoogleMap on screen
            if (googleMap == null) {
                AbstractSkydroidActivity activity = getActivityContext();
                if (activity != null) {
                    // The holder is shown before the fragment is placed into it.
                    findViewById(R.id.map_holder).setVisibility(VISIBLE);
                    // Lite mode draws a static map image, which suits this small preview whose
                    // taps leave for another app.
                    GoogleMapOptions options = new GoogleMapOptions();
                    options.mapType(GoogleMap.MAP_TYPE_NORMAL)
                            .liteMode(true);
                    mapFragment = SupportMapFragment.newInstance(options);
                    // commitAllowingStateLoss lets the commit go ahead even if the activity has
                    // already saved its state, which a plain commit would reject with an
                    // exception.
                    activity.getSupportFragmentManager().beginTransaction()
                            .replace(
                                    R.id.map_holder,
                                    mapFragment)
                            .commitAllowingStateLoss();
                    // The map arrives later through mapReadyCallback, which stores it and draws
                    // the marker.
                    mapFragment.getMapAsync(mapReadyCallback);
                }
            } else {
                // A map already exists, so only the marker and the camera move.
                updateMapMarker();
            }
        }
    }

    private void hideMap() {
        // Does nothing when no map was ever requested.
        if (mapFragment != null) {
            locationField.setOnClickListener(null);
            if (getActivityContext() != null) {
                findViewById(R.id.map_holder).setVisibility(GONE);
                // Only the references are cleared; the next showMap replaces the fragment in the
                // holder with a new one.
                mapFragment = null;
                googleMap = null;
            }
        }
    }

    private void updateMapMarker() {
        // With no map yet, showMap starts building one, and its ready callback returns here to
        // draw the marker.
        if (googleMap == null) {
            // just try to show a map for now
            showMap();
        } else {
            LatLng latLng = getCurrentGps();
            // Clearing first keeps a single marker, replacing any from an earlier pick.
            googleMap.clear();
            googleMap.addMarker(new MarkerOptions().position(latLng).title(getCurrentAddress()));
            // Centres the camera on the marker at zoom level 12 without animating.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            latLng,
                            12.0f));
        }
    }

    private void setLocationEditable(boolean offline) {
        // The edit button hides when offline, and the map is hidden with it.
        editLocationButton.setVisibility(offline ? INVISIBLE : VISIBLE);
        // hide map if offline
        if (offline) {
            // hideMap releases the fragment, so coming back online builds a fresh map through
            // showMap.
            hideMap();
        } else {
            showMap();
        }
    }

    /**
     * Builds an autocomplete intent with a fixed type filter; it returns null when Play Services
     * is missing or needs repair.
     */
    private Intent buildPlaceIntent(Activity activity) {
        AutocompleteFilter autocompleteFilter = new AutocompleteFilter.Builder()
                .setTypeFilter(5)
                .build();
        Intent intent = null;
        try {
            intent = new PlaceAutocomplete.IntentBuilder(2)
                    .setFilter(autocompleteFilter)
                    .build(activity);
        } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
            // no intent without play services; callers handle null
        } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
            // no intent without play services; callers handle null
        }
        return intent;
    }

    /**
     * Builds the place-picker intent used by the location edit button; it returns null when Play
     * Services is missing or needs repair.
     */
    private Intent buildPlacePickerIntent(Activity activity) {
        Intent intent = null;
        PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
        try {
            intent = intentBuilder.build(activity);
        } catch (GooglePlayServicesRepairableException e) {
            // no intent without play services; callers handle null
        } catch (GooglePlayServicesNotAvailableException e) {
            // no intent without play services; callers handle null
        }
        return intent;
    }

    /**
     * user clicked on a map location such as a Place or a map, open up a view in the
     * user's default map app to show the location the user clicked
     */
    private void openMapApp() {
        // Uses the picked place when there is one, otherwise the document's GPS, so callers must
        // ensure hasLocation first.
        LatLng latLng = getCurrentGps();
        double latitude = latLng.latitude;
        double longitude = latLng.longitude;
        String label = getCurrentAddress();
        // Builds a geo URI that queries a point with a label, for example
        // geo:0,0?q=37.7749,-122.4194(Home).
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" +
                latitude + "," + longitude + "(" + label + ")"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // see if we can open a map app
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            // resolveActivity is checked first, so a device with no map app only logs a warning
            // instead of throwing.
            getContext().startActivity(intent);
        } else {
            UpLog.warn(logTag, "not able to open a map");
        }
    }

    /**
     * refresh the "date taken" value
     */
    private void refreshDateText() {
        // Shows the picked date when there is one, otherwise the document's display date.
        String value = DocumentItemHelper.dateTimeToNiceString(getDateTaken(), true, false);
        TypeFaces.setTrailingSmall(dateRow.getValueTextField(), value);
    }

    private Date getDateTaken() {
        // Once a date is picked, it wins over the document's date until the next bindDocument.
        return dateTaken == null ? documentItem.getDateForDisplay() : dateTaken;
    }

    private void pickDateTime() {
        // The cast requires the view to live in an AppCompatActivity; the picker starts on the
        // date currently displayed.
        new DateTimeController((AppCompatActivity) getContext(), getDateTaken(), new DateTimeController.DateSetterInterface() {

            @Override
            public void onDateSet(Date date) {
                UpLog.debug(logTag, "new date and time has been selected [" + date + "]");
                // Only stored and displayed here; the server sees it when saveChanges runs on
                // hide.
                dateTaken = date;
                refreshDateText();
            }

            @Override
            public void onCancel() {
                // Cancelling leaves dateTaken and the displayed date as they were.
                return;
            }
        }).show();
    }

    /**
     * Update a set of metadata for a document
     */
    private static final class UpdateMetadataTask extends SkydroidAsyncTask<Void, Void, Void> {

        /**
         * Fields are captured at creation, so the task saves the document and edits from the
         * moment of the save even if the view is rebound meanwhile.
         */
        private final DocumentItem document;
        private final CategoryGroup group;
        private Map<MetadataKey, Object> metadata;

        @Override
        protected Void doInBackgroundWithValvavan(SkydroidValvavan valvavan,
                Void... params) {
            // Delegates to saveMetadata with the session object SkydroidAsyncTask supplies.
            return saveMetadata(valvavan, params);
        }

        /**
         * generic metadata update
         *
         * @param document - document to associate with metadata update
         * @param categoryGroup - category group to associate with metadata update
         * @param metadata - set of metadata to update
         */
        public UpdateMetadataTask(final DocumentItem document, final CategoryGroup categoryGroup,
                                  Map<MetadataKey, Object> metadata) {
            super();
            this.document = document;
            this.group = categoryGroup;
            this.metadata = metadata;
        }

        protected Void saveMetadata(SkydroidValvavan valvavan, Void... ignore) {
            // The activity context is built for the document's file category.
            ActivityContext.FileCategory fileCategory = ActivityContext.toFileCategory(document.getTypeCategory());
            ActivityContext context = valvavan.getSession().getActivityContextFactory()
                .createContext(fileCategory);

            // All keys in the map are sent in a single update for the document and its view id.
            valvavan.getOperationsManager().updateDocumentMetadata(
                    metadata,
                    document.getUpDocument(),
                    document.getViewId(),
                    context);

            // After the update call, an analytics event is logged with the source taken from the
            // category group.
            FileEditActionsAnalyticsEvent.logFileMetadataEdited(document,
                    AbstractAnalyticsEvent.Source.fromCategoryGroup(group),
                    FileEditActionsAnalyticsEvent.FileEditAttribute.FILENAME);
            // Produces no result, so nothing is handed back to the view when the task finishes.
            return null;
        }

    }
}
