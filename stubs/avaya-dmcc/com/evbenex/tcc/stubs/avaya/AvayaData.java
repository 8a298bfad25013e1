// Data of the Avaya stand-ins of stubs/avaya-dmcc (the DMCC library in-process, CmStandIn on a socket): the switch,
// its stations, ACD splits (skills), agents and the users allowed to open an AES session, read from
// avaya-data.json (system property avaya.data, default stubs/avaya-dmcc/avaya-data.json), with the port of the
// outside network (AesNetwork). Agent logins and states set through the DMCC stand-in are written back to the file,
// where CmStandIn reads them.
package com.evbenex.tcc.stubs.avaya;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class AvayaData {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    String switchName;
    String callServer;
    Integer networkPort; // the port of AesNetwork (calls from outside), none when absent
    List<User> users = new ArrayList<>();
    List<String> stations = new ArrayList<>();
    List<Skill> skills = new ArrayList<>();
    List<Agent> agents = new ArrayList<>();
    private transient Path path;
    private transient long modified;

    static class User {
        String name;
        String password;
    }

    static class Skill {
        String extension;
        String name;
    }

    static class Agent {
        String id;
        String name;
        String password;
        List<String> skills = new ArrayList<>();
        String extension; // the station the agent is logged in at, null when logged off
        String state = "agentNull";
        String reasonCode;
        transient String pendingState;
        transient String pendingReasonCode;
    }

    static Path defaultPath() {
        return Paths.get(System.getProperty("avaya.data", "stubs/avaya-dmcc/avaya-data.json"));
    }

    static AvayaData load(Path path) throws IOException {
        AvayaData data = GSON.fromJson(new String(Files.readAllBytes(path), StandardCharsets.UTF_8), AvayaData.class);
        data.path = path;
        data.modified = Files.getLastModifiedTime(path).toMillis();
        return data;
    }

    /** The data as the file holds it now: this object if the file has not changed since it was read. */
    AvayaData reloadIfChanged() throws IOException {
        return Files.getLastModifiedTime(path).toMillis() == modified ? this : load(path);
    }

    synchronized void save() throws IOException {
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.write(tmp, GSON.toJson(this).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        modified = Files.getLastModifiedTime(path).toMillis();
    }

    boolean isUser(String name, String password) {
        return users.stream().anyMatch(u -> u.name.equals(name) && u.password.equals(password));
    }

    boolean isStation(String extension) {
        return stations.contains(extension);
    }

    Skill skill(String extension) {
        return skills.stream().filter(s -> s.extension.equals(extension)).findFirst().orElse(null);
    }

    Agent agent(String id) {
        return agents.stream().filter(a -> a.id.equals(id)).findFirst().orElse(null);
    }

    Agent agentAt(String extension) {
        return agents.stream().filter(a -> extension.equals(a.extension)).findFirst().orElse(null);
    }
}
