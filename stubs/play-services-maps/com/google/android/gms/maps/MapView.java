/*
 * Stand-in for the Google Maps MapView (the renderer needs Google Play services, which a host
 * without them lacks): the map shows its markers as a list of their titles; tapping a marker opens
 * its info window below them, and tapping the window calls the map's info-window click listener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

public class MapView extends LinearLayout {

    private final GoogleMap map = new GoogleMap(this);
    private View infoWindow;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    void addPin(final Marker marker) {
        TextView pin = new TextView(getContext());
        pin.setText(marker.getTitle());
        pin.setPadding(24, 24, 24, 24);
        pin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoWindow(marker);
            }
        });
        addView(pin, infoWindow == null ? getChildCount() : getChildCount() - 1);
    }

    void clearPins() {
        removeAllViews();
        infoWindow = null;
    }

    private void showInfoWindow(final Marker marker) {
        View window = map.infoWindowAdapter == null ? null : map.infoWindowAdapter.getInfoWindow(marker);
        if (window == null && map.infoWindowAdapter != null) {
            window = map.infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            TextView text = new TextView(getContext());
            text.setText(marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        if (infoWindow != null) {
            removeView(infoWindow);
        }
        infoWindow = window;
        window.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map.infoWindowClickListener != null) {
                    map.infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        addView(window);
    }

    // The lifecycle calls have nothing to drive in a list of markers.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
