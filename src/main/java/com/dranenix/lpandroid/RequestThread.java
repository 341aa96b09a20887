/*
 * Sends one POST request on a background thread and reports the outcome to a RequestHandler
 * through Success or Failure. The constructor stores the URL, form fields and handler. run either
 * passes the whole request to LPCommon in local mode, or builds a form-urlencoded body with a send
 * timestamp added. Fields whose keys begin with attachbytes hold file paths. When such fields
 * exist, the file contents are appended to the body, spooled to a temporary file and streamed with
 * a fixed length; otherwise the body is written straight to the connection and a gzip response is
 * accepted. Each kind of error maps to Failure with or without a code, and the temporary file is
 * removed at the end.
 */
package com.dranenix.lpandroid;

import com.dranenix.LPCommon;
import com.dranenix.RequestHandler;
import com.dranenix.UpdateHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLHandshakeException;

/**
 * run adds sentms to the caller's Hashtable and copies the URL and encoded body into the handler
 * before any network call, so both objects are changed even when the request then fails.
 */
final class RequestThread extends Thread
{

    /**
     * Target URL; null is allowed and ends in a plain Failure without opening a connection.
     */
    String m_url;
    /**
     * Form fields with String keys and String values; keys with the attachbytes prefix hold file
     * paths rather than content. May be null, in which case run replaces it with an empty table.
     */
    Hashtable m_postdata;
    /**
     * Receives the outcome; may be null, and every callback in run is guarded for that.
     */
    RequestHandler m_handler;

    RequestThread(String url, Hashtable postdata, RequestHandler handler)
    {
        m_url = url;
        m_postdata = postdata;
        m_handler = handler;
    }

    /**
     * Reads the stream to its end in chunks of 0x1ffff (131071) bytes and decodes each chunk as
     * ISO-8859-1, which maps every byte to exactly one char, so splitting at chunk boundaries
     * cannot merge or drop bytes. An empty stream yields an empty buffer, not null.
     */
    private StringBuffer readInputStream(InputStream inputstream)
        throws IOException
    {
        StringBuffer result = new StringBuffer();
        byte chunk[] = new byte[0x1ffff];
        int count = 0;
        do
        {
            // count starts at 0 so the first pass reads; read returns -1 only at end of stream,
            // which ends the loop on the next pass, while a read of 0 bytes appends nothing and
            // loops again.
            if(count < 0)
            {
                return result;
            }
            count = inputstream.read(chunk, 0, 0x1ffff);
            if(count > 0)
            {
                result.append(new String(chunk, 0, count, "ISO-8859-1"));
            }
        } while(true);
    }

    /**
     * Copies the whole file into the output stream in 16384-byte chunks and flushes it; the file's
     * stream is closed even on error, but the output stream stays open for the caller to close.
     */
    private void writeFile(OutputStream outputstream, File file)
        throws IOException
    {
        InputStream inputstream;
        int read;
        inputstream = new FileInputStream(file);
      
        try
        {
            byte buffer[] = new byte[16384];
            do
            {
                read = inputstream.read(buffer);
                if(read == -1)
                    break;
                outputstream.write(buffer, 0, read);
            } while(true);
            outputstream.flush();
            
        } finally {
                    inputstream.close();
            
        }

    }

