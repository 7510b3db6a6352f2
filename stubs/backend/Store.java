/*
 * Stand-in: part of the backend stand-in (see BackendServer). The server's state: named tables
 * (lists of records) and maps, seeded from the data file (and the seed-*.json files beside it,
 * one per area of the app, whose same-named tables are joined) on the first start and written to
 * <data dir>/state.json after every change, so it survives a restart.
 */
package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {
    private final File file;
    private final Map<String, Object> root;

    @SuppressWarnings("unchecked")
    public Store(File dataDir, File seed) throws IOException {
        dataDir.mkdirs();
        file = new File(dataDir, "state.json");
        File from = file.exists() ? file : seed;
        root = (Map<String, Object>) read(from);
        File[] areas = seed.getAbsoluteFile().getParentFile().listFiles((d, n) -> n.startsWith("seed-") && n.endsWith(".json"));
        if (from == seed && areas != null) {
            for (File area : areas) {
                ((Map<String, Object>) read(area)).forEach((k, v) -> root.merge(k, v, (had, more) -> {
                    if (!(had instanceof List && more instanceof List)) return more;
                    ((List<Object>) had).addAll((List<Object>) more);
                    return had;
                }));
            }
        }
    }

    private static Object read(File f) throws IOException {
        return Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> table(String name) {
        Object t = root.get(name);
        if (t == null) root.put(name, t = new ArrayList<Map<String, Object>>());
        return (List<Map<String, Object>>) t;
    }

    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> map(String name) {
        Object t = root.get(name);
        if (t == null) root.put(name, t = new LinkedHashMap<String, Object>());
        return (Map<String, Object>) t;
    }

    /** The first record of the table whose field equals the value, or null. */
    public synchronized Map<String, Object> find(String table, String field, Object value) {
        for (Map<String, Object> r : table(table)) {
            if (value != null && value.toString().equals(String.valueOf(r.get(field)))) return r;
        }
        return null;
    }

    public synchronized long nextId() {
        Map<String, Object> c = map("counters");
        long id = ((Number) c.getOrDefault("id", 1000L)).longValue() + 1;
        c.put("id", id);
        return id;
    }

    public synchronized void save() {
        try {
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), Json.write(root).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
