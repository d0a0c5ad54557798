/*
 * Logs the phone's serving cell, signal strength, network state and position to CSV files on
 * external storage, and shows the same data on eleven text lines over a map. Listener, receiver
 * and runnable objects are built with a reference to this activity; the methods here turn what
 * they deliver into field values, map markers, display lines and cell rows, for example
 * processCellInfos for cell lists and extractLteSignal for signal strengths. Lifecycle order
 * matters: onCreate binds views, system managers and hidden telephony APIs found by reflection.
 * onResume reloads preferences, opens the files, writes a RESUME row and starts listeners. onPause
 * writes a PAUSE row, stops them and saves preferences, and onDestroy or exitApp closes the files.
 * Base station positions come from CDMA cell coordinates in quarter arc-seconds, from a CSV table,
 * or from a network location request whose answer is drawn as a second marker.
 */
package com.example.myandroid;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * MapActivity supplies the MapView hosting and requires isRouteDisplayed below; most fields are
 * package-private so the listener, receiver and runnable objects built with this activity can
 * reach them.
 */
public class CellTracker extends MapActivity {

    /**
     * Four frames cycled by each update*Line through counter++ & 3, so every line shows a turning
     * mark on each redraw; the mask keeps the index within 0..3 even after an int counter wraps
     * negative, since -1 & 3 is 3.
     */
    static final String[] spinnerFrames = { " |", " /", " -", " \\"};

    /**
     * Static switches shared by every instance and the helper classes; debugEnabled gates verbose
     * logging, the event counters on the EV-DO line, the kept position text and the ERROR row
     * written for an unknown cell type.
     */
    static boolean debugEnabled = false;
    /**
     * Filled by versionInfo and appended as the last header column of each cell file; openCellFile
     * calls versionInfo just before reading it.
     */
    private static String versionName = "";
    static boolean debugToast = false;
    static boolean extraLogging = false;
    /**
     * When set, onResume and each handled touch post pollRunnable to run 10 s later.
     */
    static boolean pollEnabled = true;

    /**
     * Output switches saved by saveState and onSaveInstanceState. cellWrite gates the cell file
     * and writeCellRow; gpsWrite and nmeaWrite share a single GPS file, which stays open while
     * either of them is on.
     */
    static boolean cellWrite = true;
    static boolean gpsWrite = true;
    static boolean nmeaWrite = true;
    static boolean saveWrite = true;

    /**
     * Tones play only when this is set and a ToneGenerator exists; onResume and onMenuSound create
     * one lazily.
     */
    static boolean soundEnabled = false;

    /**
     * When set, the header carries mmap_Lat and mmap_Lon columns; writeCellRow fills them only
     * while both mmap coordinates are nonzero.
     */
    private static boolean mmapWrite = true;

    /**
     * Static so the static distanceToBase can read them; a zero latitude or longitude is treated
     * as no position by convertBaseStation, sgxLocationFix and updateOperatorLine.
     */
    static double phoneLatitude = 0;
    static double phoneLongitude = 0;
    /**
     * Cosine of the mean latitude of the first pair passed to distanceMeters or compass. Once
     * nonzero it is not recomputed by either method, so every later distance and direction uses
     * that first latitude's east-west scale.
     */
    private static double cosLatScale = 0;

    /**
     * Created lazily: makeAppDir fills sdCardDir and appDir, makeSubDir builds
     * CellTracker/<subDir> under sdCardDir, and each open*File method caches its own directory
     * here on first use.
     */
    public static File sdCardDir = null;
    public static File appDir = null;
    public static File cellDir = null;
    public static File gpsDir = null;
    public static File crashDir = null;

    /**
     * Indexed by wrapValue 0..3 in updateCellLine. turnNames is indexed by wrapOffset + 1, so
     * offsets -1, 0 and 1 give R, blank and L.
     */
    private static final String[] azimuthNames =  { "  ", "SW", "NW", "E " };
    private static final String[] turnNames =     {  "R", " ",  "L"         };
    /**
     * Set by gsmSector and cdmaSector: wrapValue is the sector index they derive and wrapMask the
     * bit mask it was taken from, 0 when no bits were used.
     */
    int wrapMask, wrapValue, lastWrapValue;
    /**
     * Base station position in degrees. bsLocated is set once any source produced it, bsFixed when
     * sgxLocationFix rebuilt it, bsFromTable when it came from the CSV table; updateOperatorLine
     * shows (FXD) and (TBL) from the last two.
     */
    double bsLat, bsLon;
    boolean bsLocated, bsFixed, bsFromTable;
    /**
     * Result of the last readMmapData, in degrees; both are zeroed when a request is skipped, when
     * one starts and when the answer's status is nonzero.
     */
    double mmapLat, mmapLon;
    /**
     * Battery values shown by updateBatteryLine; batteryPlugType uses the BatteryManager plug
     * constants, with 0 for running on battery.
     */
    int batteryPlugType, batteryPercent;
    float batteryVolts, batteryTemp;
    String batteryTechnology;
    private String cellFileName, gpsFileName;
    String crashFileName;
    File crashFile;
    private File cellFile, gpsFile;
    /**
     * Status of the last mmap exchange: -6 when mmapRequestLocation skipped the request, otherwise
     * the int read by readMmapData, where 0 means a position followed.
     */
    int mmapStatus;
    ActionBar actionBar;
    DeviceOverlay deviceOverlay;
    /**
     * The int read right after the position in a successful answer; it is shown after " s " on the
     * mmap line, passed to MmapOverlay and zeroed for a failed status.
     */
    int mmapSeconds;
    Menu optionsMenu;
    //
    // Base station coordinates file
    //
    public String baseStationFileName = "base_station_coordinates.csv";
    //
    // Time between GPS updates
    //
    private int longTimeInterval = 2000;
    //
    // Minimum distance between GPS updates
    //
    private float minDistance = 20;
    //
    // Centering enabled
    //
    boolean autoCenter = true;
    /**
     * Guards registerReceiver and unregisterReceiver, so onResume registers the seven filters once
     * and onPause unregisters only what was registered.
     */
    private boolean receiverRegistered = false;
    //
    // TextView objects
    //
    private TextView cellLineView = null;        // Cell identity
    private TextView signalLineView = null;      // Signal strength
    private TextView evdoLineView = null;        // EV-DO signal strength
    TextView positionLineView = null;            // Phone position
    TextView gpsLineView = null;                 // GPS accuracy and satellites
    private TextView operatorLineView = null;    // Operator or base station coordinates
    private TextView mmapLineView = null;        // mmap status
    private TextView ipLineView = null;          // IP address
    TextView batteryLineView = null;             // Battery
    private TextView lteLineView = null;         // LTE cell identity
    private TextView lteSignalLineView = null;   // LTE signal strength
    //
    // Preferences storage
    //
    private SharedPreferences preferences = null;
    //
    // Application objects
    //
    TelephonyManager telephonyManager = null;
    /**
     * Tracks whether phoneStateListener is registered, so startListeners and stopListeners can be
     * called repeatedly without a second listen call for the same state.
     */
    private boolean phoneListening = false;
    //
    // Cell table
    //
    private int cellTableResult = -1;
    /**
     * Loaded once in onCreate; cellTableResult keeps loadTable's return value and
     * convertBaseStation consults the table only while that value is nonzero.
     */
    private CellTable cellTable = null;
    //
    // Network state
    //
    private int phoneType = TelephonyManager.PHONE_TYPE_NONE;
    /**
     * Radio family of the cell last shown: updatePhoneType sets it from phoneType,
     * processCellInfos overrides it per cell. It selects the layout of the cell and signal lines
     * and fills the connection column of each row.
     */
    int cellType = 0;
    private String networkCountryIso = "";
    private String networkOperator = "";
    String networkOperatorName = "";
    /**
     * Filled by parseOperator from the network operator string, with -1 for a part that was not
     * parsed; for example "310260" gives 310 and 260.
     */
    int netMcc = -1;                        // Extracted from networkOperator
    int netMnc = -1;
    int netLac = -1;
    int lastNetMnc = -1;
    private String simCountryIso = "";
    private String simOperator = "";
    private String simOperatorName = "";
    /**
     * Same for the SIM operator string. updateIpLine adds the SIM pair when it differs from the
     * network pair, and updateLteLine and updateMmapLine fall back to it when cell info gave no
     * value.
     */
    int simMcc = -1;
    int simMnc = -1;
    boolean isVerizon = false;
    boolean isUsCellular = false;
    boolean isGsmPhone = false;
    boolean isGsmOrLte = false;             // SignalStrength.isGsm() of the last signal update
    boolean airplaneMode = false;
    boolean otherCarrier = false;
    private boolean carrierKnown = false;
    //
    // LTE signal strength known
    //
    boolean lteSignalKnown = false;
    /**
     * lteSignalKnown is raised by readNetworkInfo while the network type is LTE; writeCellRow
     * writes the five LTE signal columns only while it is set and leaves them empty otherwise.
     */
    boolean lastLteState = false;
    boolean lteCellKnown = false;
    //
    // CDMA cell identity
    //
    int systemId = 0;
    /**
     * CDMA identity of the cell shown. processCellInfos zeroes SID, NID and BID when it takes a
     * GSM or WCDMA cell and zeroes lac and cid when it takes a CDMA one, so a row fills only one
     * family's identity columns.
     */
    int networkId = 0;
    int basestationId = 0;
    int priorSystemId = 0;
    int priorNetworkId = 0;
    int priorBasestationId = 0;
    //
    //  Cell findings
    //
    int wrapOffset = 0;     // -1  0  1
    /**
     * Raw CDMA base station coordinates in quarter arc-seconds. Integer.MAX_VALUE means
     * unavailable; processCellInfos stores it for anything outside +/-1296000 for latitude or
     * +/-2592000 for longitude, which are +/-90 and +/-180 degrees.
     */
    int bsLatRaw = Integer.MAX_VALUE;
    int bsLonRaw = Integer.MAX_VALUE;
    //
    //  Signal strength
    //
    int cdmaDbm = 0;
    /**
     * Ec/Io values arrive in tenths of a dB; updateSignalLine divides cdmaEcio by 10 for display,
     * while rows keep the raw integer.
     */
    int cdmaEcio = 0;
    //
    //  Lac & CID
    //
    int lac = 0;                // Local Area Code (GSM)
    /**
     * Low and high 16-bit parts of cid, set in processCellInfos. psc is the WCDMA primary
     * scrambling code and stays -1 for every other cell type.
     */
    int gsmRoundCid = 0;
    int psc = -1;
    int gsmRoundLac = 0;
    int cid = 0;                        // Cell ID (GSM)
    int lastCid = 0;
    int lastLac = 0;
    //
    //  Signal strength
    //
    int gsmSignal = 0;
    /**
     * GSM or WCDMA signal in ASU and bit error rate, with 99 meaning unknown; writeCellRow leaves
     * such a column empty and updateSignalLine shows 99 ASU as -120 dBm.
     */
    int gsmBer = 0;
    int evdoDbm = 0;
    int evdoEcio = 0;
    int evdoSnr = 0;
    /**
     * When set, the position line adds rounded accuracy, the GPS line adds speed and azimuth, and
     * the operator line adds the distance and compass point to the base station.
     */
    boolean showBearing = false;
    boolean dupSignal = false;
    boolean lostSignal = false;
    //
    // IP address
    //
    private String localIp = null;
    /**
     * Text stored by IpLookupTask. startIpLookup clears it before each lookup, so updateIpLine
     * shows MCC:MNC until a well-formed address arrives.
     */
    String ipLookupResult = null;
    /**
     * Trigger of the last row written successfully; writeCellRow uses it to drop a TOUCH row that
     * directly follows another TOUCH row.
     */
    private UpdateTrigger lastWriteReason = UpdateTrigger.NOREASON;
    boolean rowsComplete = false;
    private boolean useActionBar = true;
    /**
     * keepScreenOn does nothing for 1 s after this time whenever it is positive.
     */
    long lastTouchTime = 0;
    /**
     * Event time of the last touch seen, whether handled or not; dispatchTouchEvent measures its
     * one-second gap from it.
     */
    private long lastTouchEventTime = 0;
    ConnectivityManager connectivityManager = null;
    //
    //  LTE Parameters
    //
    int lteMcc = -1;
    /**
     * LTE identity from cell info, -1 when unknown. lteMcc and lteMnc are also set from GSM and
     * WCDMA cells, so they hold the MCC and MNC of whichever cell was taken last.
     */
    int lteMnc = -1;
    int lteTac = 0;
    int lteCi = 0;
    int ltePci = 0;
    /**
     * -1 when unknown; updateLteSignalLine adds a TA field only for zero or more.
     */
    int lteTimingAdvance = 0;
    /**
     * -1 is the unknown value that readNetworkInfo sets off LTE. extractLteSignal and
     * processCellInfos turn Integer.MAX_VALUE into -1, except the strength, where 0 and MAX_VALUE
     * become 99.
     */
    int lteSignalStrength = -1;
    int lteRsrp = -1;
    int lteRsrq = -1;
    int lteRssnr = -1;
    int lteCqi = -1;
    int lteTa = -1;
    /**
     * TelephonyManager network type read by readNetworkInfo; networkTypeName and networkClass turn
     * it into the text of the EV-DO and LTE lines and the NetworkType column.
     */
    int networkType = 0;
    int dataState = TelephonyManager.DATA_DISCONNECTED;
    int priorNetworkType = 0;
    /**
     * When non-null, this replaces locationProvider on the position line and in the provider
     * column of each row.
     */
    String networkLocationType = null;
    String networkLocationSource = null;
    String deviceIdent = null;
    //
    // Location listener
    //
    LocationManager locationManager = null;
    /**
     * True while locationListener is registered for the GPS and network providers; startListeners,
     * stopListeners and applyGpsParams keep it in step with the registrations.
     */
    private boolean locationUpdatesOn = false;
    double accuracy = 0;
    //
    // Location parameters
    //
    double altitude = 0;
    float speed = 0f;
    float bearing = 0f;
    String locationProvider = "none";
    String travelState = null;
    boolean wifiFix = false;
    boolean prevShowBearing = false;
    double priorLatitude = 0;
    double priorLongitude = 0;
    double gpsDistance = 0;
    /**
     * Reset by sendLocationUpdate each time a GPS position is taken.
     */
    int smallMoveCount = 0;
    //
    // Map data
    //
    int zoomLevel = 0;
    /**
     * Zoom read back from the map view by saveState and onSaveInstanceState; zoomLevel holds the
     * value restored from the bundle or from preferences.
     */
    int savedZoom = 0;
    boolean satelliteView = true;
    /**
     * largeStep selects a 100 m rather than 20 m minimum distance, and longTime a 10 s rather than
     * 2 s minimum interval; minDistance and longTimeInterval are derived from these two flags
     * wherever updates are requested.
     */
    private boolean largeStep = false;
    private boolean longTime = false;
    //
    // Time for last complete GPS fix
    //
    long lastFixTime = 0;
    //
    // Times for last collection updates
    //
    long cellTimeBase = 0;
    /**
     * Times of the last cell, signal, network and GPS updates; writeCellRow writes each as
     * lastFixTime minus that base, or 0 while the base is still 0.
     */
    long signalTimeBase = 0;
    long networkTimeBase = 0;
    long gpsTimeBase = 0;
    //
    // GPS listener
    //
    private boolean gpsStatusOn = false;
    /**
     * gpsStatusOn and nmeaOn record whether the GPS status and NMEA listeners are registered,
     * which startListeners does only when gpsWrite or nmeaWrite is on at that moment.
     */
    private boolean nmeaOn = false;
    //
    // Files
    //
    FileOutputStream cellStream = null;
    /**
     * Open output streams, null when closed. Every writer checks for null first, and the close
     * methods set them back to null and ask the media scanner to index the file.
     */
    FileOutputStream gpsStream = null;
    FileOutputStream crashStream = null;
    //
    // Update counters
    //
    private int cellRowCount = 0;
    /**
     * cellRowCount numbers rows across all cell files and fills the id column; cellFileRows counts
     * rows in the current file and drives rotation. The GPS pair works the same way.
     */
    private int cellFileRows = 0;
    private int gpsRowCount = 0;
    private int gpsFileRows = 0;
    /**
     * One spinner counter per text line, so each line's mark turns only when that line is redrawn.
     */
    private int cellCounter = 0;
    private int signalCounter = 0;
    private int evdoCounter = 0;
    int mapCounter = 0;
    int batteryCounter = 0;
    private int operatorCounter = 0;
    int gpsCounter = 0;
    private int mmapLineCounter = 0;
    private int lteCounter = 0;
    private int lteSignalCounter = 0;
    private int ipCounter = 0;
    //
    // NMEA parameters
    //
    int satsUsed = 0;
    /**
     * Satellite counts from the GPS status and NMEA listeners; updateGpsLine shows used/tracked
     * when either is positive, and rows leave zero counts empty.
     */
    int satsTracked = 0;
    int satsInView = 0;
    int satsWithFix = 0;
    int gsvCounter = 0;
    int gsvUsedSats = 0;
    //
    // Re-entry guards for file writes
    //
    private boolean writingCell = false;
    /**
     * writingCell and writingGps catch re-entry on the same thread, which the synchronized
     * writers' monitor lets through because Java monitors are reentrant.
     */
    private boolean writingGps = false;
    //
    // MapView objects
    //
    MapView mapView = null;
    MapController mapController = null;
    MyLocationOverlay myLocationOverlay = null;
    /**
     * Whether myLocationOverlay is enabled; startListeners enables it through startupOverlay, and
     * stopListeners disables it along with the map view.
     */
    private boolean myLocationEnabled = false;
    /**
     * Target for centerMap, which does nothing while this is null.
     */
    GeoPoint mapCenterTarget = null;
    //
    // Text values for message line views
    //
    private String cellLineText = "";
    /**
     * Set by updateSignalLine and cleared by updateEvdoLine, which redraws only while this text is
     * non-empty.
     */
    private String signalLineText = "";
    /**
     * Kept only with debugging on, so updateGpsLine can log the position and GPS lines together
     * before clearing it.
     */
    String positionLineText = "";
    String gpsLineText = "";
    //
    // Number formats
    //
    DecimalFormat latFormat = new DecimalFormat("##0.00000");
    /**
     * Five decimals, about a metre of latitude per last digit.
     */
    DecimalFormat lonFormat = new DecimalFormat("###0.00000");
    DecimalFormat speedFormat = new DecimalFormat("#0.00");
    //
    // Handlers
    //
    Handler handler = null;
    //
    // Tone generator
    //
    private ToneGenerator toneGenerator = null;
    //
    // getLteCellId and getLteTac (CdmaCellLocation, before Lollipop)
    //
    Method getLteCellIdMethod = null;
    /**
     * Hidden CdmaCellLocation methods, looked up only before Lollipop; each is null when absent.
     */
    Method getLteTacMethod = null;
    //
    // getTimeStampType (CellInfo)
    //
    Method getTimeStampTypeMethod = null;
    /**
     * Hidden CellInfo methods; processCellInfos invokes both for every cell and discards the text,
     * so only a failure leaves a trace in the log.
     */
    Method timeStampTypeToStringMethod = null;
    //
    // TelephonyManager and SignalStrength methods
    //
    private Method getNetworkTypeNameMethod = null;
    /**
     * Hidden TelephonyManager methods used by networkClass, networkTypeName and updatePhoneType;
     * each of those falls back to public calls when its method is null or the call throws.
     */
    private Method getNetworkClassMethod = null;
    private Method getLteSignalStrengthMethod = null;
    private Method getLteRsrpMethod = null;
    private Method getLteRsrqMethod = null;
    private Method getLteRssnrMethod = null;
    private Method getLteCqiMethod = null;
    //
    // getCurrentPhoneType
    //
    private Method getCurrentPhoneTypeMethod = null;
    //
    // LTE signal strength
    //
    Field mSignalStrengthField = null;
    /**
     * Private fields of CellSignalStrengthLte, made accessible in onCreate and read by
     * processCellInfos for each LTE cell.
     */
    Field mRsrpField = null;
    Field mRsrqField = null;
    Field mRssnrField = null;
    Field mCqiField = null;
    Field mTimingAdvanceField = null;
    //
    // GSM signal strength
    //
    Field gsmSignalField = null;
    /**
     * Private GSM signal fields read in processCellInfos; when null, gsmSignal and gsmBer keep
     * their previous values.
     */
    Field gsmBerField = null;
    //
    // WCDMA signal strength
    //
    Field wcdmaSignalField = null;
    /**
     * WCDMA counterparts, looked up only from JELLY_BEAN_MR2; their values go into gsmSignal and
     * gsmBer too.
     */
    Field wcdmaBerField = null;
    //
    // Cached map drawables
    //
    Drawable cellDrawables[] = new Drawable[4];
    /**
     * Four icons each, indexed by sector 0..3 in showBaseOverlay and showMmapOverlay; any other
     * index uses entry 0.
     */
    Drawable mmapDrawables[] = new Drawable[4];
    /**
     * Markers currently in deviceOverlay; each show*Overlay call removes the old item before
     * adding a new one, so at most one of each is shown.
     */
    OverlayItem deviceItem = null;
    OverlayItem mmapItem = null;
    /**
     * Separate map overlay replaced on each successful mmap display.
     */
    MmapOverlay mmapOverlay = null;
    //
    // Debugging counters
    //
    private int cellEventCount = 0;
    /**
     * Event counts and tags that updateEvdoLine appends only with debugging on.
     */
    private int signalEventCount = 0;
    private int dataEventCount = 0;
    private int serviceEventCount = 0;
    private int cellEventTag = 0;
    private int signalEventTag = 0;
    private int dataEventTag = 0;
    private int serviceEventTag = 0;

    /**
     * Posted 60 s after keepScreenOn; keepScreenOn removes a pending copy first, so only one is
     * queued.
     */
    Runnable dimmerRunnable = new DimmerRunnable(this);
    private View.OnLongClickListener messageLongClick = new MessageLongClickListener(this);
    private View.OnLongClickListener infoLongClick = new InfoLongClickListener(this);
    private Runnable firstFixRunnable = new FirstFixRunnable(this);
    /**
     * Registered in onResume for battery, power, airplane mode and connectivity actions, and
     * unregistered in onPause.
     */
    BroadcastReceiver broadcastReceiver = new SystemBroadcastReceiver(this);
    Runnable pollRunnable = new CellInfoPollTask(this);
    private PhoneStateListener phoneStateListener = new CellPhoneStateListener(this);
    private LocationListener locationListener = new LocationUpdateListener(this);
    private GpsStatus.Listener gpsStatusListener = new GpsStatusListener(this);
    private GpsStatus.NmeaListener nmeaListener = new GpsNmeaListener(this);
    //
    // Note errorNames[value + 6]
    //
    String[] errorNames= { "IDLE", "I/O EXP", "PROTOCOL", "MALFORMED", "TIMEOUT", "SEARCHING", "OK", "NOT FOUND"  };
    /**
     * Posted 10 s after exitApp when a reason is given.
     */
    private Runnable exitRunnable = new ExitRunnable(this);
    //
    // MMAP
    //
    int mmapVersion = 21;
    /**
     * Written into each mmap request and compared with the answer's header; a mismatch is only
     * logged and reading goes on.
     */
    int mmapRevision = 27;
    //
    // Device mode
    //
    int mmapDeviceMode = 4;
    String mmapUrl = "https://www.google.com/glm/mmap";
    //
    // What-is-my-address service
    //
    String ipLookupUrl = "https://checkip.amazonaws.com/";


