package com.evbenex.tcc.tfcloud.ccm.docker;

import com.evbenex.tcc.phonesystem.common.command.CommandResult;
import com.evbenex.tcc.tfcloud.ccm.TccVersionExtractor;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Switches the TCC container to another version of its image through the Docker Engine API on the Docker socket
 * (mounted into the container). The image reference the container was created from (e.g. tenfold/tcc:stable) is
 * pointed at repository:version, then the container stops itself; whatever runs it (docker run --rm under a
 * service manager, compose) creates it again from that reference, now the new version.
 */
public class DockerImageUpgradeManager {
    private static final Logger logger = LoggerFactory.getLogger(DockerImageUpgradeManager.class);

    private static final String DOCKER_SOCKET = "/var/run/docker.sock";
    /** Time left to send the command's response to the cloud before the container stops. */
    private static final long STOP_DELAY_SECONDS = 5;

    private final String containerId;
    private final String runningImageId;
    private final String repository;
    private final String runningTag;

    /**
     * Reads this container's image from the Docker daemon (a container's id is its host name).
     * @throws IOException when the Docker socket can't be reached or does not know this container
     */
    public DockerImageUpgradeManager() throws IOException {
        containerId = InetAddress.getLocalHost().getHostName();
        DockerResponse container = call("GET", "/containers/" + containerId + "/json");
        if (container.status != 200) {
            throw new IOException("Docker can't inspect container " + containerId + ": " + container.body);
        }
        JsonObject json = new JsonObject(container.body);
        runningImageId = json.getString("Image");
        String reference = StringUtils.substringBefore(json.getJsonObject("Config").getString("Image"), "@");
        int tagSeparator = reference.lastIndexOf(':');
        if (tagSeparator > reference.lastIndexOf('/')) {
            repository = reference.substring(0, tagSeparator);
            runningTag = reference.substring(tagSeparator + 1);
        } else {
            repository = reference;
            runningTag = "latest";
        }
        logger.info("Container {} runs image {}:{}", containerId, repository, runningTag);
    }

    /**
     * Check that the image of the version is on this host, pulling it from its registry when it is not.
     */
    public boolean checkIfImageIsAvailable(String version) throws IOException {
        String image = repository + ":" + version;
        if (call("GET", "/images/" + image + "/json").status == 200) {
            return true;
        }
        logger.info("Image {} not on this host, pulling it", image);
        DockerResponse pull = call("POST", "/images/create?fromImage=" + encode(repository) + "&tag=" + encode(version));
        logger.debug("Pull of {} answered {}: {}", image, pull.status, pull.body);
        return call("GET", "/images/" + image + "/json").status == 200;
    }

    /**
     * Switch to a newer version. The running image is first tagged with its own TCC version, so that a later
     * rollback to it finds it on this host.
     */
    public CommandResult upgrade(String version) throws IOException {
        String currentVersion = TccVersionExtractor.getTccTag();
        if (StringUtils.isNotEmpty(currentVersion)) {
            DockerResponse keep = tag(runningImageId, currentVersion);
            if (keep.status != 201) {
                logger.warn("Failed to keep running image as {}:{}: {}", repository, currentVersion, keep.body);
            }
        }
        return switchTo(version);
    }

    /**
     * Switch back to an earlier version.
     */
    public CommandResult rollback(String version) throws IOException {
        return switchTo(version);
    }

    private CommandResult switchTo(String version) throws IOException {
        DockerResponse retag = tag(repository + ":" + version, runningTag);
        if (retag.status != 201) {
            String message = "Failed to point " + repository + ":" + runningTag + " at version " + version + ": " + retag.body;
            logger.error(message);
            return new CommandResult(CommandResult.Status.FAIL, message);
        }
        logger.info("{}:{} now is version {}; stopping container {} in {} s to restart with it", repository, runningTag,
                version, containerId, STOP_DELAY_SECONDS);
        CompletableFuture.delayedExecutor(STOP_DELAY_SECONDS, TimeUnit.SECONDS).execute(() -> {
            try {
                call("POST", "/containers/" + containerId + "/stop");
            } catch (IOException e) {
                logger.error("Failed to stop container {}", containerId, e);
            }
        });
        return new CommandResult(CommandResult.Status.SUCCESS, "Switching to version " + version);
    }

    private DockerResponse tag(String image, String tag) throws IOException {
        return call("POST", "/images/" + image + "/tag?repo=" + encode(repository) + "&tag=" + encode(tag));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * One HTTP/1.0 request to the Docker daemon: it answers without chunked encoding and closes the connection,
     * so the response is everything read until the end of the stream.
     */
    private static DockerResponse call(String method, String path) throws IOException {
        try (SocketChannel channel = SocketChannel.open(UnixDomainSocketAddress.of(DOCKER_SOCKET))) {
            String request = method + " " + path + " HTTP/1.0\r\nHost: docker\r\nContent-Length: 0\r\n\r\n";
            channel.write(ByteBuffer.wrap(request.getBytes(StandardCharsets.US_ASCII)));
            String response = new String(Channels.newInputStream(channel).readAllBytes(), StandardCharsets.UTF_8);
            int headersEnd = response.indexOf("\r\n\r\n");
            if (!response.startsWith("HTTP/") || headersEnd < 0) {
                throw new IOException("Invalid response from Docker: " + response);
            }
            int status = Integer.parseInt(StringUtils.split(response, ' ')[1]);
            return new DockerResponse(status, response.substring(headersEnd + 4));
        }
    }

    private static class DockerResponse {
        private final int status;
        private final String body;

        private DockerResponse(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}
