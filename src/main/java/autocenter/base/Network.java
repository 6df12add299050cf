/*
 * Holds the numeric codes for the network protocol: command codes (CC_), table codes (CT_), result
 * codes (CR_), an event code and two output states, all as public static int constants.
 * commandToString turns a command or table code back into its constant name, for use in text
 * output. Several command names share one value, so a number alone does not say which of the
 * aliased commands it is, and the returned name lists both. Command codes stay at or below 50 and
 * table codes start at 129, so one switch can name both kinds without clashes.
 */
package autocenter.base;

public class Network {
  // Communication commands
  public final static int CC_RECVALL            = 1;             // receive all items
  /**
   * Shares the value 1 with CC_RECVALL, so the two cannot be told apart by number.
   */
  public final static int CC_GETVERSION         = 1;             // get the version of the server
  public final static int CC_DOWNLOAD           = 2;
  /**
   * Shares the value 2 with CC_DOWNLOAD.
   */
  public final static int CC_ITEMCOMMAND        = 2;             // Used to give a command to an item
  public final static int CC_UPDATE             = 3;
  public final static int CC_DELETE             = 4;
  public final static int CC_LOCK               = 5;
  /**
   * Shares the value 5 with CC_LOCK.
   */
  public final static int CC_SETVALUE           = 5;
  public final static int CC_UNLOCK             = 6;
  public final static int CC_STATUS             = 7;
  public final static int CC_BEGINTRAN          = 8;
  public final static int CC_COMMITTRAN         = 9;
  public final static int CC_ROLLBACKTRAN       = 10;
  public final static int CC_AUTHENTICATE       = 11;
  public final static int CC_NOTIFY             = 12;
  public final static int CC_NO_NOTIFY          = 13;
  public final static int CC_RESTART            = 14;
  public final static int CC_ADJUSTCLOCK        = 15;
  public final static int CC_OUTPUT_CTRL        = 16;
  public final static int CC_UNLOCKDOOR         = 17;
  public final static int CC_EVENT              = 18;
  public final static int CC_PERIODGET          = 19;
  public final static int CC_PERIODSET          = 20;
  public final static int CC_PHOTOGET           = 21;            // gets a photo
  /**
   * Shares the value 21 with CC_PHOTOGET.
   */
  public final static int CC_GETSCRIPT          = 21;            // returns the script text
  public final static int CC_PHOTOSET           = 22;            // sets a photo
  /**
   * Shares the value 22 with CC_PHOTOSET.
   */
  public final static int CC_SETSCRIPT          = 22;            // used to set the script text
  public final static int CC_ADDCARD            = 23;
  public final static int CC_START              = 24;
  public final static int CC_STOP               = 25;
  public final static int CC_GETSENSORS         = 26;
  public final static int CC_ADDSENSOR          = 27;
  /**
   * The codes jump from 27 to 32, so 28 to 31 name no command and commandToString returns an empty
   * string for them.
   */
  public final static int CC_GETMEDIAINFO       = 32;
  /**
   * Shares the value 32 with CC_GETMEDIAINFO.
   */
  public final static int CC_GETUNKNOWNRFS      = 32;
  public final static int CC_STARTSTREAM        = 33;
  public final static int CC_FRAME              = 34;
  public final static int CC_SYNCTAGS           = 35;
  public final static int CC_GETPROPS           = 36;
  public final static int CC_SETPROPS           = 37;
  public final static int CC_ALARM              = 38;
  public final static int CC_SETOUTPUT          = 39;
  public final static int CC_CLEAROUTPUT        = 40;
  public final static int CC_TOOGLEOUTPUT       = 41;
  public final static int CC_RC_NOTIFY          = 42;            // Remote Control notification
  public final static int CC_STARTKEYFRAMESTREAM= 43;
  public final static int CC_KEYFRAME           = 44;            // Used to get and set keyframes
  public final static int CC_SETOUTPUTSTATE     = 45;            // Used to set the output value
  public final static int CC_CHECKTAGS          = 46;            // Used to check current tags
  public final static int CC_READCONFIGURATION  = 47;            // Used to read the configuration
  public final static int CC_WRITECONFIGURATION = 48;            // Used to write the configuration
  public final static int CC_STOPSTREAM         = 49;
  public final static int CC_CUSTOM             = 50;


