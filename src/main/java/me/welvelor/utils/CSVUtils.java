/*
 * Writes a list of row maps to a UTF-8 CSV file. The header map supplies the titles on the first
 * line, and through its keys it also picks which columns each row contributes. Keys are one-based
 * positions into the fixed column list, and the header's insertion order sets the column order.
 * Failures are logged and returned as a null file, not thrown.
 */
package me.welvelor.utils;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CSVUtils {
    private static final Log log = LogFactory.getLog(CSVUtils.class);

    // the columns of DataBase's rows that header keys "1", "2"... name
    private static final String[] COLUMNS = {"devTid", "model", "tf", "binVer", "result", "updateTime"};

    public static File createCSVFile(List<Object> rows, LinkedHashMap<String, String> header, String outPutPath, String fileName) {
        File dir = new File(outPutPath);
        // If the directories cannot be created, opening the writer below throws, and the method
        // returns null.
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName + ".csv");
        try (PrintWriter writer = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
            // Header values become the title line; the header keys are used only below, to pick
            // columns.
            writer.println(String.join(",", header.values()));
            for (Object row : rows) {
                StringJoiner line = new StringJoiner(",");
                for (String key : header.keySet()) {
                    // Example: key "3" maps to COLUMNS[2], "tf", and a missing map entry prints as
                    // "null". A key outside 1 to 6, or one that is not a number, throws, as does a
                    // row that is not a Map; the catch turns either into a null result.
                    line.add(String.valueOf(((Map) row).get(COLUMNS[Integer.parseInt(key) - 1])));
                }
                writer.println(line);
            }
            return file;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }
}
