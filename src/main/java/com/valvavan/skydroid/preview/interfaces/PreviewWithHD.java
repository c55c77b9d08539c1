/*
 * Single callback a zoomable preview fires once its scale passes a threshold.
 */
package com.valvavan.skydroid.preview.interfaces;

public interface PreviewWithHD {
    void onHighDetailRequested();
}
