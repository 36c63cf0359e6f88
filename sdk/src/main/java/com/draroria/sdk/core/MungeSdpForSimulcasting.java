/*
 * Rewrites an SDP description so that its first video section announces three simulcast streams
 * instead of one. The text is split on CRLF into an array. A first pass through the video section
 * takes the primary SSRC and its retransmission SSRC from an a=ssrc-group:FID line. A second pass
 * runs only if that found nothing, and takes the first a=ssrc line instead. Each pass records the
 * cname, msid, mslabel and label of that SSRC, removes its a=ssrc lines and notes where the next
 * media section starts; rebuilt SSRC lines plus SIM and FID groups are inserted there, and the
 * array is joined back with CRLF.
 */
package com.draroria.sdk.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps no state between calls: apart from the log tag, every working value is a local of the one
 * public method.
 */
public class MungeSdpForSimulcasting {
    private static final String TAG = "MungeSdpForSimulcasting";

    /**
     * Because it declares a return type, this is an ordinary method and not a constructor, so
     * callers need an instance; sdp must be non-null and use CRLF line breaks, or the split yields
     * a single line and nothing is found.
     */
    public String MungeSdpForSimulcasting(String sdp) {
        String lineDelimiter = "\r\n";

        // Java's split drops trailing empty strings, so a final CRLF does not leave an empty last
        // element.
        String[] lines = sdp.split(lineDelimiter);
        boolean isVideo = false;
        // Slot 0 of each list holds the existing SSRC, and slots 1 and 2 are filled with new ones
        // later; -1 in slot 0 means none has been found yet.
        ArrayList<Long> ssrc = new ArrayList<Long>();
        ArrayList<Long> ssrc_fid = new ArrayList<Long>();

        ssrc.add(0, -1L);
        ssrc_fid.add(0, -1L);

        String cname = null;
        String msid = null;
        String mslabel = null;
        String label = null;

        // Index where the new lines go: the m-line that follows the video section once an SSRC is
        // known; it stays -1 if the video section runs to the end.
        int pos = -1;
        String regex;
        Pattern pattern;
        Matcher match;
        Matcher mline;
        Matcher test;

        // Scan from start for an a=ssrc-group:FID line in the video section
        loop:
        for (int i = 0; i < lines.length; i++) {
            // Group 1 captures the media type, for example "video" from "m=video 9
            // UDP/TLS/RTP/SAVPF 96".
            regex = "^m=(\\w+) .*$";
            pattern = Pattern.compile(regex);
            mline = pattern.matcher(lines[i]);

            if (mline.matches()) {
                String mediaType = mline.group(1);
                if (mediaType.equalsIgnoreCase("video")) {
                    // A second video m-line after the SSRC is known also ends the scan, so only
                    // the first video section is changed.
                    if (ssrc.get(0) >= 0) {
                        pos = i;
                        break loop;
                    }

                    isVideo = true;

                } else if (ssrc.get(0) > -1) {
                    pos = i;
                    break loop;
                }
            } else {
                if (isVideo) {
                    regex = "^a=ssrc-group:FID (\\d+) (\\d+)$";
                    pattern = Pattern.compile(regex);
                    test = pattern.matcher(lines[i]);

                    if (test.matches()) {
                        // Example: "a=ssrc-group:FID 1111 2222" sets ssrc[0] to 1111 and
                        // ssrc_fid[0] to 2222; the line itself is dropped because a fresh FID
                        // group for this pair is written later.
                        ssrc.set(0, Long.valueOf(test.group(1)));
                        ssrc_fid.set(0, Long.valueOf(test.group(2)));

                        // remove a=ssrc-group:FID and move back
                        lines = splice(lines, i, 1);
                        // Stepping back makes the loop's i++ land on the index that now holds the
                        // line which followed the removed one.
                        i--;
                    } else {
                        // Attributes are collected only after the FID group line, so a=ssrc lines
                        // that come before it in the section are not read in this pass.
                        if (ssrc.get(0) >= 1) {
                            // matches() requires the whole line to fit, so "a=ssrc:1111 cname:abc"
                            // yields cname "abc".
                            regex = "a=ssrc:" + ssrc.get(0) + " cname:(.+)";
                            pattern = Pattern.compile(regex);
                            match = pattern.matcher(lines[i]);

                            if (match.matches()) {
                                cname = match.group(1);
                            }
                            pattern = Pattern.compile("a=ssrc:" + ssrc.get(0) + " msid:(.+)");
                            match = pattern.matcher(lines[i]);

                            if (match.matches()) {
                                msid = match.group(1);
                            }
                            pattern = Pattern.compile("a=ssrc:" + ssrc.get(0) + " mslabel:(.+)");
                            match = pattern.matcher(lines[i]);

                            if (match.matches()) {
                                mslabel = match.group(1);
                            }
                            pattern = Pattern.compile("a=ssrc:" + ssrc.get(0) + " label:(.+)");
                            match = pattern.matcher(lines[i]);

                            if (match.matches()) {
                                label = match.group(1);
                            }
                            // indexOf(...) == 0 tests for a prefix; the retransmission lines are
                            // dropped without keeping their values, because their replacements
                            // reuse the primary SSRC's attributes.
                            if (lines[i].indexOf("a=ssrc:" + ssrc_fid.get(0)) == 0) {
                                // remove ssrc_fid and move back
                                lines = splice(lines, i, 1);
                                i--;
                                continue;
                            }
                            if (lines[i].indexOf("a=ssrc:" + ssrc.get(0)) == 0) {
                                // remove ssrc and move back
                                lines = splice(lines, i, 1);
                                i--;
                                continue;
                            }
                        }

                        // Only empty lines inside the video section are removed; other sections
                        // keep theirs.
                        if (lines[i].length() == 0) {
                            // an empty line (e.g. the last line) and move back
                            lines = splice(lines, i, 1);
                            i--;
                            continue;
                        }
                    }
                }
            }
        }

        // Reached only when the first pass found no FID group; this pass treats the first a=ssrc
        // line in the video section as the SSRC.
        if (ssrc.get(0) < 0) {
            // No FID group found: scan again from start for the first a=ssrc line in the video section
            pos = -1;
            isVideo = false;
            loops:
            for (int i = 0; i < lines.length; i++) {
                regex = "^m=(\\w+) .*$";
                pattern = Pattern.compile(regex);
                mline = pattern.matcher(lines[i]);

                if (mline.matches()) {
                    String mediaType = mline.group(1);
                    if (mediaType.equalsIgnoreCase("video")) {
                        if (ssrc.get(0) >= 0) {
                            pos = i;
                            break loops;
                        }

                        isVideo = true;

                    } else if (ssrc.get(0) > -1) {
                        pos = i;
                        break loops;
                    }
                } else {
                    if (isVideo) {
                        if (ssrc.get(0) < 0) {
                            pattern = Pattern.compile("^a=ssrc:(\\d+) .*$");
                            test = pattern.matcher(lines[i]);

                            if (test.matches()) {
                                // Example: "a=ssrc:3333 cname:x" sets ssrc[0] to 3333, and on the
                                // re-read the else branch records cname "x" and removes the line
                                // by its prefix.
                                ssrc.set(0, Long.valueOf(test.group(1)));
                                // read this line again below, for its attributes, then remove it
                                i--;
                                continue;
                            }
                        } else {
                            regex = "a=ssrc:" + ssrc.get(0) + " cname:(.+)";
                            pattern = Pattern.compile(regex);
                            match = pattern.matcher(lines[i]);

                            if (match.matches()) {
                                cname = match.group(1);
                            }
                            pattern = Pattern.compile("a=ssrc:" + ssrc.get(0) + " msid:(.+)");
                            match = pattern.matcher(lines[i]);

                            if (match.matches()) {
                                msid = match.group(1);
                            }

                            pattern = Pattern.compile("a=ssrc:" + ssrc.get(0) + " mslabel:(.+)");
                            match = pattern.matcher(lines[i]);

                            if (match.matches()) {
                                mslabel = match.group(1);
                            }
                            pattern = Pattern.compile("a=ssrc:" + ssrc.get(0) + " label:(.+)");
                            match = pattern.matcher(lines[i]);

                            if (match.matches()) {
                                label = match.group(1);
                            }

                            if (lines[i].indexOf("a=ssrc:" + ssrc_fid.get(0)) == 0) {
                                // remove ssrc_fid and move back
                                lines = splice(lines, i, 1);
                                i--;
                                continue;
                            }

                            if (lines[i].indexOf("a=ssrc:" + ssrc.get(0)) == 0) {
                                // remove ssrc and move back
                                lines = splice(lines, i, 1);
                                i--;
                                continue;
                            }
                        }

                        if (lines[i].length() == 0) {
                            // an empty line (e.g. the last line) and move back
                            lines = splice(lines, i, 1);
                            i--;
                            continue;
                        }
                    }
                }
            }
        }

        // Both passes failed, so the input string is returned untouched.
        if (ssrc.get(0) < 0) {
            // no a-ssrc lines, simulcasting not enabled
            Log.i(TAG, "Couldn't find the video SSRC, simulcasting NOT enabled");
            return sdp;
        }

        if (pos < 0) {
            // no media section after the video one, append at the end
            pos = lines.length;
        }

        // generate two more SSRCs and FID SSRCs for this section
        ssrc.add(1, (long) Math.floor(Math.random() * 0xffffffffL));
        // Each value is floor(random × 0xffffffff), so it lies between 0 and 4294967294 and fits
        // in an unsigned 32-bit SSRC.
        ssrc.add(2, (long) Math.floor(Math.random() * 0xffffffffL));
        ssrc_fid.add(1, (long) Math.floor(Math.random() * 0xffffffffL));
        ssrc_fid.add(2, (long) Math.floor(Math.random() * 0xffffffffL));
        // Runs for the three SSRCs in slot order; for each, up to four attribute lines are written
        // for the SSRC and then the same ones for its FID partner, skipping any attribute that was
        // never found. With only cname and msid known, that gives 4 lines per entry and 12 lines
        // in total, and pos moves past each one so they keep this order.
        for(int i=0 ; i<ssrc.size(); i++) {
            if (cname != null) {
                lines = insert(lines, pos, "a=ssrc:" + ssrc.get(i) + " cname:" + cname);
                pos++;
            }
            if (msid != null) {
                lines = insert(lines, pos, "a=ssrc:" + ssrc.get(i) + " msid:" + msid);
                pos++;
            }
            if (mslabel != null) {
                lines = insert(lines, pos, "a=ssrc:" + ssrc.get(i) + " mslabel:" + mslabel);
                pos++;
            }
            if (label != null) {
                lines = insert(lines, pos, "a=ssrc:" + ssrc.get(i) + " label:" + label);
                pos++;
            }

            if (cname != null) {
                lines = insert(lines, pos, "a=ssrc:" + ssrc_fid.get(i) + " cname:" + cname);
                pos++;
            }
            if (msid != null) {
                lines = insert(lines, pos, "a=ssrc:" + ssrc_fid.get(i) + " msid:" + msid);
                pos++;
            }
            if (mslabel != null) {
                lines = insert(lines, pos, "a=ssrc:" + ssrc_fid.get(i) + " mslabel:" + mslabel);
                pos++;
            }
            if (label != null) {
                lines = insert(lines, pos, "a=ssrc:" + ssrc_fid.get(i) + " label:" + label);
                pos++;
            }
        }
        // All four group lines are inserted at the same index in reverse, each pushing the earlier
        // ones down; with pos 10 the result is SIM at 10, then FID 0, FID 1 and FID 2 at 11 to 13,
        // after the attribute lines and before the next m-line.
        lines = insert(lines, pos, "a=ssrc-group:FID " + ssrc.get(2) + " " + ssrc_fid.get(2));

        lines = insert(lines, pos, "a=ssrc-group:FID " + ssrc.get(1) + " " + ssrc_fid.get(1));

        lines = insert(lines, pos, "a=ssrc-group:FID " + ssrc.get(0) + " " + ssrc_fid.get(0));

        lines = insert(lines, pos, "a=ssrc-group:SIM " + ssrc.get(0) + " " + ssrc.get(1) + " " + ssrc.get(2));
        // The join puts CRLF after every element, so a non-empty result already ends with one.
        sdp = StringArrayJoin(lines, lineDelimiter);

        // This adds the line ending only when the array was empty and the join returned an empty
        // string.
        if(sdp.endsWith("\r\n") == false) {
            sdp = sdp + "\r\n";
        }

        return sdp;
    }