  // System Tables
  public final static int CT_PERSONS            = 129;
  /**
   * Table codes run upward from CT_PERSONS at 129, above the highest command code (CC_CUSTOM, 50).
   * Because of this gap, a table code never collides with a command code in commandToString.
   */
  public final static int CT_ACGROUPS           = 130;
  public final static int CT_CONTROLLERS        = 131;
  public final static int CT_CONFIG             = 132;
  public final static int CT_USERS              = 133;           // users of the network
  public final static int CT_LOG                = 134;
  public final static int CT_CARDS              = 135;           // cards that can be accessed by the personnes
  public final static int CT_VIDEODEVICES			  = 136;
  public final static int CT_SUMMARY            = 137;
  /**
   * The codes jump from 137 to 144, so 138 to 143 have no table name here.
   */
  public final static int CT_EXTSUMMARY         = 144;
  public final static int CT_COMPUTERS          = 145;
  public final static int CT_PCAUTHENTICATE     = 146;
  public final static int CT_NETMON             = 147;
  public final static int CT_INFO               = 148;
  public final static int CT_ZONES              = 149;
  public final static int CT_PERMISSIONS        = 150;
  public final static int CT_INPUTS             = 151;
  public final static int CT_OUTPUTS            = 152;
  public final static int CT_AUTHENTICATE       = 153;
  public final static int CT_PCFEEDBACK         = 154;
  public final static int CT_PT_SUMMARY         = 155; // Power Tools
  public final static int CT_METERPOINTS        = 156; // Power Tools Meterpoints Definition
  public final static int CT_ENGINESTATS        = 157;  // Engine Statistics
  public final static int CT_VIDEO_SUMMARY      = 158;
  public final static int CT_GINA               = 159;
  public final static int CT_RSDEVICES          = 160;
  public final static int CT_SCRIPTS            = 161; //backoffice client scripts
  public final static int CT_WATTSUMMARY 		    = 162;
  public final static int CT_RRDINFO            = 163;
  public final static int CT_PLUGINS            = 164; // Plugin Configuration
  public final static int CT_RRD                = 165;
  public final static int CT_CLIENTSCRIPTS      = 166;               // Client Scripts
  /**
   * These four codes are offsets from CT_AUTHENTICATE (153), giving 167, 168, 169 and 170, which
   * continue straight after CT_CLIENTSCRIPTS at 166. Changing CT_AUTHENTICATE shifts all four.
   * They are compile-time constants, so they can still serve as case labels.
   */
  public final static int CT_AUTHENTICATE_WITH_SITE = CT_AUTHENTICATE + 14; // Authenticate with Site
  public final static int CT_MODBUS             = CT_AUTHENTICATE + 15;    // ModBus Configuration
  public final static int CT_SECOVERVIEW        = CT_AUTHENTICATE + 16;
  public final static int CT_DEVICE_CONNECT     = CT_AUTHENTICATE + 17;   // Device Connect



  // Communication Results
  public final static int CR_OK                 = 1;
  /**
   * Result codes reuse the numbers 1 to 3, which are also command codes. commandToString has no
   * cases of its own for them, so passing CR_ERROR (2) returns "CC_DOWNLOAD / CC_ITEMCOMMAND".
   */
  public final static int CR_ERROR              = 2;
  public final static int CR_ERROR_MSG          = 3;

  // EVENTS
  public final static int EV_INTRUSION          = 53;      // 0x35

  // OUTPUT States
  public final static int OUTPUT_ON             = 16;
  /**
   * OUTPUT_ON and OUTPUT_OFF are the single distinct bits 0x10 and 0x20.
   */
  public final static int OUTPUT_OFF            = 32;

