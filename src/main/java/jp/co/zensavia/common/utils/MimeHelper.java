/*
 * Rebuilds a file name given in the RFC 2231 extended form of a Content-Disposition header. A
 * regular expression collects every filename* parameter into a map sorted by section number. The
 * charset comes from section 0's charset'language' prefix. Each section becomes raw bytes, and the
 * joined bytes are decoded once in that charset. Any malformed part makes the result null.
 */
package jp.co.zensavia.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.zensavia.common.log.SSBLog;

/**
 * MIME header helpers.
 */
public class MimeHelper {
    /** filename*=..., filename*0=..., filename*1*=... (RFC 2231 / RFC 5987) */
    private static final Pattern EXTENDED_FILENAME = Pattern.compile(
            "filename\\*(?:(\\d+))?(\\*)?\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))",
            Pattern.CASE_INSENSITIVE);

    /**
     * Decodes the extended file name of a Content-Disposition header,
     * e.g. {@code attachment; filename*=UTF-8''%E8%B3%87%E6%96%99.pdf}, including names split into
     * numbered continuations.
     *
     * @return the file name, null when the header holds none or it cannot be decoded
     */
    public static String decodeContentDispositionFilename(String contentDisposition) {
        if (contentDisposition == null) {
            return null;
        }
        // section number -> {encoded?, value}; a plain filename*= is section 0
        Map<Integer, String[]> sections = new TreeMap<>();
        Matcher m = EXTENDED_FILENAME.matcher(contentDisposition);
        while (m.find()) {
            boolean numbered = m.group(1) != null;
            int index = numbered ? Integer.parseInt(m.group(1)) : 0;
            // An unnumbered filename* is always taken as percent-encoded; a numbered section is
            // encoded only when it carries the trailing asterisk.
            boolean encoded = numbered ? m.group(2) != null : true;
            String value = (m.group(3) != null) ? m.group(3) : m.group(4);
            sections.put(index, new String[]{encoded ? "1" : "0", value});
        }
        String[] first = sections.get(0);
        // Continuations without a section 0 give no name, because the charset can only come from
        // that section.
        if (first == null) {
            return null;
        }

        String charset = "UTF-8";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            for (Map.Entry<Integer, String[]> entry : sections.entrySet()) {
                boolean encoded = "1".equals(entry.getValue()[0]);
                String value = entry.getValue()[1];
                if (entry.getKey() == 0 && encoded) {
                    // charset'language'value
                    int q1 = value.indexOf('\'');
                    // For "UTF-8''%41", q1 is 5 and q2 is 6, so the charset is "UTF-8" and
                    // decoding starts at "%41". An empty charset before the first quote keeps the
                    // UTF-8 default.
                    int q2 = (q1 < 0) ? -1 : value.indexOf('\'', q1 + 1);
                    if (q2 < 0) {
                        return null;
                    }
                    if (q1 > 0) {
                        charset = value.substring(0, q1);
                    }
                    value = value.substring(q2 + 1);
                }
                if (encoded) {
                    percentDecode(value, bytes);
                } else {
                    // Unencoded sections are added as their ISO-8859-1 bytes, so all sections are
                    // decoded together in one charset.
                    byte[] raw = value.getBytes("ISO-8859-1");
                    bytes.write(raw, 0, raw.length);
                }
            }
            String name = new String(bytes.toByteArray(), charset);
            return name.isEmpty() ? null : name;
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            SSBLog.d(e);
            return null;
        }
    }

    private static void percentDecode(String value, ByteArrayOutputStream out) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%') {
                // A '%' needs two more characters, so "%4" at the end of the value throws.
                if (i + 2 >= value.length()) {
                    throw new IllegalArgumentException("bad escape: " + value);
                }
                out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.write((byte) c);
            }
        }
    }
}
