/*
 * Small working replacement for the maker's unavailable ru.ep.utils.FileManager.
 */
package ru.ep.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileManager {

    private static final Pattern ENCODING = Pattern.compile("^<\\?xml[^>]*encoding=[\"']([^\"']+)[\"']");

    /** Copies the stream to its end. */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /** A new unique bare file name ending in "." + ext; prefix and dir are used when given. */
    public static String getUniqueFileName(String prefix, String dir, String ext) {
        String name = (prefix != null ? prefix : "") + RandomGUID.newValue() + "." + ext;
        return dir != null ? dir + name : name;
    }

    /** Writes the text in the encoding its XML declaration names, else in UTF-8. */
    public static void text2File(String text, String fileName) throws IOException {
        Charset charset = StandardCharsets.UTF_8;
        Matcher matcher = ENCODING.matcher(text);
        if (matcher.find()) {
            charset = Charset.forName(matcher.group(1));
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(fileName), charset)) {
            writer.write(text);
        }
    }
}
