/*
 * Finish callback that ABSEngineFactory attaches to every main engine and subreport engine. When
 * an engine finishes, it logs record, page and cache counters plus the CPU and system timings from
 * the engine's statistics, then removes the engine from PrintingEngineManager's opened-report list
 * by its hash code. A ReportException thrown while reading these values is logged, and the removal
 * step still runs afterwards.
 */
package obvatia.reportserver;

import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.util.ABSDateUtils;

import com.inet.report.Engine;
import com.inet.report.EngineStatistics;
import com.inet.report.ReportException;
import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ABSEngineListener implements EngineFinishListener {

	/**
	 * Each listener instance holds its own logger reference; a new listener is created per engine.
	 */
	Logger logger = LogManager.getLogger();
	
	@Override
	public void engineFinish(EngineFinishEvent event) {
		
		Engine engine = event.getEngine();
		
		try {
			printEngineLogData(engine);
		} catch (ReportException e) {
			
			logger.error(e.getMessage(), e);
		}
		
		
		// Removal is keyed by this engine's hash code, the same key the factory used when
		// registering the main engine.
		PrintingEngineManager.getInstance().removeFromOpenedReports(engine.hashCode());
		
	}

	private void printEngineLogData(Engine engine) throws ReportException {
	
		logger.info("===================== Properties from engine finish listener =====================");
		// These counters are read after rendering has finished, so they reflect the final state of
		// the engine.
		logger.info("Number of records this report has read from database: {}", engine.getRecordCount());
		logger.info("Number of pages or chuncks of the report: {}", engine.getPageCount());
		logger.info("Number of pages for the final document: {}", engine.getDocumentPageCount());
		logger.info("Current cache size: {} bytes", engine.getCacheSize());
		logger.info("Page limit is exceeded: {}", engine.isPageLimitExceeded());
		
		logger.info("===================== Properties from engine statistics in engine finish listener =====================");
		EngineStatistics engineStatistics = engine.getStatistics();
		
		// The render start date is epoch milliseconds, converted to local time in the JVM's
		// default zone and formatted as day/month/year with a 24-hour clock.
		String startDate = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")
				  .format(Instant.ofEpochMilli(engineStatistics.getRenderStartDate())
						  		.atZone(ZoneId.systemDefault()).toLocalDateTime());
		
		logger.info("Rendering start date: {}", startDate);
		// Each raw statistic passes through ABSDateUtils.getMilisFromNanoSeconds and the text "
		// milis" is appended before logging.
		logger.info("CPU time for fetching report data: {}", (ABSDateUtils.getMilisFromNanoSeconds(engineStatistics.getDataFetchingCpuTime()) + " milis"));
		logger.info("CPU time for loading rpt file: {}", (ABSDateUtils.getMilisFromNanoSeconds(engineStatistics.getLoadingCpuTime()) + " milis"));
		logger.info("CPU time for rendering main engine: {}", (ABSDateUtils.getMilisFromNanoSeconds(engineStatistics.getMainExecutionCpuTime()) + " milis"));
		logger.info("CPU time for rendering all subreports: {}", (ABSDateUtils.getMilisFromNanoSeconds(engineStatistics.getSubExecutionCpuTime()) + " milis"));
		logger.info("Total CPU time for the report : {}", (ABSDateUtils.getMilisFromNanoSeconds(engineStatistics.getTotalCpuTime()) + " milis"));
		
		// System times are logged as a separate group from CPU times, with one total for each
		// group.
		logger.info("System time for fetching report data: {}", (ABSDateUtils.getMilisFromNanoSeconds(engineStatistics.getDataFetchingSystemTime()) + " milis"));
		logger.info("System time for loading rpt file: {}", (ABSDateUtils.getMilisFromNanoSeconds(engineStatistics.getLoadingSystemTime()) + " milis"));
		logger.info("System time for main engine: {}", (ABSDateUtils.getMilisFromNanoSeconds(engineStatistics.getExecutionSystemTime()) + " milis"));
		logger.info("Total System time of the report: {}", (ABSDateUtils.getMilisFromNanoSeconds(engineStatistics.getTotalSystemTime()) + " milis"));
	}

	
	

}