  ////////////////////////////////////////////////////////////////////////////
  // commandToString
  ////////////////////////////////////////////////////////////////////////////
  public static String commandToString(int command) {
    // Starts as empty, so any code without a case comes back as "" rather than null.
    String strCommand = "";

    // Java rejects two case labels with the same value, so each shared value has only one case,
    // under the first of its names. The string that case returns carries both names instead.
    switch(command) {
    // For example, commandToString(1) returns "CC_GETVERSION / CC_RECVALL", whether the sender
    // meant version or receive-all.
    case CC_RECVALL:            strCommand = "CC_GETVERSION / CC_RECVALL"; break;
    case CC_DOWNLOAD:           strCommand =  "CC_DOWNLOAD / CC_ITEMCOMMAND"; break;
    case CC_UPDATE:             strCommand =  "CC_UPDATE"; break;
    case CC_DELETE:             strCommand =  "CC_DELETE"; break;
    case CC_LOCK:               strCommand =  "CC_LOCK / CC_SETVALUE"; break;
    case CC_UNLOCK:             strCommand =  "CC_UNLOCK"; break;
    case CC_STATUS:             strCommand =  "CC_STATUS"; break;
    case CC_BEGINTRAN:          strCommand =  "CC_BEGINTRAN"; break;
    case CC_COMMITTRAN:         strCommand =  "CC_COMMITTRAN"; break;
    case CC_ROLLBACKTRAN:       strCommand =  "CC_ROLLBACKTRAN"; break;
    case CC_AUTHENTICATE:       strCommand =  "CC_AUTHENTICATE"; break;
    case CC_NOTIFY:             strCommand =  "CC_NOTIFY"; break;
    case CC_NO_NOTIFY:          strCommand =  "CC_NO_NOTIFY"; break;
    case CC_RESTART:            strCommand =  "CC_RESTART"; break;
    case CC_ADJUSTCLOCK:        strCommand =  "CC_ADJUSTCLOCK"; break;
    case CC_OUTPUT_CTRL:        strCommand =  "CC_OUTPUT_CTRL"; break;
    case CC_UNLOCKDOOR:         strCommand =  "CC_UNLOCKDOOR"; break;
    case CC_EVENT:              strCommand =  "CC_EVENT"; break;
    case CC_PERIODGET:          strCommand =  "CC_PERIODGET"; break;
    case CC_PERIODSET:          strCommand =  "CC_PERIODSET"; break;
    case CC_PHOTOGET:           strCommand =  "CC_PHOTOGET / CC_GETSCRIPT"; break;
    case CC_PHOTOSET:           strCommand =  "CC_PHOTOSET / CC_SETSCRIPT"; break;
    case CC_ADDCARD:            strCommand =  "CC_ADDCARD"; break;
    case CC_START:              strCommand =  "CC_START"; break;
    case CC_STOP:               strCommand =  "CC_STOP"; break;
    case CC_GETSENSORS:         strCommand =  "CC_GETSENSORS"; break;
    case CC_ADDSENSOR:          strCommand =  "CC_ADDSENSOR"; break;
    // Covers 32, the value shared by CC_GETMEDIAINFO and CC_GETUNKNOWNRFS.
    case CC_GETMEDIAINFO:       strCommand =  "CC_GETMEDIAINFO / CC_GETUNKNOWNRFS"; break;
    case CC_STARTSTREAM:        strCommand =  "CC_STARTSTREAM"; break;
    case CC_FRAME:              strCommand =  "CC_FRAME"; break;
    case CC_SYNCTAGS:           strCommand =  "CC_SYNCTAGS"; break;
    case CC_GETPROPS:           strCommand =  "CC_GETPROPS"; break;
    case CC_SETPROPS:           strCommand =  "CC_SETPROPS"; break;
    case CC_ALARM:              strCommand =  "CC_ALARM"; break;
    case CC_SETOUTPUT:          strCommand =  "CC_SETOUTPUT"; break;
    case CC_CLEAROUTPUT:        strCommand =  "CC_CLEAROUTPUT"; break;
    case CC_TOOGLEOUTPUT:       strCommand =  "CC_TOOGLEOUTPUT"; break;
    case CC_RC_NOTIFY:          strCommand =  "CC_RC_NOTIFY"; break;
    case CC_STARTKEYFRAMESTREAM:strCommand =  "CC_STARTKEYFRAMESTREAM"; break;
    case CC_KEYFRAME:           strCommand =  "CC_KEYFRAME"; break;
    case CC_SETOUTPUTSTATE:     strCommand =  "CC_SETOUTPUTSTATE"; break;
    case CC_CHECKTAGS:          strCommand =  "CC_CHECKTAGS"; break;
    case CC_READCONFIGURATION:  strCommand =  "CC_READCONFIGURATION"; break;
    case CC_WRITECONFIGURATION: strCommand =  "CC_WRITECONFIGURATION"; break;
    case CC_STOPSTREAM:         strCommand =  "CC_STOPSTREAM"; break;
    case CC_CUSTOM:             strCommand =  "CC_CUSTOM"; break;
    // Table codes are matched in the same switch. Their range starting at 129 keeps these labels
    // distinct from the command cases above.
    case CT_PERSONS:			strCommand = "CT_PERSONS";break;
    case CT_ACGROUPS:			strCommand = "CT_ACGROUPS";break;
    case CT_CONTROLLERS:		strCommand = "CT_CONTROLLERS";break;
    case CT_CONFIG:				strCommand = "CT_CONFIG";break;
    case CT_USERS:				strCommand = "CT_USERS";break;
    case CT_LOG:				strCommand = "CT_LOG";break;
    case CT_CARDS:				strCommand = "CT_CARDS";break;
    case CT_VIDEODEVICES:		strCommand = "CT_VIDEODEVICES";break;
    case CT_SUMMARY:			strCommand = "CT_SUMMARY";break;
    case CT_EXTSUMMARY:			strCommand = "CT_EXTSUMMARY";break;
    case CT_COMPUTERS:			strCommand = "CT_COMPUTERS";break;
    case CT_PCAUTHENTICATE:		strCommand = "CT_PCAUTHENTICATE";break;
    case CT_NETMON:				strCommand = "CT_NETMON";break;
    case CT_INFO:				strCommand = "CT_INFO";break;
    case CT_ZONES:				strCommand = "CT_ZONES";break;
    case CT_PERMISSIONS:		strCommand = "CT_PERMISSIONS";break;
    case CT_INPUTS:				strCommand = "CT_INPUTS";break;
    case CT_OUTPUTS:			strCommand = "CT_OUTPUTS";break;
    case CT_AUTHENTICATE:		strCommand = "CT_AUTHENTICATE";break;
    case CT_PCFEEDBACK:			strCommand = "CT_PCFEEDBACK";break;
    case CT_PT_SUMMARY:			strCommand = "CT_PT_SUMMARY";break;
    case CT_METERPOINTS:		strCommand = "CT_METERPOINTS";break;
    case CT_ENGINESTATS:		strCommand = "CT_ENGINESTATS";break;
    case CT_VIDEO_SUMMARY: 		strCommand = "CT_VIDEO_SUMMARY";break;
    case CT_GINA:				strCommand = "CT_GINA";break;
    case CT_RSDEVICES: 			strCommand = "CT_RSDEVICES";break;
    case CT_SCRIPTS: 			strCommand = "CT_SCRIPTS";break;
    case CT_WATTSUMMARY:		strCommand = "CT_WATTSUMMARY"; break;
    case CT_RRDINFO: 			strCommand = "CT_RRDINFO";break;
    case CT_PLUGINS: 			strCommand = "CT_PLUGINS";break;
    case CT_RRD: 				strCommand = "CT_RRD";break;
    case CT_CLIENTSCRIPTS:		strCommand = "CT_CLIENTSCRIPTS";break;
    // These labels resolve to 167 through 170 via the offsets from CT_AUTHENTICATE.
    case CT_AUTHENTICATE_WITH_SITE:	strCommand = "CT_AUTHENTICATE_WITH_SITE";break;
    case CT_MODBUS:				strCommand = "CT_MODBUS";break;
    case CT_SECOVERVIEW:		strCommand = "CT_SECOVERVIEW";break;
    case CT_DEVICE_CONNECT:		strCommand = "CT_DEVICE_CONNECT";break;
    // Unknown codes, such as 28 or 200, fall here and leave the result empty.
    default:					break;
    }

    // The result is never null. Callers can test for an unknown code by checking for an empty
    // string.
    return strCommand;
  }


};
