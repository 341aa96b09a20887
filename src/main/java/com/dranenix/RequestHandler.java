/*
 * Base for request callbacks that also keeps a per-user, file-backed queue of failed write
 * requests. On Failure, MakeRequestRetry stores the URL and post data under a new rid in a file
 * kept sorted by timestamp and mirrored in a static cache. A shared Timer, started by the first
 * instance, calls RetryTimerProc every 5 seconds. That method throttles itself, resends the oldest
 * entry with rid and localts appended, and records progress in the static g_retry state.
 * MarkRetryRequestDone then removes the entry on success or lengthens the backoff on failure, and
 * clears retry_in_progress.
 */
package com.dranenix;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public abstract class RequestHandler
{

/**
 * Private, so subclasses read it through GetErrorCode and set it only through the Failure(int)
 * overloads.
 */
private int error_code = RequestHandler.SUCCESS;
public static final int SUCCESS = 0;
public static final int ERROR_GENERIC = -1;
public static final int ERROR_NETWORK = -2;
public static final int ERROR_INVALIDRESPONSE = -3;
public static final int ERROR_NOTLOGGEDIN = -4;
public static final int ERROR_CERT = -5;
public static final int ERROR_INTERNETPERMISSION = -6;

static boolean retry_enabled = true;
/**
 * Parsed copy of the retry file; g_retrycachevalid tells ReadRetryFile whether it may return this
 * copy without rereading the file.
 */
static Vector g_retrycache = new Vector();
static boolean g_retrycachevalid = false;
static long gRetryTS;
static Hashtable mNumRetries = new Hashtable();

public RequestHandler() {
    // Only the first instance created while retries are enabled starts the timer, which fires
    // after 5 s and then every 5 s on its own thread.
    if ( RequestHandler.retry_enabled && RequestHandler.retry_timer == null ) {
	LPCommon.instance.log( "starting retry timer" );
	RequestHandler.retry_timer = new Timer();
	RequestHandler.retry_timer.schedule(new TimerTask() {
		public void run() {
		    RetryTimerProc();
		}
	    }, (long)5000, (long)5000 );
    }
}
 
abstract public void Success( String str );
/**
 * A code already set through Failure(int) is kept; only a code still at SUCCESS becomes
 * ERROR_GENERIC. The request is queued for retry before the user is alerted.
 */
public void Failure() {
    if ( error_code == RequestHandler.SUCCESS )
	error_code = RequestHandler.ERROR_GENERIC;
    MakeRequestRetry();
    try { Thread.sleep(100); } catch ( InterruptedException e ) { }
    LPCommon.instance.hidestatus();
    LPCommon.instance.alert( LPCommon.instance.gs("requestfailed") );
}
public void Failure( int code ) {
    error_code = code;
    Failure();
}
public void Failure( int code, String msg ) {
    error_message = msg;
    Failure( code );
}
public int GetErrorCode() {
    return error_code;
}
public String GetErrorMessage() {
    return error_message;
}

static Timer retry_timer = null;
static Object lock = new Object();
static boolean retry_in_progress = false;

/**
 * The checks run in order: exit flag, login, username, throttle, response timeout, backoff, empty
 * queue, in-progress flag. Any failing check returns without sending.
 */
public static void RetryTimerProc() {
    if ( RequestHandler.g_retry.m_exit ) {
	LPCommon.instance.log( "skipping retry because m_exit is true" );
	return;
    }

    if ( !LPCommon.instance.loggedin )
    	return;

    boolean exec = false;
    long now;
    long last;
    synchronized ( lock ) {
	if ( LPCommon.instance.username == null ||
	     LPCommon.instance.username.equals("") ) {
	    LPCommon.instance.log( "skipping retry because username is null or blank" );
	    return;
	}

	if ( LPCommon.instance.SHA256(LPCommon.instance.username).equals("") ) {
	    LPCommon.instance.log( "skipping retry because usernamehash is blank" );
	    return;
	}

	// Throttle in whole seconds. With last = 100, ticks at 101 to 105 are skipped and 106 passes.
	// The test and the stamp share the lock, so two concurrent ticks cannot both pass.
	now = RequestHandler.get_time();
	last = RequestHandler.GetRetryTS();
	if ( last == 0 || now > last + 5 ) {
	    exec = true;
	} else {
	    exec = false;
	}
	if ( exec ) {
	    SetRetryTS();
	}
    }
    if ( !exec )
	return;

    // A retry sent more than m_responsewaitms (10 s) ago with no result counts as timed out. The
    // interval grows, capped at 10 minutes, and the slot is marked finished now, so the backoff
    // check below starts from this moment.
    if (RequestHandler.g_retry.m_status.equals( "started" ) ) {
	long elapsed = RequestHandler.GetTimestampMs() - RequestHandler.g_retry.m_sentms;
	if (elapsed <= RequestHandler.g_retry.m_responsewaitms) {
	    LPCommon.instance.log( "skipping retry because " + elapsed + " <= " + RequestHandler.g_retry.m_responsewaitms  );
	    return;
        }

	RequestHandler.ChangeRetryInterval( true, false, "" );

	RequestHandler.g_retry.m_donems = RequestHandler.GetTimestampMs();
	RequestHandler.g_retry.m_rid = "";
	RequestHandler.g_retry.m_sentms = 0;
	RequestHandler.g_retry.m_status = "";
    }
    // Backoff example: if m_donems was 3000 ms ago and the interval is 4000 ms, this tick is
    // skipped. An m_donems of 0 means there is no wait.
    if (RequestHandler.g_retry.m_donems != 0 &&
	RequestHandler.GetTimestampMs() - RequestHandler.g_retry.m_donems < RequestHandler.g_retry.m_retryintervalms ) {
	LPCommon.instance.log( "skipping retry because " +  (RequestHandler.GetTimestampMs() - RequestHandler.g_retry.m_donems) + " < " +  RequestHandler.g_retry.m_retryintervalms );
	return;
    }

    RequestHandler.g_retry.m_rid = "";
    RequestHandler.g_retry.m_sentms = 0;
    RequestHandler.g_retry.m_status = "";
    RequestHandler.g_retry.m_donems = 0;

    Vector items = RequestHandler.ReadRetryFile();
    if ( items.size() == 0 ) {
	return;
    }

    if ( retry_in_progress ) {
	LPCommon.instance.log( "skipping retry because a retry is already in progress" );
	return;
    }

    retry_in_progress = true;

    // Entry 0 has the smallest ts because InsertRetryFile keeps the queue sorted.
    Hashtable t = (Hashtable)items.elementAt(0);
    String url;
    Hashtable tht;
    String params, rid, ts;

    url = (String)t.get( "url" );
    rid = (String)t.get( "rid" );
    ts = (String)t.get( "ts" );

    // Because of the appended rid, IsRetry is true for this URL, so MakeRequestRetry never queues
    // the retry again. For example, a.php?x=1 becomes a.php?x=1&rid=R&localts=T.
    url += (url.indexOf("?") == -1 ? "?" : "&") + "rid=" + LPCommon.instance.urlencode(rid) + "&localts=" + LPCommon.instance.urlencode(ts);
    RequestHandler.g_retry.m_rid = rid;
    RequestHandler.g_retry.m_sentms = RequestHandler.GetTimestampMs();
    RequestHandler.g_retry.m_status = "started";

    GenericRetryHandler postdata;
    postdata = new GenericRetryHandler();

    params = (String)t.get( "params" );
    tht = new Hashtable();
    String[] lines;
    String line;
    // Splits the stored post string back into decoded pairs. A segment without '=' gets an empty
    // value, and empty segments such as those from '&&' are skipped.
    lines = LPCommon.instance.split( params, "&" );
    for ( int i = 0; i < lines.length; i++ ) {
	line = lines[i];
	if ( line.length() > 0 ) {
	    String key="", value="";
	    String[] xs = LPCommon.instance.split( line, "=" );
	    key = xs[0];
	    if ( xs.length > 1 )
		value = xs[1];
	    else
		value = "";
	    tht.put( LPCommon.instance.urldecode(key),
		     LPCommon.instance.urldecode(value) );
	}
    }

    LPCommon.instance.log( "making retry request " + rid+ " to " + url );

    LPCommon.instance.makerequest( url, tht, postdata );
}

public static Vector ReadRetryFile() {
    return RequestHandler.ReadRetryFile( false );
}

static String GetRetryFilename() {
    return LPCommon.instance.username + "_retry";
}

/**
 * Returns the shared cache Vector itself, so any caller that edits the result edits g_retrycache.
 */
static Vector ReadRetryFile( boolean force ) {
    Vector retval = new Vector();

    if ( !g_retrycachevalid || force ) {
	int StartToken, EndToken;

	String filename = GetRetryFilename();

	if ( filename.equals( "" ) )
	    return retval;

	String strContents;
	String[] lines;

	String url, rid, ts, params;

	int i;

	strContents = LPCommon.instance.readlocalfile(filename);

	if ( strContents == null || strContents.equals( "" ) ||
	     strContents.equals("LastPassRetry<>LastPassRetry") ) {
	    g_retrycache = retval;
	    g_retrycachevalid = true;
	    return retval;
	}
	StartToken = "LastPassRetry<".length();
	EndToken = ">LastPassRetry".length();

	// When the header or footer is missing, the cache and its flag are left untouched and the
	// previous cache is returned.
	if ( strContents.length() <= StartToken + EndToken ||
	     strContents.indexOf( "LastPassRetry<" ) != 0 ||
	     strContents.indexOf( ">LastPassRetry" ) != strContents.length() - EndToken )
	    return retval;

	String content = strContents.substring( StartToken, strContents.length() - EndToken );
	Hashtable tht;
	lines = LPCommon.instance.split( content, "\n" );
	// Each entry is four lines: url, rid, ts, params. A trailing partial group is dropped, and a
	// blank field ends parsing, which leaves out that entry and every entry after it.
	for ( i = 0; i < lines.length-3; i+=4 ) {
	    url = lines[i];
	    if ( url.equals("") )
		break;

	    rid = lines[i+1];
	    if ( rid.equals("") )
		break;

	    ts = lines[i+2];
	    if ( ts.equals("") )
		break;

	    params = lines[i+3];
	    if ( params.equals("") )
		break;
	    tht = new  Hashtable();
	    tht.put( "url", url );
	    tht.put( "rid", rid );
	    tht.put( "ts", ts );
	    tht.put( "params", params );
	    retval.addElement( tht );
	}
	g_retrycachevalid = true;
	g_retrycache = retval;
    }
    if ( retval.size() > 0 )
	LPCommon.instance.log( "read " + retval.size() + " entries from retry file" );

    return g_retrycache;
}

/**
 * Entries are written in the Vector's order, so the caller must pass them already sorted by ts.
 */
static boolean WriteRetryFile( Vector items ) {
    String filename = GetRetryFilename();
    String strHeader, strFooter, strContents;
    if ( filename.equals("") )
	return false;

    strHeader = "LastPassRetry<";
    strFooter = ">LastPassRetry";

    strContents = "";

    Hashtable tht;
    for ( int i = 0; i < items.size(); i++ ) {
	tht = (Hashtable)items.elementAt(i);
	strContents += tht.get( "url" ) + "\n";
	strContents += tht.get( "rid" ) + "\n";
	strContents += tht.get( "ts" ) + "\n";
	strContents += tht.get( "params" ) + "\n";
    }

    strContents = strHeader + strContents + strFooter;

    g_retrycachevalid = false;
    LPCommon.instance.writelocalfile( filename, strContents );

    /* Reload the cache from the file just written */
    ReadRetryFile( true );

    return true;
}

/**
 * Queues the request only when m_url matches an IsQueueable script, so m_url and m_postdata must
 * be set before Failure runs. The rid is the millisecond time, then '_', then a random number from
 * 1 to 10000, for example 123456_42.
 */
public boolean MakeRequestRetry() {
    if ( !RequestHandler.retry_enabled ||
	 !RequestHandler.IsQueueable(m_url) )
	return false;
    Hashtable t = new Hashtable();
    String rid;
    long epoch;
    epoch = RequestHandler.GetTimestampMs();
    rid = Long.toString(epoch) + "_";
    rid += Integer.toString( Math.abs(LPCommon.instance.get_random( 1, 10000 )) );
    t.put( "rid", rid );
    t.put( "ts", Long.toString(epoch) );
    t.put( "url", m_url );
    t.put( "params", (m_postdata == null ? "" : m_postdata) );
    LPCommon.instance.log( "inserting retry request " + (String)t.get( "rid" ) + " to " + m_url + " into retry file" );
    RequestHandler.InsertRetryFile( t );
    return true;
}

/**
 * Inserts before the first entry with a strictly larger ts. For example, ts 100, 200, 300 plus 250
 * gives 100, 200, 250, 300, and entries with equal ts keep their arrival order. If the rid is
 * already queued, the method returns false and writes nothing.
 */
static boolean InsertRetryFile( Hashtable t ) {
    Vector items = ReadRetryFile(true);
    int idx = -1;
    int i;
    Hashtable tht;
    String rid;

    rid = (String)t.get( "rid" );
    long t_ts = Long.parseLong( (String)t.get( "ts" ) );

    for ( i = 0; i < items.size(); i++ ) {
	tht = (Hashtable)items.elementAt(i);
	if ( ((String)tht.get("rid")).equals(rid) )
	    return false;

	long ts_l = Long.parseLong( (String)tht.get( "ts" ) );
	if ( idx == -1 &&
	     t_ts < ts_l ) {
	    idx = i;
	}
    }
    if ( idx == -1 ) {
	items.addElement( t );
    } else {
	Vector newitems = new Vector();
	for ( i = 0; i < items.size(); i++ ) {
	    if ( i == idx ) {
		newitems.addElement( t );
	    }
	    newitems.addElement( items.elementAt(i) );
	}
	items = newitems;
    }

    if ( !WriteRetryFile( items ) ) {
	LPCommon.instance.log( "failed to write to retry file" );
	return false;
    }

    return true;
}

/**
 * Returns true if the queue is already empty, and false if the rid is absent or the write fails.
 * Only the first match is removed, and emptying the queue triggers refreshsites.
 */
static boolean RemoveFromRetryFile( String rid ) {
    boolean found;
    LPCommon.instance.log( "removing " + rid + " from retry file" );
    Vector validentries = ReadRetryFile(true);

    int i;

    if ( validentries.size() == 0 )
	return true;

    found = false;

    for ( i = 0; i < validentries.size(); i++ ) {
	Hashtable tempht = (Hashtable)validentries.elementAt(i);
	if ( ((String)tempht.get( "rid" )).equals(rid) ) {
	    validentries.removeElementAt( i );
	    found = true;
	    break;
	}
    }

    if ( found == false )
	return false;

    if ( !WriteRetryFile(validentries) )
	return false;

    if ( validentries.size() == 0 ) {
	LPCommon.instance.refreshsites();
    }

    return true;
}

/**
 * Returns the text after '&rid=' or '?rid=' up to the next '&'. For example,
 * a.php?x=1&rid=123_45&localts=9 gives 123_45, and a URL with no rid gives "".
 */
public static String GetRetryRID( String url ) {
    int pos = url.indexOf( "&rid=" );
    String rid;
    if ( pos == -1 ) {
	pos = url.indexOf( "?rid=" );
    }

    if ( pos == -1 )
	return "";

    pos += 5;

    int pos2 = url.indexOf( "&", pos );
    if ( pos2 == -1 ) {
	rid = url.substring( pos );
    } else {
	rid = url.substring( pos, pos2 );
    }
    return rid;
}

/**
 * Each increase doubles the interval, starting at 2000 ms when it is 0, up to 10 minutes (timeout)
 * or 24 hours (failure). A decrease restores m_initretryintervalms and ignores the other
 * arguments. On the 16th failure of a rid, that entry is removed from the queue.
 */
static void ChangeRetryInterval( boolean increase, boolean failure, String rid ) {
    if ( increase ) {
	long max;
	if ( failure )
	    max = 24*60*60*1000;
	else
	    max = 60*1000*10;
	long newinterval = RequestHandler.g_retry.m_retryintervalms * 2;
	if ( newinterval == 0 )
	    newinterval = 2000;
	else if ( newinterval > max )
	    newinterval = max;
	RequestHandler.g_retry.m_retryintervalms = newinterval;
	if ( failure ) {
	    if ( !mNumRetries.containsKey(rid) ) {
		mNumRetries.put(rid, new Integer(0));
	    }
	    mNumRetries.put(rid, new Integer(((Integer)mNumRetries.get(rid)).intValue()+1));
	    if (((Integer)mNumRetries.get(rid)).intValue() == 16) {
		mNumRetries.remove(rid);
		RemoveFromRetryFile(rid);
	    }
	}
    } else {
	long oldinterval = RequestHandler.g_retry.m_retryintervalms;
	RequestHandler.g_retry.m_retryintervalms = RequestHandler.g_retry.m_initretryintervalms;
    }
}

public static void ResetRetryInterval() {
    ChangeRetryInterval( false, true, "" );
}

public static void SetRetryTS() {
    gRetryTS = RequestHandler.get_time();
}

public static long GetRetryTS() {
    return gRetryTS;
}

public static long GetTimestampMs() {
    return new Date().getTime();
}

/* Current time in seconds */
public static long get_time() {
    return GetTimestampMs() / 1000;
}

public static boolean IsRetry( String url ) {
    return (url != null &&
	    ( url.indexOf( "?rid=" ) > 0 ||
	      url.indexOf( "&rid=" ) > 0 ) );
}

public static boolean IsQueueable( String url ) {
    if ( url != null &&
	 !RequestHandler.IsRetry( url ) &&
	 url.indexOf( "file://" ) == -1 ) {
	Vector enabled = new Vector();
	enabled.addElement( "add_never.php" );
	enabled.addElement( "change_pw.php" );
	enabled.addElement( "deliver_and_add.php" );
	enabled.addElement( "formfill.php" );
	enabled.addElement( "gm_deliver.php" );
	enabled.addElement( "save_gen_pw.php" );
	enabled.addElement( "set_autologin.php" );
	enabled.addElement( "set_never_autofill.php" );
	enabled.addElement( "show.php" );
	enabled.addElement( "fields.php" );
	enabled.addElement( "addapp.php" );

	String item;
	for ( int i = 0; i < enabled.size(); i++ ) {
	    item = (String)enabled.elementAt(i);
	    if ( url.indexOf(item) >= 0 )
		return true;
	}
    }
    return false;
}

/**
 * If the removal after a success fails, m_exit stops all later ticks and retry_in_progress stays
 * set. Both outcomes set m_donems, so the backoff is measured from now.
 */
public static void MarkRetryRequestDone( String rid, boolean success ) {
    LPCommon.instance.log( "marking retry request done, success=" + (success?"true":"false") );

    if ( success ) {
	if ( !RequestHandler.RemoveFromRetryFile(rid) ) {
	    RequestHandler.g_retry.m_exit = true;
	    return;
	}
	RequestHandler.g_retry.m_status = "done";
	RequestHandler.g_retry.m_donems = RequestHandler.GetTimestampMs();
	RequestHandler.ResetRetryInterval();
    } else {
	RequestHandler.g_retry.m_status = "failed";
	RequestHandler.g_retry.m_donems = RequestHandler.GetTimestampMs();
	RequestHandler.ChangeRetryInterval( true, true, rid );
    }
    RequestHandler.retry_in_progress = false;
}

/**
 * Holds the state of the single in-flight retry: rid and send time while m_status is "started",
 * then "done" or "failed" together with m_donems.
 */
static class g_retry {
    static long m_initretryintervalms;
    static boolean m_error;
    static String m_rid = "";
    static long m_sentms;
    static long m_donems;
    static long m_retryintervalms;
    static boolean m_exit;
    static String m_status = "";
    static long m_responsewaitms = 1000*10;
}

public String m_url;
public String m_postdata;
public Hashtable m_postdata_raw;
private String error_message;
}
