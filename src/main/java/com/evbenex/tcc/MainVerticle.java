/*
 * Boots the application and manages its high-availability role. Startup first checks an
 * installation marker file on Linux hosts outside Docker. It then loads configuration from a
 * properties file and environment variables into the shared static appConfig, and picks the
 * verticles to deploy from the configured HA state. With no HA state it starts everything at once;
 * with one it deploys a health checker that gets this instance as a HighAvailabilityNode and can
 * later call start(HAState) to switch roles. mainVerticleHandler orders those switches, so a
 * standby request made after an activation waits until that activation has finished.
 */
package com.evbenex.tcc;

import com.evbenex.tcc.api.RestVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.ha.HAState;
import com.evbenex.tcc.ha.HealthCheckerVerticle;
import com.evbenex.tcc.ha.HighAvailabilityNode;
import com.evbenex.tcc.manager.PSEventProcessor;
import com.evbenex.tcc.tfcloud.ccm.CCMDiscoveryService;
import com.evbenex.tcc.tfcloud.proxy.ProxyServerConfigurationHolder;
import com.evbenex.tcc.tfcloud.utils.PhoneNumberFormatter;

import io.vertx.config.ConfigRetriever;
import io.vertx.config.ConfigRetrieverOptions;
import io.vertx.config.ConfigStoreOptions;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Launcher;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainVerticle extends AbstractVerticle implements HighAvailabilityNode {
  private static final Logger logger = LoggerFactory.getLogger(MainVerticle.class);
  /**
   * Null until the configuration callback runs; PhoneSystemVerticle and RefreshPhoneSystemJob read
   * it statically, so they must run only after startup has loaded configuration.
   */
  public static ConfigurationHolder appConfig;
  private Vertx vertx;
  /**
   * Static so getHaState can expose it; moveToActive and moveToStandby overwrite it when a role
   * switch succeeds.
   */
  private static HAState haState;
  /**
   * Id of the phone-system verticle deployed through deployPhoneSystemVerticle, reset to null
   * after a successful undeploy.
   */
  private String deployedId;
  /**
   * Kept so that each later REST deployment can undeploy the one it replaces.
   */
  private String restDeployedId;
  /**
   * Created fresh on each move to active and completed or failed when that activation ends; it
   * stays null until the first activation, which start(HOT_STANDBY) checks.
   */
  private Future<Void> mainVerticleHandler;

  @Override
  public void init(Vertx vertx, Context context) {
    this.vertx = vertx;
  }



  /**
   * Stores are merged in the order added, so an environment variable overrides a file key of the
   * same name; raw-data keeps values as strings instead of guessing types. On failure the process
   * exits with status -1. A missing organization id is only logged and startup goes on. The
   * promise is only ever completed, never failed.
   */
  private void initializeConfiguration(Vertx vertx, Promise<Object> future) {
    ConfigStoreOptions configFileStore = new ConfigStoreOptions()
        .setType("file")
        .setFormat("properties")
        .setConfig(new JsonObject()
            .put("path", "config.properties")
            .put("raw-data", true));

    ConfigStoreOptions envVariableStore = new ConfigStoreOptions()
        .setType("env")
        .setConfig(new JsonObject().put("raw-data", true));

    ConfigRetrieverOptions cro = new ConfigRetrieverOptions();
    cro.addStore(configFileStore).addStore(envVariableStore);
    ConfigRetriever cr = ConfigRetriever.create(vertx, cro);
    cr.getConfig(event -> {
      if (event.succeeded()) {
        appConfig = new ConfigurationHolder(event.result());

        if (appConfig.getString("app.org.id", null) == null) {
          logger.error("Organization ID needs to be provided. Continue setup.");
        }

        PhoneNumberFormatter.instance = new PhoneNumberFormatter(appConfig);
        future.complete();
        logger.info("Configuration loaded successfully: {}", appConfig);
      } else {
        logger.error("Failed to load configuration. Abort startup of Tenfold Cloud Connect (TCC).");
        System.exit(-1);
      }
    });
  }

  @Override
  public void start() {

    // The marker check applies only on Linux outside Docker; when the file is absent the process
    // exits with status 0.
    if (SystemUtils.IS_OS_LINUX && !isRunningInDocker() && !(new File("/opt/tenfold/tcc/.eula")).isFile()) {
      logger.error("EULA not accepted during installation, please reinstall tcc.");
      System.exit(0);
      return;
    }

    // The promise completes inside the retriever callback, so the result handler runs only once
    // appConfig and the formatter are set.
    vertx.executeBlocking(future -> initializeConfiguration(vertx, future), res -> {
      if (res.succeeded()) {
        try {
          logger.info("Configuration initialized successfully: {}", appConfig);

          ProxyServerConfigurationHolder.configureProxyIfAvailable(appConfig);

          String state = appConfig.getString("app.ha.state");
          // A null result selects the non-HA branch below.
          haState = HAState.fromString(state);

         // These four values, with defaults 1000, 2000, 3 and 3, are passed unchanged to every
         // HealthCheckerVerticle created below.
         final long periodicCheckTime = appConfig
              .getInt("app.ha.healthcheck.periodic", 1000);
         final long circuitBreakerTimeout = appConfig
              .getInt("app.ha.healthcheck.circuitbreaker.timeout", 2000);
         final int circuitBreakerMaxFailures = appConfig
              .getInt("app.ha.healthcheck..circuitbreaker.max.failures", 3);
          final int circuitBreakerMaxRetries = appConfig
              .getInt("app.ha.healthcheck..circuitbreaker.max.retries", 3);

          if (haState != null) {
            switch (haState){
              case ACTIVE: {
                logger.info("Found HA config. This instance will be active state. Current state is {}", haState);
                // start(ACTIVE) creates the event processor, REST verticle and phone-system
                // verticle before the health checker is deployed.
                this.start(haState);
                vertx.deployVerticle(new HealthCheckerVerticle(this, periodicCheckTime, circuitBreakerTimeout,
                    circuitBreakerMaxFailures,
                    circuitBreakerMaxRetries));

                break;
              }
              case HOT_STANDBY: {
                logger.info("Found HA config. This instance will be standby state. Current state is {}", haState);
                // Hot standby deploys only the REST verticle and the health checker; the early
                // return skips starting CCM channels and the port log.
                deployRestVerticle(HAState.HOT_STANDBY);
                vertx.deployVerticle(new HealthCheckerVerticle(this, periodicCheckTime, circuitBreakerTimeout,
                    circuitBreakerMaxFailures,
                    circuitBreakerMaxRetries));
                return;
              }
              case COLD_STANDBY: {
                logger.info("Found HA config. This instance will be standby state. Current state is {}", haState);
                deployRestVerticle(HAState.COLD_STANDBY);
                // start(HAState) acts only on ACTIVE and HOT_STANDBY, so here only the REST
                // verticle and health checker come up, while CCM channels are still started below.
                this.start(haState);
                vertx.deployVerticle(new HealthCheckerVerticle(this, periodicCheckTime, circuitBreakerTimeout,
                    circuitBreakerMaxFailures,
                    circuitBreakerMaxRetries));
                break;
              }
              default: {
                logger.warn("Unknown app.ha.state property value {}", haState);
              }
            }
          } else {

            // Without HA everything starts at once; this phone-system verticle's id is not stored
            // in deployedId.
            createPSEventProcessor();
            deployRestVerticle(HAState.ACTIVE);
            vertx.deployVerticle(new PhoneSystemVerticle());
            logger.info("HA is not configure. Starting configure phone system");
          }

          // Reached for ACTIVE, COLD_STANDBY, an unmatched state and the non-HA path.
          CCMDiscoveryService.getInstance().startChannels();

          Integer port = appConfig.getInt("app.port");
          logger.info("TCC started successfully. Status and Details available at: http://127.0.0.1:{}", port);
        } catch (Exception e) {
          // Startup errors are only logged; the process keeps running.
          logger.error("Failed to start TCC. Reason: ", e);
        }

      }
    });
  }

  private void deployRestVerticle(HAState state) {
    // The earlier REST verticle is undeployed only after its replacement deploys; if the new one
    // fails, the old one stays.
    vertx.deployVerticle(new RestVerticle(this, state), deployResult -> {
      if (deployResult.succeeded()) {
        logger.info("Succeeded deployed RestVerticle");
        if (restDeployedId != null) {
          vertx.undeploy(restDeployedId);
        }
        restDeployedId = deployResult.result();
      } else {
        logger.error("Failed deployed RestVerticle", deployResult.cause());
      }
    });
  }

  private void createPSEventProcessor() {
    // Each call builds a new single-thread executor, so every move to active adds another
    // processor thread.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.submit(new PSEventProcessor());
  }

  @Override
  public void stop() throws Exception {
    super.stop();
  }

  public static void main(String[] args) throws Exception {
    logger.info("Starting Tenfold Cloud Connect(TCC).");
    // The Launcher run command deploys a fresh instance of this class by name, which is how init
    // and start get called.
    Launcher.executeCommand("run", MainVerticle.class.getName());
  }

  private static boolean isRunningInDocker() {
    try {
      // Inspects the cgroup lines of process 1 for "/docker"; an unreadable file is logged and
      // counts as not in Docker.
      boolean runningInDocker = Files.lines(Paths.get("/proc/1/cgroup"))
          .anyMatch(line -> line.contains("/docker"));
      logger.info("Running in docker: {}", runningInDocker);
      return runningInDocker;
    } catch (IOException e) {
      logger.error("Checking for /proc/1/cgroup failed", e);
    }
    return false;
  }

  public static HAState getHaState() {
    return haState;
  }

  private void deployPhoneSystemVerticle(Handler<AsyncResult<Void>> handler) {

    vertx.deployVerticle(new PhoneSystemVerticle(), deployResult -> {
      if (deployResult.succeeded()) {
        logger.info("Succeeded deployed PhoneSystemVerticle");
        deployedId = deployResult.result();
      } else {
        logger.error("Failed deployed PhoneSystemVerticle", deployResult.cause());
      }
      // The caller gets a Void result on both success and failure.
      handler.handle(deployResult.mapEmpty());
    });
  }

  private void unDeployPhoneSystemVerticle(Handler<AsyncResult<Void>> handler) {
    // Uses whatever deployedId currently holds and clears it only when undeploy succeeds.
    vertx.undeploy(deployedId, unDeployResult -> {
      if (unDeployResult.succeeded()) {
        logger.info("Succeed un deployed PhoneSystem verticle by id {}", deployedId);
        deployedId = null;
      } else {
        logger.error("Failed un deploy PhoneSystem verticle by id {}", deployedId);
      }

      handler.handle(unDeployResult);
    });
  }

  private void moveToActive() {
    // haState turns ACTIVE only after the phone-system verticle deploys; a CCM start failure is
    // logged but the activation still completes.
    deployPhoneSystemVerticle(result -> {
      if (result.succeeded()) {
        haState = HAState.ACTIVE;
        try {
          CCMDiscoveryService.getInstance().startChannels();
        } catch (Exception e) {
          logger.error("Failed to connect with CCM. Reason: ", e);
        }
        logger.info("Succeed move to active state");
        mainVerticleHandler.complete();
      } else {
        logger.error("Failed to deploy PhoneSystemVerticle and move to active state", result.cause());
        mainVerticleHandler.fail("");
      }
    });
  }

  private void moveToStandby() {
    // Leaves mainVerticleHandler as it is, so any later standby request reuses the completed
    // future from the last activation.
    unDeployPhoneSystemVerticle(result -> {
      if (result.succeeded()) {
        haState = HAState.HOT_STANDBY;
        try {
          CCMDiscoveryService.getInstance().stopChannels();
        } catch (Exception e) {
          logger.error("Failed to disconnect with CCM. Reason: ", e);
        }
        logger.info("Succeed move to standby state");
      } else {
        logger.error("Failed move to standby state", result.cause());
      }
    });
  }

  @Override
  public void start(HAState state) {
    logger.info("Start moving to state {}", state);
    if (state == HAState.ACTIVE) {
      mainVerticleHandler = Future.future();
      createPSEventProcessor();
      deployRestVerticle(state);
      moveToActive();
    }
    if (state == HAState.HOT_STANDBY) {
      if (mainVerticleHandler == null) {
        moveToStandby();
      } else {
        mainVerticleHandler.setHandler(receiveDeployId());
      }
    }
  }

  private Handler<AsyncResult<Void>> receiveDeployId() {
    // A failed activation leads to no move to standby.
    return result -> {
      if (result.succeeded()) {
        moveToStandby();
      } else {
        logger.error("Failed to receive deployId");
      }
    };
  }
}
