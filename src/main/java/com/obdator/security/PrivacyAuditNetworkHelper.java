/*
 * Reads the kernel's TCP, TCP6, UDP and UDP6 socket tables under /proc, either system-wide or for
 * one process, and turns each matching row into a NetInfoEntry. dumpNetworkInfo clears the shared
 * netInfo list and then calls dumpTcpUdpInfo once per protocol. Each row is parsed by the single
 * shared NET_TCP_PARSER, and addToNetInfo converts its hex addresses to readable IPv4 and IPv6
 * text. Callers may also pass a StringBuilder that receives a plain-text report of the raw fields.
 * getNetInfoEntries hands out a copy of the list so callers never hold the live cache.
 */
package com.obdator.security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple network info helper for auditor app.
 */

public class PrivacyAuditNetworkHelper {

    private static final String TAG = "AppMonitor";
    /**
     * Hex prefixes compared against the 32-character address form that addrToStrIPv6 builds. They
     * pick out the all-zero, loopback, IPv4-compatible and IPv4-mapped cases.
     */
    private static final String LOOPBACK = "00000000000000000000000001000000";
    private static final String ZEROS_24 = "000000000000000000000000";
    private static final String ZEROS_32 = ZEROS_24 + "00000000";
    private static final String V4MAPPED = "0000000000000000FFFF0000";

    /**
     * Shared cache of parsed entries. It is cleared and refilled on each dumpNetworkInfo call and
     * read through getNetInfoEntries, and both of those are synchronized on the class.
     */
    private static final LinkedList<NetInfoEntry> netInfo;
    static {
        netInfo = new LinkedList<>();
    }

    private PrivacyAuditNetworkHelper() {
    }

    /**
     * Builds one regular expression from named fields, each wrapped in its own capturing group,
     * and remembers the group number for each name. After a successful CreateMatcher, the getters
     * read the last match by field name.
     */
    private static class StaticPattern {
        private HashMap<String, Integer> fieldMap = null;
        private StringBuffer m_stringBuffer = null;
        private Matcher m_matcher;
        private Pattern m_pattern = null;
        private int m_fieldNumber = 0;

        public StaticPattern() {
            this("");
        }

        public StaticPattern(String initial) {
            m_stringBuffer = new StringBuffer();
            fieldMap = new HashMap<>();
            m_stringBuffer.append(initial);
        }

        /**
         * Group numbers start at 1, which is how Matcher.group counts. The separator sits outside
         * the group, so it is never part of the captured value. Adding a name twice points that
         * name at the newer group.
         */
        public void add(String name, String sep, String regex) {
            m_fieldNumber++;
            m_stringBuffer.append(sep);
            m_stringBuffer.append("(").append(regex).append(")");
            fieldMap.put(name, m_fieldNumber);
        }

        public void add(String name, String regex) {
            // The first field gets no separator, and every later field is preceded by one or more
            // whitespace characters.
            add(name, (m_fieldNumber > 0) ? "\\s+" : "", regex);
        }

        public void add(String name) {
            // With no regex given, the field is a decimal integer that may be negative.
            add(name, (m_fieldNumber > 0) ? "\\s+" : "", "-?\\d+");
        }

        /**
         * The pattern is compiled once and cached, so fields added after the first compile or
         * match are not part of the regex.
         */
        private StaticPattern Compile() {
            if(m_pattern == null){
                // compile the regex
                m_pattern = Pattern.compile(m_stringBuffer.toString(),
                        Pattern.CASE_INSENSITIVE);
            }
            return this;
        }

        /**
         * Uses find, so the pattern can match anywhere in the line. The matcher is kept in a
         * field, which means a new call replaces the state the getters read.
         */
        boolean CreateMatcher(String line) {
            Compile();
            m_matcher = m_pattern.matcher(line);
            return m_matcher.find();
        }

        /**
         * An unknown key returns def. A known key is parsed from the last match, and a malformed
         * number throws NumberFormatException to the caller.
         */
        public int getInt(String key, int def) {
            Integer idx = fieldMap.get(key);
            return idx != null ? Integer.parseInt(m_matcher.group(idx)) : def;
        }

