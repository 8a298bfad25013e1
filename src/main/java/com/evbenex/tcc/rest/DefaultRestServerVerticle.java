package com.evbenex.tcc.rest;

import com.evbenex.tcc.phonesystem.ipcbluewave.util.UtilsHelper;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.Route;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.ResponseTimeHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vert.x HTTP server that passes requests on registered paths to a RequestEventHandler. It answers
 * 200 "OK" without waiting for the handler.
 */
public class DefaultRestServerVerticle extends AbstractVerticle implements TfWebServer {
    private static final Logger logger = LoggerFactory
            .getLogger(DefaultRestServerVerticle.class);

    private String deployId;
    private final int port;
    private Router router;
    private boolean startedHttpServer;

    /**
     * Create a server that listens on constructor's port in method start().
     */
    DefaultRestServerVerticle(int port) {
        super();
        this.port = port;
    }

    /**
     * Start web server on port from constructor.
     * Add middleware handler to log each request.
     * @param startFuture future to comple when server deployed
     */
    @Override
    public void start(Future<Void> startFuture) throws Exception {
        logger.info("Start web server verticle");

        //init router
        router = Router.router(vertx);
        // Registered first so every response carries x-response-time, which logResponseTime reads
        // after end().
        router.route().handler(ResponseTimeHandler.create());
        // Must run before anything calls getBodyAsString, including the middleware added below.
        router.route().handler(BodyHandler.create());

        HttpServer httpServer = vertx.createHttpServer();
        router.route().handler(this::middlewareHandler);
        httpServer
                .requestHandler(router)
                .listen(port, result -> {
                    if (result.succeeded()) {
                        logger.info("Succeed started server on port {}", result.result().actualPort());
                        // isRunning reads this flag together with deployId.
                        startedHttpServer = true;
                        startFuture.complete();
                    } else {
                        logger.error("Failed start server", result.cause());
                        startedHttpServer = false;
                        startFuture.fail(result.cause());
                    }
                });
    }

    @Override
    public void stop() throws Exception {
        logger.info("Stopping web server");
        super.stop();
    }

    /**
     * Register endpoint on server with specific path logic.
     *
     * @param path path with "*" to catch all url after
     * @param HTTPRequestEventHandler consume request object
     */
    @Override
    public void registerHandler(String path,
                                RequestEventHandler HTTPRequestEventHandler) {
        logger.info("Register endpoint on path {}", path);
        // Removes routes with the same path first, so registering a path again replaces its
        // handler instead of adding a second one.
        router.getRoutes().stream().filter(route -> path.equals(route.getPath())).forEach(Route::remove);
        router.route(path).blockingHandler(routingContext -> {
            // The handler runs on the common fork-join pool. The 200 below is sent without waiting
            // for it, and an exception thrown by the handler never reaches the client.
            CompletableFuture.runAsync(() -> {
                Request request = new Request();
                request.setBody(routingContext.getBodyAsString());
                request.setPath(routingContext.normalisedPath());
                request.setParamsPath(routingContext.pathParams());
                request.setHeaders(multiMapToMap(routingContext.request().headers()));
                request.setQueryParams(multiMapToMap(routingContext.queryParams()));

                logger.debug("Catch request {} and pass to handler", request);
                HTTPRequestEventHandler.handle(request);
            });
            routingContext.response().setStatusCode(200).end("OK");
            logResponseTime(routingContext);
        });
    }

    /**
     * Run Vertex server asynchronously.
     * @return future contain boolean result after server created and deployed.
     */
    @Override
    public CompletableFuture<Boolean> run() {
        logger.info("Run web server");
        CompletableFuture<Boolean> completableFuture = new CompletableFuture<>();

        // Each call deploys on a new Vertx instance, where start() runs. On failure the future
        // completes with false, not exceptionally.
        Vertx.vertx().deployVerticle(this, result -> {
            if (result.succeeded()) {
                // Verticles are identified by a unique ID
                deployId = result.result();
                logger.info("Deployed verticle with server for phone system, deployId: {}", deployId);
                completableFuture.complete(true);
            } else {
                logger.error("Failed deploy server verticle", result.cause());
                completableFuture.complete(false);
            }
        });
        return completableFuture;
    }

    /**
     * Check if web server was succeeded started.
     * @return TRUE if started else FALSE.
     */
    @Override
    public boolean isRunning() {
        // True only after deployment returned an id and listen succeeded.
        return StringUtils.isNotEmpty(deployId) && startedHttpServer;
    }

    /**
     * Log any http request on current server port.
     * @param routingContext route context from vertx
     */
    private void middlewareHandler(RoutingContext routingContext) {
        // Formatting and logging run off the routing thread; next() is called at once without
        // waiting for them.
        CompletableFuture.runAsync(() -> {
            HttpServerRequest httpRequest = routingContext.request();
            HttpMethod httpMethod = httpRequest.method();
            String path = httpRequest.path();
            String body = routingContext.getBodyAsString();

            logger.debug("Middleware server on port {} request handler catch request: {} {} with body \n{}", port, httpMethod, path,
                    UtilsHelper.formatXML(body));
        });

        routingContext.next();
    }

    /**
     * Convert vertx multy map to basic map.
     * @param multiMap Vertx multy map
     * @return plain string map
     */
    private Map<String, String> multiMapToMap(MultiMap multiMap) {
        Map<String, String> map = new HashMap<>();
        if (multiMap != null) {
            Set<String> names = multiMap.names();
            if (names != null) {
                for (String name : names) {
                    // Only the value returned by get is kept for a repeated name. Names with a
                    // null value are left out of the map.
                    Optional.ofNullable(multiMap.get(name)).map(s -> String.join(";", s)).ifPresent(s -> map.put(name, s));
                }
            }
        }

        return map;
    }

    /**
     * Get response time from header and log it.
     * @param routingContext router context with "x-response-time" header added by ResponseTimeHandler
     */
    private void logResponseTime(RoutingContext routingContext) {
        try {
            // Set by ResponseTimeHandler; null if that header is absent.
            String responseTime = routingContext.response().headers().get("x-response-time");

            logger.debug("Response time for request with path: {} is {}",routingContext.normalisedPath(), responseTime);
        } catch (Exception e) {
            logger.error("Failed log time", e);
        }
    }
}
