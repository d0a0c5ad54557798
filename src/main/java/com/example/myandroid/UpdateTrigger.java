package com.example.myandroid;

/**
 * Why a cell row was written; the constant's name is what the CSV "source" column shows.
 */
enum UpdateTrigger {
    NOREASON, RESUME, PAUSE, DESTROY, SAVE, EXIT, TOUCH, BASE, SSI, CELLINFO, DATA, GPS, NETWORK, WIFI, BLOW, VLOW,
    THIGH
}