        /**
         * Same lookup as getInt, but the text is read as base 16, so "0050" gives 80.
         */
        int getIntHex(String key, int def) {
            Integer idx = fieldMap.get(key);
            return idx != null ? Integer.parseInt(m_matcher.group(idx), 16) : def;
        }

        public long getLong(String key, long def) {
            Integer idx = fieldMap.get(key);
            return idx != null ? Long.parseLong(m_matcher.group(idx)) : def;
        }

        public String getString(String key, String def) {
            Integer idx = fieldMap.get(key);
            return idx != null ? m_matcher.group(idx) : def;
        }
    }

    private static final String NET_TCP_FLD_LADDR = "laddr", NET_TCP_FLD_LPORT = "lport",
            NET_TCP_FLD_RADDR = "raddr", NET_TCP_FLD_RPORT = "rport", NET_TCP_FLD_STATUS = "status",
            NET_TCP_FLD_UID = "uid";

    /**
     * Field order follows a socket-table row: a slot number ending in a colon, then local and
     * remote addr:port in hex, the state in hex, three tokens that are skipped, and finally a
     * decimal uid. Every field after the first names its separator explicitly, except uid, which
     * falls back to whitespace.
     */
    private static StaticPattern BuildPatternForNetTcp() {
        final StaticPattern netTcpParser = new StaticPattern();
        netTcpParser.add("ignore_order", "\\s+", "\\d+:");
        netTcpParser.add(NET_TCP_FLD_LADDR, "\\s+", "[a-fA-F0-9]+");
        netTcpParser.add(NET_TCP_FLD_LPORT, ":", "[a-fA-F0-9]+");
        netTcpParser.add(NET_TCP_FLD_RADDR, "\\s+", "[a-fA-F0-9]+");
        netTcpParser.add(NET_TCP_FLD_RPORT, ":", "[a-fA-F0-9]+");
        netTcpParser.add(NET_TCP_FLD_STATUS, "\\s+", "[a-fA-F0-9]+");
        netTcpParser.add("ignore_other", "\\s+", "[\\w:]+\\s+[\\w:]+\\s+\\w+");
        netTcpParser.add(NET_TCP_FLD_UID);
        return netTcpParser.Compile();
    }

    /**
     * Built once when the class loads. It carries per-match state, so it may only be used under
     * the class lock that dumpNetworkInfo holds.
     */
    private static final StaticPattern NET_TCP_PARSER = BuildPatternForNetTcp();

    private static void addToNetInfo(String protocol, String lip, int lport, String rip, int rport,
                                     int status, int uid, boolean tcp6flag) {
        final NetInfoEntry entry = new NetInfoEntry();

        entry.tcp6flag = tcp6flag;

        entry.protocol = protocol;
        entry.localport = lport;
        entry.remoteport = rport;

        // Both the IPv4 and the IPv6 text forms are stored for every row, whatever the protocol.
        // Readers pick the form they need, using tcp6flag.
        entry.localip = addrToStrIPv6(lip, true);
        entry.localip6 = addrToStrIPv6(lip, false);
        entry.remoteip = addrToStrIPv6(rip, true);
        entry.remoteip6 = addrToStrIPv6(rip, false);

        entry.status = status;
        entry.uid = uid;

        netInfo.add(entry);

    }

    /**
     * On input that is not hex, the original text is returned unchanged instead of throwing.
     */
    private static String octetToStr(String c) {
        //convert hexadecimal format ip group string to decimal.
        String out = c;
        try {
            out = "" + Integer.valueOf(c, 16);
        }
        catch (NumberFormatException e) {
        }
        return out;
    }

    //Convert ipv4 address in a /proc/$PID/net/ file to decimal dot format.
    private static String addrToStrIPv4(String addr) {

        // Zero padding keeps the substrings in range for inputs shorter than 8 characters. The
        // byte pairs are read in reverse order, so "0100007F" becomes 127.0.0.1.
        addr += ZEROS_32;

        return octetToStr(addr.substring(6, 8)) + "." +
                octetToStr(addr.substring(4, 6)) + "." +
                octetToStr(addr.substring(2, 4)) + "." +
                octetToStr(addr.substring(0, 2));
    }