    /**
     * Bundle values are applied first, but onResume reloads the same settings from preferences
     * afterwards, so after a restart the preference values are the ones in force.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (debugEnabled) {
            Log.i("onCreate", "******************************************** onCreate");
        }

        if (debugEnabled) {
            Log.i("onCreate", "in [onCreate()]... " + savedInstanceState);
        }

        super.onCreate(savedInstanceState);

        /*-----------------------------------------------------------------------------------------
        // Saved state
        /*-----------------------------------------------------------------------------------------
        */
        if (savedInstanceState != null) {
            zoomLevel = savedInstanceState.getInt("Zoom", 14);
            satelliteView = savedInstanceState.getBoolean("Satellite", true);
            autoCenter = savedInstanceState.getBoolean("Centering", true);
            longTime = savedInstanceState.getBoolean("LongTime", true);
            largeStep = savedInstanceState.getBoolean("LargeStep", true);
            cellWrite = savedInstanceState.getBoolean("CellWrite", true);
            gpsWrite = savedInstanceState.getBoolean("GpsWrite", true);
            nmeaWrite = savedInstanceState.getBoolean("NmeaWrite", true);
            soundEnabled = savedInstanceState.getBoolean("Sound", false);
            // Derived values follow the flags: longTime gives 10000 ms, otherwise 2000; largeStep
            // gives 100 m, otherwise 20 m.
            longTimeInterval = longTime ? 10000 : 2000;
            minDistance = largeStep ? 100 : 20;
            if (debugEnabled) {
                Log.i("recoverInstanceState", stateSummary());
            }
        }

        // Must run before the findViewById calls below, which return null until the layout has
        // been inflated.
        setContentView(R.layout.main);
        /*-----------------------------------------------------------------------------------------
        // Preferences
        /*-----------------------------------------------------------------------------------------
        */
        preferences = getPreferences(Context.MODE_PRIVATE);
        //
        // Initialize handlers
        //
        handler = new Handler();
        /*-----------------------------------------------------------------------------------------
        // Set up text message views
        /*-----------------------------------------------------------------------------------------
        */
        if (debugEnabled) {
            Log.d("initializetxt", "in [initializetxt()]...");
        }
        // The eleven message lines in layout order; the update*Line methods write to them directly
        // and expect them to be non-null.
        cellLineView = (TextView)findViewById(R.id.txt_message_1);
        signalLineView = (TextView)findViewById(R.id.txt_message_2);
        evdoLineView = (TextView)findViewById(R.id.txt_message_3);
        positionLineView = (TextView)findViewById(R.id.txt_message_4);
        gpsLineView = (TextView)findViewById(R.id.txt_message_5);
        operatorLineView = (TextView)findViewById(R.id.txt_message_6);
        mmapLineView = (TextView)findViewById(R.id.txt_message_7);
        ipLineView = (TextView)findViewById(R.id.txt_message_8);
        batteryLineView = (TextView)findViewById(R.id.txt_message_9);
        lteLineView = (TextView)findViewById(R.id.txt_message_10);
        lteSignalLineView = (TextView)findViewById(R.id.txt_message_11);
        /*-----------------------------------------------------------------------------------------
        // Application objects
        /*-----------------------------------------------------------------------------------------
        */
        //
        // Lookup manager
        //
        if (telephonyManager == null) {
            // System services used by startListeners, readNetworkInfo, networkClass and the
            // connectivity checks in onResume.
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }

        /*-----------------------------------------------------------------------------------------
        // Device info
        /*-----------------------------------------------------------------------------------------
        */
        int androidVersion = android.os.Build.VERSION.SDK_INT;
        String androidString = android.os.Build.VERSION.RELEASE;
        if (debugEnabled) {
            Log.i("getDeviceInfo", "API: " + androidVersion + " Android: " + androidString);
            Log.i("getDeviceInfo", "Model: " + android.os.Build.MODEL       +
                                   " device: " + android.os.Build.DEVICE +
                                   " product:" + android.os.Build.PRODUCT +
                                   " board: " + android.os.Build.BOARD);
            Log.i("getDeviceInfo", "Brand: " + android.os.Build.BRAND +
                                   " display: " + android.os.Build.DISPLAY);
            Log.i("getDeviceInfo", "Fingerprint: "+ android.os.Build.FINGERPRINT);
            Log.i("getDeviceInfo", "Host: " + android.os.Build.HOST);
        }

