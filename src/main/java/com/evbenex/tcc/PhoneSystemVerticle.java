/*
 * Runs the configured phone system inside a verticle: init fetches it from PhoneSystemManager,
 * start optionally schedules periodic refreshes through Quartz, and stop shuts down the phone
 * system and any scheduler that was created. The refresh schedule is a cron expression read from
 * phonesystem.periodic.sync.timeinterval in the shared MainVerticle.appConfig; each firing runs
 * RefreshPhoneSystemJob.
 */
package com.evbenex.tcc;

import com.cronutils.descriptor.CronDescriptor;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;

import io.vertx.core.Context;
import io.vertx.core.Vertx;
import io.vertx.reactivex.core.AbstractVerticle;

import java.text.ParseException;
import java.util.Locale;
import java.util.Properties;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneSystemVerticle extends AbstractVerticle {

  private static final Logger logger = LoggerFactory.getLogger(MainVerticle.class);

  private PhoneSystem phoneSystem;

  private Scheduler scheduler;



  @Override
  public void init(Vertx vertx, Context context) {
    super.init(vertx, context);
    // Fetched here, before start, which logs phoneSystem.getClass() and so needs a non-null value.
    phoneSystem = PhoneSystemManager.getInstance().getConfiguredPhoneSystems();
  }

  @Override
  public void start()
      throws Exception {
    logger.info("Starting Phone System: {}", phoneSystem.getClass());
    periodicReinitialize();
  }

  @Override
  public void stop()
      throws Exception {
    logger.info("Stopping Phone System");
    // The refresh job calls shutdownPs with true, while this stop path passes false.
    phoneSystem.shutdownPs(false);
    if (scheduler != null) {
      scheduler.shutdown();
    }
  }

  /**
   * Without the cron property nothing is scheduled. A parse or scheduler error is logged and the
   * verticle still starts without periodic refresh.
   */
  private void periodicReinitialize() {
    Properties properties = MainVerticle.appConfig.toProperties();

    String cronProperty = properties.getProperty("phonesystem.periodic.sync.timeinterval");
    if (cronProperty != null) {
      logger.info("Phone system will be refreshed with Cron: {}", cronProperty);
      try {
        // grab the Scheduler instance from the Factory
        SchedulerFactory sf = new StdSchedulerFactory();
        scheduler = sf.getScheduler();

        JobDetail jobDetail = JobBuilder.newJob(RefreshPhoneSystemJob.class)
            .withIdentity("PhoneSystemJob")
            .build();

        // Quartz syntax, with seconds first: for example "0 0 2 * * ?" fires daily at 02:00.
        // Invalid text throws ParseException, which skips the scheduling.
        CronExpression cronExpression = new CronExpression(cronProperty);

        // The cron-utils parser only turns the expression into readable text for the log; Quartz
        // does the scheduling itself.
        CronDescriptor descriptor = CronDescriptor.instance(Locale.US);
        CronParser
            parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
        String description = descriptor.describe(parser.parse(cronExpression.getCronExpression()));
        logger.info("Phone System will be reinitialize {}", description);

        CronTrigger trigger = TriggerBuilder.newTrigger()
            .withIdentity("PhoneSystemTrigger")
            .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)
                .withMisfireHandlingInstructionDoNothing())
            .build();


        // Registered before scheduleJob and start, so the listener sees the first firing.
        scheduler.getListenerManager().addTriggerListener(new RefreshPhoneSystemTriggerListener());

        scheduler.scheduleJob(jobDetail, trigger);

        scheduler.start();
      } catch (SchedulerException | ParseException e) {
        e.printStackTrace();
        logger.error("Create scheduler task for phone system failed", e);
      }


    } else {
      logger.info("Initializing Phone System once. Note that periodic refresh of phone system is disabled or not configured");
    }
  }
}