    /*
     *  Convert a string of ipv6 address in /proc/$PID/net/ to IPv6 format of ipv4 decimal dotted.
     *  Input: 0000000000000000FFFF0000F0D3A8C0
     *  result: FFFF:192.168.211.240
     *
     *  Input: 000000000000000000000000F0D3A8C0
     *  result: ::192.168.211.240
     */
    private static String addrToStrIPv6(String addr, boolean ip4) {

        if (ip4) {
            // For the IPv4 form of a full 32-character address, only the last 8 hex characters are
            // used. Shorter input is passed through whole.
            return addrToStrIPv4(addr.length() >= 32 ? addr.substring(24, 32) : addr);
        }

        // Padding makes short input behave like an address that ends in zeros, and it keeps the
        // later substrings in bounds. If the first 32 characters are all zero, an empty string is
        // returned.
        addr += ZEROS_32;
        if (addr.startsWith(ZEROS_32)) {
            return "";
        } else if (addr.startsWith(LOOPBACK)) {
            return "::1"; //loopback interface, in shortest format.
        } else if (addr.startsWith(ZEROS_24)) {
            return "::" + addrToStrIPv4(addr.substring(24, 32));
        } else if (addr.substring(0, 24).compareToIgnoreCase(V4MAPPED) == 0) {
            return "FFFF:" + addrToStrIPv4(addr.substring(24, 32));
        }

        final StringBuilder tmpstr = new StringBuilder();
        String segment;
        int index;

        // Each 32-bit word is stored with its bytes reversed. Even x reads the second 16-bit group
        // of a word and odd x reads the first, and the two bytes of each group are then swapped.
        // So the groups are taken from offsets 4, 0, 12, 8 and so on.
        for (int x=0; x<8; x++)
        {
            if (x % 2 == 0) {
                index = (x+1) * 4;
            } else {
                index = (x-1) * 4;
            }
            segment = addr.substring(index, index + 4);

            // A "0000" group adds ":" unless the text already ends in "::", so a run of zero
            // groups collapses to "::". A nonzero group gets a leading ":" only when the text is
            // not empty and does not already end with ":". For example, the groups 3412, 0000,
            // 0000 become "1234::".
            segment = segment.equals("0000") ?
                    ((tmpstr.length() < 2) || !(tmpstr.toString().endsWith("::")) ? ":" : "")
                    : (tmpstr.length() == 0)||(tmpstr.toString().endsWith(":")) ?
                    segment.substring(2,4) + segment.substring(0,2)
                    : ":" + segment.substring(2,4) + segment.substring(0,2);
            tmpstr.append(segment);
        }

        return tmpstr.toString();
    }

