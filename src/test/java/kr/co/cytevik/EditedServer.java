/*
 * Builds a LabelServer over a temporary copy of the shared data folder, after passing that copy's
 * config.json through a caller's Edit, so a test can change the server's config without touching
 * the folder other tests read.
 */
package kr.co.cytevik;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.json.JSONObject;

import server.LabelServer;

/** The label server stand-in on a copy of its data folder (stubs/server) whose config.json a test edits. */
public final class EditedServer {
    public interface Edit {
        void apply(JSONObject config) throws Exception;
    }

    public static LabelServer with(Edit edit) throws Exception {
        Path data = Files.createTempDirectory("label-data");
        try (Stream<Path> files = Files.walk(LabelServer.DATA)) {
            // Files.walk lists each directory before what it holds, so the directory exists before
            // files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(LabelServer.DATA.relativize(file).toString());
                if (!Files.isDirectory(file)) Files.copy(file, to);
                else Files.createDirectories(to);
            }
        }
        JSONObject config = new JSONObject(Files.readString(data.resolve("config.json")));
        edit.apply(config);
        Files.writeString(data.resolve("config.json"), config.toString());
        return new LabelServer(data, Files.createTempDirectory("label-server"));
    }
}