    public void run()
    {
        LP.instance.log((new StringBuilder()).append("making request to ")
                .append(m_url).toString());
        // In local mode the request goes to LPCommon with the untouched table, so no sentms field
        // is added, and the return happens before the try block, so its finally cleanup does not
        // run.
        if (LPCommon.instance.LPISLOC) {
            LP.instance.log("making request locally");
            LPCommon.instance.makerequestloc(m_url, m_postdata,
                    m_handler);
            return;
        }
        // Spool path for uploads with attachments; the random suffix between 1 and 100000 makes it
        // unlikely that concurrent requests share a file. The file exists only if the attachment
        // branch writes it, and the finally block deletes it in every outcome.
        File file = new File(LP.instance.getlocaldatalocation(true)
                + "/lppostdata"
                + LP.instance.get_random(1, 100000));
        OutputStream requestOut = null;
        HttpURLConnection connection = null;
        InputStream responseIn = null;
        InputStream rawResponseIn = null;
        try {
            if (m_postdata == null) {
                m_postdata = new Hashtable();
            }
            // Stamps the send time into the caller's table, overwriting any earlier sentms, so a
            // table that is sent again carries the new time.
            m_postdata.put("sentms", Long.toString(RequestHandler
                    .GetTimestampMs()));
            StringBuffer postBuffer = new StringBuffer();
            StringBuffer attachBuffer = new StringBuffer();
            Hashtable attachments = new Hashtable();
            // Splits fields into two encoded strings: ordinary fields go into postBuffer, and keys
            // beginning with attachbytes (indexOf == 0 is a prefix test) go into attachBuffer and
            // the attachments table. Pairs follow Hashtable enumeration order, which is
            // unspecified. Example: {a=1, attachbytes1=/x y} gives postBuffer a=1 and attachBuffer
            // attachbytes1=%2Fx+y.
            Enumeration keys = m_postdata.keys();
            do {
                if (!keys.hasMoreElements()) {
                    break;
                }
                String key = (String) keys.nextElement();
                String value = (String) m_postdata.get(key);
                StringBuffer target;
                if (key.indexOf("attachbytes") == 0) {
                    attachments.put(key, value);
                    target = attachBuffer;
                } else {
                    target = postBuffer;
                }
                // The separator goes only between pairs, so neither string starts or ends with &.
                if (target.length() > 0) {
                    target.append("&");
                }
                target.append(URLEncoder.encode(key, "UTF-8"))
                        .append("=").append(
                                URLEncoder.encode(value, "UTF-8"));
            } while (true);
            String postBody = postBuffer.toString();
            // The handler gets the URL, the encoded body and the raw table. When attachments
            // exist, its m_postdata also lists their encoded paths after an &, as in
            // a=1&attachbytes1=%2Fx+y, although the bytes sent carry the file contents instead of
            // those paths.
            if (m_handler != null) {
                m_handler.m_url = m_url;
                m_handler.m_postdata = postBody;
                m_handler.m_postdata_raw = m_postdata;
                if (attachBuffer.length() > 0) {
                    m_handler.m_postdata = (new StringBuilder())
                            .append(m_handler.m_postdata).append("&")
                            .append(attachBuffer.toString())
                            .toString();
                }
            }
            if (m_url != null) {
                // Without attachment fields the encoded body is written directly to the
                // connection; otherwise it is first spooled to the temporary file together with
                // the file contents.
                if (attachments.size() <= 0) {
                    connection = (HttpURLConnection) (new URL(
                            m_url)).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setAllowUserInteraction(false);
                    connection.setRequestProperty(
                            "Content-type",
                            "application/x-www-form-urlencoded");
                    connection.setRequestProperty("User-Agent",
                            "Android");
                    // Only this branch asks for gzip, so only its response may need decompressing.
                    connection.setRequestProperty(
                            "Accept-encoding", "gzip");
                    LP.instance.log("sending request body");
                    requestOut = connection.getOutputStream();
                    // getBytes uses the platform default charset, but the body is already
                    // URL-encoded ASCII, so the bytes match in any ASCII-compatible charset.
                    requestOut.write(postBody.getBytes());
                    requestOut.flush();
                    LP.instance.log("done sending request body");
                    // getResponseCode completes the exchange; any status other than 200, including
                    // other 2xx codes, is reported as a plain Failure.
                    int responseCode = connection.getResponseCode();
                    LP.instance.log((new StringBuilder()).append(
                            "response code is ").append(responseCode).toString());
                    if (responseCode != 200) {
                        if (m_handler != null) {
                            m_handler.Failure();
                        }
                    } else {
                        // IsRetry only affects logging here; a retried request is otherwise
                        // handled like any other.
                        if (RequestHandler.IsRetry(m_url)) {
                            LP.instance.log((new StringBuilder())
                                    .append("retry request to ")
                                    .append(m_url).append(" finished")
                                    .toString());
                        }
                        if (m_handler != null) {
                            rawResponseIn = null;
                            String contentEncoding = connection
                                    .getHeaderField("Content-encoding");
                            // equals is case-sensitive, so only the exact value gzip triggers
                            // decompression. Both the raw stream and its wrapper are kept so that
                            // the finally block closes each.
                            if (contentEncoding == null || !contentEncoding.equals("gzip")) {
                                responseIn = connection
                                        .getInputStream();

                            } else {
                                rawResponseIn = connection
                                        .getInputStream();
                                responseIn = new GZIPInputStream(
                                        rawResponseIn);
                            }
                            StringBuffer response;
                            // A URL containing getattach.php has its response streamed to
                            // update_attach, and neither Success nor Failure is called on this
                            // path.
                            if (m_url.indexOf("getattach.php") != -1) {
                                LP.instance.update_attach(responseIn);
                            } else {
                                response = readInputStream(responseIn);
                                LP.instance.log("done reading response body");
                                String aid;
                                if ((aid = (String) m_postdata.get("aid")) == null
                                        || (!aid.equals("0"))
                                        || !(m_handler instanceof UpdateHandler)) {
                                    for (Enumeration attachKeys = attachments
                                            .keys(); attachKeys
                                            .hasMoreElements();) {
                                        String attachKey = (String) attachKeys
                                                .nextElement();
                                        String attachPath = (String) m_postdata
                                                .get(attachKey);
                                        File attachFile = new File(attachPath);
                                        if (attachFile.exists()) {
                                            attachFile.delete();
                                        }
                                    }

                                }
                                // The ISO-8859-1-decoded body is passed to Success even when it is
                                // empty.
                                m_handler.Success(response
                                        .toString());
                            }
                        }
                    }
                } else {

                    // Spool the body with the attachments to a temp file so its length is known up front
                    LP.instance.log("need to upload attachments");
                    // Body layout: the encoded ordinary fields, then for each existing attachment
                    // &key= followed by its URL-encoded content; attachBuffer itself is not
                    // written. With postBody a=1 and a file holding hi!, the spool file reads
                    // a=1&attachbytes1=hi%21.
                    FileOutputStream bodyOut = new FileOutputStream(
                            file);
                    bodyOut.write(postBody.getBytes());
                    Enumeration attachKeys = attachments.keys();
                    do {
                        if (!attachKeys.hasMoreElements()) {
                            break;
                        }
                        String attachKey = (String) attachKeys.nextElement();
                        String attachPath = (String) m_postdata.get(attachKey);
                        File attachFile = new File(attachPath);
                        if (attachFile.exists()) {
                            LP.instance.log((new StringBuilder())
                                    .append("writing ").append(
                                            attachFile.length()).append("-byte attachment")
                                    .toString());
                            // 38 and 61 are the ASCII codes of & and =; the & is written even when
                            // postBody is empty, so the body may then start with it.
                            bodyOut.write(38);
                            // This single-argument encode uses the platform default charset,
                            // unlike the UTF-8 calls used for the ordinary fields.
                            bodyOut.write(URLEncoder.encode(attachKey)
                                    .getBytes());
                            bodyOut.write(61);
                            FileInputStream attachIn = new FileInputStream(
                                    attachFile);
                            // Each chunk of up to 131071 bytes is decoded with the default charset
                            // and URL-encoded on its own before writing; the loop ends as in
                            // readInputStream, on the pass after read returns -1.
                            byte chunk[] = new byte[0x1ffff];
                            int count = 0;
                            do {
                                if (count < 0) {
                                    break;
                                }
                                count = attachIn.read(chunk, 0,
                                        0x1ffff);
                                if (count > 0) {
                                    bodyOut
                                            .write(URLEncoder
                                                    .encode(
                                                            new String(
                                                                    chunk,
                                                                    0,
                                                                    count))
                                                    .getBytes());
                                }
                            } while (true);
                            attachIn.close();
                            LP.instance.log("done writing attachment");
                        } else {
                            // A missing file adds nothing to the body, and the request still goes
                            // out without that field.
                            LP.instance
                                    .log("attachment file not found");
                        }
                    } while (true);
                    bodyOut.flush();
                    // The spool file is closed before its length is read below, so the length
                    // counts every byte written.
                    bodyOut.close();
                    LP.instance.log("sending request body");
                    HttpURLConnection uploadConnection = (HttpURLConnection) (new URL(
                            m_url)).openConnection();
                    uploadConnection.setRequestMethod("POST");
                    uploadConnection.setDoOutput(true);
                    uploadConnection.setDoInput(true);
                    uploadConnection.setUseCaches(false);
                    uploadConnection.setAllowUserInteraction(false);
                    uploadConnection.setRequestProperty("Content-type",
                            "application/x-www-form-urlencoded");
                    uploadConnection.setRequestProperty("User-Agent",
                            "Android");
                    // Fixed-length mode streams the body instead of buffering it in memory and
                    // requires exactly bodyLength bytes. writeFile supplies them by copying the
                    // same file.
                    int bodyLength = (int) file.length();
                    uploadConnection.setFixedLengthStreamingMode(bodyLength);
                    OutputStream uploadOut = uploadConnection
                            .getOutputStream();
                    writeFile(uploadOut, file);
                    uploadOut.close();
                    LP.instance.log("done sending request body");
                    int responseCode = uploadConnection.getResponseCode();
                    if (responseCode != 200) {
                        LP.instance.log((new StringBuilder()).append(
                                "response code is ").append(responseCode)
                                .toString());
                        if (m_handler != null) {
                            m_handler.Failure();
                        }
                    } else {
                        if (RequestHandler.IsRetry(m_url)) {
                            LP.instance.log((new StringBuilder())
                                    .append("retry request to ")
                                    .append(m_url).append(" finished")
                                    .toString());
                        }
                        if (m_handler != null) {
                            InputStream uploadIn = uploadConnection
                                    .getInputStream();
                            StringBuffer response = readInputStream(uploadIn);
                            // Unlike the direct branch, an empty response body here is reported as
                            // Failure rather than passed to Success.
                            if (response == null
                                    || response.length() == 0) {
                                LP.instance.log("response string is null");
                                if (m_handler != null) {
                                    m_handler.Failure();
                                }
                            } else {
                                String aid;
                                // Attachment files are deleted after a successful upload unless
                                // aid is the string 0 and the handler is an UpdateHandler; a
                                // missing aid always leads to deletion.
                                if ((aid = (String) m_postdata.get("aid")) == null
                                        || (!aid.equals("0"))
                                        || !(m_handler instanceof UpdateHandler)) {
                                    for (Enumeration sentKeys = attachments
                                            .keys(); sentKeys
                                            .hasMoreElements();) {
                                        String sentKey = (String) sentKeys
                                                .nextElement();
                                        String sentPath = (String) m_postdata
                                                .get(sentKey);
                                        File sentFile = new File(sentPath);
                                        if (sentFile.exists()) {
                                            sentFile.delete();
                                        }
                                    }

                                }
                                m_handler.Success(response
                                        .toString());
                            }
                        }
                    }

                }

            } else {
                LP.instance.log("url is null");
                if (m_handler != null) {
                    m_handler.Failure();
                }
            }

        } catch (OutOfMemoryError memoryerror) {
            // Building large strings from bodies or attachments can exhaust memory; this error and
            // a null pointer both end in a plain Failure.
            LP.instance.log((new StringBuilder()).append("caught ")
                    .append(memoryerror).toString());
            if (m_handler != null) {
                m_handler.Failure();
            }
        } catch (NullPointerException nullpointerexception) {
            LP.instance.log((new StringBuilder()).append("caught ")
                    .append(nullpointerexception).toString());
            if (m_handler != null) {
                m_handler.Failure();
            }
        } catch (IOException ioexception) {
            LP.instance.log((new StringBuilder()).append("1 caught ")
                    .append(ioexception).toString());
            if (m_handler != null) {
                // An unknown host or refused connection gives -2, as does any other IO error while
                // has_connectivity reports false. With connectivity present, an SSL handshake
                // failure caused by a CertificateException gives -5, and anything else gives
                // Failure without a code.
                if (ioexception instanceof UnknownHostException
                        || ioexception instanceof ConnectException) {
                    m_handler.Failure(-2);
                } else if (!LP.instance.has_connectivity()) {
                    m_handler.Failure(-2);
                } else {
                    if (ioexception instanceof SSLHandshakeException
                            && ioexception.getCause() instanceof CertificateException) {
                        m_handler.Failure(-5);
                    } else {
                        m_handler.Failure();
                    }
                }
            }
        } catch (SecurityException securityexception) {
            LP.instance.log((new StringBuilder()).append("caught ").append(
                    securityexception).toString());
            if (m_handler != null) {
                // -1 is PackageManager.PERMISSION_DENIED, so -6 is reported only when a context
                // exists and the INTERNET permission is not granted.
                if (LP.instance.get_context() != null
                        && LP.instance.get_context().checkCallingOrSelfPermission(
                                "android.permission.INTERNET") == -1) {
                    m_handler.Failure(-6);
                } else {
                    m_handler.Failure();
                }
            }
        } finally {
            // Closes the direct branch's streams and connection, the gzip wrapper before the raw
            // stream. An IOException while closing reports Failure, which can follow a Success
            // already delivered.
            try {
                if (responseIn != null) {
                    responseIn.close();
                }
                if (rawResponseIn != null) {
                    rawResponseIn.close();
                }
                if (requestOut != null) {
                    requestOut.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException closeException) {
                LP.instance.log((new StringBuilder()).append("2 caught ")
                        .append(closeException).toString());
                if (m_handler != null) {
                    m_handler.Failure();
                }
            }
            // Removes the spool file whether the request succeeded, failed or threw partway
            // through spooling.
            if (file.exists()) {
                file.delete();
            }

        }
    }
}