    /**
     * Appends linkString after each element, so {"a", "b"} with CRLF gives "a\r\nb\r\n".
     */
    private String StringArrayJoin(String[] lines, String linkString) {
        String sdp = "";
        for(int i=0 ; i<lines.length ; i++) {
            sdp+=(lines[i] + linkString);
        }
        return sdp;
    }
    /**
     * Returns a shorter copy without the element at delFrom, e.g. {"a","b","c"} with delFrom 1
     * gives {"a","c"}; every call here passes delCnt 1, and the loop skips only the element at
     * delFrom.
     */
    private String[] splice(String[] lines, int delFrom, int delCnt) {
        String[] temp = new String[lines.length-delCnt];
        for(int i=0 ; i<lines.length; i++) {
            if(i<delFrom) {
                temp[i] = lines[i];
            } else if(i==delFrom && delFrom+delCnt > i) {
                // skip the removed element
            } else {
                temp[i-delCnt] = lines[i];
            }
        }
        return temp;
    }
    /**
     * Returns a copy one longer with insertString at index, e.g. {"a","c"} with index 1 and "b"
     * gives {"a","b","c"}; an index equal to the length appends.
     */
    private String[] insert(String[] lines, int index, String insertString) {
        String[] temp = new String[lines.length+1];
        for(int i=0 ; i<lines.length+1; i++) {
            if(i<index) {
                temp[i] = lines[i];
            } else if(i==index) {
                temp[i] = insertString;
            } else {
                temp[i] = lines[i-1];
            }
        }
        return temp;
    }
}
