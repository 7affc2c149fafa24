/*
 * Names a file's text encoding after reading it whole. A UTF-16 byte order mark wins, then bytes
 * that decode as strict UTF-8, and GBK otherwise.
 */
package encoding;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/**
 * 识别文本文件的编码：BOM，合法的 UTF-8，否则 GBK
 */
public class EncodingDetector {
    public static String getEncoding(String path) {
        byte[] data;
        try (InputStream in = new FileInputStream(path)) {
            data = in.readAllBytes();
        } catch (IOException e) {
            // An unreadable file is reported as UTF-8.
            return "UTF-8";
        }
        if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) return "UTF-16LE";
        if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) return "UTF-16BE";
        try {
            // A fresh decoder reports malformed input instead of replacing it, so one bad sequence
            // throws, while plain ASCII passes as UTF-8.
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            return "GBK";
        }
    }
}