        // Screen size in inches from pixels and dpi, for example 1080 px at 480 dpi is 2.25 in;
        // the results are only logged.
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        float xdpi = dm.xdpi;
        float ydpi = dm.ydpi;
        float horizontalInchSize = widthPixels/xdpi;
        float verticalInchSize = heightPixels/ydpi;
        float diagonalSize = (float) Math.sqrt(horizontalInchSize * horizontalInchSize +
                                               verticalInchSize   * verticalInchSize);
        if (debugEnabled) {
            Log.i("getDeviceInfo", "Screen  " + widthPixels + " x " + heightPixels +
                               " (" + xdpi + " x " + ydpi + " dpi) (" +
                               horizontalInchSize + "\" x " + verticalInchSize + "\" -> " +
                               diagonalSize + "\")");
        }
        /*-----------------------------------------------------------------------------------------
        // Map view
        /*-----------------------------------------------------------------------------------------
        */
        if (debugEnabled) {
            Log.d("setupMapView", "in [setupMapView()]...");
        }
        mapView = (com.google.android.maps.MapView)findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        mapController = mapView.getController();
        mapController.setZoom(14);
        // The location overlay is added first, so deviceOverlay, added later, is drawn above it.
        myLocationOverlay = new MyLocationOverlay(this, mapView);
        mapView.getOverlays().add(myLocationOverlay);
        //
        // Enable Action Bar
        //
        if (useActionBar) {
            // getActionBar may return null for a window without a bar, so the title is hidden only
            // when one exists.
            actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }
        /*-----------------------------------------------------------------------------------------
        // Listeners
        /*-----------------------------------------------------------------------------------------
        */
        findViewById(R.id.txt_message_1)
                   .setOnLongClickListener(messageLongClick);
        // Long presses on the cell line go to messageLongClick; those on the battery and both LTE
        // lines go to infoLongClick.
        findViewById(R.id.txt_message_9)
                   .setOnLongClickListener(infoLongClick);
        findViewById(R.id.txt_message_10)
                   .setOnLongClickListener(infoLongClick);
        findViewById(R.id.txt_message_11)
                   .setOnLongClickListener(infoLongClick);
        //
        // Keep screen on
        //
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView();
        /*-------------------------------------------------------------------------
            CRASH HANDLER
        */
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        //
        //  Set up reflections
        //
        try {
            // Hidden SignalStrength getters looked up by name. All five share one try block, so
            // the first missing name leaves that method and every later one null; extractLteSignal
            // counts each null as a missing method.
            Class cl = Class.forName("android.telephony.SignalStrength");
            getLteSignalStrengthMethod = cl.getDeclaredMethod("getLteSignalStrength");
            if (debugEnabled) {
                Log.v("getByReflection", getLteSignalStrengthMethod.toString());
            }
            getLteRsrpMethod = cl.getDeclaredMethod("getLteRsrp");
            if (debugEnabled) {
                Log.v("getByReflection", getLteRsrpMethod.toString());
            }
            getLteRsrqMethod = cl.getDeclaredMethod("getLteRsrq");
            if (debugEnabled) {
                Log.v("getByReflection", getLteRsrqMethod.toString());
            }
            getLteRssnrMethod = cl.getDeclaredMethod("getLteRssnr");
            if (debugEnabled) {
                Log.v("getByReflection", getLteRssnrMethod.toString());
            }
            getLteCqiMethod = cl.getDeclaredMethod("getLteCqi");
            if (debugEnabled) {
                Log.v("getByReflection", getLteCqiMethod.toString());
            }
        } catch (Exception ex) {
            Log.e("getByReflection", "Exception SignalStrength " + ex);
        }
        //
        //  LTE signal strength fields
        //
        try {
            // Private fields need setAccessible(true) before Field.get works on them. As above, a
            // missing name stops the lookups that follow it in this block.
            mSignalStrengthField = CellSignalStrengthLte.class.getDeclaredField("mSignalStrength");
            mSignalStrengthField.setAccessible(true);
            if (debugEnabled) {
                Log.v("getByReflection", mSignalStrengthField.toString());
            }
            mRsrpField = CellSignalStrengthLte.class.getDeclaredField("mRsrp");
            mRsrpField.setAccessible(true);
            if (debugEnabled) {
                Log.v("getByReflection", mRsrpField.toString());
            }
            mRsrqField = CellSignalStrengthLte.class.getDeclaredField("mRsrq");
            mRsrqField.setAccessible(true);
            if (debugEnabled) {
                Log.v("getByReflection", mRsrqField.toString());
            }
            mRssnrField = CellSignalStrengthLte.class.getDeclaredField("mRssnr");
            mRssnrField.setAccessible(true);
            if (debugEnabled) {
                Log.v("getByReflection", mRssnrField.toString());
            }
            mCqiField = CellSignalStrengthLte.class.getDeclaredField("mCqi");
            mCqiField.setAccessible(true);
            if (debugEnabled) {
                Log.v("getByReflection", mCqiField.toString());
            }
            mTimingAdvanceField = CellSignalStrengthLte.class.getDeclaredField("mTimingAdvance");
            mTimingAdvanceField.setAccessible(true);
            if (debugEnabled) {
                Log.v("getByReflection", mTimingAdvanceField.toString());
            }
        } catch (Exception ex) {
            Log.e("getByReflection", "Exception CellSignalStrengthLte " + ex);
        }
        /*-----------------------------------------------------------------------------------------
        //
        //  GSM signal strength
        //
        /*-----------------------------------------------------------------------------------------
        */
        try {
            gsmSignalField = CellSignalStrengthGsm.class.getDeclaredField("mSignalStrength");
            gsmSignalField.setAccessible(true);
            if (debugEnabled) {
                Log.v("getByReflection", gsmSignalField.toString());
            }
            gsmBerField = CellSignalStrengthGsm.class.getDeclaredField("mBitErrorRate");
            gsmBerField.setAccessible(true);
            if (debugEnabled) {
                Log.v("getByReflection", gsmBerField.toString());
            }

        } catch (Exception ex) {
            Log.e("getByReflection", "Exception CellSignalStrengthGsm " + ex);
        }
        /*-----------------------------------------------------------------------------------------
        //
        //  WCDMA signal strength
        //
        /*-----------------------------------------------------------------------------------------
        */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // CellSignalStrengthWcdma exists only from JELLY_BEAN_MR2, which is API 18, so the
            // class is touched only behind this check.
            try {
                wcdmaSignalField = CellSignalStrengthWcdma.class.getDeclaredField("mSignalStrength");
                wcdmaSignalField.setAccessible(true);
                if (debugEnabled) {
                    Log.v("getByReflection", wcdmaSignalField.toString());
                }
                wcdmaBerField = CellSignalStrengthWcdma.class.getDeclaredField("mBitErrorRate");
                wcdmaBerField.setAccessible(true);
                if (debugEnabled) {
                    Log.v("getByReflection", wcdmaBerField.toString());
                }
            } catch (Exception ex) {
                Log.e("getByReflection", "Exception CellSignalStrengthWcdma " + ex);
            }
        }
        /*-----------------------------------------------------------------------------------------
        //  Pre-Lollipop
        /*-----------------------------------------------------------------------------------------
        */
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Two separate try blocks, so getLteTacMethod can still be found when getLteCellId is
            // missing.
            try {
                Class cl1 = Class.forName("android.telephony.cdma.CdmaCellLocation");
                getLteCellIdMethod = cl1.getDeclaredMethod("getLteCellId");
                if (debugEnabled) {
                    Log.v("getByReflection", getLteCellIdMethod.toString());
                }
            } catch (Exception ex) {
                Log.e("getByReflection", "Exception CdmaCellLocation " + ex);
            }

            try {
                Class cl2 = Class.forName("android.telephony.cdma.CdmaCellLocation");
                getLteTacMethod = cl2.getDeclaredMethod("getLteTac");
                if (debugEnabled) {
                    Log.v("getByReflection", getLteTacMethod.toString());
                }
            } catch (Exception ex) {
                Log.e("getByReflection", "Exception CdmaCellLocation " + ex);
            }
        }

        try {
            // getNetworkClass and getNetworkTypeName take the network type int, and
            // getCurrentPhoneType takes no argument. A failure here leaves networkClass and
            // networkTypeName on their switch fallbacks and updatePhoneType on getPhoneType.
            Class cl = Class.forName("android.telephony.TelephonyManager");
            getNetworkClassMethod = cl.getDeclaredMethod("getNetworkClass", int.class);
            if (debugEnabled) {
                Log.v("getByReflection", getNetworkClassMethod.toString());
            }
            getNetworkTypeNameMethod = cl.getDeclaredMethod("getNetworkTypeName", int.class);
            if (debugEnabled) {
                Log.v("getByReflection", getNetworkTypeNameMethod.toString());
            }
            getCurrentPhoneTypeMethod = cl.getDeclaredMethod("getCurrentPhoneType");
            if (debugEnabled) {
                Log.v("getByReflection", getCurrentPhoneTypeMethod.toString());
            }
        } catch (Exception ex) {
            Log.e("getByReflection", "Exception TelephonyManager " + ex + " " + ex.getCause());
        }
        //
        //  CellInfo time stamp type
        //
        try {
            Class cl = Class.forName("android.telephony.CellInfo");
            getTimeStampTypeMethod = cl.getDeclaredMethod("getTimeStampType");
            if (debugEnabled) {
                Log.v("getByReflection", getTimeStampTypeMethod.toString());
            }
            timeStampTypeToStringMethod = cl.getDeclaredMethod("timeStampTypeToString", int.class);
            // setAccessible lets the invoke in processCellInfos pass the access check on this
            // method.
            timeStampTypeToStringMethod.setAccessible(true);
            if (debugEnabled) {
                Log.v("getByReflection", timeStampTypeToStringMethod.toString());
            }
        } catch (Exception ex) {
            Log.e("getByReflection", "Exception CellInfo " + ex);
        }
        /*-----------------------------------------------------------------------------------------
        // Initialize map overlay with device and mmap info
        /*-----------------------------------------------------------------------------------------
        */
        List<Overlay> overlays = mapView.getOverlays();
        // Index 0 is the default icon; indices 1..3 match the sector values that showBaseOverlay
        // and showMmapOverlay receive.
        cellDrawables[0] = this.getResources().getDrawable(R.drawable.circlered_small);
        cellDrawables[1] = this.getResources().getDrawable(R.drawable.circlered_small_030);
        cellDrawables[2] = this.getResources().getDrawable(R.drawable.circlered_small_150);
        cellDrawables[3] = this.getResources().getDrawable(R.drawable.circlered_small_270);

        mmapDrawables[0] = this.getResources().getDrawable(R.drawable.cat_favicon_transparent);
        mmapDrawables[1] = this.getResources().getDrawable(R.drawable.cat_favicon_030);
        mmapDrawables[2] = this.getResources().getDrawable(R.drawable.cat_favicon_150);
        mmapDrawables[3] = this.getResources().getDrawable(R.drawable.cat_favicon_270);

        // Built with the default icon; it later holds both the base station marker and the mmap
        // marker.
        deviceOverlay = new DeviceOverlay(cellDrawables[0], this);
        overlays.add(deviceOverlay);
        /*-----------------------------------------------------------------------------------------
        // Base station file
        /*-----------------------------------------------------------------------------------------
        */
        cellTable = new CellTable(baseStationFileName);
        // The load result is kept for convertBaseStation, which looks in the table only when this
        // value is nonzero.
        cellTableResult = cellTable.loadTable();

    }

     /*---------------------------------------------------------------------------------------------
     // ----- Method toGeoPoint()
     // Converts float latitude & longitude pair to GeoPoint containing integer micro-degrees
     /*---------------------------------------------------------------------------------------------
     */

    static GeoPoint toGeoPoint(double latitude, double longitude) {
        // Rounds to the nearest micro-degree, for example 37.5 gives 37500000 and -122.5 gives
        // -122500000.
        int intLatitude = (int) Math.round(latitude * 1e6);
        int intLongitude = (int) Math.round(longitude * 1e6);
        return new GeoPoint(intLatitude, intLongitude);
    } //----- End of toGeoPoint()

    /**
     * mmas * 625 is int arithmetic and / 9 truncates before / 1e6 turns the value into a double:
     * 14400 -> 9000000 -> 1000000 -> 1.0 degree, while 1 -> 625 -> 69 -> 0.000069. The product
     * stays below 2^31 across the +/-2592000 range that convertBaseStation accepts, since 2592000
     * * 625 is 1620000000.
     */
    private static double mmasToDegrees(int mmas) {
        /*-----------------------------------------------------------------------------------------
        // Converts quarter arc-seconds to degrees (integer division before scaling)
        /*-----------------------------------------------------------------------------------------
        */
        return mmas * 625 / 9 / 1e6;
    }

    /**
     * 14400 units per degree, 3600 arc-seconds times 4, rounded to the nearest unit: 37.5 degrees
     * gives 540000.
     */
    private static int degreesToMmas(double degrees) {

        /*-----------------------------------------------------------------------------------------
        // Converts degrees to quarter arc-seconds
        /*-----------------------------------------------------------------------------------------
        */
        return (int)Math.round(14400.0 * degrees);
    }

    /**
     * Does nothing within one second after lastTouchTime, when that is set. Otherwise it keeps the
     * screen on, hands brightness back to the system setting and re-arms the dimmer for 60 s.
     * Removing the pending dimmer first keeps at most one queued.
     */
    private void keepScreenOn() {
        // For example with lastTouchTime at 5000 ms, a call at 5600 does nothing and one at 6000
        // goes on; BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system.
        if (lastTouchTime <= 0 || (System.currentTimeMillis() >= lastTouchTime + 1000)) {
            //
            // Set screen brightness for timed dimming
            //
            WindowManager.LayoutParams wmLayoutParams = getWindow().getAttributes();
            wmLayoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            wmLayoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getWindow().setAttributes(wmLayoutParams);
            //
            // Post new call
            //
            handler.removeCallbacks(dimmerRunnable);
            handler.postDelayed(dimmerRunnable, 60000);
            if (debugEnabled) {
                Log.i("setupScreenBright", "Screen dimmer timer set for 60 sec");
            }
        }
    }

    /**
     * Events within 1 s of the previous event are passed on unhandled, and lastTouchEventTime
     * moves on every event. With events at 10000, 10600, 11500 and 12600 ms, the first is handled
     * (the stored time was 0), the next two are not because each falls within 1 s of the one
     * before, and the last is.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        /*-----------------------------------------------------------------------------------------
        // Handle touch events at most once per second
        /*-----------------------------------------------------------------------------------------
        */

        float x = ev.getX();
        float y = ev.getY();
        long t = ev.getEventTime();
        if ((lastTouchEventTime == 0) || t > (lastTouchEventTime + 1000) ) {
            if (debugEnabled) {
                Log.v("dispatchTouchEvent", "touch at x " + x + " y " + y + " t " + t);
            }
            // Writes a TOUCH row; writeCellRow drops it when the previous row was also TOUCH.
            if (cellWrite && cellStream != null) {
                writeCellRow(UpdateTrigger.TOUCH);
            }
            keepScreenOn();
            if (pollEnabled) {
                if (debugEnabled) {
                    Log.i("dispatchTouchEvent", "Posting call to getAllCellInfos");
                }
                // Each handled touch also schedules a cell-info poll 10 s later.
                handler.postDelayed(pollRunnable, 10000);
            }
        }
        lastTouchEventTime = t;
        // The event always reaches the views, whether or not it was handled here.
        return super.dispatchTouchEvent( ev );
    }

    /**
     * MapActivity requires this; no route is drawn on the map.
     */
    public boolean isRouteDisplayed() {
        return false;
    }

    public boolean isLocationDisplayed() {
        return true;
    }

    /*---------------------------------------------------------------------------------------------
    // ----- timestamp()
    // Returns formatted time stamp to resolve file name conflicts
    /*---------------------------------------------------------------------------------------------
    */

    static String timestamp() {
        // kk is the 1..24 hour field. The text has one-second resolution, so two calls in the same
        // second give the same name.
        return DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()).toString();
    }

    /*---------------------------------------------------------------------------------------------
    // ----- makeAppDir()
    /*---------------------------------------------------------------------------------------------
    */


    public static File makeAppDir() {

        String dirPath;
        String dirName;

        // Uses the cached sdCardDir or the external storage root, and creates CellTracker under
        // it. mkdirs returns false when the directory already exists, which is not an error; a
        // non-directory result is only logged and the File is still returned.
        if (sdCardDir == null) sdCardDir = Environment.getExternalStorageDirectory();
        if (debugEnabled) {
            Log.v("makeAppDir", "sdCard " + sdCardDir);
        }

        dirPath = sdCardDir.getAbsolutePath();
        if (debugEnabled) {
            Log.v("makeAppDir", "dirPath " + dirPath);
        }

        dirName = dirPath + File.separator + "CellTracker";
        if (debugEnabled) {
            Log.v("makeAppDir", "dirName " + dirName);
        }

        File appdir = new File(dirName);
        if (appdir.mkdirs()) {
            Log.i("makeAppDir", "Made new directory " + dirName);
        }
        if (!appdir.isDirectory()) {
            Log.e("makeAppDir", dirName + " is not a directory");
        }

        return appdir;

    }
    /*---------------------------------------------------------------------------------------------
    // ----- makeSubDir()
    /*---------------------------------------------------------------------------------------------
    */

    private static File makeSubDir(String subDir) {

        String dirPath;

        // makeAppDir both sets sdCardDir, which the path below needs, and creates the parent; the
        // path is then rebuilt from sdCardDir rather than taken from appDir.
        if (appDir == null) appDir = makeAppDir();

        dirPath = sdCardDir.getAbsolutePath() + File.separator + "CellTracker" + File.separator +
                subDir;

        File file = new File(dirPath);
        if (file.mkdirs()) {
            Log.i("makeSubDir", "Made new directory " + dirPath);
        }
        if (!file.isDirectory()) {
            Log.e("makeSubDir", dirPath + " is not a directory");
        }

        return file;
    }


    /*---------------------------------------------------------------------------------------------
    // ----- openCellFile()
    /*---------------------------------------------------------------------------------------------
    */

    private void openCellFile(String subDir) {

        // Does nothing while a stream is open. The name is subDir_timestamp.csv. The directory is
        // made once and cached in cellDir, so later calls reuse it even when subDir differs.
        if (cellStream == null) {

            if (debugEnabled) {
                Log.d("setupCellFile", "in [setupCellFile()]...");
            }

            cellFileName = subDir + "_" + timestamp() + ".csv";
            if (cellDir == null) cellDir = makeSubDir(subDir);
            cellFile = new File(cellDir, cellFileName);

            try {
                cellStream = new FileOutputStream(cellFile);
                if (debugEnabled) {
                    Log.d("setupCellFile", "Opened: " + cellDir + File.separator + cellFileName);
                }
            } catch (IOException e) {
                // On failure the stream stays null, no header is written and writeCellRow returns
                // false until a later open succeeds.
                cellStream = null;
                Log.e("setupCellFile", "File open failed: e " + e);
            }

            // Row count restarts with each file; the header below does not count as a row.
            cellFileRows = 0;

            /*-------------------------------------------------------------------------------------
            // Header row
            /*-------------------------------------------------------------------------------------
            */

            if (cellWrite && cellStream != null) {
                // Column order must match the order in which writeCellRow appends values; a column
                // added here needs its value added there at the same position.
                StringBuilder header = new StringBuilder(256);
                header.append("id");
                header.append(","); header.append("source");
                header.append(","); header.append("mUTC");
                header.append(","); header.append("connection");
                header.append(","); header.append("c_dt");
                //
                // Cell identity
                //
                header.append(","); header.append("MCC");
                header.append(","); header.append("MNC");
                header.append(","); header.append("LAC");			 // Local Area Code (GSM)
                header.append(","); header.append("CID");		     // Cell ID
                header.append(","); header.append("PSC");            // Primary scrambling code (WCDMA)
                //
                // CDMA cell data
                //
                header.append(","); header.append("SID");            // System Id (CDMA)
                header.append(","); header.append("NID");            // Network Id (CDMA)
                header.append(","); header.append("BID");            // Base Station Id (CDMA)
                //
                // GSM signal strength
                //
                header.append(","); header.append("s_dt");
                header.append(","); header.append("gsmSS");         // GSM signal strength (ASU)
                header.append(","); header.append("gsmBER");        // GSM bit error rate
                //
                // BS lat/lon data
                //
                header.append(","); header.append("Cdma_Lat");      // BS lat / lon (CDMA)
                header.append(","); header.append("Cdma_Lon");
                //
                // CDMA network data
                //
                header.append(","); header.append("CDMA_dBm");
                header.append(","); header.append("CDMA_Ecio");
                //
                // EV-DO signal strength
                //
                header.append(","); header.append("EvDo_dBm");
                header.append(","); header.append("EvDo_Ecio");
                header.append(","); header.append("EvDo_Snr");
                //
                // LTE data
                //
                header.append(","); header.append("TAC");         // Tracking area code
                header.append(","); header.append("CI");           // Cell identity
                header.append(","); header.append("PCI");         // Physical cell ID
                //
                // LTE signal strength
                //
                header.append(","); header.append("lteSS");
                header.append(","); header.append("lteRsrp");       // RSRP
                header.append(","); header.append("lteRsrq");       // RSRQ
                header.append(","); header.append("lteRssnr");      // RSSNR
                header.append(","); header.append("lteCqi");        // CQI
                //
                // Network info
                //
                header.append(","); header.append("n_dt");
                header.append(","); header.append("NetworkType");   // Translation of networkType
                //
                // GPS / NMEA info
                //
                header.append(","); header.append("g_dt");
                header.append(","); header.append("Provider");
                header.append(","); header.append("Phone_Lat");
                header.append(","); header.append("Phone_Lon");
                header.append(","); header.append("Phone_Alt");
                header.append(","); header.append("Accuracy");
                header.append(","); header.append("Speed");
                header.append(","); header.append("Bearing");
                header.append(","); header.append("UsedSats");
                header.append(","); header.append("TrackedSats");
                if (mmapWrite) {
                    header.append(","); header.append("mmap_Lat");
                    header.append(","); header.append("mmap_Lon");
                }
                header.append(",");
                // versionInfo is called here so versionName is filled before it is appended.
                versionInfo();
                header.append(versionName);
                header.append("\n");
                // A failed header write closes the file at once, so cellStream is null again.
                if (!writeCellString(header.toString())) closeCellFile();
            }
        }
    } //----- End of openCellFile()

    /*---------------------------------------------------------------------------------------------
    // ----- openGpsNmeaFile()
    /*---------------------------------------------------------------------------------------------
    */

    private void openGpsNmeaFile(String subDir) {

        // No header is written; rows are whatever strings writeGpsRow receives from the GPS and
        // NMEA listeners.
        if (gpsStream == null) {

            if (debugEnabled) {
                Log.d("setupGpsNmeaFile", "in [setupGpsNmeaFile()]...");
            }

            gpsFileName = subDir + "_" + timestamp() + ".csv";
            if (gpsDir == null) gpsDir = makeSubDir(subDir);
            gpsFile = new File( gpsDir, gpsFileName);

            try {
                gpsStream = new FileOutputStream(gpsFile);
                if (debugEnabled) {
                    Log.d("setupGpsNmeaFile", "Opened: " + gpsDir + File.separator + gpsFileName);
                }
            } catch (IOException e) {
                gpsStream = null;
                Log.e("setupGpsNmeaFile", "File open failed: e " + e);

            }

            gpsFileRows = 0;
        }
    } //----- End of openGpsNmeaFile()

    /*---------------------------------------------------------------------------------------------
    // ----- openCrashFile()
    /*---------------------------------------------------------------------------------------------
    */

    void openCrashFile(String subDir) {

        // Same pattern with a .txt name; on failure crashStream stays null and writeCrashString
        // returns false.
        if (crashStream == null) {

            crashFileName = subDir + "_" + timestamp() + ".txt";
            if (debugEnabled) {
                Log.w("setupCrashFile", "Will write to " + crashFileName);
            }
            if (crashDir == null) crashDir = makeSubDir(subDir);
            crashFile = new File(crashDir, crashFileName);

            try {
                crashStream = new FileOutputStream(crashFile);
            } catch (IOException e) {
                Log.e("setupCrashFile", "Unable to open " + crashFileName + e);
                crashStream = null;
            }
        }
    } //----- End of openCrashFile()

    /*---------------------------------------------------------------------------------------------
    // ----- closeCellFile()
    /*---------------------------------------------------------------------------------------------
    */

    private void closeCellFile() {

        // The stream is set to null and the file is announced to the media scanner even when close
        // throws, so a partly written file is still listed.
        if (cellStream != null) {
            try {
                cellStream.close();
                if (debugEnabled) {
                    Log.d("closeCellFile", "Closed: " + cellDir + File.separator + cellFileName +
                                           " with " + cellFileRows + " rows");
                }
            } catch (IOException e) {
                Log.e("closeCellFile", "Cell data file close failed: e " + e);
            }
            cellStream = null;
            makeFileDiscoverable(cellFile);
        }


    } //----- End of closeCellFile()

    /*---------------------------------------------------------------------------------------------
    // ----- closeGpsNmeaFile()
    /*---------------------------------------------------------------------------------------------
    */

    private void closeGpsNmeaFile() {

        if (gpsStream != null) {
            try {
                gpsStream.close();
                if (debugEnabled) {
                    Log.d("closeGpsNmeaFile", "Closed: " + gpsDir + File.separator + gpsFileName +
                                               " with " + gpsFileRows + " rows");
                }
            } catch (IOException e) {
                Log.e("closeGpsNmeaFile", "GPS file close failed: e " + e);
            }
            gpsStream = null;
            makeFileDiscoverable(gpsFile);
        }
    } //----- End of closeGpsNmeaFile()

    /*---------------------------------------------------------------------------------------------
    // ----- closeCrashFile()
    /*---------------------------------------------------------------------------------------------
    */

    void closeCrashFile() {

        if (crashStream != null) {
            try {
                crashStream.close();
                if (debugEnabled) {
                    Log.d("closeCrashFile", "Closed: " + crashDir + File.separator + crashFileName);
                }
            } catch (IOException e) {
                Log.e("closeCrashFile", "Crash data file close failed " + e);
            }
            crashStream = null;
            makeFileDiscoverable(crashFile);
        }
    } //----- End of closeCrashFile()

    /*---------------------------------------------------------------------------------------------
    // ----- makeFileDiscoverable()
    /*---------------------------------------------------------------------------------------------
    */

    private void makeFileDiscoverable(File file) {

        // ACTION_MEDIA_SCANNER_SCAN_FILE asks the media scanner to index the file, so file
        // browsing apps list it without a rescan.
        Uri contentUri = Uri.fromFile(file);
        if (debugEnabled) {
            Log.i("makeFileDiscoverable", "contentUri " + contentUri);
        }
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    /*---------------------------------------------------------------------------------------------
    // ----- toRadians()
    /*---------------------------------------------------------------------------------------------
    */

    private static double toRadians(double degrees) {
        // Same as Math.toRadians: 180 gives pi.
        return Math.PI * degrees / 180;
    }

    /*---------------------------------------------------------------------------------------------
    /   ----- distanceMeters()
    //
    // Computes distance in meters using an equirectangular approximation
    //
    /*---------------------------------------------------------------------------------------------
    */

    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {

        //
        // Mean Earth radius
        //

        final double R = 6371007;

        //
        // Initialize scaling
        //

        if (cosLatScale == 0) cosLatScale = Math.cos(toRadians(lat1 + lat2) / 2);

        // For points 0.001 degree of latitude apart, y is 0.001 and x is 0, giving 6371007 * 0.001
        // * pi / 180, about 111 m.
        double y = lat2 - lat1;
        double x = (lon2 - lon1) * cosLatScale;

        // The angular separation in radians times the radius is the arc length; the flat
        // approximation suits the short spans between a phone and a nearby station.
        return R * toRadians(Math.sqrt(x * x + y * y));
    }

    /*---------------------------------------------------------------------------------------------
    /   ----- distanceToBase()
    /*---------------------------------------------------------------------------------------------
    */

    public static double distanceToBase(double lat2, double lon2) {

        // Base position first, phone second; the result is symmetric, so the order does not change
        // it.
        return distanceMeters(lat2, lon2, phoneLatitude, phoneLongitude);

    }

    /*---------------------------------------------------------------------------------------------
    /   ----- compass()
    //
    // Eight-point compass direction from the first to the second position
    /*---------------------------------------------------------------------------------------------
    */

    private static String compass(double lat1, double lon1, double lat2, double lon2) {

        // Shares cosLatScale with distanceMeters, so whichever of them runs first fixes the scale
        // for both.
        if (cosLatScale == 0) cosLatScale = Math.cos(toRadians(lat1 + lat2) / 2);

        double dLat = lat2 - lat1;
        double dLon = (lon2 - lon1) * cosLatScale;
        //
        // 0.4142135 = tan(22.5 degrees)
        //
        if (dLat >= 0) {
            // 0.4142135 is tan(22.5 degrees). With dLat 1 and dLon 0.3 the result is "N "; with
            // dLat 1 and dLon 1 it is neither N nor E (1 is under 1 / 0.4142 = 2.414) and the sign
            // of dLon picks "NE".
            if (Math.abs(dLon) < 0.4142135 * dLat) return "N ";
            if (dLon > dLat / 0.4142135) return "E ";
            if (dLon < -dLat / 0.4142135) return "W ";
            return dLon > 0 ? "NE" : "NW";
        } else {
            if (Math.abs(dLon) < 0.4142135 * -dLat) return "S ";
            if (dLon > -dLat / 0.4142135) return "E ";
            if (dLon < dLat / 0.4142135) return "W ";
            return dLon > 0 ? "SE" : "SW";
        }
    }

    /*---------------------------------------------------------------------------------------------
    /   Shows base station position with drawable icon
    /*---------------------------------------------------------------------------------------------
    */

    void showBaseOverlay(boolean located, int index) {
        // With located false the station marker is removed. updatePhoneType refreshes
        // isGsmPhone, which picks the LAC:CID or SID:NID:BID label.
        if (located) {
            String stdNetwkId;
            //
            // Figure out station ID for GSM or CDMA
            //
            updatePhoneType();
            if (isGsmPhone) {
                stdNetwkId = lac + ":" + cid;
            }
            else {
                stdNetwkId = systemId + ":" + networkId + ":" + basestationId;
            }
            double lat = bsLat;
            double lon = bsLon;
            GeoPoint networkPoint = toGeoPoint(lat, lon);
            //
            // Set up callout
            //
            if (deviceItem != null) deviceOverlay.removeItem(deviceItem);
            deviceItem = new OverlayItem(networkPoint, "BASE " + stdNetwkId, lat + " " + lon);
            Drawable drawable;

            // Out-of-range sectors use the default icon: an index of -1 or 5 gives
            // cellDrawables[0].
            if ((index < 0) || (index > 3)) {
                drawable = cellDrawables[0];
            } else {
                drawable = cellDrawables[index];
            }
            deviceOverlay.addItem(deviceItem, drawable);

            if (debugEnabled) {
                Log.i("showOverlayA", stdNetwkId + " " + lat + " " + lon + " " + index);
            }
        } else {
            if (deviceItem != null) deviceOverlay.removeItem(deviceItem);
            deviceItem = null;
        }
    } //------ End of showBaseOverlay()

    /*---------------------------------------------------------------------------------------------
    /   Shows mmap position with drawable icon
    /*---------------------------------------------------------------------------------------------
    */

    void showMmapOverlay(boolean located, int index) {
        // Same labelling as showBaseOverlay, but for mmapLat and mmapLon. A success also replaces
        // the separate MmapOverlay; located false removes only the marker item.
        if (located) {
            String stdNetwkId;
            //
            // Figure out station ID for GSM or CDMA
            //
            updatePhoneType();
            if (isGsmPhone) {
                stdNetwkId = lac + ":" + cid;
            }
            else {
                stdNetwkId = systemId + ":" + networkId + ":" + basestationId;
            }
            double lat = mmapLat;
            double lon = mmapLon;
            GeoPoint networkPoint = toGeoPoint(lat, lon);
            //
            // Set up callout
            //
            if (mmapItem != null) deviceOverlay.removeItem(mmapItem);
            mmapItem = new OverlayItem(networkPoint, "MMAP " + stdNetwkId, lat + " " + lon);
            Drawable drawable;

            if ((index < 0) || (index > 3)) {
                drawable = mmapDrawables[0];
            } else {
                drawable = mmapDrawables[index];
            }
            deviceOverlay.addItem(mmapItem, drawable);

            if (debugEnabled) {
                Log.i("showOverlayB", stdNetwkId + " " + lat + " " + lon + " " + index);
            }
            //
            // Create a new overlay
            //
            List<Overlay> mapOverlays = mapView.getOverlays();
            // Only one MmapOverlay is kept: the previous one is removed before the new one, built
            // from the answer's position and mmapSeconds, is added.
            if (mmapOverlay != null) mapOverlays.remove(mmapOverlay);
            mmapOverlay = new MmapOverlay(lat, lon, mmapSeconds);
            mapOverlays.add(this.mmapOverlay);
        } else{
            if (mmapItem != null) deviceOverlay.removeItem(mmapItem);
            mmapItem = null;
        }
    } //------ End of showMmapOverlay()

    /*---------------------------------------------------------------------------------------------
    // ---- Method mmapRequestLocation()
    /*---------------------------------------------------------------------------------------------
    */

    void mmapRequestLocation(int mcc, int mnc, int lac, int cid, boolean gsm) {
        // The old coordinates are zeroed before a request, so rows written while it runs leave the
        // mmap columns empty.
        mmapLon = 0;
        mmapLat = 0;
        // IDs that are zero, negative, 65535 or Integer.MAX_VALUE count as unknown and are not
        // sent; the MNC is not checked, as MNC 0 is a real network. For CDMA the SID, NID and BID
        // travel in the mnc, lac and cid slots, as the log below shows.
        if (mcc > 0 && lac > 0 && cid > 0 && lac != 65535 && cid != 65535 && lac != Integer.MAX_VALUE
                && cid != Integer.MAX_VALUE) {
            // The request runs on its own thread with this activity and the IDs; the caller
            // returns at once.
            MmapRequestTask mmapTask = new MmapRequestTask(this, mcc, mnc, lac, cid, gsm);
            if (debugEnabled) {
                Log.i("mmapRequestLocation",
                        gsm ? "MCC " + mcc + " MNC " + mnc + " LAC " + lac + " CID " + cid + " gsm"
                            : "MCC " + mcc + " SID " + mnc + " NID " + lac + " BID " + cid + " cdma");
            }
            new Thread(mmapTask).start();
        } else {
            // A skipped request shows IDLE, errorNames[-6 + 6], and takes the mmap marker off the
            // map.
            mmapStatus = -6;
            updateMmapLine(mmapStatus, gsm);
            showMmapOverlay(false, wrapValue);
            if (mmapItem != null) {
                deviceOverlay.removeItem(mmapItem);
            }
            mmapItem = null;
        }
    } //------ End of mmapRequestLocation()

    /*---------------------------------------------------------------------------------------------
    // ---- Method writeMmapData()
    //
    // Writes the mmap request for the given cell
    /*---------------------------------------------------------------------------------------------
    */

    void writeMmapData(OutputStream out, int mcc, int mnc, int lac, int cid, boolean gsm)
            throws IOException {
        // DataOutputStream writes big-endian values, and writeUTF prefixes each string with a
        // two-byte length. The order of writes is the request layout: the cell fields go out as
        // cid, lac, mnc, mcc, with a negative MNC sent as 0. The device mode is 4 for CDMA and 0
        // for GSM. The stream is flushed but not closed; the caller owns it.
        if (!gsm) {
            mmapDeviceMode = 4;
        } else {
            mmapDeviceMode = 0;
        }
        DataOutputStream output = new DataOutputStream(out);
        output.writeShort(mmapVersion);
        output.writeLong(0L);
        output.writeUTF("us");
        output.writeUTF("Motorola Nexus 6");
        output.writeUTF("1.0");
        output.writeUTF("Web");
        output.writeByte(mmapRevision);
        output.writeInt(0);
        output.writeInt(0);
        output.writeInt(mmapDeviceMode);
        output.writeUTF("");
        output.writeInt(cid);
        output.writeInt(lac);
        output.writeInt(mnc < 0 ? 0 : mnc);
        output.writeInt(mcc);
        output.writeInt(-1);
        output.writeInt(0);
        output.flush();
    } //------ End of writeMmapData()

    /*---------------------------------------------------------------------------------------------
    // ---- Method readMmapData()
    //
    // Reads the mmap response; returns the status (0 when a location was found)
    /*---------------------------------------------------------------------------------------------
    */

    int readMmapData(InputStream in) throws IOException {
        // Reads a short version and a byte revision, then the status; on status 0 the position,
        // mmapSeconds, one more int and a string follow.
        DataInputStream input = new DataInputStream(in);
        short version = input.readShort();
        byte revision = input.readByte();
        // A version or revision mismatch is only logged; parsing continues with the same layout.
        if (version != mmapVersion || revision != mmapRevision) {
            Log.e("ReadMmapData",
                    "MMAP n1r n2r " + version + " " + revision + " versus " + mmapVersion + " "
                    + mmapRevision);
        }
        mmapStatus = input.readInt();
        if (mmapStatus == 0) {
            // Micro-degree ints: 37422000 becomes 37.422.
            int latE6 = input.readInt();
            int lonE6 = input.readInt();
            mmapLat = latE6 / 1e6;
            mmapLon = lonE6 / 1e6;
            mmapSeconds = input.readInt();
            // This int is read and not kept, which advances the stream to the trailing string.
            input.readInt();
            String extra = input.readUTF();
            if (extra.length() > 0) {
                Log.i("ReadMmapData",
                        "MMAP " + version + " " + revision + " " + latE6 + " " + lonE6 + " " + extra);
            }
        } else {
            mmapSeconds = 0;
            mmapLon = 0;
            mmapLat = 0;
        }
        return mmapStatus;
    } //------ End of readMmapData()

    /*---------------------------------------------------------------------------------------------
    // ---- Method updatePhoneType()
    /*---------------------------------------------------------------------------------------------
    */

    final void updatePhoneType() {
        // getCurrentPhoneType, when found, overrides getPhoneType; if the invoke throws, the
        // getPhoneType value stays. cellType is overwritten too, so a call here replaces the
        // per-cell type set by processCellInfos, as happens when the overlays are drawn.
        if (telephonyManager != null) {
            phoneType = telephonyManager.getPhoneType();
            if (getCurrentPhoneTypeMethod != null) {
                try {
                    phoneType = (Integer)(getCurrentPhoneTypeMethod.invoke(telephonyManager));
                } catch (Exception ex) {
                    Log.e("getPhoneType", "CurrentPhoneType " + ex);
                }
            }
            // Only PHONE_TYPE_GSM counts as GSM; CDMA, SIP and NONE all select the SID:NID:BID
            // label in the overlays.
            isGsmPhone = (phoneType == TelephonyManager.PHONE_TYPE_GSM);
            cellType = phoneType;
        }
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method readPhoneInfo()
    /*---------------------------------------------------------------------------------------------
    */

    final void readPhoneInfo() {
        if (telephonyManager != null) {
            // SIM values come straight from TelephonyManager; only the operator string is parsed,
            // into simMcc and simMnc.
            simCountryIso = telephonyManager.getSimCountryIso();
            simOperator = telephonyManager.getSimOperator();
            simOperatorName = telephonyManager.getSimOperatorName();
            if (debugEnabled) {
                Log.d("getPhoneInfo", "SimOperator: \"" + simOperator +
                        "\" SimOperatorName: \"" + simOperatorName +
                        "\" SimCountryCode: \"" + simCountryIso + "\"");
            }
            parseOperator(simOperator, true);
            if (debugEnabled) {
                Log.d("getPhoneInfo", "SIM PhoneType: " + phoneTypeName(phoneType) + " MCC:MNC " +
                                       simMcc + ":" + simMnc);
            }
        }
    } //----- End of readPhoneInfo()


     /*---------------------------------------------------------------------------------------------
    // ---- Method readNetworkInfo()
    /*---------------------------------------------------------------------------------------------
    */

    final void readNetworkInfo() {
        /*-----------------------------------------------------------------------------------------
        // Extract operator and network type data
        /*-----------------------------------------------------------------------------------------
        */
        networkCountryIso = telephonyManager.getNetworkCountryIso();
        // Reads the registered network's operator and type. Unlike readPhoneInfo it does not check
        // telephonyManager for null, so it expects onCreate to have set it.
        networkOperator = telephonyManager.getNetworkOperator();
        networkOperatorName = telephonyManager.getNetworkOperatorName();
        // Only this exact operator name triggers the toast, with a tone.
        if (networkOperatorName.equals("Searching for Service")) {
            showToast(networkOperatorName, ToneGenerator.TONE_DTMF_2);
        }
        if (debugEnabled) {
            Log.d("getRegisteredInfo", "NetworkOperator: \"" + networkOperator +
                    "\" NetworkOperatorName: \"" + networkOperatorName +
                    "\" NetworkCountryCode: \"" + networkCountryIso + "\"");
        }
        parseOperator(networkOperator, false);
        if (debugEnabled) {
            Log.d("getRegisteredInfo", "Network PhoneType: " + phoneTypeName(phoneType) +
                                       " MCC:MNC " + netMcc + ":" + netMnc);
        }
        /*-----------------------------------------------------------------------------------------
        // Network type
        /*-----------------------------------------------------------------------------------------
        */
        networkType = telephonyManager.getNetworkType();
        if (debugEnabled) {
            Log.d("getRegisteredInfo", "Network Data: " + networkTypeName(networkType) + " (" +
                    networkType + ")");
        }
        // Off LTE the five LTE signal values go back to -1 and the operator line is redrawn in
        // mode 1; on LTE, lteSignalKnown is raised so rows carry those columns.
        if (networkType != TelephonyManager.NETWORK_TYPE_LTE) {
            lteCqi = -1;
            lteRssnr = -1;
            lteRsrq = -1;
            lteRsrp = -1;
            lteSignalStrength = -1;
            updateOperatorLine(1);
        } else {
            lteSignalKnown = true;
        }
    } //----- End of readNetworkInfo()

    /*---------------------------------------------------------------------------------------------
    // ---- Method parseOperator()
    //
    // Parse errors are logged; the values parsed so far are still stored
    /*---------------------------------------------------------------------------------------------
    */

    private int parseOperator(String operator, boolean sim) {

        final String BCLASS = "parseOperator";
        int mcc = -1;
        int mnc = -1;
        int len = operator.length();

        // An empty string returns -1 and leaves the stored pair unchanged. Every other path stores
        // what was parsed and returns 0: "310" stores 310 and -1, "31" stores -1 and -1, and
        // "310AB" stores 310 and -1 after the number error is logged.
        if (len == 0) {
            Log.e(BCLASS, "operator " + operator + " string " + len + " length");
            return -1;
        }

        try {
            if (len >= 3) {
                mcc = Integer.parseInt(operator.substring(0, 3));
            }
            if (len >= 4) {
                mnc = Integer.parseInt(operator.substring(3));
            }
        }
        catch (NumberFormatException e) {
            Log.e(BCLASS, "NumberFormatException " + e);
        }
        catch (StringIndexOutOfBoundsException e) {
            Log.e(BCLASS, "SubString " + e);
        }
        if (debugEnabled) {
            String from = sim ? "SIM" : "NET";
            Log.v(BCLASS, "MCC " + mcc + " MNC " + mnc + " (" + operator + ") " + from);
        }

        if (sim) {
            simMcc = mcc;
            simMnc = mnc;
        }
        else {
            netMcc = mcc;
            netMnc = mnc;
        }
        return 0;
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method startIpLookup()
    /*---------------------------------------------------------------------------------------------
    */

    final void startIpLookup() {

        // localIpAddress also writes localIp while it scans, and its return value then replaces
        // that field.
        localIp = localIpAddress();
        if (localIp != null) {
            Log.i("getIpInfo", "Local IP " + localIp);
        }

        if (localIp != null) {
            updateIpLine();
        }

        // Cleared before the lookup thread starts, so the IP line falls back to MCC:MNC until the
        // task stores a new answer.
        ipLookupResult = null;
        IpLookupTask ipLookupTask = new IpLookupTask(this);
        new Thread(ipLookupTask).start();
    } //------ End of startIpLookup()

    /*---------------------------------------------------------------------------------------------
    // ---- Method onStart()
    /*---------------------------------------------------------------------------------------------
    */

    @Override
    public void onStart() {

        if (debugEnabled) {
            Log.d("onStart", "in [onStart()]...");
        }

        super.onStart();
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method onResume()
    /*---------------------------------------------------------------------------------------------
    */

    @Override
    public void onResume() {

        if (debugEnabled) {
            Log.d("onResume", "in [onResume()]...");
        }

        super.onResume();

        /*-----------------------------------------------------------------------------------------
        // Preferences
        /*-----------------------------------------------------------------------------------------
        */

        if (preferences == null) {
            preferences = getPreferences(Context.MODE_PRIVATE);
        }
        // Preference defaults: zoom 14, satellite view, centering, cell and GPS logging on; long
        // interval, large step, NMEA and sound off. These replace the bundle values read in
        // onCreate.
        zoomLevel = preferences.getInt("Zoom", 14);
        satelliteView = preferences.getBoolean("Satellite", true);
        autoCenter = preferences.getBoolean("Centering", true);
        longTime = preferences.getBoolean("LongTime", false);
        largeStep = preferences.getBoolean("LargeStep", false);
        cellWrite = preferences.getBoolean("CellWrite", true);
        gpsWrite = preferences.getBoolean("GpsWrite", true);
        nmeaWrite = preferences.getBoolean("NmeaWrite", false);
        soundEnabled = preferences.getBoolean("Sound", false);
        longTimeInterval = longTime ? 10000 : 2000;
        minDistance = largeStep ? 100 : 20;

        if (debugEnabled) {
            Log.i("restoreState", stateSummary());
        }

        /*-----------------------------------------------------------------------------------------
        // Tone generator
        /*-----------------------------------------------------------------------------------------
        */

        if (soundEnabled && toneGenerator == null) {
            // A ToneGenerator on the system stream at full volume is created only when sound is on.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
        }

        // Files are opened before the RESUME row so that row lands in them; one GPS file serves
        // both GPS and NMEA output.
        if (cellWrite && cellStream == null) openCellFile("cell");
        if ((gpsWrite || nmeaWrite ) && gpsStream == null) openGpsNmeaFile("gps");

        /*-----------------------------------------------------------------------------------------
        // Create new rows at start/stop
        /*-----------------------------------------------------------------------------------------
        */

        if (cellWrite && cellStream != null) {
            writeCellRow(UpdateTrigger.RESUME);
        }
        keepScreenOn();

        /*-----------------------------------------------------------------------------------------
        // Listeners
        /*-----------------------------------------------------------------------------------------
        */
        startListeners();

        // Each action gets its own IntentFilter on the same receiver; the single
        // unregisterReceiver in onPause removes all seven registrations.
        if (!receiverRegistered) {
            registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
            registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
            registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
            registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
            registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
            registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else {
            Log.e("onResume", "broadcastReceiver already registered!");
        }
        receiverRegistered = true;

        // Phone type first, since readPhoneInfo logs it; readNetworkInfo runs after the
        // connectivity checks, which only log.
        updatePhoneType();
        readPhoneInfo();
        /*-----------------------------------------------------------------------------------------
        // ----- Networks
        /*-----------------------------------------------------------------------------------------
        */

        if (connectivityManager != null) {
            // TYPE_MOBILE, TYPE_WIFI and the active network are only logged; a null answer is
            // logged as an error and nothing else changes.
            NetworkInfo network = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (network == null) {
                Log.e("getNetworkingInfo", "getNetworkInfo(TYPE_MOBILE) returned null");
            } else {
                if (debugEnabled) {
                    Log.d("getNetworkingInfo", "Mobile " + describeNetwork(network));
                }
            }
            //
            //  WiFi
            //
            network = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (network == null) {
                Log.e("getNetworkingInfo", "getNetworkInfo(TYPE_WIFI) returned null");
            } else {
                if (debugEnabled) {
                    Log.d("getNetworkingInfo", "WiFi   " + describeNetwork(network));
                }
            }
            //
            //  Best available
            //
            network = connectivityManager.getActiveNetworkInfo();
            if (network == null) {
                Log.e("getNetworkingInfo", "getActiveNetworkInfo() returned null");
            } else {
                if (debugEnabled) {
                    Log.d("getNetworkingInfo", "Active " + describeNetwork(network));
                }
            }
        }
        readNetworkInfo();


        /*-----------------------------------------------------------------------------------------
        // IP data
        /*-----------------------------------------------------------------------------------------
        */

        startIpLookup();

        /*-----------------------------------------------------------------------------------------
        // Cell polling
        /*-----------------------------------------------------------------------------------------
        */

        if (pollEnabled) {
            if (debugEnabled) {
                Log.i("onResume", "Posting call to getAllCellInfos");
            }
            // The first cell-info poll runs 10 s after resume.
            handler.postDelayed(pollRunnable, 10000);
        }

    } //----- End of onResume()

    /*---------------------------------------------------------------------------------------------
    // ---- Method startListeners()
    /*---------------------------------------------------------------------------------------------
    */

    final void startListeners() {

        // Cell location, data connection state and signal strengths are always requested;
        // LISTEN_CELL_INFO exists from API 17 (JELLY_BEAN_MR1), so it is added only there.
        int phoneEvents = PhoneStateListener.LISTEN_CELL_LOCATION              |
                          PhoneStateListener.LISTEN_DATA_CONNECTION_STATE      |
                          PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
        /*-----------------------------------------------------------------------------------------
        // Add cell info events
        /*-----------------------------------------------------------------------------------------
        */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            phoneEvents |= PhoneStateListener.LISTEN_CELL_INFO;
        }

        if (telephonyManager != null) {
            // The flag stops a second listen call for the same registration; stopListeners clears
            // it with LISTEN_NONE.
            if (!phoneListening) {
                telephonyManager.listen(phoneStateListener, phoneEvents);
                phoneListening = true;
            }
        }
        if (locationManager != null) {
            if (!locationUpdatesOn) {
                //
                // Use resolved values for updates
                //
                longTimeInterval = longTime ? 10000 : 2000;
                minDistance = largeStep ? 100 : 20;

                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                                       longTimeInterval, minDistance, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                                       longTimeInterval, minDistance, locationListener);
                locationUpdatesOn = true;
            }
        }
        if (locationManager != null) {
            // These two listeners follow gpsWrite and nmeaWrite as they are now; a later menu
            // toggle changes only the files until this runs again.
            if (gpsWrite && !gpsStatusOn) {
                locationManager.addGpsStatusListener(gpsStatusListener);
                gpsStatusOn = true;
            }
            if (nmeaWrite && !nmeaOn) {
                locationManager.addNmeaListener(nmeaListener);
                nmeaOn = true;
            }
        }
        // On a cold start, startupOverlay enables my-location on the overlay and queues
        // firstFixRunnable.
        if (myLocationOverlay != null && !myLocationEnabled) {
            startupOverlay();  // Cold start
        }
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method startupOverlay()
    /*---------------------------------------------------------------------------------------------
    */

    private void startupOverlay() {

        // initOverlay already enables my-location, so the check below finds it set and the map
        // view is simply enabled again.
        if (debugEnabled) {
            Log.d("startupOverlay", "in [startupOverlay()]...");
        }
        initOverlay();
        if (!myLocationEnabled) {
            myLocationOverlay.enableMyLocation();
            myLocationEnabled = true;
        }
        mapView.setEnabled(true);
        mapView.setClickable(true);
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method initOverlay()
    /*---------------------------------------------------------------------------------------------
    */

    private void initOverlay() {

        if (debugEnabled) {
            Log.d("initOverlay", "in [initOverlay()]...");
        }
        // runOnFirstFix queues firstFixRunnable on every call, so it is queued again on each
        // resume that reaches this method.
        if (!myLocationEnabled) {
            myLocationOverlay.enableMyLocation();
            myLocationEnabled = true;
        }
        myLocationOverlay.runOnFirstFix(firstFixRunnable);
        mapView.setEnabled(true);
        mapView.setClickable(true);
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method stateSummary()
    /*---------------------------------------------------------------------------------------------
    */

    private String stateSummary() {
        // Used only in debug logs.
        return " Zoom: " + this.zoomLevel +
                " Satellite: " + satelliteView +
                " Center: " + autoCenter +
                " LongTime: " + longTime +
                " LargeStep: " + largeStep +
                " CellWrite: " + cellWrite +
                " GpsWrite: " + gpsWrite +
                " NmeaWrite: " + nmeaWrite +
                " Sound: " + soundEnabled;
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method saveState()
    /*---------------------------------------------------------------------------------------------
    */

    private void saveState() {

        // Zoom and satellite mode are read from the map view, so the user's own changes are kept;
        // commit writes synchronously before onPause or exitApp continues.
        if (preferences == null) {
            preferences = getPreferences(Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = preferences.edit();
        savedZoom = mapView.getZoomLevel();
        editor.putInt("Zoom", savedZoom);
        satelliteView = mapView.isSatellite();
        editor.putBoolean("Satellite", satelliteView);
        editor.putBoolean("Centering", autoCenter);
        editor.putBoolean("LongTime", longTime);
        editor.putBoolean("LargeStep", largeStep);
        editor.putBoolean("CellWrite", cellWrite);
        editor.putBoolean("GpsWrite", gpsWrite);
        editor.putBoolean("NmeaWrite", nmeaWrite);
        editor.putBoolean("Sound", soundEnabled);
        editor.commit();

        if (debugEnabled) {
            Log.i("saveState", stateSummary());
        }
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method onSaveInstanceState()
    /*---------------------------------------------------------------------------------------------
    */

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Mirrors saveState's keys; onCreate reads them back from the bundle.
        super.onSaveInstanceState(savedInstanceState);

        savedZoom = mapView.getZoomLevel();
        savedInstanceState.putInt("Zoom", savedZoom);
        satelliteView = mapView.isSatellite();
        savedInstanceState.putBoolean("Satellite", satelliteView);
        savedInstanceState.putBoolean("Centering", autoCenter);
        savedInstanceState.putBoolean("LongTime", longTime);
        savedInstanceState.putBoolean("LargeStep", largeStep);
        savedInstanceState.putBoolean("CellWrite", cellWrite);
        savedInstanceState.putBoolean("GpsWrite", gpsWrite);
        savedInstanceState.putBoolean("NmeaWrite", nmeaWrite);
        savedInstanceState.putBoolean("Sound", soundEnabled);

        if (debugEnabled) {
            Log.w("onSaveInstanceState", "in [onSaveInstanceState()]...");
        }
    } //------ End of onSaveInstanceState()

    /*---------------------------------------------------------------------------------------------
    // ---- Method onRestoreInstanceState()
    /*---------------------------------------------------------------------------------------------
    */

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (debugEnabled) {
            Log.w("onRestoreInstanceState", "in [onRestoreInstanceState()]...");
        }
        // Settings were already taken from the bundle in onCreate; this only logs and calls the
        // superclass.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method onBackPressed()
    /*---------------------------------------------------------------------------------------------
    */

    @Override
    public void onBackPressed() {
        if (debugEnabled) {
            Log.w("onBackPressed", "in [onBackPressed()]...");
        }
        super.onBackPressed();
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method onRestart()
    /*---------------------------------------------------------------------------------------------
    */

    @Override
    public void onRestart() {
        if (debugEnabled) {
            Log.w("onRestart", "in [onRestart()]...");
        }
        super.onRestart();
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method onPause()
    /*---------------------------------------------------------------------------------------------
    */

    @Override
    public void onPause() {

        if (debugEnabled) {
            Log.d("onPause", "in [onPause()]...");
        }
        // The PAUSE row is written before listeners stop, while the values are still current.
        // Files stay open across a pause; onDestroy, saveFiles or exitApp close them.
        if (cellWrite && cellStream != null) {
            writeCellRow(UpdateTrigger.PAUSE);
        }
        stopListeners();
        // receiverRegistered is cleared either way, so the next onResume registers again.
        if (receiverRegistered) {
            unregisterReceiver(broadcastReceiver);
        } else {
            Log.e("onPause", "broadcastReceiver not registered?");
        }
        receiverRegistered = false;

        saveState();

        super.onPause();
    } //----- End of onPause()

    /*---------------------------------------------------------------------------------------------
    // ---- Method onStop()
    /*---------------------------------------------------------------------------------------------
    */

    @Override
    public void onStop() {

        if (debugEnabled) {
            Log.i("onStop", "in [onStop()]...");
        }
        super.onStop();
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method onDestroy()
    /*---------------------------------------------------------------------------------------------
    */

    @Override
    public void onDestroy() {

        // Writes a DESTROY row, closes both files, stops listeners and saves state. The receiver
        // is not unregistered here; onPause, which runs before onDestroy in a normal shutdown, has
        // done that.
        if (debugEnabled) {
            Log.d("onDestroy", "in [onDestroy()]...");
        }
        if (cellWrite && cellStream != null) {
            writeCellRow(UpdateTrigger.DESTROY);
        }

        if (cellStream != null) closeCellFile();
        if (gpsStream != null) closeGpsNmeaFile();

        stopListeners();
        saveState();
        // The tone generator holds native audio resources; releasing it here and clearing the
        // field lets a new one be created later.
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }

        if (debugEnabled) {
            Log.i("onDestroy", "******************************************** onDestroy");
        }

        super.onDestroy();
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method onLowMemory()
    /*---------------------------------------------------------------------------------------------
    */

    @Override
    public void onLowMemory() {
        Log.e("onLowMemory", "in [onLowMemory()]...");
        super.onLowMemory();
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method stopListeners()
    /*---------------------------------------------------------------------------------------------
    */

    final void stopListeners() {

        // Each step checks its flag, so a second call does nothing; removeUpdates removes the
        // listener from both providers at once.
        if (telephonyManager != null) {
            if (phoneListening) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                phoneListening = false;
            }
        }
        if (locationManager != null) {
            if (locationUpdatesOn) {
                locationManager.removeUpdates(locationListener);
                locationManager.removeUpdates(locationListener);
                locationUpdatesOn = false;
            }
        }
        if (locationManager != null) {
            if (gpsStatusOn) {
                locationManager.removeGpsStatusListener(gpsStatusListener);
                gpsStatusOn = false;
            }
            if (nmeaOn) {
                locationManager.removeNmeaListener(nmeaListener);
                nmeaOn = false;
            }
        }
        // The map view is disabled together with the overlay; startupOverlay enables both again.
        if (myLocationOverlay != null && myLocationEnabled) {
            myLocationEnabled = false;
            myLocationOverlay.disableMyLocation();
            mapView.setEnabled(false);
            mapView.setClickable(false);
        }
    }

    /*---------------------------------------------------------------------------------------------
    // ----- Method centerMap()
    /*---------------------------------------------------------------------------------------------
    */
    void centerMap(boolean force) {
        // Recentres only when forced or when the centre is off by more than 1% of the visible
        // span. With a latitude span of 20000 micro-degrees the limit is 200, so a 150 offset in
        // both axes leaves the map alone.
        int latDiff = 0;
        int lonDiff = 0;
        if ((mapController != null) && (mapCenterTarget != null)) {
            GeoPoint currentCenter = mapView.getMapCenter();
            int latSpan = mapView.getLatitudeSpan();
            int lonSpan = mapView.getLongitudeSpan();
            latDiff = currentCenter.getLatitudeE6() - mapCenterTarget.getLatitudeE6();
            lonDiff = currentCenter.getLongitudeE6() - mapCenterTarget.getLongitudeE6();
            //
            // Recenter only if forced or off by more than 1% of the span
            //
            if (force || (Math.abs(latDiff) > latSpan / 100) || (Math.abs(lonDiff) > lonSpan / 100)) {
                mapController.animateTo(mapCenterTarget);
            }
        }
    }

    /*---------------------------------------------------------------------------------------------
    // ----- Method fixWrap16()
    //
    // Replaces the 16 LSBs of the original value and returns whichever of the candidates
    // (unchanged, +65536 or -65536) lies closest to the original.
    //
    /*---------------------------------------------------------------------------------------------
    */

    private static int fixWrap16(int original, int corrected) {
        // Example: original 0x1FFF0 (131056) and corrected 0x0005 splice to 0x10005 (65541), which
        // is below the original, so 65541 + 65536 = 131077 is tried; it is 21 away instead of
        // 65515, so 131077 is returned.
        int spliced;
        int splicedDistance;
        int newValue;

        spliced = (original & 0xFFFF0000) | corrected;
        splicedDistance = Math.abs(spliced - original);
        if (spliced < original) {
            newValue = spliced + 0x10000;
            if (Math.abs(newValue - original) < splicedDistance) return newValue;
        }
        else {
            newValue = spliced - 0x10000;
            if (Math.abs(newValue - original) < splicedDistance) return newValue;
        }
        return spliced;
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method sgxLocationFix()
    //
    // Rebuilds full coordinates from a raw value holding the 16 LSBs of the latitude (low half)
    // and of the longitude (high half), using the phone position as reference.
    /*---------------------------------------------------------------------------------------------
    */

    private static Pair<Integer, Integer> sgxLocationFix(int raw, double latitude, double longitude) {
        // The low half of raw holds the latitude bits and the high half the longitude bits. With
        // the phone at 37.5 degrees (540000 = 0x83D60) and raw low bits 0x3D65, the splice gives
        // 0x83D65 = 540005, which converts to 37.500347. A raw value of 0, or a phone at 0,0,
        // returns (0, 0).
        if (raw != 0 && (latitude != 0 || longitude != 0)) {
            int latMmas = degreesToMmas(latitude);
            int lonMmas = degreesToMmas(longitude);
            int fixedLat = fixWrap16(latMmas, raw & 0xFFFF);
            int fixedLon = fixWrap16(lonMmas, raw >>> 16);
            if (debugEnabled) {
                Log.w("sgxLocationFix", "Corrected bsLat " + fixedLat + "  corrected bsLon " + fixedLon);
            }
            return Pair.create(fixedLat, fixedLon);
        }
        return Pair.create(0, 0);
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method convertBaseStation()
    //
    // Converts the raw base station coordinates; out-of-range values are corrected against
    // the phone position, missing ones are looked up in the cell table.
    /*---------------------------------------------------------------------------------------------
    */

    final void convertBaseStation() {
        int correctedLat;
        int correctedLon;
        Pair<Integer, Integer> correctedResult;
        // In-range raw values convert directly, e.g. a latitude of 540000 gives 37.5 degrees; such
        // a position is neither table-sourced nor rebuilt.
        if (bsLatRaw >= -1296000 && bsLatRaw <= 1296000 &&
            bsLonRaw >= -2592000 && bsLonRaw <= 2592000) {
            /*-------------------------------------------------------------------------------------
            // Values within +/- 90 and +/- 180 degrees
            /*-------------------------------------------------------------------------------------
            */
            bsLat = mmasToDegrees(bsLatRaw);
            bsLon = mmasToDegrees(bsLonRaw);
            bsLocated = true;
            bsFromTable = false;
            bsFixed = false;
            if (debugEnabled) {
                Log.v("convertLatLong", "bsLat/bsLon Raw " + bsLatRaw + " " + bsLonRaw +
                                        " => " + bsLat + " " + bsLon);
            }
        } else {
            // Zero or MAX_VALUE means the cell gave no latitude at all, so the table is tried; any
            // other out-of-range value is treated as overflowed bits and rebuilt from the phone
            // position.
            if (bsLatRaw == 0 || bsLatRaw == Integer.MAX_VALUE) {
                /*---------------------------------------------------------------------------------
                // No coordinates -- try cell table
                /*---------------------------------------------------------------------------------
                */
                if (cellTableResult != 0) {
                    Pair<Double, Double> tableResult = cellTable.lookup(systemId, networkId, basestationId);
                    bsLat = tableResult.first;
                    bsLon = tableResult.second;
                    // A zero in either coordinate counts as no table entry; the flags then keep
                    // their earlier values while bsLat and bsLon hold the zeros.
                    if (bsLat != 0 && bsLon != 0) {
                        bsFromTable = true;
                        bsLocated = true;
                        bsFixed = false;
                        if (debugEnabled) {
                            Log.w("convertLatLong", "bsLat/bsLon Table " + bsLat + " " + bsLon);
                        }
                    }
                }
            } else {
                /*---------------------------------------------------------------------------------
                // Coordinate overflow
                /*---------------------------------------------------------------------------------
                */
                if (phoneLatitude != 0 && phoneLongitude != 0) {
                    //
                    // Phone position valid -- reconstruct from it
                    //
                    correctedResult = sgxLocationFix(bsLatRaw, phoneLatitude, phoneLongitude);
                    // Reached only with both phone coordinates nonzero; otherwise nothing in this
                    // branch changes.
                    correctedLat = correctedResult.first;
                    correctedLon = correctedResult.second;
                    bsLat = mmasToDegrees(correctedLat);
                    bsLon = mmasToDegrees(correctedLon);
                    bsFixed = true;
                    bsLocated = true;
                    bsFromTable = false;

                    if (debugEnabled) {
                        Log.w("convertLatLong", "bsLat/bsLon Adjusted " + correctedLat + " " + correctedLon +
                                " => " + bsLat + " " + bsLon);
                    }
                }
            }
        }
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method clearBaseLocation()
    /*---------------------------------------------------------------------------------------------
    */

    final void clearBaseLocation() {
        // Forgets the previous cell's station, so a cell without coordinates shows no marker or
        // BASE line; convertBaseStation sets the flags again for a station it locates.
        bsLocated = false;
        bsFromTable = false;
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method isBaseFixed()
    /*---------------------------------------------------------------------------------------------
    */

    final boolean isBaseFixed() {
        // A position counts as fixed only while a station is located from corrected coordinates.
        return bsLocated && bsFixed;
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method defaultSignalValue()
    /*---------------------------------------------------------------------------------------------
    */

    final int defaultSignalValue() {
        // The "unknown" value of the LTE signal fields, as readNetworkInfo sets off LTE.
        return -1;
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method extractLteSignal()
    /*---------------------------------------------------------------------------------------------
    */

    final void extractLteSignal(SignalStrength signalStrength) {
        /*-----------------------------------------------------------------------------------------
        // Non-public methods invoked by reflection
        /*-----------------------------------------------------------------------------------------
        */
        try {

            // Reads LTE values from SignalStrength through the reflected methods. A method not
            // found keeps the previous value and counts toward missingMethods. An exception from
            // any invoke skips the remaining reads and the conversions below, so values may still
            // hold Integer.MAX_VALUE.
            int missingMethods;
            missingMethods = 0;
            if (getLteSignalStrengthMethod != null) {
                lteSignalStrength = (Integer)(getLteSignalStrengthMethod.invoke(signalStrength));
            } else {
                missingMethods++;
            }
            /*------------------------------------------------------------------------------------*/
            if (getLteRsrpMethod != null) {
                lteRsrp = (Integer)(getLteRsrpMethod.invoke(signalStrength));
            } else {
                missingMethods++;
            }
            /*------------------------------------------------------------------------------------*/
            if (getLteRsrqMethod != null) {
                lteRsrq = (Integer) (getLteRsrqMethod.invoke(signalStrength));
            } else {
                missingMethods++;
            }
            /*------------------------------------------------------------------------------------*/
            if (getLteRssnrMethod != null) {
                lteRssnr = (Integer) (getLteRssnrMethod.invoke(signalStrength));
            } else {
                missingMethods++;
            }
            /*------------------------------------------------------------------------------------*/
            if (getLteCqiMethod != null) {
                lteCqi = (Integer) (getLteCqiMethod.invoke(signalStrength));
            } else {
                missingMethods++;
            }
            /*------------------------------------------------------------------------------------*/
            if (debugEnabled) {
                if (missingMethods > 0) Log.e("extractSignalStrengthLteSS", "failed invocations " + missingMethods);
            }
            /*------------------------------------------------------------------------------------*/
            if (debugEnabled) {
                if (lteSignalStrength == Integer.MAX_VALUE || lteRsrp == Integer.MAX_VALUE ||
                    lteRsrq == Integer.MAX_VALUE      || lteRssnr == Integer.MAX_VALUE) {
                    Log.w("extractSignalStrengthLteSS", "BAD LTE SS: " + lteSignalStrength +
                                                        " RSRP: " + lteRsrp +
                                                        " RSRQ: " + lteRsrq +
                                                        " RSSNR: " + lteRssnr +
                                                        " CQI: " + lteCqi );
                } else {
                    Log.i("extractSignalStrengthLteSS", "SS: " + lteSignalStrength +
                                                        " RSRP: " + lteRsrp   +
                                                        " RSRQ: " + lteRsrq   +
                                                        " RSSNR: " + lteRssnr +
                                                        " CQI: " + lteCqi);
                }
            }
            /*-------------------------------------------------------------------------------------
            // Convert Integer.MAX_VALUE to more compact "no data" values
            /*-------------------------------------------------------------------------------------
            */
            if (lteSignalStrength == Integer.MAX_VALUE || lteSignalStrength == 0) lteSignalStrength = 99;
            // Besides the strength, for which 0 and MAX_VALUE become 99 just above, each MAX_VALUE
            // becomes -1, the same value readNetworkInfo writes off LTE: an RSRP of MAX_VALUE
            // becomes -1 while -105 is kept.
            if (lteRsrp ==  Integer.MAX_VALUE)  lteRsrp = -1;
            if (lteRsrq ==  Integer.MAX_VALUE)  lteRsrq = -1;
            if (lteRssnr ==  Integer.MAX_VALUE) lteRssnr = -1;
            if (lteCqi ==   Integer.MAX_VALUE)  lteCqi = -1;

        } catch (Exception ex) {
            Log.e("extractSignalStrengthLteSS", "Exception " + ex);
        }
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method processCellInfos()
    //
    // Takes identity and signal values from the registered cell, or from the first cell
    /*---------------------------------------------------------------------------------------------
    */

    void processCellInfos(List<CellInfo> cellInfos, boolean all) {

        // A null or empty list returns at once and leaves every stored value as it was; the all
        // flag only changes the log text.
        if (cellInfos == null) {
            Log.e("processCellInfos", "cellInfos is null (changing technology?)");
            return;
        }
        int count = cellInfos.size();
        if (count == 0) {
            Log.e("processCellInfos", "cellInfos has zero elements (changing technology?)");
            return;
        }
        if (debugEnabled) {
            Log.i("processCellInfos", "cellInfos " + count + " cells " +
                                      (all ? " (all)" : " (single)") + ":");
        }
        int index = 0;
        int registeredCount = 0;
        // A cell's values update the shown state only when it is registered or first in the list,
        // so with no registered cell the first entry stands in, and a later registered cell
        // overwrites it.
        for (CellInfo info : cellInfos) {
            if (info == null) {
                continue;
            }
            boolean registered = info.isRegistered();
            if (registered) {
                registeredCount++;
            }
            // The time stamp type text is computed and discarded.
            if (getTimeStampTypeMethod != null && timeStampTypeToStringMethod != null) {
                try {
                    int timeStampType = (Integer) getTimeStampTypeMethod.invoke(info);
                    timeStampTypeToStringMethod.invoke(info, timeStampType);
                } catch (Exception ex) {
                    Log.e("getTimeStampType", "Exception " + ex);
                }
            }
            boolean first = (index == 0);
            String regText = registered ? " (registered) " : " (not reg) ";

            if (info instanceof CellInfoCdma) {
                /*---------------------------------------------------------------------------------
                // CDMA
                /*---------------------------------------------------------------------------------
                */
                CellInfoCdma cdma = (CellInfoCdma) info;
                CellIdentityCdma identity = cdma.getCellIdentity();
                if (debugEnabled) {
                    Log.i("processCellInfoCdma", "CDMA " + index + regText + identity);
                }
                int sid = identity.getSystemId();
                int nid = identity.getNetworkId();
                int bid = identity.getBasestationId();
                // Raw coordinates are stored for every CDMA cell, registered or not; out-of-range
                // values become MAX_VALUE before convertBaseStation can see them.
                bsLatRaw = identity.getLatitude();
                bsLonRaw = identity.getLongitude();
                if (sid == Integer.MAX_VALUE) sid = 0;
                if (nid == Integer.MAX_VALUE) nid = 0;
                if (bid == Integer.MAX_VALUE) bid = 0;
                if (bsLatRaw > 1296000 || bsLatRaw < -1296000) bsLatRaw = Integer.MAX_VALUE;
                if (bsLonRaw > 2592000 || bsLonRaw < -2592000) bsLonRaw = Integer.MAX_VALUE;
                // A registered cell with any zero ID is logged as bad and its identity is not
                // taken, but its signal values below are still read.
                if (registered && (bid == 0 || nid == 0 || sid == 0)) {
                    Log.w("processCellInfoCdma",
                            "BAD CDMA ID   SID " + sid + " NID " + nid + " BID " + bid);
                } else {
                    if (registered || first) {
                        basestationId = bid;
                        networkId = nid;
                        systemId = sid;
                        // Taking a CDMA cell clears the GSM identity, so a row never carries both
                        // families' IDs.
                        gsmRoundLac = 0;
                        gsmRoundCid = 0;
                        cid = 0;
                        lac = 0;
                        psc = -1;
                        cellType = TelephonyManager.PHONE_TYPE_CDMA;
                        updateCellLine(true, cellType);
                    }
                    // Only real coordinates convert, redraw the BASE line in mode 3 and write a
                    // CELLINFO row; this happens for any CDMA cell that carries coordinates, not
                    // only the registered or first one.
                    if (bsLatRaw != Integer.MAX_VALUE && bsLatRaw != 0
                            && bsLonRaw != Integer.MAX_VALUE && bsLonRaw != 0) {
                        convertBaseStation();
                        updateOperatorLine(3);
                        if (cellWrite && cellStream != null) {
                            writeCellRow(UpdateTrigger.CELLINFO);
                        }
                    }
                    Log.i("processCellInfoCdma",
                            "CDMA ID  SID " + sid + " NID " + nid + " BID " + bid + " "
                            + bsLat + " " + bsLon);
                }
                CellSignalStrengthCdma signal = cdma.getCellSignalStrength();
                if (debugEnabled) {
                    Log.i("processCellInfoCdma", "CDMA " + index + regText + signal);
                }
                cdmaDbm = signal.getCdmaDbm();
                cdmaEcio = signal.getCdmaEcio();
                evdoDbm = signal.getEvdoDbm();
                evdoEcio = signal.getEvdoEcio();
                evdoSnr = signal.getEvdoSnr();
                // An unknown EV-DO SNR is stored as -1, which rows and the EV-DO line treat as
                // absent.
                if (evdoSnr == Integer.MAX_VALUE) evdoSnr = -1;
                if (registered || first) {
                    // Readings of -120 dBm or less, and MAX_VALUE, count as no signal: they are
                    // still stored, but the lines are not redrawn.
                    if (cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE) {
                        updateSignalLine(cellType);
                    } else if (debugEnabled) {
                        Log.w("processCellInfoCdma",
                                "No useful CDMA SIGNAL info dBm " + cdmaDbm + " Ecio " + cdmaEcio);
                    }
                    if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE) {
                        updateEvdoLine();
                    } else if (debugEnabled) {
                        Log.w("processCellInfoCdma",
                                "No useful EVDO SIGNAL info dBm " + evdoDbm + " Ecio " + evdoEcio);
                    }
                }
            } else if (info instanceof CellInfoLte) {
                /*---------------------------------------------------------------------------------
                // LTE
                /*---------------------------------------------------------------------------------
                */
                CellInfoLte lte = (CellInfoLte) info;
                CellIdentityLte identity = lte.getCellIdentity();
                if (debugEnabled) {
                    Log.i("processCellInfoLte", "LTE  " + index + " " + regText + identity);
                }
                int cellMcc = identity.getMcc();
                int cellMnc = identity.getMnc();
                int cellTac = identity.getTac();
                int cellCi = identity.getCi();
                int cellPci = identity.getPci();
                // An MCC of 0 also counts as unknown. For a registered cell every ID must be known
                // and the PCI must lie in 0..503 to be taken.
                if (cellMcc == Integer.MAX_VALUE || cellMcc == 0) cellMcc = -1;
                if (cellMnc == Integer.MAX_VALUE) cellMnc = -1;
                if (cellTac == Integer.MAX_VALUE) cellTac = -1;
                if (cellCi == Integer.MAX_VALUE) cellCi = -1;
                if (cellPci == Integer.MAX_VALUE) cellPci = -1;
                if (registered && (cellMcc == -1 || cellMnc == -1 || cellTac == -1 || cellCi == -1
                        || cellPci < 0 || cellPci > 503)) {
                    if (debugEnabled) {
                        Log.w("processCellInfoLte",
                                "BAD LTE ID mMCC " + cellMcc + " mMNC " + cellMnc + " mTAC " + cellTac
                                + " mCI " + cellCi + " mPCI " + cellPci);
                    }
                } else {
                    if (debugEnabled) {
                        Log.i("processCellInfoLte",
                                "LTE ID mMCC " + cellMcc + " mMNC " + cellMnc + " mTAC " + cellTac
                                + " mCI " + cellCi + " mPCI " + cellPci);
                    }
                    if (registered || first) {
                        lteMcc = cellMcc;
                        lteMnc = cellMnc;
                        lteTac = cellTac;
                        lteCi = cellCi;
                        ltePci = cellPci;
                        updateLteLine();
                        updateLteSignalLine();
                    }
                }
                CellSignalStrengthLte signal = lte.getCellSignalStrength();
                if (debugEnabled) {
                    Log.i("processCellInfoLte", "LTE  " + index + " " + regText + signal);
                }
                // getDbm serves only to log a difference from the reflected RSRP.
                int dbm = signal.getDbm();
                if (dbm == Integer.MAX_VALUE) dbm = -1;
                lteTimingAdvance = signal.getTimingAdvance();
                if (lteTimingAdvance == Integer.MAX_VALUE) lteTimingAdvance = -1;
                // The reflected private fields overwrite the LTE values, so these come from the
                // cell itself rather than from extractLteSignal; a missing field keeps the
                // previous value.
                try {
                    if (mSignalStrengthField != null) {
                        lteSignalStrength = (Integer) mSignalStrengthField.get(signal);
                    }
                    if (mRsrpField != null) {
                        lteRsrp = (Integer) mRsrpField.get(signal);
                    }
                    if (mRsrqField != null) {
                        lteRsrq = (Integer) mRsrqField.get(signal);
                    }
                    if (mRssnrField != null) {
                        lteRssnr = (Integer) mRssnrField.get(signal);
                    }
                    if (mCqiField != null) {
                        lteCqi = (Integer) mCqiField.get(signal);
                    }
                    if (mTimingAdvanceField != null) {
                        lteTa = (Integer) mTimingAdvanceField.get(signal);
                    }
                    if (lteSignalStrength == Integer.MAX_VALUE || lteSignalStrength == 0) lteSignalStrength = 99;
                    if (lteRsrp == Integer.MAX_VALUE) lteRsrp = -1;
                    if (lteRsrq == Integer.MAX_VALUE) lteRsrq = -1;
                    if (lteRssnr == Integer.MAX_VALUE) lteRssnr = -1;
                    if (lteCqi == Integer.MAX_VALUE) lteCqi = -1;
                    if (lteTa == Integer.MAX_VALUE) lteTa = -1;
                } catch (Exception ex) {
                    Log.e("extractSignalStrengthLte", "Reflection " + ex);
                }
                if (lteCqi != -1) {
                    Log.w("processCellInfoLte", "CQI: " + lteCqi);
                }
                if (lteTa != -1) {
                    Log.w("processCellInfoLte", "TA: " + lteTa);
                }
                if (lteRsrp != dbm) {
                    Log.w("processCellInfoLte", "RSRP " + lteRsrp + " Dbm " + dbm);
                }
                // A registered cell with an unknown strength, RSRP or RSRQ, or a positive RSRP or
                // RSRQ, is logged as bad and writes no row; otherwise the registered or first cell
                // redraws the LTE signal line and writes a CELLINFO row.
                if (registered && (lteSignalStrength == -1 || lteRsrp == -1 || lteRsrq == -1
                        || lteRsrp > 0 || lteRsrq > 0)) {
                    if (debugEnabled) {
                        Log.w("processCellInfoLte",
                                "BAD LTE SS mSS " + lteSignalStrength + " mRSRP " + lteRsrp + " mRSRQ "
                                + lteRsrq + " mRSSNR " + lteRssnr);
                    }
                } else {
                    if (debugEnabled) {
                        Log.i("processCellInfoLte",
                                "LTE SS mSS " + lteSignalStrength + " mRSRP " + lteRsrp + " mRSRQ " + lteRsrq
                                + " mRSSNR " + lteRssnr);
                    }
                    if (registered || first) {
                        updateLteSignalLine();
                        if (cellWrite && cellStream != null) {
                            writeCellRow(UpdateTrigger.CELLINFO);
                        }
                    }
                }
            } else if (info instanceof CellInfoGsm) {
                /*---------------------------------------------------------------------------------
                // GSM
                /*---------------------------------------------------------------------------------
                */
                CellInfoGsm gsm = (CellInfoGsm) info;
                CellIdentityGsm identity = gsm.getCellIdentity();
                if (debugEnabled) {
                    Log.i("processCellInfoGsm", "GSM  " + index + regText + identity);
                }
                int cellMcc = identity.getMcc();
                int cellMnc = identity.getMnc();
                int cellCid = identity.getCid();
                int cellLac = identity.getLac();
                if (cellMcc == Integer.MAX_VALUE || cellMcc == 0) cellMcc = -1;
                if (cellMnc == Integer.MAX_VALUE) cellMnc = -1;
                if (cellLac == Integer.MAX_VALUE) cellLac = -1;
                if (cellCid == Integer.MAX_VALUE) cellCid = -1;
                // A registered GSM cell needs a known LAC and CID, both within 16 bits, to be
                // taken.
                if (registered && (cellCid == -1 || cellLac == -1 || cellCid > 65535 || cellLac > 65535)) {
                    Log.w("processCellInfoGsm", "BAD GSM  LAC " + cellLac + " CID " + cellCid + " PSC -1");
                } else {
                    Log.i("processCellInfoGsm", "GSM ID LAC " + cellLac + " CID " + cellCid + " PSC -1");
                    if (registered || first) {
                        cid = cellCid;
                        // gsmRoundLac takes bits 16 and up of the CID, which are 0 for any 16-bit
                        // GSM CID. For a 28-bit WCDMA CID it holds the upper part, e.g. 0x0ABC1234
                        // -> 0xABC (2748). gsmRoundCid is the low 16 bits, as in
                        // onCellLocationChanged, e.g. 65537 -> 1.
                        gsmRoundCid = cid % 65536;
                        gsmRoundLac = cid >> 16;
                        lac = cellLac;
                        psc = -1;
                        lteMcc = cellMcc;
                        lteMnc = cellMnc;
                        cellType = TelephonyManager.PHONE_TYPE_GSM;
                        basestationId = 0;
                        networkId = 0;
                        systemId = 0;
                        updateCellLine(true, cellType);
                    }
                }
                CellSignalStrengthGsm signal = gsm.getCellSignalStrength();
                if (debugEnabled) {
                    Log.i("processCellInfoGsm",
                            "GSM  " + index + (registered ? " (registered) " : " ") + signal);
                }
                try {
                    if (gsmSignalField != null) {
                        gsmSignal = (Integer) gsmSignalField.get(signal);
                    }
                    if (gsmBerField != null) {
                        gsmBer = (Integer) gsmBerField.get(signal);
                    }
                } catch (Exception ex) {
                    Log.e("extractSignalStrengthGsm", "Reflection " + ex);
                }
                // Negative or MAX_VALUE readings become 99, the unknown value; a missing reflected
                // field leaves the previous value to be checked here. The line redraws when either
                // value is known.
                if (gsmSignal == Integer.MAX_VALUE || gsmSignal < 0) gsmSignal = 99;
                if (gsmBer == Integer.MAX_VALUE || gsmBer < 0) gsmBer = 99;
                if ((registered || first) && (gsmSignal != 99 || gsmBer != 99)) {
                    updateSignalLine(cellType);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (info instanceof CellInfoWcdma) {
                    /*-----------------------------------------------------------------------------
                    // WCDMA
                    /*-----------------------------------------------------------------------------
                    */
                    CellInfoWcdma wcdma = (CellInfoWcdma) info;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        CellIdentityWcdma identity = wcdma.getCellIdentity();
                        if (debugEnabled) {
                            Log.i("processCellInfoWcdma", "Wcdma  " + index + regText + identity);
                        }
                        int cellMcc = identity.getMcc();
                        int cellMnc = identity.getMnc();
                        int cellCid = identity.getCid();
                        int cellLac = identity.getLac();
                        int cellPsc = identity.getPsc();
                        if (cellMcc == Integer.MAX_VALUE || cellMcc == 0) cellMcc = -1;
                        if (cellMnc == Integer.MAX_VALUE) cellMnc = -1;
                        if (cellLac == Integer.MAX_VALUE) cellLac = -1;
                        if (cellCid == Integer.MAX_VALUE) cellCid = -1;
                        if (cellPsc == Integer.MAX_VALUE) cellPsc = -1;
                        // A registered WCDMA cell needs a known LAC and CID and a PSC of 0..511;
                        // for example PSC 300 is taken while 600 marks the cell as bad.
                        if (registered && (cellCid == -1 || cellLac == -1 || cellPsc < 0 || cellPsc > 511)) {
                            Log.w("processCellInfoWcdma",
                                    "BAD WCDMA  LAC " + cellLac + " CID " + cellCid + " PSC " + cellPsc);
                        } else {
                            Log.i("processCellInfoWcdma",
                                    "WCDMA ID LAC " + cellLac + " CID " + cellCid + " PSC " + cellPsc);
                            if (registered || first) {
                                cid = cellCid;
                                // Same split as for GSM: a 28-bit CID such as 0x0ABC1234 gives
                                // 0x1234 and 0xABC.
                                gsmRoundCid = cid % 65536;
                                gsmRoundLac = cid >> 16;
                                lac = cellLac;
                                psc = cellPsc;
                                lteMcc = cellMcc;
                                lteMnc = cellMnc;
                                cellType = TelephonyManager.PHONE_TYPE_GSM;
                                basestationId = 0;
                                networkId = 0;
                                systemId = 0;
                                updateCellLine(true, cellType);
                            }
                        }
                        CellSignalStrengthWcdma signal = wcdma.getCellSignalStrength();
                        if (debugEnabled) {
                            Log.i("processCellInfoWcdma", "Wcdma  " + index + regText + signal);
                        }
                        try {
                            if (wcdmaSignalField != null) {
                                gsmSignal = (Integer) wcdmaSignalField.get(signal);
                            }
                            if (wcdmaBerField != null) {
                                gsmBer = (Integer) wcdmaBerField.get(signal);
                            }
                        } catch (Exception ex) {
                            Log.e("extractSignalStrengthWcdma", "Reflection " + ex);
                        }
                        if (gsmSignal == Integer.MAX_VALUE || gsmSignal < 0) gsmSignal = 99;
                        if (gsmBer == Integer.MAX_VALUE || gsmBer < 0) gsmBer = 99;
                        if ((registered || first) && (gsmSignal != 99 || gsmBer != 99)) {
                            updateSignalLine(cellType);
                        }
                    }
                }
            } else {
                /*---------------------------------------------------------------------------------
                // Unknown cell type
                /*---------------------------------------------------------------------------------
                */
                cellType = TelephonyManager.PHONE_TYPE_NONE;
                // An unknown type clears both identity families; the ERROR line written in debug
                // mode goes straight into the cell file, outside the CSV columns.
                Log.e("processCellInfos", "CellInfo is class " + info.getClass());
                Log.e("processCellInfos", "CellInfo " + index + regText + info);
                gsmRoundLac = 0;
                gsmRoundCid = 0;
                cid = 0;
                lac = 0;
                psc = -1;
                basestationId = 0;
                networkId = 0;
                systemId = 0;
                if (debugEnabled) {
                    writeCellString("// ERROR: processCellInfos " + info + "\n");
                }
            }
            index++;
        }
        // No registered cell is only a warning and more than two is an error; in both cases the
        // values already taken stay.
        if (registeredCount == 0) {
            Log.w("processCellInfos", "No registered cells");
        } else if (registeredCount > 2) {
            Log.e("processCellInfos", "More than two registered cells " + registeredCount);
        }
    } //----- End of processCellInfos()

    /*---------------------------------------------------------------------------------------------
    // ---- Method gsmSector()
    //
    // Derives the sector index from a GSM/UMTS cell ID
    /*---------------------------------------------------------------------------------------------
    */

    int gsmSector(int cellId) {
        // Returns the sector and also sets wrapValue and wrapMask. CIDs below 65535 use the last
        // decimal digit, e.g. 12343 -> 3, and the following % 15 cannot change a value below 10.
        // CIDs up to 16777214 use the low nybble, with wrapMask 15; larger CIDs give 0. Results
        // can exceed 3, so code that indexes the four-entry icon or name arrays checks the range.
        wrapMask = 0;
        if (cellId < 65535) {
            wrapValue = cellId % 10 % 15;
        } else if (cellId < 16777215) {
            wrapValue = cellId & 0xF;
            wrapMask = 15;
        } else {
            wrapValue = 0;
        }
        return wrapValue;
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method cdmaSector()
    //
    // Derives the sector index from a CDMA base station ID for known carriers
    /*---------------------------------------------------------------------------------------------
    */

    int cdmaSector(int baseId) {
        // The carrier is matched by substring of the operator name and stored in two flags that
        // updateLteLine also reads. The first carrier takes bits 8..11 of the BID, so 0x0312 gives
        // 3; the second takes the low nybble, so 0x0312 gives 2. Results above 3 become 0, and any
        // other operator gives 0 with wrapMask 0.
        isVerizon = networkOperatorName.contains("Verizon");
        isUsCellular = networkOperatorName.contains("U.S. Cellular");
        wrapMask = 0;
        wrapValue = 0;
        if (isVerizon) {
            wrapValue = baseId >>> 8 & 0xF;
            wrapMask = 3840;
        } else if (isUsCellular) {
            wrapValue = baseId & 0xF;
            wrapMask = 15;
        }
        if (wrapValue > 3) {
            wrapValue = 0;
        }
        return wrapValue;
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method wrapDown()
    // Sectors repeat in threes, so an offset below -1 is a step across the wrap
    // and is brought back into -1..1, e.g. -2 -> 1 and -3 -> 0
    /*---------------------------------------------------------------------------------------------
    */

    final void wrapDown() {
        while (wrapOffset < -1) {
            wrapOffset += 3;
        }
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method wrapUp()
    // The mirror of wrapDown: an offset above 1 comes back into -1..1, e.g. 2 -> -1
    /*---------------------------------------------------------------------------------------------
    */

    final void wrapUp() {
        while (wrapOffset > 1) {
            wrapOffset -= 3;
        }
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method updateCellLine()
    /*---------------------------------------------------------------------------------------------
    */

    final void updateCellLine(boolean updateText, int netType) {
        // With updateText false the cached cellLineText is reused and only the row count and
        // spinner change.
        StringBuilder buffer = new StringBuilder(64);
        int currentCid = -1;
        String flatCID;
        /*-----------------------------------------------------------------------------------------
        // Update text unless status update
        /*-----------------------------------------------------------------------------------------
        */
        if (updateText) {
            /*-------------------------------------------------------------------------------------
            // Fixed portion
            /*-------------------------------------------------------------------------------------
            */
            switch (netType) {

                case TelephonyManager.PHONE_TYPE_CDMA:
                    buffer.append("CDMA ");
                    buffer.append(systemId);
                    buffer.append(":");
                    buffer.append(networkId);
                    buffer.append(":");
                    buffer.append(basestationId);
                    // A space is added after a BID below 1000 so shorter IDs keep the columns that
                    // follow in place.
                    if (basestationId < 1000) buffer.append(" ");   // Pad for alignment
                    currentCid = basestationId;
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    buffer.append("GSM  ");
                    buffer.append(lac);
                    buffer.append(":");
                    buffer.append(cid);
                    currentCid = cid;
                    if (psc >= 0) {
                        buffer.append(":");
                        buffer.append(psc);
                    }
                    break;
                case TelephonyManager.PHONE_TYPE_NONE:
                    buffer.append("NONE - no radio?");
                    break;
                case TelephonyManager.PHONE_TYPE_SIP:
                    buffer.append("SIP  ");
                    break;
                default:
                    buffer.append("PhoneType ");
                    buffer.append(phoneType);
                    break;

            }
            //
            // Display cell ID as padded hex
            //
            if (currentCid == -1) {
                // Types without a cell ID show FFFF. Hex text shorter than four digits gets a
                // single 0 pad: 0x1A3 shows as 0x01A3, but 0xA3 as 0x0A3; longer values, such as
                // 28-bit WCDMA CIDs, are not padded.
                flatCID = "FFFF";
            } else {
                flatCID = Integer.toHexString(currentCid).toUpperCase(Locale.US);
            }
            if (flatCID.length() < 4) {
                flatCID = "0x0" + flatCID;
            } else {
                flatCID = "0x" + flatCID;
            }
            buffer.append(" (");
            buffer.append(flatCID);
            buffer.append(") ");
            //
            // Sector is a 4-state value, turn a 3-state value (-1, 0, 1)
            //
            if (wrapValue >= 0 && wrapValue <= 3) {
                // Only sector values 0..3 have a name; anything else leaves two blanks so the line
                // keeps its width.
                buffer.append(azimuthNames[wrapValue]);
            } else {
                buffer.append("  ");
            }
            buffer.append(" ");
            // Offsets outside -1..1 show a blank instead of a turn mark.
            if (wrapOffset >= -1 && wrapOffset <= 1) {
                buffer.append(turnNames[wrapOffset + 1]);
            } else {
                buffer.append(" ");
            }
            cellLineText = buffer.toString();
        } else {
            buffer.append(cellLineText);
        }
        //
        // Rotating counter
        //
        buffer.append(" (").append(cellFileRows).append(")").append(spinnerFrames[cellCounter++ & 3]);

        // The number in parentheses is the row count of the current cell file.
        String newText = buffer.toString();
        cellLineView.setText(newText);

        if (updateText && debugEnabled) {
            Log.d("Line 1", newText);
        }

    } //----- End of updateCellLine()

    /*---------------------------------------------------------------------------------------------
    // ---- Method updateSignalLine()
    /*---------------------------------------------------------------------------------------------
    */

    void updateSignalLine(int netType) {

        StringBuilder buffer = new StringBuilder(64);

        switch (netType) {

            case TelephonyManager.PHONE_TYPE_CDMA:
                // CDMA is shown when either the dBm is above -120 or the Ec/Io above -160; a dBm
                // above -100 gets a padding space.
                if (cdmaDbm > -120 || cdmaEcio > -160) {
                    buffer.append("CDMA dBm ");
                    if (cdmaDbm > -100) buffer.append(" ");   // Pad for alignment
                    buffer.append(cdmaDbm);
                    buffer.append(" EcIo ");
                    // Ec/Io is in tenths of a dB: -80 shows as -8 and -85 as -8.5.
                    if (isWholeNumber((double)cdmaEcio / 10)) {
                        buffer.append((int)((double)cdmaEcio / 10));
                    } else {
                        buffer.append((double)cdmaEcio / 10);
                    }
                } else {
                    buffer.append("CDMA N/A");
                }
                break;

            case TelephonyManager.PHONE_TYPE_GSM:
                buffer.append("GSM");
                buffer.append(" dBm ");
                // dBm is -113 + 2 * ASU, so ASU 20 gives -73; the unknown 99 shows as -120.
                int ssdBm = (gsmSignal != 99 ? (-113 + 2 * gsmSignal) : -120);
                buffer.append(ssdBm);
                buffer.append(" (ASU ").append(gsmSignal).append(")");
                buffer.append(" BER ").append(gsmBer);
                break;

            case TelephonyManager.PHONE_TYPE_NONE:
                buffer.append("NONE - no radio?");
                break;

            case TelephonyManager.PHONE_TYPE_SIP:
                buffer.append("SIP  ");
                break;

            default:
                // The default case shows phoneType, not the netType that was passed in.
                buffer.append("PhoneType ");
                buffer.append(phoneType);
                break;

        }

        buffer.append(spinnerFrames[signalCounter++ & 3]);

        String newText = buffer.toString();
        signalLineView.setText(newText);

        signalLineText = newText;

    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method updateEVDOLine()
    /*---------------------------------------------------------------------------------------------
    */

    final void updateEvdoLine() {
        /*-----------------------------------------------------------------------------------------
        // Update only after the signal line
        /*-----------------------------------------------------------------------------------------
        */
        if (!signalLineText.equals("")) {
            // Runs only after updateSignalLine has left text, and clears it at the end, so each
            // signal redraw allows at most one EV-DO redraw.
            StringBuilder buffer = new StringBuilder(64);
            /*---------------------------------------------------------------------------------------------
            // EV-DO signal strength
            /*---------------------------------------------------------------------------------------------
            */
            if (evdoDbm != -120 || evdoSnr != -1 || evdoEcio != -1) {
                // The values -120, -1 and -1 together count as no EV-DO and give "EVDo N/A"; the
                // network type name is appended in both cases.
                buffer.append("EvDo dBm ");
                if (evdoDbm > -100) buffer.append(" ");
                buffer.append(evdoDbm);
                buffer.append(" ");
                if (evdoEcio != -1) {
                    buffer.append("EcIo ");
                    buffer.append(evdoEcio);
                    buffer.append(" ");
                }
                buffer.append("SNR ");
                if (evdoSnr >= 0) buffer.append(" ");
                buffer.append(evdoSnr);
                buffer.append(" ");
            } else {
                buffer.append("EVDo N/A --- ");
            }
            buffer.append(networkTypeName(networkType));
            // In debug mode each tag is printed directly before its count, with no separator
            // between them.
            if (debugEnabled) {
                buffer.append(" ");
                buffer.append(cellEventTag);
                buffer.append(cellEventCount);
                buffer.append(" ");
                buffer.append(signalEventTag);
                buffer.append(signalEventCount);
                buffer.append(" ");
                buffer.append(dataEventTag);
                buffer.append(dataEventCount);
                buffer.append(" ");
                buffer.append(serviceEventTag);
                buffer.append(serviceEventCount);
            }
            buffer.append(spinnerFrames[evdoCounter++ & 3]);

            String newText = buffer.toString();
            evdoLineView.setText(newText);
            if (debugEnabled) {
                Log.d("Line 2 & 3", signalLineText + " " + newText);
            }

            signalLineText = "";

        }
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method updatePositionLine()
    /*---------------------------------------------------------------------------------------------
    */

    void updatePositionLine() {

        StringBuilder buffer = new StringBuilder(64);

        // A non-null networkLocationType replaces the provider name; both are upper-cased, and
        // five decimals come from latFormat and lonFormat.
        if (networkLocationType == null) {
            buffer.append(locationProvider.toUpperCase(Locale.US));
        } else {
            buffer.append(networkLocationType.toUpperCase(Locale.US));
        }
        if (showBearing) {
            buffer.append(" ");
        }
        buffer.append(" ");
        buffer.append(latFormat.format(phoneLatitude));
        buffer.append(" ");
        buffer.append(lonFormat.format(phoneLongitude));
        if (showBearing) {
            buffer.append(" h ");
            buffer.append(Math.round(accuracy));
        }
        String newText = buffer.append(spinnerFrames[mapCounter++ & 3]).toString();
        positionLineView.setText(newText);
        if (debugEnabled) {
            positionLineText = newText;
        }
    } //----- End of updatePositionLine()

    /*---------------------------------------------------------------------------------------------
    // ---- Method updateGpsLine()
    /*---------------------------------------------------------------------------------------------
    */

    void updateGpsLine(boolean updateText) {

        // The integer part of accuracy and of bearing is padded to three characters, e.g. 7 -> "
        // 7" and 42 -> " 42". With updateText false the previous text is kept and only the
        // satellite counts change.
        StringBuilder buffer = new StringBuilder(64);

        if (updateText) {
            int radius = (int) accuracy;
            buffer.append("R ");
            if (radius < 10) {
                buffer.append("  ");
            } else if (radius < 100) {
                buffer.append(" ");
            }
            buffer.append(radius);
            if (showBearing) {
                buffer.append(" vel ");
                buffer.append(speedFormat.format(speed));
                int azimuth = (int) bearing;
                buffer.append(" azi ");
                if (azimuth < 10) {
                    buffer.append("  ");
                } else if (azimuth < 100) {
                    buffer.append(" ");
                }
                buffer.append(azimuth);
            }
            gpsLineText = buffer.toString();
        } else {
            buffer.append(gpsLineText);
        }
        // Satellite counts are added whenever one is positive, even when the cached text is
        // reused.
        if (satsTracked > 0 || satsUsed > 0) {
            buffer.append(" Sat ");
            buffer.append(satsUsed);
            buffer.append("/");
            buffer.append(satsTracked);
        }
        String newText = buffer.append(spinnerFrames[gpsCounter++ & 3]).toString();
        gpsLineView.setText(newText);
        if (updateText && debugEnabled) {
            String logText = newText + " (dR " + (int) gpsDistance + ")";
            Log.d("Line 4 & 5", positionLineText + " " + logText);
        }
        // Cleared after logging, so each position line is logged together with one GPS line.
        positionLineText = "";
    } //----- End of updateGpsLine()

    /*---------------------------------------------------------------------------------------------
    // ---- Method sendLocationUpdate()
    /*---------------------------------------------------------------------------------------------
    */

    final void sendLocationUpdate() {
        // Called for each GPS fix that is taken, so the count of skipped small moves starts
        // again.
        smallMoveCount = 0;
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method clearLocation()
    /*---------------------------------------------------------------------------------------------
    */

    final void clearLocation() {
        // The position fields have been zeroed; the position and GPS lines show that.
        updatePositionLine();
        updateGpsLine(true);
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method updateOperatorLine()
    /*---------------------------------------------------------------------------------------------
    */

    void updateOperatorLine(int mode) {

        // Modes 2 and 3 show the base station position, or raw values if those look bad. With
        // no coordinates at all, control falls through into case 1 and the operator is shown
        // instead.
        StringBuilder buffer = new StringBuilder(64);

        switch (mode) {

            case 2:
            case 3:
                if (bsLocated) {
                    /*---------------------------------------------------------------------------------
                    // ----- Extracted base station location --------------------------------------
                    /*---------------------------------------------------------------------------------
                    */
                    buffer.append("BASE ");
                    buffer.append(latFormat.format(bsLat));
                    buffer.append(" ");
                    buffer.append(lonFormat.format(bsLon));
                    // Distance and compass are shown only with a phone position and showBearing;
                    // the distance is truncated to whole metres and the compass gives the
                    // eight-point direction from phone to station.
                    if (phoneLatitude != 0 && phoneLongitude != 0 && showBearing) {
                        //
                        // Phone position known -- estimate range and bearing
                        //
                        int distance = (int) distanceToBase(bsLat, bsLon);
                        String compass = compass(phoneLatitude, phoneLongitude, bsLat, bsLon);
                        buffer.append(" d ");
                        buffer.append(distance);
                        buffer.append(" ");
                        buffer.append(compass);
                    }
                    if (bsFixed) {
                        buffer.append(" (FXD)");
                    }
                    if (bsFromTable) {
                        buffer.append(" (TBL)");
                    }
                    break;
                }
                /*-------------------------------------------------------------------------------------
                // Bad coordinates
                /*-------------------------------------------------------------------------------------
                */
                if (!((bsLatRaw == 0 || bsLatRaw == Integer.MAX_VALUE)
                        && (bsLonRaw == 0 || bsLonRaw == Integer.MAX_VALUE))) {
                    // BAD with the raw values in hex is shown when at least one coordinate is
                    // neither 0 nor MAX_VALUE; a raw -1 would show as FFFFFFFF.
                    buffer.append("BAD ");
                    buffer.append("(LAT ");
                    buffer.append(Integer.toHexString(bsLatRaw).toUpperCase(Locale.US));
                    buffer.append(" LONG ");
                    buffer.append(Integer.toHexString(bsLonRaw).toUpperCase(Locale.US));
                    buffer.append(")");
                    break;
                }
                // No coordinates: show the operator instead

            case 1:
                // MCC:MNC is shown when both parsed and the operator string is longer than three
                // characters; otherwise the raw operator string. The operator name follows in both
                // cases.
                if (netMcc >= 0 && netMnc >= 0) {
                    if (networkOperator.length() > 3) {
                        buffer.append("MCC:MNC ");
                        buffer.append(netMcc);
                        buffer.append(":");
                        buffer.append(netMnc);
                    } else {
                        buffer.append("NetworkOperator ");
                        buffer.append(networkOperator);
                    }
                } else {
                    buffer.append("NetworkOperator ");
                    buffer.append(networkOperator);
                }
                buffer.append(" ");
                buffer.append(networkOperatorName);
                break;

            // Any other mode shows only the spinner.
            default:
                break;
        }
        buffer.append(spinnerFrames[operatorCounter++ & 3]);
        String newText = buffer.toString();
        operatorLineView.setText(newText);
        if (debugEnabled) {
            // With debugging on, mode 2 adds the raw values to the logged text only, not to the
            // screen.
            if (mode == 2) {
                newText = newText + " (Lat/Lon Raw " + bsLatRaw + " " + bsLonRaw + ")";
            }
            Log.d("Line 6", newText);
        }
    } //------ End of updateOperatorLine()

    /*---------------------------------------------------------------------------------------------
    // ---- Method updateMmapLine()
    /*---------------------------------------------------------------------------------------------
    */

    void updateMmapLine(int status, boolean gsm) {

        // gsm selects the GSM layout (MNC:LAC:CID) over the CDMA layout (SID:NID:BID). Status 0
        // shows the found position. -6..1 index errorNames[status + 6], e.g. -6 -> IDLE and 1 ->
        // NOT FOUND. Other statuses are shown as numbers.
        StringBuilder buffer = new StringBuilder("MMAP ");

        if (status == 0) {
            buffer.append(latFormat.format(mmapLat));
            buffer.append(" ");
            buffer.append(lonFormat.format(mmapLon));
            buffer.append(" s ");
            buffer.append(mmapSeconds);
        } else {
            if (status >= -6 && status < 2) {
                buffer.append(errorNames[status + 6]);
            } else {
                buffer.append(status);
            }
            buffer.append(" for ");
            if (gsm) {
                // The GSM label uses netMnc once cell info gave an MNC, and simMnc before that.
                if (lteMnc > 0) {
                    buffer.append(netMnc);
                } else {
                    buffer.append(simMnc);
                }
                buffer.append(":");
                buffer.append(lac);
                buffer.append(":");
                buffer.append(cid);
            } else {
                buffer.append(systemId);
                buffer.append(":");
                buffer.append(networkId);
                buffer.append(":");
                buffer.append(basestationId);
            }
        }
        buffer.append(spinnerFrames[mmapLineCounter++ & 3]);
        String newText = buffer.toString();
        mmapLineView.setText(newText);
        if (debugEnabled) {
            if (status == 0) {
                if (gsm) {
                    newText = newText + " for " +
                              netMnc + ":" + lac + ":" + cid;
                } else {
                    newText = newText + " for " +
                              systemId + ":" + networkId + ":" + basestationId;
                }
            }
            Log.d("Line 7", newText);
        }
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method updateIpLine()
    /*---------------------------------------------------------------------------------------------
    */

    final void updateIpLine() {

        // A lookup result that is an IPv4 address is shown; anything else, or none yet, falls back
        // to MCC:MNC.
        StringBuilder ipInfo = new StringBuilder("IP ");

        if (localIp != null) {
            ipInfo.append(localIp);
        }
        // matches() needs the whole trimmed text to be four dot-separated groups of 1..3 digits;
        // only the digit counts are checked.
        if (ipLookupResult != null && ipLookupResult.trim().matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            ipInfo.append(" ");
            ipInfo.append(ipLookupResult);
            int len = ipInfo.length();
            // The untrimmed text is appended, and only one trailing newline is removed from it.
            if (ipInfo.charAt(len - 1) == '\n') ipInfo.deleteCharAt(len - 1);
        } else {
            //
            // Otherwise fill with MCC:MNC
            //
            ipInfo.append(" MCC:MNC ");
            ipInfo.append(netMcc);
            ipInfo.append(":");
            ipInfo.append(netMnc);
            // The SIM pair is shown in parentheses only when it differs from the network pair.
            if (simMcc != netMcc || simMnc != netMnc) {
                ipInfo.append(" (");
                ipInfo.append(simMcc);
                ipInfo.append(":");
                ipInfo.append(simMnc);
                ipInfo.append(")");
            }
        }

        ipInfo.append(spinnerFrames[ipCounter++ & 3]);
        String newText = ipInfo.toString();
        ipLineView.setText(newText);

    } //----- End of updateIpLine()

    /*---------------------------------------------------------------------------------------------
    // ---- Method updateLteLine()
    /*---------------------------------------------------------------------------------------------
    */

    final void updateLteLine() {

        StringBuilder s = new StringBuilder(64);

        // Both CI and TAC must be positive for the LTE layout; the PCI follows the hex CI.
        if (lteCi > 0 && lteTac > 0) {
            /*-------------------------------------------------------------------------------------
            // LTE CI
            /*-------------------------------------------------------------------------------------
            */
            s.append("LTE ");
            s.append(lteTac);
            s.append(":");
            s.append(lteCi);
            s.append(" (0x");
            s.append(Integer.toHexString(lteCi).toUpperCase(Locale.US));
            s.append(") ");
            s.append(ltePci);
            if (isVerizon) {
                // With the first carrier flag from cdmaSector set, packCellId's reordering of the
                // CI is shown in parentheses when it is positive.
                int vzwcdmaId = packCellId(lteCi);
                if (vzwcdmaId > 0) {
                    s.append(" (");
                    s.append(vzwcdmaId);
                    s.append(")");
                }
            }
        } else {
            /*-------------------------------------------------------------------------------------
            // No LTE cell: network class and operator
            /*-------------------------------------------------------------------------------------
            */
            s.append(networkClass(networkType));
            // networkClass returns 2, 3, 4 or 0 from its fallback, or the hidden method's value
            // plus one, so the text reads like 3G, and 0G when the type is not recognised.
            s.append("G ");
            s.append("MCC:MNC ");
            // Cell-info MCC and MNC are preferred; when either is missing the SIM value takes its
            // place and (SIM) is added.
            if (lteMcc > 0) {
                s.append(lteMcc);
            } else {
                s.append(simMcc);
            }
            s.append(":");
            if (lteMnc > 0) {
                s.append(lteMnc);
            } else {
                s.append(simMnc);
            }
            if (lteMcc <= 0 || lteMnc <= 0 ) {
                s.append(" (SIM)");
            }
        }
        s.append(spinnerFrames[lteCounter++ & 3]);
        String newText = s.toString();
        lteLineView.setText(newText);

    } //----- End of updateLteLine()

    /*---------------------------------------------------------------------------------------------
    // ---- Method updateLteSignalLine()
    /*---------------------------------------------------------------------------------------------
    */

    final void updateLteSignalLine() {

        StringBuilder s = new StringBuilder(64);

        /*-----------------------------------------------------------------------------------------
        // LTE Values
        /*-----------------------------------------------------------------------------------------
        */
        if (lteCi > 0 && lteTac > 0) {
            // Same condition as updateLteLine, so both LTE lines switch layout together; values
            // are printed as stored, -1 for unknown and 99 for an unknown strength.
            s.append("LTE SS ");
            s.append(lteSignalStrength);
            s.append(" RP ");
            s.append(lteRsrp);
            s.append(" RQ ");
            s.append(lteRsrq);
            s.append(" SNR ");
            s.append(lteRssnr);
            s.append(" CQI ");
            s.append(lteCqi);
            if (lteTimingAdvance >= 0) {
                s.append(" TA ");
                s.append(lteTimingAdvance);
            }
        } else {
            /*-------------------------------------------------------------------------------------
            // No LTE cell: network class and type
            /*-------------------------------------------------------------------------------------
            */
            s.append(networkClass(networkType));
            s.append("G ");
            s.append(networkTypeName(networkType));
        }
        s.append(spinnerFrames[lteSignalCounter++ & 3]);

        String newText = s.toString();
        lteSignalLineView.setText(newText);

    } //----- End of updateLteSignalLine()

    /*---------------------------------------------------------------------------------------------
    // ---- Method updateBatteryLine()
    /*---------------------------------------------------------------------------------------------
    */

    void updateBatteryLine() {

        // Plug types follow BatteryManager's BATTERY_PLUGGED_* values; 0 means on battery and
        // anything else shows "???". Whole temperatures are shown without ".0".
        StringBuilder buffer = new StringBuilder(64);

        switch (batteryPlugType) {
            case 0:
                buffer.append("BAT ");
                break;
            case BatteryManager.BATTERY_PLUGGED_AC:
                buffer.append("PWR ");
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                buffer.append("USB ");
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                buffer.append("WiF ");
                break;
            default:
                buffer.append("??? ");
                break;
        }
        buffer.append(batteryPercent);
        buffer.append("% ");
        buffer.append(batteryVolts);
        buffer.append(" V ");
        if (isWholeNumber(batteryTemp)) {
            buffer.append((int) batteryTemp);
        } else {
            buffer.append(batteryTemp);
        }
        String newText = buffer.append(" C ").append(batteryTechnology)
                               .append(spinnerFrames[batteryCounter++ & 3]).toString();
        batteryLineView.setText(newText);
        if (debugEnabled) {
            Log.d("Line 9", newText);
        }
    } //----- End of updateBatteryLine()

    /*---------------------------------------------------------------------------------------------
    // ---- Method isWholeNumber()
    /*---------------------------------------------------------------------------------------------
    */

    private static boolean isWholeNumber(double x)
    {
        // Casts to int and compares: 25.0 is whole and 25.5 is not. NaN and values beyond the int
        // range compare unequal, so they are printed as doubles.
        return x == (int)x;
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method writeCellRow()
    /*---------------------------------------------------------------------------------------------
    */

    synchronized boolean writeCellRow(UpdateTrigger reason) {
        /*-----------------------------------------------------------------------------------------
        // Ensure that 'touch' duplicates never queued
        /*-----------------------------------------------------------------------------------------
        */
        if (!cellWrite || cellStream == null) return false; // not open
        // A TOUCH row directly after another TOUCH row is dropped but reported as success.
        if (reason == UpdateTrigger.TOUCH && lastWriteReason == UpdateTrigger.TOUCH) return true;
        //
        // Perform update protocol
        //
        if (writingCell) {
            // Re-entry on the same thread fails the call without writing, and the flag is left to
            // the outer call to clear.
            Log.e("writeCellRow", "ERROR:  RE-ENTERED!");
            return false;
        }
        writingCell = true;

        int cell_dt = 0;
        int signal_dt = 0;
        int network_dt = 0;
        int gps_dt = 0;
        /*-----------------------------------------------------------------------------------------
        // Compute delta-times for each time base that is set
        /*-----------------------------------------------------------------------------------------
        */
        if (cellTimeBase != 0) {
            // For example lastFixTime 1000500 and cellTimeBase 1000200 give a cell_dt of 300; the
            // cast keeps only the low 32 bits of the difference.
            cell_dt = (int) (lastFixTime - cellTimeBase);                     // Relative to latest fix
        }
        if (signalTimeBase != 0) {
            signal_dt = (int) (lastFixTime - signalTimeBase);               // Relative to latest fix
        }
        if (networkTimeBase != 0) {
            network_dt = (int) (lastFixTime - networkTimeBase);                 // Relative to latest fix
        }
        if (gpsTimeBase != 0) {
            gps_dt = (int) (lastFixTime - gpsTimeBase);                        // Relative to latest fix
        }

        StringBuilder row = new StringBuilder(300);

        // Columns follow openCellFile's header order. A field is left empty when its value is not
        // positive or is the unknown marker, but its comma is always written so later columns stay
        // aligned.
        row.append(cellRowCount);
        row.append(",");
        row.append(reason.toString());
        row.append(",");
        row.append(lastFixTime);
        row.append(",");
        row.append(phoneTypeName(cellType));
        row.append(",");
        row.append(cell_dt);
        row.append(",");
        /*-----------------------------------------------------------------------------------------
        // MCC, MNC, LAC, CID, PSC
        /*-----------------------------------------------------------------------------------------
        */
        if (lteMcc > 0) row.append(lteMcc);
        row.append(",");
        if (lteMnc > 0) row.append(lteMnc);
        row.append(",");
        if (lac > 0) row.append(lac);
        row.append(",");
        if (cid > 0) row.append(cid);
        row.append(",");
        if (psc > 0) row.append(psc);
        row.append(",");
        /*-----------------------------------------------------------------------------------------
        // SID, NID, BID
        /*-----------------------------------------------------------------------------------------
        */
        if (systemId > 0) row.append(systemId);
        row.append(",");
        if (networkId > 0) row.append(networkId);
        row.append(",");
        if (basestationId > 0) row.append(basestationId);
        row.append(",");
        row.append(signal_dt);
        row.append(",");
        /*-----------------------------------------------------------------------------------------
        // GSM signal strength (99 -> not known)
        /*-----------------------------------------------------------------------------------------
        */
        if (gsmSignal != 99) row.append(gsmSignal);
        row.append(",");
        if (gsmBer != 99) row.append(gsmBer);
        row.append(",");
        /*-----------------------------------------------------------------------------------------
        // Base station location (raw values if not converted)
        /*-----------------------------------------------------------------------------------------
        */
        if (bsLocated) {
            // A located station gives degrees; otherwise the raw quarter arc-second values are
            // written, e.g. 540000 instead of 37.5, and MAX_VALUE leaves the field empty.
            if (bsLatRaw != Integer.MAX_VALUE) {
                row.append(bsLat);
            }
            row.append(",");
            if (bsLonRaw != Integer.MAX_VALUE) {
                row.append(bsLon);
            }
        } else {
            if (bsLatRaw != Integer.MAX_VALUE) {
                row.append(bsLatRaw);
            }
            row.append(",");
            if (bsLonRaw != Integer.MAX_VALUE) {
                row.append(bsLonRaw);
            }
        }
        row.append(",");
        /*-----------------------------------------------------------------------------------------
        //
        // CDMA and EV-DO signal values only if meaningful
        //
        /*-----------------------------------------------------------------------------------------
        */
        if (cdmaDbm > -120) row.append(cdmaDbm);
        row.append(",");
        if (cdmaEcio > -160) row.append(cdmaEcio);
        row.append(",");
        // EV-DO dBm must be above -120, Ec/Io above -160 and SNR above 0 to be written; CDMA dBm
        // and Ec/Io use the same two limits.
        if (evdoDbm > -120) {
            row.append(evdoDbm);
        }
        row.append(",");
        if (evdoEcio > -160) {
            row.append(evdoEcio);
        }
        row.append(",");
        if (evdoSnr > 0) {
            row.append(evdoSnr);
        }
        row.append(",");
        /*-----------------------------------------------------------------------------------------
        // LTE data
        /*-----------------------------------------------------------------------------------------
        */
        if (lteTac > 0) row.append(lteTac);
        row.append(",");
        if (lteCi > 0) row.append(lteCi);
        row.append(",");
        if (ltePci > 0) row.append(ltePci);
        row.append(",");
        // Without a known LTE signal, five empty fields keep the following columns in place.
        if (lteSignalKnown) {
            row.append(lteSignalStrength);
            row.append(",");
            row.append(lteRsrp);
            row.append(",");
            row.append(lteRsrq);
            row.append(",");
            row.append(lteRssnr);
            row.append(",");
            // CQI is written only when positive and not MAX_VALUE.
            if (lteCqi > 0 && lteCqi != Integer.MAX_VALUE) {
                row.append(lteCqi);
            }
        }
        else {
            row.append(",,,,");
        }
        row.append(",");
        /*-----------------------------------------------------------------------------------------
        // Network delta-time, type, GPS delta-time, provider
        /*-----------------------------------------------------------------------------------------
        */
        row.append(network_dt);
        row.append(",");
        row.append(networkTypeName(networkType));
        row.append(",");
        row.append(gps_dt);
        row.append(",");
        // networkLocationType null falls back to locationProvider ("none" unless changed), so the
        // provider column is never empty.
        if (networkLocationType == null) {
            row.append(locationProvider);
        } else {
            row.append(networkLocationType);
        }
        row.append(",");
        /*-----------------------------------------------------------------------------------------
        // Phone position
        /*-----------------------------------------------------------------------------------------
        */
        row.append(phoneLatitude);
        row.append(",");
        row.append(phoneLongitude);
        row.append(",");
        /*-----------------------------------------------------------------------------------------
        // Position and motion data
        /*-----------------------------------------------------------------------------------------
        */
        if (isWholeNumber(altitude)) {
            row.append((int)altitude);
        } else {
            row.append(altitude);
        }
        row.append(",");
        if (isWholeNumber(accuracy)) {
            row.append((int)accuracy);
        } else {
            row.append(accuracy);
        }
        row.append(",");
        // Whole altitude and accuracy print without .0, and zero speed and bearing are left empty,
        // so a stationary position shows no motion columns.
        if (speed != 0f) {
            row.append(speed);
        }
        row.append(",");
        if (bearing != 0f) {
            row.append(bearing);
        }
        /*-----------------------------------------------------------------------------------------
        // NMEA data
        /*-----------------------------------------------------------------------------------------
        */
        row.append(",");
        if (satsUsed > 0) {
            row.append(satsUsed);
        }
        row.append(",");
        if (satsTracked > 0) {
            row.append(satsTracked);
        }
        row.append(",");
        //
        // mmap coordinates if enabled
        //
        if (mmapWrite && mmapLat != 0 && mmapLon != 0) {
            row.append(mmapLat);
            row.append(",");
            row.append(mmapLon);
        } else {
            row.append(",,");
        }
        row.append("\n");
        // A failed write has already closed the file inside writeCellString, so the close here
        // does nothing; the flag is reset before returning so later calls are not taken for
        // re-entry.
        if (!writeCellString(row.toString())) {
            closeCellFile();
            writingCell = false;
            return false;
        }
        cellRowCount++;
        cellFileRows++;
        // The file is rotated once it holds 3334 rows: the 3334th row pushes cellFileRows to 3334,
        // the file is closed and a new one with a new header opens, while cellRowCount keeps
        // counting across files.
        if (cellFileRows > 3333) {
            closeCellFile();
            openCellFile("cell");
        }
        writingCell = false;

        // Updated only after a successful write, so a failed TOUCH row does not suppress the next
        // one.
        lastWriteReason = reason;

        return true;

    } //----- End of writeCellRow()

    /*---------------------------------------------------------------------------------------------
    // ----- writeCellString()
    /*---------------------------------------------------------------------------------------------
    */

    boolean writeCellString(String row) {

        // getBytes() uses the platform default charset. On failure the file is closed and false is
        // returned; callers treat false as the end of this file.
        if (cellStream == null) return false;

        byte[] bytes = row.getBytes();
        try {
            cellStream.write(bytes, 0, bytes.length);
            return true;
        } catch (IOException e) {
            Log.e("writeCellString", "File write failed " + e);
            closeCellFile();
            return false;
        }

    } //----- End of writeCellString()

    /*---------------------------------------------------------------------------------------------
    // ----- writeCrashString()
    /*---------------------------------------------------------------------------------------------
    */

    boolean writeCrashString(String message) {

        // Same as writeCellString for the crash file; in debug mode the message is also logged.
        if (crashStream == null) return false;

        byte[] bytes = message.getBytes();

        if (debugEnabled) Log.w("writeCrashString", message);

        try {
            crashStream.write(bytes, 0, bytes.length);
            return true;
        } catch (IOException e) {
            Log.e("writeCrashString", "File write failed " + e);
            closeCrashFile();
            return false;
        }

    } //----- End of writeCrashString()

    /*---------------------------------------------------------------------------------------------
    // ----- writeGpsRow()
    /*---------------------------------------------------------------------------------------------
    */

    synchronized boolean writeGpsRow(String row) {

        // One file serves both GPS and NMEA rows; rotation happens once a file holds 6667 rows,
        // and a new file has no header.
        if (gpsStream == null) return false;

        if (writingGps) {
            Log.e("writeGpsRow", "ERROR:  RE-ENTERED!");
            return false;
        }
        writingGps = true;

        if (!writeGpsString(row)) {
            closeGpsNmeaFile();
            writingGps = false;
            return false;
        }
        gpsRowCount++;
        gpsFileRows++;
        if (gpsFileRows > 6666) {
            closeGpsNmeaFile();
            openGpsNmeaFile("gps");
        }
        writingGps = false;

        return true;

    } //----- End of writeGpsRow()

    /*---------------------------------------------------------------------------------------------
    // ----- writeGpsString()
    /*---------------------------------------------------------------------------------------------
    */

    boolean writeGpsString(String row) {

        // On a write error the file is closed here, so the caller's close finds a null stream.
        if (gpsStream == null) return false;

        byte[] bytes = row.getBytes();
        try {
            gpsStream.write(bytes, 0, bytes.length);
            return true;
        } catch (IOException e) {
            Log.e("writeGpsString", "File write failed " + e);
            closeGpsNmeaFile();
            return false;
        }

    } //----- End of writeGpsString()

    /*---------------------------------------------------------------------------------------------
    // ----- showToast()
    /*---------------------------------------------------------------------------------------------
    */

    void showToast(CharSequence message, int beep) {
        //
        // Restart the screen dimmer timer
        //
        keepScreenOn();
        // A beep of 0 or less means silent, such as the -1 passed for version info; the tone lasts
        // 500 ms and the dimmer timer restarts first.
        if (soundEnabled && beep > 0 && toneGenerator != null) {
            toneGenerator.startTone(beep, 500);
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

    } //----- End of showToast()

    /*---------------------------------------------------------------------------------------------
    // ---- Method onCreateOptionsMenu()
    /*---------------------------------------------------------------------------------------------
    */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (debugEnabled) {
            Log.i("onCreateOptionsMenu", "in [onCreateOptionsMenu()]...");
        }

        int androidVersion = android.os.Build.VERSION.SDK_INT;

        // From API 17 the menu comes from the XML resource and is kept in optionsMenu; older
        // versions build a text menu in fillMenu.
        if (androidVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            optionsMenu = menu;
            getMenuInflater().inflate(R.menu.mainmenu, menu);
        } else {
            super.onCreateOptionsMenu(menu);
            fillMenu(menu);
        }

        return true;

    } //----- End of onCreateOptionsMenu()

    /*---------------------------------------------------------------------------------------------
    // ---- Method onPrepareOptionsMenu()
    //
    // Sets state of clicked items
    /*---------------------------------------------------------------------------------------------
    */

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean airPlaneMode;

        if (debugEnabled) {
            Log.i("onPrepareOptionsMenu", "in [onPrepareOptionsMenu()]...");
        }
        int androidVersion = android.os.Build.VERSION.SDK_INT;
        // Check marks follow the current fields each time the menu opens; airplane mode is read
        // from Settings.Global, available from API 17.
        if (androidVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            menu.findItem(R.id.menuSatellite).setChecked(satelliteView);
            menu.findItem(R.id.menuCenter).setChecked(autoCenter);
            menu.findItem(R.id.menuLargeStep).setChecked(largeStep);
            menu.findItem(R.id.menuLongTime).setChecked(longTime);
            menu.findItem(R.id.menuCell).setChecked(cellWrite);
            menu.findItem(R.id.menuGps).setChecked(gpsWrite);
            menu.findItem(R.id.menuNmea).setChecked(nmeaWrite);
            menu.findItem(R.id.menuSound).setChecked(soundEnabled);
            /*-------------------------------------------------------------------------------------
            // Airplane (all radios off) mode
            /*-------------------------------------------------------------------------------------
            */
            airPlaneMode = Settings.Global.getInt(this.getContentResolver(),
                                                               Settings.Global.AIRPLANE_MODE_ON , 0) != 0;
            menu.findItem(R.id.menuAirplane).setChecked(airPlaneMode);
        }
        else {
            // Older versions rebuild the whole menu so the * marks in the titles follow the
            // current settings.
            menu.clear();
            fillMenu(menu);
        }
        return true;
    }

    /*---------------------------------------------------------------------------------------------
    // ----- saveFiles()
    /*---------------------------------------------------------------------------------------------
    */

    private void saveFiles() {

        // Writes a SAVE row, then closes and reopens each open file; the reopened file gets a new
        // timestamped name, while the toast reports the closed file's path and row count.
        if (cellWrite && cellStream != null) writeCellRow(UpdateTrigger.SAVE);
        if (cellStream != null) {
            closeCellFile();
            showToast("Saved: " + cellDir + File.separator + cellFileName +
                    " with " + cellFileRows + " lines", ToneGenerator.TONE_DTMF_7);
            openCellFile("cell");        // Resets name
        }
        if (gpsStream != null) {
            closeGpsNmeaFile();
            showToast("Saved: " + gpsDir + File.separator + gpsFileName +
                      " with " + gpsFileRows + " lines", ToneGenerator.TONE_DTMF_7);
            openGpsNmeaFile("gps");
        }

    } //----- End of saveFiles()

    /*---------------------------------------------------------------------------------------------
    // ----- exitRequested()
    /*---------------------------------------------------------------------------------------------
    */

    private void exitRequested() {

        if (debugEnabled) {
            Log.d("doExit", "leaving activity...");
        }
        // Listeners stop before exitApp, whose null reason ends the process at once.
        stopListeners();
        exitApp(null, UpdateTrigger.EXIT);

    } //----- End of exitRequested()

    /*---------------------------------------------------------------------------------------------
    // ---- Method onMenuSave()
    /*---------------------------------------------------------------------------------------------
    */

    public void onMenuSave(MenuItem item) {

        if (debugEnabled) {
            Log.w("onMenuSave", "Save " + item);
        }

        saveFiles();

    }
    /*---------------------------------------------------------------------------------------------
    // ---- Method onMenuExit()
    /*---------------------------------------------------------------------------------------------
    */

    public void onMenuExit(MenuItem item) {

        if (debugEnabled) {
            Log.w("onMenuExit", "Exit " + item);
        }

        exitRequested();

    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method onMenuFlush()
    /*---------------------------------------------------------------------------------------------
    */

    public void onMenuFlush(MenuItem item) {

        if (debugEnabled) {
            Log.w("onMenuFlush", String.valueOf(item));
        }

        actionBar.hide();
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method onMenuVersion()
    /*---------------------------------------------------------------------------------------------
    */

    public void onMenuVersion(MenuItem item) {

        if (debugEnabled) {
            Log.w("onMenuVersion", "Version " + item);
        }

        // -1 keeps the toast silent.
        showToast(versionInfo(), -1);

    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method onMenuSatellite()
    /*---------------------------------------------------------------------------------------------
    */

    public void onMenuSatellite(MenuItem item) {

        // Flips the check mark and the map layer together.
        if (item.isChecked()) {
            item.setChecked(false);
            satelliteView = false;
        } else {
            item.setChecked(true);
            satelliteView = true;
        }
        mapView.setSatellite(satelliteView);
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method onMenuCenter()
    /*---------------------------------------------------------------------------------------------
    */

    public void onMenuCenter(MenuItem item) {

        if (item.isChecked()) {
            item.setChecked(false);
            autoCenter = false;
        } else {
            item.setChecked(true);
            autoCenter = true;
            // Turning centring on recentres at once, ignoring the 1% threshold.
            centerMap(true);   // ASAP
        }
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method onMenuLargeStep()
    /*---------------------------------------------------------------------------------------------
    */

    public void onMenuLargeStep(MenuItem item) {

        // The minDistance set in either branch is replaced in applyGpsParams, which derives it
        // from largeStep: checked gives 100 m, unchecked 20 m.
        if (item.isChecked()) {
            item.setChecked(false);
            largeStep = false;
            minDistance = 100;
        } else {
            item.setChecked(true);
            largeStep = true;
            minDistance = 20;
        }
        applyGpsParams();
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method onMenuLongTime()
    //
    //  Requests new GPS update intervals
    /*---------------------------------------------------------------------------------------------
    */

    public void onMenuLongTime(MenuItem item) {

        // applyGpsParams derives the interval from longTime again and re-registers the location
        // listener with it.
        if (item.isChecked()) {
            item.setChecked(false);
            longTime = false;
            longTimeInterval = 2000;
        } else {
            item.setChecked(true);
            longTime = true;
            longTimeInterval = 10000;
        }
        applyGpsParams();

    }

    /*---------------------------------------------------------------------------------------------
    // ----- Method onMenuCell()
    /*---------------------------------------------------------------------------------------------
    */

    public void onMenuCell(MenuItem item) {

        // Unchecking closes the cell file; checking opens a new one only when none is open.
        if (item.isChecked()) {
            item.setChecked(false);
            if (cellStream != null) closeCellFile();
            cellWrite = false;
        } else {
            item.setChecked(true);
            if (cellStream == null) openCellFile("cell");
            cellWrite = true;
        }

    } //----- End of onMenuCell()

    /*---------------------------------------------------------------------------------------------
    // ----- Method onMenuGps()
    /*---------------------------------------------------------------------------------------------
    */

    public void onMenuGps(MenuItem item) {

        // The GPS file is shared, so unchecking GPS closes it only when NMEA output is off too;
        // onMenuNmea mirrors this.
        if (item.isChecked()) {
            item.setChecked(false);
            if (gpsStream != null && !nmeaWrite) closeGpsNmeaFile();
            gpsWrite = false;
        } else {
            item.setChecked(true);
            if (gpsStream == null) openGpsNmeaFile("gps");
            gpsWrite = true;
        }

    } //----- End of onMenuGps()

    /*---------------------------------------------------------------------------------------------
    // ---- Method onMenuNmea()
    /*---------------------------------------------------------------------------------------------
    */

    public void onMenuNmea(MenuItem item) {

        if (item.isChecked()) {
            item.setChecked(false);
            if (gpsStream != null && !gpsWrite) closeGpsNmeaFile();
            nmeaWrite = false;
        } else {
            item.setChecked(true);
            if (gpsStream == null) openGpsNmeaFile("gps");
            nmeaWrite = true;
        }

    } //----- End of onMenuNmea()

    /*---------------------------------------------------------------------------------------------
    // ----- Method onMenuSound()
    /*---------------------------------------------------------------------------------------------
    */

    public void onMenuSound(MenuItem item) {

        if (item.isChecked()) {
            item.setChecked(false);
            soundEnabled = false;
        } else {
            item.setChecked(true);
            soundEnabled = true;
            // The generator is created on first use; unchecking keeps it, and onDestroy releases
            // it.
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
            }
        }

    } //----- End of onMenuSound()

    /*---------------------------------------------------------------------------------------------
    // ---- Method onMenuCrash()
    /*---------------------------------------------------------------------------------------------
    */

    public void onMenuCrash(MenuItem item) {

        // Tries the crash report: this exception is uncaught, so CrashHandler records it.
        throw new RuntimeException("Crash requested from the menu");

    }

    /*---------------------------------------------------------------------------------------------
    // ----- Method onMenuAirplane()
    /*---------------------------------------------------------------------------------------------
    */

    public void onMenuAirplane(MenuItem item) {

        // Opens the system airplane mode settings screen.
        startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));

    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method fillMenu()
    /*---------------------------------------------------------------------------------------------
    */

    private void fillMenu(Menu menu) {

        if (debugEnabled) {
            Log.e("fillMenu", "in [FillMenu()]..." + menu);
        }

        String text;

        // Items in the same group form an on/off pair, the third argument sets display order, and
        // the ID is the MenuItemId ordinal that onOptionsItemSelected maps back with fromId; a *
        // marks the active choice of each pair.
        text = "Exit";
        menu.add(1, MenuItemId.IEXIT.ordinal(), 3, text);
        text = "Save";
        menu.add(1, MenuItemId.ISAVE.ordinal(), 6, text);
        text = "Version Info";
        menu.add(1, MenuItemId.IVERSION.ordinal(), 7, text);
        text = "Toggle Airplane Mode";
        menu.add(1, MenuItemId.IAIRPLANE.ordinal(), 8, text);

        text = "Map View ";
        if (!satelliteView) {
            text = text + "*";
        }
        menu.add(2, MenuItemId.IMAPVIEW.ordinal(), 1, text);
        text = "Satellite ";
        if (satelliteView) {
            text = text + "*";
        }
        menu.add(2, MenuItemId.ISATELLITE.ordinal(), 4, text);
        text = "Auto Center ";
        if (autoCenter) {
            text = text + "*";
        }
        menu.add(3, MenuItemId.ICENTERVIEW.ordinal(), 2, text);
        text = "Don't Center ";
        if (!autoCenter) {
            text = text + "*";
        }
        menu.add(3, MenuItemId.IDONTCENTER.ordinal(), 5, text);
        text = "Small Step 20 m ";
        if (minDistance == 20) {
            text = text + "*";
        }
        menu.add(4, MenuItemId.ISMALLSTEP.ordinal(), 9, text);
        text = "Large Step 100 m ";
        if (minDistance == 100) {
            text = text + "*";
        }
        menu.add(4, MenuItemId.ILARGESTEP.ordinal(), 10, text);
        text = "Short Time 2 sec ";
        if (longTimeInterval == 2000) {
            text = text + "*";
        }
        menu.add(5, MenuItemId.ISHORTTIME.ordinal(), 11, text);
        text = "Long Time 10 sec ";
        if (longTimeInterval == 10000) {
            text = text + "*";
        }
        menu.add(5, MenuItemId.ILONGTIME.ordinal(), 12, text);

    } //----- End of FillMenu()

    /*---------------------------------------------------------------------------------------------
    // ---- Method onOptionsItemSelected()
    /*---------------------------------------------------------------------------------------------
    */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final boolean consumed = true;

        int id = item.getItemId();

        if (debugEnabled) {
            Log.e("onOptionsItemSelected", "Menu Item: ID [" + id + "] selected");
        }

        // Every handled case returns true so the selection stops here; IAIRPLANE does nothing in
        // this path.
        MenuItemId menuId = MenuItemId.fromId(id);

        switch (menuId) {

            case ISAVE:
                saveFiles();
                return consumed;

            case IEXIT:
                exitRequested();
                return consumed;

            case IVERSION:
                showToast(versionInfo(), -1);
                return consumed;

            case IAIRPLANE:
                return consumed;

            case ISATELLITE:
                satelliteView = true;
                mapView.setSatellite(true);
                return consumed;

            case IMAPVIEW:
                satelliteView = false;
                mapView.setSatellite(false);
                return consumed;

            case IDONTCENTER:
                autoCenter = false;
                return consumed;

            case ICENTERVIEW:
                autoCenter = true;
                centerMap(true);
                return consumed;
            case ISMALLSTEP:
                // The step and time choices change only the flag; applyGpsParams derives the
                // distance and interval from it and re-registers the location listener.
                largeStep = false;
                applyGpsParams();
                return consumed;
            case ILARGESTEP:
                largeStep = true;
                applyGpsParams();
                return consumed;
            case ISHORTTIME:
                longTime = false;
                applyGpsParams();
                return consumed;
            case ILONGTIME:
                longTime = true;
                applyGpsParams();
                return consumed;
            default:
                if (debugEnabled) {
                    Log.e("onOptionsItemSelected", "Menu: UNKNOWN ID selected: " + id);
                }
                return super.onOptionsItemSelected(item);
        }
    } //----- End of onOptionSelected()

    /*---------------------------------------------------------------------------------------------
    // ---- Method versionInfo()
    /*---------------------------------------------------------------------------------------------
    */

    final String versionInfo() {
        // Also caches versionName for the cell file header; returns the version name and code
        // followed by " release", or a fixed message when the package is not found.
        PackageManager manager = this.getPackageManager();
        String packageName = this.getPackageName();
        try {
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            versionName = info.versionName;
            packageName = "Version " + info.versionName + "  (" + info.versionCode + ")";
            packageName += " release";
            return packageName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("versionInfo", "Version info not found for " + packageName);
        }
        return "Unable to obtain version info";
    }

    /*---------------------------------------------------------------------------------------------
    // ----- exitApp()
    /*---------------------------------------------------------------------------------------------
    */

    void exitApp(String reason, UpdateTrigger exitReason) {

        // With reason null, the files are closed, state is saved and the process ends at once with
        // exit(0), so lifecycle callbacks such as onPause and onDestroy do not run. With a reason,
        // a toast with a tone is shown and exitRunnable runs after 10 s.
        if (cellWrite && cellStream != null) writeCellRow(exitReason);
        // The files are closed before either exit path, so no row is lost whether the process ends
        // now or 10 s later.
        if (cellStream != null) closeCellFile();
        if (gpsStream != null) closeGpsNmeaFile();
        saveState();

        if (debugEnabled) {
            Log.i("exitApp", "******************************************** exitApp");
        }

        if (reason != null) {
            showToast("Exiting: " + reason, ToneGenerator.TONE_DTMF_P);
            handler.postDelayed(exitRunnable, 10000);     // Delay (ms)
        } else {
            System.runFinalization();
            Runtime.getRuntime().exit(0);
        }

    } //----- End of exitApp()

    /*---------------------------------------------------------------------------------------------
    // ---- Method applyGpsParams()
    /*---------------------------------------------------------------------------------------------
    */

    private void applyGpsParams() {

        if (debugEnabled) {
            Log.d("setGPSParams", "in [setGPSParams()]...");
        }

        // Removes the current registration, then requests updates from both providers with values
        // derived from longTime and largeStep; the request is made whenever locationManager
        // exists, even when updates were off before the call.
        if (locationManager != null) {
            if (locationUpdatesOn) {
                locationManager.removeUpdates(locationListener);
                locationManager.removeUpdates(locationListener);
                locationUpdatesOn = false;
            }
            //
            // Use resolved values for updates
            //
            longTimeInterval = longTime ? 10000 : 2000;
            minDistance = largeStep ? 100 : 20;

            if (debugEnabled) {
                Log.d("setGPSParams", "GPS minDistance " + minDistance + " minTime " + longTimeInterval);
            }
            if (!locationUpdatesOn) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                                       longTimeInterval, minDistance, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                                       longTimeInterval, minDistance, locationListener);
                locationUpdatesOn = true;
            }
        }
    } //----- End of applyGpsParams()


    /*---------------------------------------------------------------------------------------------
    // ---- phoneTypeName()
    /*---------------------------------------------------------------------------------------------
    */

    private static String phoneTypeName(int cellType) {
        String s;

        // Text for the connection column of each row; an unlisted value reads as "Unknown
        // PhoneType" with its number.
        switch (cellType) {
            case TelephonyManager.PHONE_TYPE_CDMA:
                s = "CDMA";
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                s = "GSM";
                break;
            case TelephonyManager.PHONE_TYPE_NONE:
                s = "NONE";
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                s = "SIP";
                break;
            default:
                s = "Unknown PhoneType " + cellType;
                break;
        }
        return s;
    }

    /*---------------------------------------------------------------------------------------------
    // ---- dataStateName()
    /*---------------------------------------------------------------------------------------------
    */

    static String dataStateName(int state) {
        // The number is appended in every case.
        String s;

        switch (state) {
            case TelephonyManager.DATA_DISCONNECTED:
                s = "disconnected";
                break;
            case TelephonyManager.DATA_CONNECTING:
                s = "connecting";
                break;
            case TelephonyManager.DATA_CONNECTED:
                s = "connected";
                break;
            case TelephonyManager.DATA_SUSPENDED:
                s = "suspended";
                break;
            default:
                s = "unknown";
                break;
        }
        return s + " (" + state + ")";
    }

    /*---------------------------------------------------------------------------------------------
    // ---- providerStatusName()
    /*---------------------------------------------------------------------------------------------
    */

    static String providerStatusName(int status) {
        String s;

        // Unlisted status values are shown as "unknown" with the number.
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                s = "Out of service";
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                s = "Temporarily unavailable";
                break;
            case LocationProvider.AVAILABLE:
                s = "Available";
                break;
            default:
                s = "unknown " + status;
                break;
        }
        return s;
    }

    /*---------------------------------------------------------------------------------------------
    // ---- lastSegment()
    // Returns the text after the last dot
    /*---------------------------------------------------------------------------------------------
    */

    static String lastSegment(String s) {
        String s2;
        int dotPos;
        int len;

        // "android.intent.action.BATTERY_LOW" gives "BATTERY_LOW"; a string without a dot, or
        // ending in one, is returned unchanged.
        s2 = s;
        len = s.length();
        dotPos = s.lastIndexOf('.');
        if (dotPos >= 0 && dotPos + 1 < len) {
            try {
                s2 = s2.substring(dotPos + 1);
            }
            catch (StringIndexOutOfBoundsException e) {
                Log.e("actionString", "StringIndexOutOfBounds " + e);
            }
        }
        return s2;
    }

    /*---------------------------------------------------------------------------------------------
    // ----- networkTypeName()
    /*---------------------------------------------------------------------------------------------
    */

    String networkTypeName(int networkType) {
        String s;

        // Prefixes of the hidden method's text are shortened: "CDMA - EvDo rev. A" loses "CDMA - "
        // and then becomes "EvDo A". A null or a failure falls through to the switch below.
        if (getNetworkTypeNameMethod != null) {
            try {
                s = (String)getNetworkTypeNameMethod.invoke(telephonyManager, networkType);
                if (s.startsWith("CDMA - ")) {
                    s = s.substring(7);
                }
                if (s.startsWith("EvDo rev. ")) {
                    s = "EvDo " + s.substring(10);
                }
                return s;
            }
            catch (SecurityException ex) { Log.e("decodeNetworkType", "SecurityException " + ex);}
            catch (InvocationTargetException ex) { Log.e("decodeNetworkType", "InvocationTargetException " + ex); }
            catch (IllegalAccessException ex)    {Log.e("decodeNetworkType", "IllegalAccessException " + ex); }
            catch (IllegalArgumentException ex) {Log.e("decodeNetworkType", "IllegalArgumentException " + ex);}
            catch (Exception ex) {Log.e("decodeNetworkType", "Exception " + ex); }
        }

        // Names used when the hidden method is missing or fails: HSPAP gives "HSPA+", and an
        // unlisted value such as 99 gives "unknown 99".
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                s = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                s = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                s = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                s = "EvDo 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                s = "EvDo A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                s = "EvDo B";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                s = "eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                s = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                s = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                s = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                s = "HSPA+";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                s = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                s = "iDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                s = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                s = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                s = "UNKNOWN";
                break;
            default:
                s = "unknown " + networkType;
                break;
        }
        return s;

    } //----- End of networkTypeName()

    /*---------------------------------------------------------------------------------------------
    // ----- networkClass()
    // NOTE:  Reflected network class is returned plus one
    /*---------------------------------------------------------------------------------------------
    */

    private int networkClass(int networkType) {
        boolean is4G;
        boolean is3G;
        boolean is2G;

        // The hidden class value plus one is returned as is. The fallback maps LTE to 4, the UMTS,
        // HSPA, EV-DO and eHRPD types to 3, and GPRS, EDGE, CDMA, 1xRTT and iDEN to 2, anything
        // else to 0; NETWORK_TYPE_UNKNOWN is first replaced by the current getNetworkType, so
        // HSPAP gives 3.
        if (getNetworkClassMethod != null) {
            try {
                return (Integer) getNetworkClassMethod.invoke(telephonyManager, networkType) + 1;
            }
            catch (SecurityException ex) { Log.e("decodeNetworkClass", "SecurityException " + ex);}
            catch (InvocationTargetException ex) { Log.e("decodeNetworkClass", "InvocationTargetException " + ex); }
            catch (IllegalAccessException ex)    {Log.e("decodeNetworkClass", "IllegalAccessException " + ex); }
            catch (IllegalArgumentException ex) {Log.e("decodeNetworkClass", "IllegalArgumentException " + ex);}
            catch (Exception ex) {Log.e("decodeNetworkClass", "Exception " + ex); }
        }

        is4G = ((networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN
                 ? telephonyManager.getNetworkType() : networkType) == TelephonyManager.NETWORK_TYPE_LTE);
        if (is4G) return 4;
        int currentType = (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN)
                          ? telephonyManager.getNetworkType() : networkType;
        is3G = (currentType == TelephonyManager.NETWORK_TYPE_UMTS   ||
                currentType == TelephonyManager.NETWORK_TYPE_HSDPA  ||
                currentType == TelephonyManager.NETWORK_TYPE_HSUPA  ||
                currentType == TelephonyManager.NETWORK_TYPE_HSPA   ||
                currentType == TelephonyManager.NETWORK_TYPE_HSPAP  ||
                currentType == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
                currentType == TelephonyManager.NETWORK_TYPE_EVDO_A ||
                currentType == TelephonyManager.NETWORK_TYPE_EVDO_B ||
                currentType == TelephonyManager.NETWORK_TYPE_EHRPD);
        if (is3G) return 3;
        if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) networkType = telephonyManager.getNetworkType();
        is2G = (networkType == TelephonyManager.NETWORK_TYPE_GPRS  ||
                networkType == TelephonyManager.NETWORK_TYPE_EDGE  ||
                networkType == TelephonyManager.NETWORK_TYPE_CDMA  ||
                networkType == TelephonyManager.NETWORK_TYPE_1xRTT ||
                networkType == TelephonyManager.NETWORK_TYPE_IDEN);
        if (is2G) return 2;
        return 0;

    }

    /*---------------------------------------------------------------------------------------------
    // ----- localIpAddress()
    /*---------------------------------------------------------------------------------------------
    */

    private String localIpAddress() {

        // Returns the first non-loopback address whose text contains a dot, which is an IPv4
        // address; IPv6 addresses are passed over, and null means none was found or the interface
        // list failed.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        localIp = inetAddress.getHostAddress();
                        if (localIp.indexOf('.') >= 0) {
                            return localIp;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("getAndroidIP", "SockedException in getting local IP " + ex);
        }
        return null;
    } //----- End of localIpAddress()

    /*---------------------------------------------------------------------------------------------
      // ----- describeNetwork()
    /*---------------------------------------------------------------------------------------------
    */

    static String describeNetwork(NetworkInfo network) {
        String s;

        // A null network gives "no connection"; otherwise type, subtype, availability and
        // connection state in one line.
        if (network == null) {
            s = "no connection";
        } else {
            s = "NetType: " + network.getTypeName() + " ";
            s += network.getSubtypeName() + " ";
            s += "available: " + network.isAvailable() + " ";
            s += "connected: " + network.isConnected();
        }
        return s;
    }

    /*---------------------------------------------------------------------------------------------
    // ---- Method packCellId()
    /*---------------------------------------------------------------------------------------------
    */


    private static int packCellId(int cid) {

        final int CHARS = 6;

        // Example: 0x2A0305 has upper part 0x2A03 = 10755, so 10000 << 8 = 2560000 is removed,
        // leaving 0x2F305. Its nybbles from the low end are 5, 0, 3, F, 2, 0; digits 1 and 5 are
        // zero, so the result is 0x25F3 = 9715. Any value with nonzero digit 1 or 5 gives -1.
        int remaining = cid;
        int thousands = cid;

        thousands = thousands >>> 8;
        thousands = ((thousands / 1000) * 1000) << 8;
        remaining -= thousands;
        int i;
        int[] digit = new int[CHARS];
        for (i = 0; i < CHARS; i++) {
            digit[i] = remaining & 0xF;             // Extract LSB 1 nybble
            remaining = remaining >>> 4;
        }
        //
        // Reorder the nybbles; reject values whose digits 1 and 5 are not zero
        //
        if (digit[5] == 0 && digit[1] == 0) {
            return (digit[4] << 12) | (digit[0] << 8) | (digit[3] << 4) | digit[2];
        } else {
            return -1;
        }
    } //----- End of packCellId()


} //----- CellTracker
