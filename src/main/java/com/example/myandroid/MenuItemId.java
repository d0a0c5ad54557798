package com.example.myandroid;

/**
 * Item ids of the code-built menu: fillMenu uses each constant's ordinal as the item id, and
 * onOptionsItemSelected maps the id back with fromId.
 */
enum MenuItemId {
    IEXIT, ISAVE, IVERSION, IAIRPLANE, IMAPVIEW, ISATELLITE, ICENTERVIEW, IDONTCENTER, ISMALLSTEP, ILARGESTEP,
    ISHORTTIME, ILONGTIME,
    /** Any id that is not one of the items above; it reaches the default branch. */
    UNKNOWN;

    static MenuItemId fromId(int id) {
        MenuItemId[] ids = values();
        return (id >= 0 && id < UNKNOWN.ordinal()) ? ids[id] : UNKNOWN;
    }
}
