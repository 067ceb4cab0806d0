/*
 * Periodically writes the connection pool's text listing of transactions in use to the debug log,
 * on a single-thread scheduled executor created by startMonitoring.
 */
package obvatia.reportserver;

import obvatia.dal.ConnectionPoolUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransactionsInUseInspector {
    protected final Logger logger = LogManager.getLogger();

    public void startMonitoring() {
        // logs the used transactions every 10 seconds
        ScheduledExecutorService transactionsInUseExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The first run comes after 10 seconds and then every 10; each call creates a separate
        // executor, so two calls log twice.
        transactionsInUseExecutorService.scheduleAtFixedRate(this::refresh, 10, 10, TimeUnit.SECONDS);
    }

    public void refresh() {
        logger.debug(ConnectionPoolUtils.showUsedTransactionsAsText());        
    }

}
