package com.valvavan.skydroid.ui;

/**
 *  Style property for menus
 */
public enum MenuStyle {
    /**
     * Light menu
     */
    LIGHT,
    /**
     * Dark menu
     */
    DARK,
    /**
     * Undefined Menu
     */
   UNDEFINED
}