    /**
     * Maps the numeric TCP state codes to their names. Any other value, including one that does
     * not fit in an int after the cast, gives "UNKNOWN".
     */
    static String netStatusToStr(long status) {
        switch ((int) status) {
            case 1:
                return "ESTABLISHED";
            case 2:
                return "SYN_SENT";
            case 3:
                return "SYN_RECV";
            case 4:
                return "FIN_WAIT1";
            case 5:
                return "FIN_WAIT2";
            case 6:
                return "TIME_WAIT";
            case 7:
                return "CLOSE";
            case 8:
                return "CLOSE_WAIT";
            case 9:
                return "LAST_ACK";
            case 10:
                return "LISTEN";
            case 11:
                return "CLOSING";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * The address fields hold converted text, while the ports, status and uid are the parsed
     * numbers. Rows whose port or status field could not be found keep -1.
     */
    public static class NetInfoEntry {
        String localip, remoteip, localip6, remoteip6;
        public String protocol;
        int localport, remoteport, status, uid;
        boolean tcp6flag;
    }

    private enum protocolType {
        TCP,
        TCP6,
        UDP,
        UDP6
    }

    /*
     *  Read the /proc net tables of the given pid (system-wide if pid < 0).
     */
    public static synchronized void dumpNetworkInfo(StringBuilder outSb, int pid){
        //Clear all cached information, and initialize them again.
        netInfo.clear();

        // Each table is read in this order, so entries from the TCP table come first in the cache.
        dumpTcpUdpInfo(outSb, pid, protocolType.TCP);
        dumpTcpUdpInfo(outSb, pid, protocolType.TCP6);
        dumpTcpUdpInfo(outSb, pid, protocolType.UDP);
        dumpTcpUdpInfo(outSb, pid, protocolType.UDP6);

    }

    private static void dumpTcpUdpInfo(StringBuilder outSb, int pid, protocolType ptype){
        // tcp6flag is set for UDP6 as well as TCP6, so it marks any IPv6 table.
        String ptypeStr="";
        String strBuf;
        boolean tcp6flag=false;

        switch (ptype){
            case TCP:
                strBuf = "tcp";
                ptypeStr = "TCP";
                break;
            case TCP6:
                strBuf = "tcp6";
                ptypeStr = "TCP6";
                tcp6flag = true;
                break;
            case UDP:
                strBuf = "udp";
                ptypeStr = "UDP";
                break;
            case UDP6:
                strBuf = "udp6";
                ptypeStr = "UDP6";
                tcp6flag = true;
                break;
            default:
                return;
        }

        File netFile;
        // A negative pid selects the system-wide table, and any other value selects that process's
        // view of it.
        if (pid < 0) {
            netFile = new File("/proc/net/" + strBuf);
        } else {
            netFile = new File("/proc/" + pid + "/net/" + strBuf);
        }

        // A missing or unreadable file writes a note to outSb and leaves the cache without entries
        // for this protocol.
        if (!netFile.canRead() || !netFile.exists()){
            if (outSb != null) {
                outSb.append("  ").append("Could not get net TCP info for: ").append(pid).append("\n");
            }
            return;
        }

        try {

            final FileReader fileStream = new FileReader(netFile);
            final BufferedReader logReader = new BufferedReader(fileStream, 512);
            String curLine = logReader.readLine();

            if (outSb != null) {
                outSb.append("  ").append(ptypeStr).append("\n");
            }

            while (null != curLine) {
                String laddr;
                int lport;
                String raddr;
                int rport;
                int status;
                int uid;

                // Lines that do not match the row pattern, and that includes any line without a
                // slot number followed by a colon, are skipped.
                if (NET_TCP_PARSER.CreateMatcher(curLine)) {
                    laddr = NET_TCP_PARSER.getString(NET_TCP_FLD_LADDR, "");
                    lport = NET_TCP_PARSER.getIntHex(NET_TCP_FLD_LPORT, -1);
                    raddr = NET_TCP_PARSER.getString(NET_TCP_FLD_RADDR, "");
                    rport = NET_TCP_PARSER.getIntHex(NET_TCP_FLD_RPORT, -1);

                    status = NET_TCP_PARSER.getIntHex(NET_TCP_FLD_STATUS, -1);
                    uid = NET_TCP_PARSER.getInt(NET_TCP_FLD_UID, -1);

                    addToNetInfo(ptypeStr, laddr, lport, raddr, rport, status, uid, tcp6flag);

                    if (outSb != null) {
                        // The report shows the raw hex addresses and the numeric state, not the
                        // converted text or the state names.
                        outSb.append("  ").append("Local Addr: ").append(laddr).append("\n");
                        outSb.append("  ").append("Local Port: ").append(lport).append("\n");
                        outSb.append("  ").append("Remote Addr: ").append(raddr).append("\n");
                        outSb.append("  ").append("Remote Port: ").append(rport).append("\n");
                        outSb.append("  ").append("Uid: ").append(uid).append("\n");
                        outSb.append("  ").append("State: ").append(status).append("\n");
                    }
                }
                curLine = logReader.readLine();
            }
            logReader.close();

        } catch (Exception e) {
            Log.w("network stats file exception: " + e);
            if (outSb != null) {
                outSb.append("  ").append("Could not get net TCP info for: ").append(pid).append("\n");
            }
        }

    }

    static synchronized LinkedList<NetInfoEntry> getNetInfoEntries() {
        //return a new linkedlist holding the cached entries.
        return new LinkedList<>(netInfo);
    }

    /**
     * Fills the cache without writing any report.
     */
    public static synchronized void dumpNetworkInfo(int pid){
        dumpNetworkInfo(null, pid);
    }
}
