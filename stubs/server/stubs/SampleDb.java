// Stand-in content builder: makes the sample SQLite database (gsmobile_Core.db / MainDB.db) from stubs/sql/core.sql.
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the sample database and reads the SQL files kept in stubs/sql. The folder is taken from
 * the system property {@code stubs.dir} (the stubs/ folder, or its sql/ folder), else from
 * {@code stubs/sql} under the working directory.
 */
public final class SampleDb {

    private SampleDb() {
    }

    /** The folder holding core.sql and delta_1.sql. */
    public static File sqlDir() {
        String prop = System.getProperty("stubs.dir");
        List<File> candidates = new ArrayList<>();
        if (prop != null && !prop.isEmpty()) {
            candidates.add(new File(prop, "sql"));
            candidates.add(new File(prop));
        }
        candidates.add(new File("stubs/sql"));
        candidates.add(new File("../stubs/sql"));
        for (File dir : candidates) {
            if (new File(dir, "core.sql").isFile()) {
                return dir;
            }
        }
        throw new IllegalStateException("stubs/sql/core.sql not found; run from the project folder or set -Dstubs.dir=<project>/stubs");
    }

    /** The text of one file in stubs/sql, e.g. {@code sql("delta_1.sql")}. */
    public static String sql(String name) {
        try {
            return new String(Files.readAllBytes(new File(sqlDir(), name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read stubs/sql/" + name, e);
        }
    }

    /**
     * Splits SQL text the way the app's delta reader does: lines are joined with spaces and a
     * statement ends on a line ending in ';'. Lines starting with "--" are skipped here.
     */
    public static List<String> statements(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                continue;
            }
            if (current.length() > 0) {
                current.append(' ');
            }
            current.append(trimmed);
            if (trimmed.endsWith(";")) {
                out.add(current.toString());
                current.setLength(0);
            }
        }
        if (current.length() > 0) {
            out.add(current.toString());
        }
        return out;
    }

    /** Creates (or replaces) the SQLite file {@code out} from core.sql, then the other area files (not delta_*). */
    public static void build(File out) {
        if (out.exists() && !out.delete()) {
            throw new IllegalStateException("cannot replace " + out);
        }
        File parent = out.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + out.getAbsolutePath())) {
            c.setAutoCommit(false);
            try (Statement st = c.createStatement()) {
                List<String> names = new ArrayList<>();
                for (String name : sqlDir().list()) {
                    if (name.endsWith(".sql") && !name.equals("core.sql") && !name.startsWith("delta_")) {
                        names.add(name);
                    }
                }
                Collections.sort(names);
                names.add(0, "core.sql");
                for (String name : names) {
                    for (String s : statements(sql(name))) {
                        st.executeUpdate(s);
                    }
                }
            }
            c.commit();
        } catch (SQLException e) {
            throw new IllegalStateException("cannot build sample database " + out, e);
        }
    }
}
